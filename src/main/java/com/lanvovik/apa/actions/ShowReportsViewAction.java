/*
 * Workbench-window action that opens, or brings forward, the reports view in the active page of
 * the active workbench window.
 */
package com.lanvovik.apa.actions;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ShowReportsViewAction implements IWorkbenchWindowActionDelegate {


	private Logger log = Logger.getLogger(this.getClass());

	private Shell shell;
	private IWorkbenchWindow window;

	public ShowReportsViewAction() {
		
	}
	
	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		// The page is looked up from the workbench on each run, not from the window stored by
		// init.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(); 
		try {
			page.showView("com.lanvovik.apa.ReportsView");	
		} catch (Throwable t) {
			String logstr = "propertyChangeListener:  APACONNECTED showView exception.  " + t;
			System.out.println("StcTreeView "+logstr); 
			log.error(logstr);
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {

	}

}
