/*
 * Builds the fixed initial layout of the perspective. The editor area is hidden; the observations
 * view fills it, with the STC tree and properties on the left and a folder of observation and
 * report views below. Report text and search have placeholders so they open in set places.
 * createInitialLayout stores the page layout first, because every helper writes through that
 * field. After the views, it adds the menu shortcuts.
 */
package com.lanvovik.apa;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {
    
    public static final String ID = "com.lanvovik.apa.Perspective"; //$NON-NLS-1$
    
    private IPageLayout factory;

    boolean initialSetup  = false;

    public Perspective() {
        super();
    }

    public void createInitialLayout(IPageLayout factory) {
        // Must be stored before the helpers run, since each reads the field.
        this.factory = factory;
        addViews();
        addNewWizardShortcuts();
        addPerspectiveShortcuts();
        addViewShortcuts();
    }

    private void addPerspectiveShortcuts() {
		factory.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective"); //$NON-NLS-1$
    }

	private void addViews() {

		factory.setEditorAreaVisible(false);
		// Each view is placed relative to one added earlier, so this order matters.
		// ObservationsView on TOP at 0.95 takes 95% of the hidden editor area's space.
		factory.addView("com.lanvovik.apa.ObservationsView", IPageLayout.TOP, 0.95f, factory.getEditorArea()); //$NON-NLS-1$
		// On LEFT at 0.20, the tree takes 20% of the observations view's width.
		factory.addView("com.lanvovik.apa.StcTreeView", IPageLayout.LEFT, 0.20f, "com.lanvovik.apa.ObservationsView"); //$NON-NLS-1$ //$NON-NLS-2$
		// On BOTTOM at 0.5, the tree keeps the top half and the properties view gets the bottom
		// half.
		factory.addView("com.lanvovik.apa.StcPropertiesView", IPageLayout.BOTTOM, 0.5f, "com.lanvovik.apa.StcTreeView"); //$NON-NLS-1$ //$NON-NLS-2$
		// The top part keeps the ratio, so observations keep 40% of the height and the folder gets
		// 60%.
		IFolderLayout bottom = factory.createFolder("bottom", IPageLayout.BOTTOM, (float)0.4, "com.lanvovik.apa.ObservationsView"); //$NON-NLS-1$ //$NON-NLS-2$
		bottom.addView("com.lanvovik.apa.ObservationView"); //$NON-NLS-1$		
		bottom.addView("com.lanvovik.apa.ReportsView");	 //$NON-NLS-1$
		
		// Placeholders reserve a spot that fills only when the view is opened. The reports view
		// keeps 27% of the width on the left.
		factory.addPlaceholder("com.lanvovik.apa.ReportTextView", IPageLayout.RIGHT, (float)0.27, "com.lanvovik.apa.ReportsView"); //$NON-NLS-1$ //$NON-NLS-2$
		factory.addPlaceholder("com.lanvovik.apa.ObservationsSearchView", IPageLayout.RIGHT, (float)0.78, "com.lanvovik.apa.ObservationsView"); //$NON-NLS-1$ //$NON-NLS-2$
				
		// The observations view cannot be closed, and the reports view cannot be dragged out of
		// the folder.
		factory.getViewLayout("com.lanvovik.apa.ObservationsView").setCloseable(false);				   //$NON-NLS-1$ 
		factory.getViewLayout("com.lanvovik.apa.ReportsView").setMoveable(false);						   //$NON-NLS-1$ 
							
	}

	private void addNewWizardShortcuts() {
	}

    private void addViewShortcuts() {
        // These views appear in the Show View menu of this perspective.
        factory.addShowViewShortcut("com.lanvovik.apa.StcTreeView"); //$NON-NLS-1$
        factory.addShowViewShortcut("com.lanvovik.apa.ReportsView"); //$NON-NLS-1$
        factory.addShowViewShortcut("com.lanvovik.apa.ObservationView"); //$NON-NLS-1$
    }    
}
