/*
 * Handles editing a row of the personal library list. It splits the selected A04 entry into file
 * type, repository and dataset, and uses these as the dialog's defaults. On OK, it rebuilds an
 * entry from the dialog's values and passes it to addA04.
 */
package com.lanvovik.apa.dialogs.spm;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** 
 * SpmRepositoryEditA04Listener - Supervisor Personal Member
 *         Row Edit to update personal map file.
 */
class SpmRepositoryEditA04Listener extends SelectionAdapter {

    final SpmRepository repository;
    
    SpmRepositoryEditA04Listener(SpmRepository repository) {
        super();
        this.repository = repository;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A row must be selected: an index of -1 makes the list lookup throw.
        int selidx = repository.a04Table.getSelectionIndex();
        // Entries need at least three comma fields, since indexes 0 to 2 are read. For example,
        // "D,O,USR1.TST.COBOL.DEBUG" presets D, O and USR1.TST.COBOL.DEBUG.
        String[] selitem = this.repository.a04List.get(selidx).split(",");
    	Shell shell          = this.repository.shell;

        AddMapFileDialog amf = new AddMapFileDialog(shell, this.repository.spmconstants.SPMLISTTYPE_LIBSPERSONAL, this.repository.a04List);
		amf.defaultFileType = selitem[0];
	    amf.defaultRepository = selitem[1]; 
	    amf.defaultDataset = selitem[2];
		if ( amf.open() == Window.OK ) {
	       String datasetsItem = amf.addFileType + ",";
	       datasetsItem += amf.addRepository + ",";
	       datasetsItem += amf.addDataset;
	       this.repository.addA04(datasetsItem);
		}
		amf = null;
	}
}
