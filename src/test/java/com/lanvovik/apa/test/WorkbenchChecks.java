package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.sync;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public final class WorkbenchChecks {

	private WorkbenchChecks() {
	}

	public static void windowPerspectiveAndMenus() throws Exception {
		sync(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			check(window.getShell().getText().equals("APA"), "title " + window.getShell().getText());
			IWorkbenchPage page = window.getActivePage();
			check(page.getPerspective().getId().equals("com.lanvovik.apa.Perspective"), "perspective " + page.getPerspective().getId());
			StringBuilder views = new StringBuilder();
			for (IViewReference ref : page.getViewReferences()) {
				views.append(ref.getId()).append(' ');
			}
			for (String id : new String[] { "ObservationsView", "StcTreeView", "StcPropertiesView", "ObservationView", "ReportsView" }) {
				check(views.indexOf("com.lanvovik.apa." + id + " ") >= 0, id + " not laid out: " + views);
			}
			String menus = Ui.menuText(window.getShell().getMenuBar());
			for (String m : new String[] { "File[Exit;]", "Window[", "Connect;", "Disconnect;", "Show Observation View;",
					"Show Reports View;", "Show STC Tree View;", "Preferences", "Help[" }) {
				check(menus.contains(m), m + " missing from " + menus);
			}
			return null;
		});
	}

	public static void preferencePages() throws Exception {
		String pages = sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, null, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			StringBuilder sb = new StringBuilder();
			for (IPreferenceNode root : dialog.getPreferenceManager().getRootSubNodes()) {
				sb.append(root.getLabelText()).append('[');
				for (IPreferenceNode page : root.getSubNodes()) {
					sb.append(page.getLabelText()).append(';');
				}
				sb.append(']');
			}
			dialog.close();
			return sb.toString();
		});
		// the help system's own page beside the program's, in either order
		String apa = "APA[General;Connections;Environment;Workspace;Appearance;Logging;SPM;Email;]";
		check(pages.equals(apa + "Help[Content;]") || pages.equals("Help[Content;]" + apa), pages);
	}
}
