/*
 * Handles the add button of the directory list. It opens the map-file dialog for the directory
 * list type, seeded with the repository's current A03 entries. When the user confirms with OK, it
 * passes the whole dialog to the repository's addDir to store the new directory.
 */
package com.lanvovik.apa.dialogs.spm;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** 
 * SpmRepositoryAddA03Listener - Supervisor Personal Member - Repository
 *         Add look at directory
 */
class SpmRepositoryAddA03Listener extends SelectionAdapter {

    final SpmRepository repository;
    
    SpmRepositoryAddA03Listener(SpmRepository repository) {
        super();
        this.repository = repository;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    	Shell shell          = this.repository.shell;

    	 AddMapFileDialog amf = new AddMapFileDialog(shell, this.repository.spmconstants.SPMLISTTYPE_DIRS, this.repository.a03List);
		 if ( amf.open() == Window.OK ) {
	       this.repository.addDir(amf);
		 }
		 amf = null;
	  }
    
}
