/*
 * Handles editing a row of the directory list. It splits the selected A03 entry on commas and
 * opens the map-file dialog preset with the entry's first and third fields. On OK, it passes the
 * dialog to the repository's addDir.
 */
package com.lanvovik.apa.dialogs.spm;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** 
 * SpmRepositoryEditA03Listener - Supervisor Personal Member
 *         Repository Edit look at directory
 */
class SpmRepositoryEditA03Listener extends SelectionAdapter {

    final SpmRepository repository;
    
    SpmRepositoryEditA03Listener(SpmRepository repository) {
        super();
        this.repository = repository;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A row must be selected: getSelectionIndex gives -1 when none is, and the list lookup
        // then throws.
        int selidx = repository.a03Table.getSelectionIndex();
        // Table rows and a03List entries are matched by index, so both must be kept in the same
        // order.
        String[] dirsArr = this.repository.a03List.get(selidx).split(",");
        String idreqnum = dirsArr[0];
        String seldir   = dirsArr[2];
        seldir.length();
        
    	Shell shell          = this.repository.shell;

    	 AddMapFileDialog amf = new AddMapFileDialog(shell, this.repository.spmconstants.SPMLISTTYPE_DIRS, this.repository.a03List);
    	 amf.defaultIdReqnum  = idreqnum;
    	 amf.defaultDir       = seldir;
		 if ( amf.open() == Window.OK ) {
	       this.repository.addDir(amf);
		 }
		 amf = null;
	  }
    
}
