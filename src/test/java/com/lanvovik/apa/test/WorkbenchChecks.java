/*
 * Checks run inside the workbench. Each wraps its widget work in Ui.sync so it runs on the UI
 * thread, and fails through Ui.check with the text it saw. They read the window's title,
 * perspective, views and menu bar, the context menus and image disposal of the STC and report
 * views, the preference page tree, and the help server reached through the help window's Browser.
 */
package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.sync;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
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
			// Each id in views is followed by a space, so appending a space to the searched id
			// makes it match whole ids only, not a longer id that begins with it.
			for (String id : new String[] { "ObservationsView", "StcTreeView", "StcPropertiesView", "ObservationView", "ReportsView" }) {
				check(views.indexOf("com.lanvovik.apa." + id + " ") >= 0, id + " not laid out: " + views);
			}
			String menus = Ui.menuText(window.getShell().getMenuBar());
			// Ui.menuText gives "Label[Child;...];", so "File[Exit;]" requires Exit to be File's
			// only item, while "Window[" and "Help[" only require those menus to have submenus.
			for (String m : new String[] { "File[Exit;]", "Window[", "Connect;", "Disconnect;", "Show Observation View;",
					"Show Reports View;", "Show STC Tree View;", "Preferences", "Help[" }) {
				check(menus.contains(m), m + " missing from " + menus);
			}
			return null;
		});
	}

	/**
	 * Before any STC or report is picked: the STC tree's and the report options' context menus
	 * build; a closed reports view frees its sticky-note image.
	 */
	public static void menusWithNothingSelected() throws Exception {
		IWorkbenchPage page = sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage());
		// Ui.errors wraps the sync step, so ERROR statuses logged by the menus' Show listeners are
		// collected, because those exceptions are logged rather than thrown.
		List<IStatus> errors = Ui.errors(() -> sync(() -> {
			page.showView("com.lanvovik.apa.ReportOptionsView");
			for (Tree t : Ui.controls(page.getWorkbenchWindow().getShell(), Tree.class)) {
				// A one-column Tree is taken as the STC tree; below, a two-column Table whose
				// first column is "Option" is taken as the report options view.
				if (t.getColumnCount() == 1) {
					t.getMenu().notifyListeners(SWT.Show, new Event());
				}
			}
			for (Table t : Ui.controls(page.getWorkbenchWindow().getShell(), Table.class)) {
				if (t.getColumnCount() == 2 && t.getColumn(0).getText().equals("Option")) {
					t.getMenu().notifyListeners(SWT.Show, new Event());
				}
			}
			return null;
		}));
		check(errors.isEmpty(), "logged " + errors);
		// The image is taken reflectively from the viewer's label provider before the view is
		// hidden, so it can still be checked for disposal after the view closes.
		Image image = sync(() -> {
			IViewPart reports = page.showView("com.lanvovik.apa.ReportsView");
			Image sticky = (Image) ReportsChecks.field(((StructuredViewer) ReportsChecks.field(reports, "viewer")).getLabelProvider(), "imgStickyNotes");
			page.hideView(reports);
			return sticky;
		});
		check(sync(() -> image.isDisposed()), "sticky-note image kept");
	}

	public static void preferencePages() throws Exception {
		String pages = sync(() -> {
			// Null arguments open the dialog with every page; without blocking on open, the node
			// tree is read and the dialog closed within the same UI-thread step.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, null, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			StringBuilder sb = new StringBuilder();
			// Builds "Root[Page;Page;]" for each top-level node, so each root's children stay
			// grouped for the comparison below.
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
		// For example, "Help[Content;]APA[General;...;Email;]" passes, but an extra or renamed APA
		// page fails.
		check(pages.equals(apa + "Help[Content;]") || pages.equals("Help[Content;]" + apa), pages);
	}

	/**
	 * Help > Help Contents opens the help window; the help server it shows lists the program's page
	 * in its contents, finds it by a word on it and not by an absent one, and resolves the context id
	 * that F1 in a field of the Connections page finds to that page's context.
	 */
	public static void help() throws Exception {
		// The Help menu is found by its text with the mnemonic and any tab-separated accelerator
		// stripped; sending Show first fills items that are added when the menu opens.
		MenuItem contents = sync(() -> {
			for (MenuItem m : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
				if (m.getText().replace("&", "").equals("Help")) {
					Menu menu = m.getMenu();
					menu.notifyListeners(SWT.Show, new Event());
					for (MenuItem i : menu.getItems()) {
						if (i.getText().replace("&", "").replaceAll("\t.*", "").equals("Help Contents")) {
							return i;
						}
					}
				}
			}
			return null;
		});
		check(contents != null, "no Help Contents");
		// Selected asynchronously so the checking thread is free to wait for the help shell rather
		// than blocking on the UI thread.
		Ui.async(() -> contents.notifyListeners(SWT.Selection, new Event()));
		// the window takes its title from the help server's page once the Browser shows it
		Shell window = Ui.shell("Help - APA");
		String url = sync(() -> Ui.controls(window, Browser.class).get(0).getUrl());
		// Cuts the URL just after "/help/" (indexOf plus 6, the length of "/help/"), so toc,
		// search and context are asked of the same server the window shows.
		String help = url.substring(0, url.indexOf("/help/") + 6);
		String page = "/com.lanvovik.apa/html/index.html";
		String toc = read(help + "toc");
		check(toc.contains("<topic href=\"html/index.html\" label=\"APA workstation\"/>"), toc);
		check(read(help + "search?phrase=listener").contains("href=\"" + page + "\""), "search finds no listener");
		// A word absent from the help must return no "<hit" element, which shows the search above
		// matched on content.
		check(!read(help + "search?phrase=zebra").contains("<hit"), "search finds zebra");
		String id = sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
					"com.lanvovik.apa.preferences.ConnectionsPreferencePage", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// The first Text on the Connections page; its ancestors are walked up to the first one
			// carrying the "org.eclipse.ui.help" data, the context id F1 would use.
			Control c = Ui.controls((Composite) ((IDialogPage) dialog.getSelectedPage()).getControl(), Text.class).get(0);
			while (c.getData("org.eclipse.ui.help") == null) {
				c = c.getParent();
			}
			String found = (String) c.getData("org.eclipse.ui.help");
			dialog.close();
			return found;
		});
		String context = read(help + "context?id=" + id);
		// The colon after "Connections" arrives as the entity &#58; in the server's XML.
		check(context.contains("<description>Connections&#58;") && context.contains("href=\"" + page + "\""), context);
		// Closed on the UI thread, because the shell is a widget.
		sync(() -> {
			window.close();
			return null;
		});
	}

	private static String read(String url) throws Exception {
		// try-with-resources closes the stream; the whole body is read and decoded as UTF-8.
		try (var in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
