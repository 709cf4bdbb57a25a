/*
 * Handles the add button of the personal library list. It opens the map-file dialog for that list
 * type over the current A04 entries. On OK, it joins the chosen values into one entry and passes
 * it to the repository's addA04.
 */
package com.lanvovik.apa.dialogs.spm;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** 
 * SpmRepositoryAddA04Listener - Supervisor Personal Member - Repository
 *         Add files to personal list (libs) - Dialog
 */
class SpmRepositoryAddA04Listener extends SelectionAdapter {

    final SpmRepository repository;
    
    SpmRepositoryAddA04Listener(SpmRepository repository) {
        super();
        this.repository = repository;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    	Shell shell          = this.repository.shell;

        AddMapFileDialog amf = new AddMapFileDialog(shell, this.repository.spmconstants.SPMLISTTYPE_LIBSPERSONAL, this.repository.a04List);
		if ( amf.open() == Window.OK ) {
	       // The entry has the form filetype,repository,dataset. For example, L, O and USR1.ADATA
	       // give "L,O,USR1.ADATA".
	       String datasetsItem = amf.addFileType + ",";
	       datasetsItem += amf.addRepository + ",";
	       datasetsItem += amf.addDataset;
	       this.repository.addA04(datasetsItem);
		}
		amf = null;
	}
}
