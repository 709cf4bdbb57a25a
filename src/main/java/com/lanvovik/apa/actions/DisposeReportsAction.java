/*
 * View action that hides each view on the page whose lowercased id ends with reporttextview or
 * reportoptionsview.
 */
package com.lanvovik.apa.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;

public class DisposeReportsAction extends Action implements IViewActionDelegate {

	private IWorkbenchPage page;

	/**
	 * The page is captured only here, because init ignores its view argument.
	 */
	public DisposeReportsAction(IViewPart view) {
		super();
		this.page = view.getSite().getPage();
	}

	@Override
	public void init(IViewPart view) {

	}

	@Override
	public void run() {
		run(this);
	}
	
	@Override
	public void run(IAction action) {
		// Walking from last to first keeps the indices still to visit valid as views are hidden;
		// an exception for one view is swallowed and the loop goes on.
		for(int i = page.getViewReferences().length - 1; i>= 0; i--){
		try {
			String vid = page.getViewReferences()[i].getId().toLowerCase();
			if (vid.endsWith("reporttextview")) {
				page.hideView(page.getViewReferences()[i]);
			} else if	(vid.endsWith("reportoptionsview")) {
			    page.hideView(page.getViewReferences()[i]);
			}
		} catch (Exception e) {
	        
		}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

}
