package com.lanvovik.apa;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the
 * actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	// Actions - important to allocate these only in makeActions, and then use them
	// in the fill methods.  This ensures that the actions aren't recreated
	// when fillActionBars is called with FILL_PROXY.
	private IWorkbenchAction iExitAction;
	private IWorkbenchAction iAboutAction;
	private IWorkbenchAction printAction;
	private IWorkbenchAction iSaveAction;
	private IWorkbenchAction showHelpAction;
	private IWorkbenchAction searchHelpAction;
	private IWorkbenchAction cutAction;
	private IWorkbenchAction copyAction;
	private IWorkbenchAction pasteAction;
	private IWorkbenchAction deleteAction;
	private IWorkbenchAction preferencesAction;
	private IWorkbenchAction findAction;
	private IWorkbenchAction saveAsAction;
	private IWorkbenchAction closeAction;
	private IWorkbenchAction closeAllAction;
	private IWorkbenchAction selectAllAction;
	private IWorkbenchAction resetPerspectiveAction;
	private IWorkbenchAction savePerspectiveAction;
	private IContributionItem perspectiveList;
	private IContributionItem viewList;
	private IContributionItem connectList;

	
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	/**
	 * Called before the fill methods. Every field used in fillMenuBar must be assigned here.
	 */
	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.
		// Registering also provides automatic disposal of the actions when
		// the window is closed.

		// Exit
		iExitAction = ActionFactory.QUIT.create(window);
		// Exit is the only action placed in the File menu.
		register(iExitAction);
		// Print
		printAction = ActionFactory.PRINT.create(window);
		register(printAction);
		// Save
		iSaveAction = ActionFactory.SAVE.create(window);
		register(iSaveAction);
		// About
		iAboutAction = ActionFactory.ABOUT.create(window);
		// Replaces the default label with a localized one. The help actions below do the same.
		iAboutAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.About"));
		register(iAboutAction);
		// Cut
		cutAction = ActionFactory.CUT.create(window);
		register(cutAction);
		// Copy
		copyAction = ActionFactory.COPY.create(window);
		register(copyAction);
		// Paste
		pasteAction = ActionFactory.PASTE.create(window);
		register(pasteAction);
		// Delete
		deleteAction = ActionFactory.DELETE.create(window);
		register(deleteAction);
		// Preferences
		preferencesAction = ActionFactory.PREFERENCES.create(window);
		register(preferencesAction);
		// Shortlist of views
		viewList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);
		// Shortlist of perspectives
		perspectiveList = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);

		// Reset and save perspective are registered here and shown in the Window menu.
		resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window);
		register(resetPerspectiveAction);

		savePerspectiveAction = ActionFactory.SAVE_PERSPECTIVE.create(window);
		register(savePerspectiveAction);

		// Help Contents.
		showHelpAction = ActionFactory.HELP_CONTENTS.create(window);
		showHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpContents"));
		register(showHelpAction);
		
		// Help Search.
		searchHelpAction = ActionFactory.HELP_SEARCH.create(window);
		searchHelpAction.setText(Messages.getString("ApplicationActionBarAdvisor.Action.HelpSearch"));
		register(searchHelpAction);
		// Find
		findAction = ActionFactory.FIND.create(window);
		register(findAction);
		// Save as
		saveAsAction = ActionFactory.SAVE_AS.create(window);
		register(saveAsAction);
		// Close
		closeAction = ActionFactory.CLOSE.create(window);
		register(closeAction);
		// Close all
		closeAllAction = ActionFactory.CLOSE_ALL.create(window);
		register(closeAllAction);
		// Select all
		selectAllAction = ActionFactory.SELECT_ALL.create(window);
		register(selectAllAction);
	}

	/**
	 * Group ids ("file", M_WINDOW, "help", MB_ADDITIONS) are the anchors other plug-ins use to
	 * contribute items. Renaming them moves or drops those contributions.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		// Creates the menu manager, adds ids and fills them with the actions.

		// Add File menu
		MenuManager fileMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.File"),
    		"file");
		menuBar.add(fileMenu);

        fileMenu.add(new Separator());
        fileMenu.add(iExitAction);
    	fileMenu.add(new Separator());

		// Window menu
		MenuManager windowMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Window"),
				IWorkbenchActionConstants.M_WINDOW);
		// The "top" group lets contributions be inserted ahead of the Window menu's own items.
		windowMenu.add(new Separator("top")); //$NON-NLS-1$
		
		menuBar.add(windowMenu);

		// Open perspective Menu
		MenuManager openPerspectiveMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.OpenPerspective"),
				"openPerspective"); //$NON-NLS-1$
		// Lists open perspectives dynamically, as the shortlist item created in makeActions.
		openPerspectiveMenu.add(perspectiveList);
		windowMenu.add(openPerspectiveMenu);

		// Show view Menu
		MenuManager viewMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.ShowView"), //$NON-NLS-1$
				"showView"); //$NON-NLS-1$
		viewMenu.add(viewList);
		windowMenu.add(viewMenu);
		
		windowMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		windowMenu.add(savePerspectiveAction);
		windowMenu.add(resetPerspectiveAction);
		windowMenu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		windowMenu.add(preferencesAction);

		// Add Help menu
    	MenuManager helpMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Menu.Help"),
    		"help");
		menuBar.add(helpMenu);
		helpMenu.add(showHelpAction);
		helpMenu.add(searchHelpAction);
		helpMenu.add(iAboutAction);
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		// The toolbar is created empty. The "main" id gives contributions a target.
		IToolBarManager toolbar = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
		coolBar.add(new ToolBarContributionItem(toolbar, "main"));
	}
}
