/*
 * Handles the add button of the common library list. It opens the map-file dialog for that list
 * type over the current A05 entries. On OK, it joins the chosen values into one entry and passes
 * it to the repository's addA05.
 */
package com.lanvovik.apa.dialogs.spm;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/** 
 * SpmRepositoryAddA05Listener - Supervisor Personal Member - Repository
 *         Add common map file.
 */
class SpmRepositoryAddA05Listener extends SelectionAdapter {

    final SpmRepository repository;
    
    SpmRepositoryAddA05Listener(SpmRepository repository) {
        super();
        this.repository = repository;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    	Shell shell          = this.repository.shell;

    	 AddMapFileDialog amf = new AddMapFileDialog(shell, this.repository.spmconstants.SPMLISTTYPE_LIBSCOMMON, this.repository.a05List);
		 if ( amf.open() == Window.OK ) {
	       // The entry has the form filetype,repository,dataset. For example, S, T and
	       // USR1.IDILANGX give "S,T,USR1.IDILANGX".
	       String datasetsItem = amf.addFileType + ",";
	       datasetsItem += amf.addRepository + ",";
	       datasetsItem += amf.addDataset;
	       this.repository.addA05(datasetsItem);
		 }
		 amf = null;
	  }
    
}
