/*
 * Static checks that drive the observations view of the running workbench through its SWT widgets,
 * as a user would. They select rows, fire menu, toolbar and column-header events, fill dialogs and
 * compare the rendered text with expected strings through Ui.check. Widgets are read inside sync,
 * while anything that may open a dialog is posted with async so the calling thread can wait for
 * the shell and press its buttons. The checks share the plugin's preference store: "obsLoaded" is
 * set to false before each step that reloads the list, and waitForLoad waits for it to turn true
 * again. Filters, tags and expansion carry over from one check to the next, so
 * ObservationsViewTest's call order matters.
 */
package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.async;
import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.controls;
import static com.lanvovik.apa.test.Ui.press;
import static com.lanvovik.apa.test.Ui.shell;
import static com.lanvovik.apa.test.Ui.sync;
import static com.lanvovik.apa.test.Ui.waitFor;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.views.ObservationsSearchView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public final class ObservationsViewChecks {

	private ObservationsViewChecks() {
	}

	private static IPreferenceStore ps() {
		return ApaPlugin.getDefault().getPreferenceStore();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * View ids are the short name prefixed with "com.lanvovik.apa."; findView returns null when
	 * that view is not open.
	 */
	private static IViewPart view(String id) {
		return page().findView("com.lanvovik.apa." + id);
	}

	/**
	 * The observations tree is recognised only by its nine columns; get() throws when no such tree
	 * exists, so the view must be open.
	 */
	private static Tree tree() throws Exception {
		return sync(() -> controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Tree.class).stream()
				.filter(t -> t.getColumnCount() == 9).findFirst().get());
	}

	/** The rows of the tree, "text|text|...", children after their parent when expanded. */
	private static String rows(TreeItem[] items, int... columns) {
		// For columns 0, 4 and 8 a row reads "0020|BATCHA|20", with no "|" after the last column.
		StringBuilder sb = new StringBuilder();
		for (TreeItem item : items) {
			for (int c : columns) {
				sb.append(item.getText(c)).append(c == columns[columns.length - 1] ? "" : "|");
			}
			sb.append('\n');
			// Only expanded parents contribute their children, so the text matches what is
			// visible.
			if (item.getExpanded()) {
				sb.append(rows(item.getItems(), columns));
			}
		}
		return sb.toString();
	}

	/**
	 * One column of the visible rows joined by spaces, e.g. "0012 0015 0018".
	 */
	private static String column(int c) throws Exception {
		Tree tree = tree();
		return sync(() -> rows(tree.getItems(), c).replace('\n', ' ').trim());
	}

	/**
	 * Only top-level items are searched, so the number of a child row gives null; the first match
	 * wins.
	 */
	private static TreeItem item(String reqnum) throws Exception {
		Tree tree = tree();
		return sync(() -> {
			for (TreeItem i : tree.getItems()) {
				if (i.getText(0).equals(reqnum)) {
					return i;
				}
			}
			return null;
		});
	}

	/** Runs an entry of the tree's context menu with these items selected. */
	private static void menu(String text, String... reqnums) throws Exception {
		Tree tree = tree();
		MenuItem entry = sync(() -> {
			TreeItem[] selection = new TreeItem[reqnums.length];
			for (int i = 0; i < reqnums.length; i++) {
				selection[i] = item(reqnums[i]);
			}
			tree.setSelection(selection);
			Menu menu = tree.getMenu();
			// Firing SWT.Show lets the menu's show listeners run before its entries and their
			// enabled state are read.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				// Mnemonic "&" signs are dropped so that "&Tag" matches "Tag".
				if (m.getText().replace("&", "").equals(text)) {
					return m;
				}
			}
			return null;
		});
		// Fails when the entry is missing or disabled for this selection.
		check(entry != null && sync(() -> entry.isEnabled()), "menu entry " + text);
		// Posted with async because the entry may open a modal dialog that would block a sync
		// call; the sleep gives it time to act.
		async(() -> entry.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(300);
	}

	/** Runs a toolbar action of the observations view by its text. */
	private static void toolbar(String text) throws Exception {
		// Calls run() on every toolbar action whose text matches; contribution items that are not
		// actions are skipped.
		async(() -> {
			for (org.eclipse.jface.action.IContributionItem c : view("ObservationsView").getViewSite().getActionBars().getToolBarManager()
					.getItems()) {
				if (c instanceof org.eclipse.jface.action.ActionContributionItem
						&& ((org.eclipse.jface.action.ActionContributionItem) c).getAction().getText().equals(text)) {
					((org.eclipse.jface.action.ActionContributionItem) c).getAction().run();
				}
			}
		});
		Thread.sleep(300);
	}

	private static void waitForLoad() throws Exception {
		waitFor(() -> ps().getBoolean("obsLoaded"), "the observations list");
		// waitFor only sees the flag turn true; the extra half second passes before the tree is
		// read.
		Thread.sleep(500);
	}

	/**
	 * The view is activated first, so its status line is the one shown.
	 */
	private static String status() throws Exception {
		return sync(() -> {
			page().activate(view("ObservationsView"));
			String all = "";
			for (org.eclipse.swt.widgets.Control c : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					org.eclipse.swt.widgets.Control.class)) {
				// Returns the first CLabel whose text starts with "Filter ("; otherwise every
				// CLabel text is collected in brackets, so a failed check shows what was there.
				if (c.getClass().getSimpleName().equals("CLabel") && ((org.eclipse.swt.custom.CLabel) c).getText() != null
						&& ((org.eclipse.swt.custom.CLabel) c).getText().startsWith("Filter (")) {
					return ((org.eclipse.swt.custom.CLabel) c).getText();
				}
				if (c instanceof org.eclipse.swt.custom.CLabel) {
					all += "[" + ((org.eclipse.swt.custom.CLabel) c).getText() + "]";
				}
			}
			return all;
		});
	}

	/** Closes the messages of the start without data (local mode, no STC yet), then logs on to STC1. */
	public static void connect(int port) throws Exception {
		// Five rounds of 700 ms close any visible "APA Observations" message with OK, about 3.5 s
		// in all.
		for (int i = 0; i < 5; i++) {
			Shell message = sync(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (s.isVisible() && s.getText().startsWith("APA Observations")) {
						return s;
					}
				}
				return null;
			});
			if (message != null) {
				press(message, "OK");
			}
			Thread.sleep(700);
		}
		// These preferences are set before connectApa runs, and obsLoaded is reset so that
		// waitForLoad waits for the new list.
		ps().setValue("hostAddress", "127.0.0.1");
		ps().setValue("cpuPortPreference", String.valueOf(port));
		ps().setValue("credentialUid", "USER1");
		ps().setValue("connectStc", "STC1");
		ps().setValue("apaSource", "remote");
		ps().setValue("obsLoaded", false);
		// connectApa runs async because it opens the modal logon dialog.
		async(() -> new ApaConnect().connectApa());
		Shell logon = shell("Log On to z/OS");
		sync(() -> {
			List<Text> texts = controls(logon, Text.class);
			// The fourth text field of the logon dialog takes the password; the first three show
			// host, port and user.
			texts.get(3).setText("PASS1");
			return null;
		});
		press(logon, "OK");
		waitForLoad();
	}

	/** The list of STC1: each column's values, children under their parents, delete-days colours. */
	public static void listColumns() throws Exception {
		// Column 1 is left out; it is the column where tagAndClear looks for the tag image.
		Tree tree = tree();
		String list = sync(() -> rows(tree.getItems(), 0, 2, 3, 4, 5, 6, 7, 8));
		// Nine top rows are listed while the status line counts 12: the children 0021, 0022 and
		// 0026 sit under collapsed parents (9 + 3 = 12).
		check(list.equals("0035|USER1|Keep this one|PAYROLL1|20261005 1200|6000|Ended|\n"
				+ "0031|USER2|Quick look|TESTJOB1|20261203 1000|400|Active|\n"
				+ "0030|USER1|Threshold on CPU|GLDAILY|20261202 0900|0|Queued|\n"
				+ "0028|USER1|General ledger steps|GLMONTH|20261201 0700|0|Steps|\n"
				+ "0025|USER2|Weekly inventory|INVWEEK|20261123 0800|0|Sched|\n"
				+ "0020|USER1|Batch stream|BATCHA|20261115 0100|4000|Ended|20\n"
				+ "0018|USER1|Payroll month end|PAYROLL2|20261130 0600|0|Failed|1\n"
				+ "0015|USER2|Order entry CICS region|ORDERS01|20261110 1400|9000|Ended|3\n"
				+ "0012|USER1|Payroll nightly run|PAYROLL1|20261102 2100|6000|Ended|30\n"), list);
		check(status().equals("Filter (*)  -  12 Observations"), "status line " + status());
		toolbar("Expand All");
		// After Expand All, 0020 is followed by its children 0022 and 0021, and 0025 by 0026.
		String children = sync(() -> rows(new TreeItem[] { item("0020"), item("0025") }, 0, 4, 8));
		check(children.equals("0020|BATCHA|20\n0022|BATCHB|2\n0021|BATCHA|20\n0025|INVWEEK|\n0026|INVWEEK|10\n"), children);
		toolbar("Collapse All");
		check(!sync(() -> item("0020").getExpanded()), "collapse all");
		ApaPlugin p = ApaPlugin.getDefault();
		// The last column's colour follows the delete days: 0018 with 1 day is red, while 0015
		// with 3 and 0020 with 20 are yellow.
		check(sync(() -> item("0018").getForeground(8).getRGB().equals(p.constants.COLOR_RED.getRGB())
				&& item("0015").getForeground(8).getRGB().equals(p.constants.COLOR_DELDAYS_YELLOW.getRGB())
				&& item("0020").getForeground(8).getRGB().equals(p.constants.COLOR_DELDAYS_YELLOW.getRGB())), "delete-days colours");
	}

	private static void clickHeader(int c) throws Exception {
		Tree tree = tree();
		sync(() -> {
			// A Selection event on the TreeColumn acts as a header click; a second click on the
			// same column reverses the order.
			tree.getColumn(c).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	public static void sortByHeader() throws Exception {
		clickHeader(4);
		// The first click sorts job names ascending, the second descending.
		check(column(4).equals("BATCHA GLDAILY GLMONTH INVWEEK ORDERS01 PAYROLL1 PAYROLL1 PAYROLL2 TESTJOB1"), column(4));
		clickHeader(4);
		check(column(4).equals("TESTJOB1 PAYROLL2 PAYROLL1 PAYROLL1 ORDERS01 INVWEEK GLMONTH GLDAILY BATCHA"), column(4));
		clickHeader(6);
		check(column(6).equals("0 0 0 0 400 4000 6000 6000 9000"), column(6));
		clickHeader(8);
		// Delete days sort as numbers, giving "1 3 20 30"; a text sort would give "1 20 3 30".
		check(column(8).endsWith("1 3 20 30"), column(8));
		clickHeader(5);
		// Column 5 sorts by request time: 0035 from 20261005 comes first and 0031 from 20261203
		// last.
		check(column(0).equals("0035 0012 0015 0020 0025 0018 0028 0030 0031"), column(0));
		// children follow the request number column's direction too
		clickHeader(0);
		check(column(0).equals("0012 0015 0018 0020 0025 0028 0030 0031 0035"), column(0));
		sync(() -> {
			item("0020").setExpanded(true);
			return null;
		});
		clickHeader(0);
		// In descending order the children of the expanded 0020 follow it descending too, 0022
		// before 0021.
		check(column(0).equals("0035 0031 0030 0028 0025 0020 0022 0021 0018 0015 0012"), column(0));
		// Collapsing again leaves only top rows for the later checks.
		toolbar("Collapse All");
	}

	public static void filterOwnerAndSortSequence() throws Exception {
		toolbar("Filter...");
		Shell dialog = shell("Filter Observations");
		sync(() -> {
			List<Text> texts = controls(dialog, Text.class);
			// The owner mask is typed in lower case and shows upper case in the status line
			// ("USER1*").
			texts.get(0).setText("user1*");
			Combo sort = controls(dialog, Combo.class).get(0);
			sort.select(sort.indexOf("Job name"));
			return null;
		});
		// Confirming the filter reloads the list, so the flag is reset before OK.
		ps().setValue("obsLoaded", false);
		press(dialog, "OK");
		waitForLoad();
		check(column(4).equals("BATCHA GLDAILY GLMONTH PAYROLL1 PAYROLL1 PAYROLL2"), column(4));
		check(column(2).equals("USER1 USER1 USER1 USER1 USER1 USER1"), column(2));
		check(ps().getString("sortSeq").equals("jobname"), ps().getString("sortSeq"));
		// The count of 8 exceeds the six top rows, so it takes in children under collapsed
		// parents.
		check(status().equals("Filter (Owned by: USER1*, Job name: *)  -  8 Observations"), status());
		// a sort order the filter does not offer (Days to deletion, set on the General page) stays
		ps().setValue("sortSeq", "deldays");
		toolbar("Filter...");
		Shell kept = shell("Filter Observations");
		ps().setValue("obsLoaded", false);
		press(kept, "OK");
		waitForLoad();
		// The dialog was confirmed without a change, and the sort order it has no entry for stays
		// "deldays".
		check(ps().getString("sortSeq").equals("deldays"), ps().getString("sortSeq"));
		// back to all owners, sorted by request number
		toolbar("Filter...");
		Shell again = shell("Filter Observations");
		sync(() -> {
			controls(again, Text.class).get(0).setText("*");
			Combo sort = controls(again, Combo.class).get(0);
			sort.select(sort.indexOf("Request number"));
			return null;
		});
		ps().setValue("obsLoaded", false);
		press(again, "OK");
		waitForLoad();
		// Request number order is descending, the same order as the first list.
		check(column(0).equals("0035 0031 0030 0028 0025 0020 0018 0015 0012"), column(0));
	}

	/**
	 * Fills the search dialog with the text and the field to search; the Oct 1 to Nov 30 dates are
	 * always typed, and the checkbox decides whether they apply. Returns the view's content
	 * description, ":" and each hit as "request/job name".
	 */
	private static String search(String text, String in, boolean range) throws Exception {
		toolbar("Search...");
		Shell dialog = shell("Search Observations");
		sync(() -> {
			List<Text> texts = controls(dialog, Text.class);
			texts.get(0).setText(text);
			Combo where = controls(dialog, Combo.class).get(0);
			where.select(where.indexOf(in));
			texts.get(1).setText("2026-10-01 00:00");
			texts.get(2).setText("2026-11-30 00:00");
			for (Button b : controls(dialog, Button.class)) {
				if (b.getText().startsWith("Requested between")) {
					b.setSelection(range);
				}
			}
			return null;
		});
		press(dialog, "Search");
		// The search view is read after half a second.
		Thread.sleep(500);
		ObservationsSearchView searchView = sync(() -> (ObservationsSearchView) view("ObservationsSearchView"));
		return sync(() -> {
			StringBuilder sb = new StringBuilder(searchView.getContentDescription()).append(':');
			// The hit table is the one with three columns and "Job name" as its second header.
			for (Table t : controls((org.eclipse.swt.widgets.Composite) searchView.getSite().getShell(), Table.class)) {
				if (t.getColumnCount() == 3 && t.getColumn(1).getText().equals("Job name")) {
					for (TableItem i : t.getItems()) {
						sb.append(' ').append(i.getText(0)).append('/').append(i.getText(1));
					}
				}
			}
			return sb.toString();
		});
	}

	public static void searchJobNameInDateRange() throws Exception {
		String hits = search("payroll", "Job name", true);
		// requested Oct 5 and Nov 2; Nov 30 06:00 is after the range
		check(hits.equals("2 observations found: 0012/PAYROLL1 0035/PAYROLL1"), hits);
		// choosing a hit selects that observation in the list
		ObservationsSearchView searchView = sync(() -> (ObservationsSearchView) view("ObservationsSearchView"));
		// Selecting the second hit (0035) in the search view should select it in the tree, which
		// waitFor polls for.
		sync(() -> {
			page().activate(searchView);
			TableViewer viewer = (TableViewer) searchView.getSite().getSelectionProvider();
			viewer.setSelection(new StructuredSelection(((List<?>) viewer.getInput()).get(1)));
			return null;
		});
		Tree tree = tree();
		// An exception while reading the tree counts as "not yet", so polling goes on.
		waitFor(() -> {
			try {
				return sync(() -> tree.getSelection().length == 1 && tree.getSelection()[0].getText(0).equals("0035"));
			} catch (Exception e) {
				return false;
			}
		}, "0035 selected in the list");
		// a row then picked in the list stays picked when the search view, still holding the hit, is activated again
		sync(() -> {
			page().activate(view("ObservationsView"));
			// observationId holds the request numbers at the same indexes as observations, so
			// indexOf(15) finds the model of 0015.
			ObservationsModel obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(15));
			view("ObservationsView").getSite().getSelectionProvider().setSelection(new StructuredSelection(obs));
			page().activate(searchView);
			return null;
		});
		Thread.sleep(300);
		// Both the tree row and the plugin's selobs must still be 0015.
		check(sync(() -> tree.getSelection()[0].getText(0)).equals("0015") && ApaPlugin.getDefault().selobs.reqnum == 15,
				"the row picked after the hit");
		// a hit clicked while the list is the active part: the search view takes the focus, and the list follows
		sync(() -> {
			page().activate(view("ObservationsView"));
			TableViewer viewer = (TableViewer) searchView.getSite().getSelectionProvider();
			viewer.getControl().setFocus();
			viewer.setSelection(new StructuredSelection(((List<?>) viewer.getInput()).get(0)));
			return null;
		});
		Thread.sleep(300);
		check(sync(() -> tree.getSelection()[0].getText(0)).equals("0012"), "the hit picked after the row");
		// With no hit the description is "No observation found" followed only by the ":".
		String none = search("NOSUCHJOB", "Job name", false);
		check(none.equals("No observation found:"), none);
		// a new search starts afresh: a number searched before does not stay
		check(search("12", "All", false).equals("1 observations found: 0012/PAYROLL1"), "number search");
		// The child 0026 is found as well as its parent 0025, so child rows are searched too.
		check(search("3000", "Samples", false).equals("2 observations found: 0025/INVWEEK 0026/INVWEEK"), "samples search");
		check(search("PAYROLL", "All", false).startsWith("3 observations found:"), "text after number");
	}

	/** A range bound cleared, or a date that does not parse, leaves that side open; Date/time reads its dates. */
	public static void searchRangesOpenASideLeftEmpty() throws Exception {
		// The ranges are set in the preference store; the search dialog opened next starts from
		// these values.
		ps().setValue("REQNUMCHECK", true);
		ps().setValue("FROMREQNUM", "15");
		ps().setValue("TOREQNUM", "20");
		ps().setValue("SAMPLESCHECK", true);
		ps().setValue("FROMSAMPLES", "3000");
		ps().setValue("TOSAMPLES", "6000");
		// With request numbers 15 to 20 and samples 3000 to 6000, only 0018 qualifies.
		check(search("", "All", false).equals("1 observations found: 0018/PAYROLL2"), "both ranges");
		ps().setValue("TOREQNUM", "");
		ps().setValue("TOSAMPLES", "");
		// With both To values empty, the open sides give five hits from request 15 upward.
		String open = search("", "All", false);
		check(open.equals("5 observations found: 0015/ORDERS01 0018/PAYROLL2 0025/INVWEEK 0026/INVWEEK 0035/PAYROLL1"), open);
		ps().setValue("REQNUMCHECK", false);
		ps().setValue("SAMPLESCHECK", false);
		// runSearch is called directly and reads these preferences; the Date/time search applies
		// FROMDATE even with DATERANGECHECK off, and the empty TODATE leaves the end open.
		ps().setValue("SEARCHTEXT", "x");
		ps().setValue("SEARCHFOR", "Date/time");
		ps().setValue("DATERANGECHECK", false);
		ps().setValue("FROMDATE", "2026-11-20 00:00");
		ps().setValue("TODATE", "");
		ObservationsSearchView searchView = sync(() -> (ObservationsSearchView) view("ObservationsSearchView"));
		String dated = sync(() -> {
			searchView.runSearch();
			return searchView.getContentDescription();
		});
		check(dated.equals("6 observations found"), dated);
	}

	public static void tagAndClear() throws Exception {
		// The tag shows as an image in column 1 of each tagged row only.
		menu("Tag", "0012", "0015");
		check(sync(() -> item("0012").getImage(1) != null && item("0015").getImage(1) != null && item("0035").getImage(1) == null),
				"tag images");
		// Clear Tag, run with only the untagged 0035 selected, still removes the tags of 0012 and
		// 0015.
		menu("Clear Tag", "0035");
		check(sync(() -> item("0012").getImage(1) == null && item("0015").getImage(1) == null), "cleared");
	}

	public static void stickyNoteWriteAndReopen() throws Exception {
		// The notes file lies under apaReports/STC1/12/<NL>/, with the request number written
		// without its leading zeros.
		File notes = new File(ps().getString("apaDataPath") + "apaReports" + File.separator + "STC1" + File.separator + "12"
				+ File.separator + Platform.getNL() + File.separator + "12-stickyNotes.txt");
		check(!notes.exists() && sync(() -> item("0012").getImage(0) == null), "no notes yet");
		// Saving a note reloads the list, so the flag is reset before the dialog opens.
		ps().setValue("obsLoaded", false);
		menu("Sticky Notes", "0012");
		Shell dialog = shell("Sticky Notes: 0012 (STC1)");
		sync(() -> {
			controls(dialog, Text.class).get(0).setText("Compare with the October run");
			return null;
		});
		press(dialog, "Save");
		waitForLoad();
		// The file holds exactly the typed text, with no line end added.
		check(Files.readString(notes.toPath(), StandardCharsets.UTF_8).equals("Compare with the October run"), "notes file");
		check(sync(() -> item("0012").getImage(0) != null), "sticky-note image");
		menu("Sticky Notes", "0012");
		Shell reopened = shell("Sticky Notes: 0012 (STC1)");
		String text = sync(() -> controls(reopened, Text.class).get(0).getText());
		press(reopened, "Cancel");
		check(text.equals("Compare with the October run"), "reopened " + text);
	}

	public static void observationView() throws Exception {
		sync(() -> {
			IViewPart obsView = view("ObservationsView");
			page().activate(obsView);
			ObservationsModel obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(15));
			obsView.getSite().getSelectionProvider().setSelection(new StructuredSelection(obs));
			return null;
		});
		Thread.sleep(300);
		String details = sync(() -> {
			StringBuilder sb = new StringBuilder();
			for (Table t : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Table.class)) {
				// The details table is the two-column table whose first row is "Request"; each row
				// is appended as "name=value;".
				if (t.getColumnCount() == 2 && t.getItemCount() > 0 && t.getItem(0).getText(0).equals("Request")) {
					for (TableItem i : t.getItems()) {
						sb.append(i.getText(0)).append('=').append(i.getText(1)).append(';');
					}
				}
			}
			return sb.toString();
		});
		check(details.startsWith("Request=0015;Owned by=USER2;Description=Order entry CICS region;Job name=ORDERS01;"
				+ "Status=Sampling completed;Requested=2026-11-10 14:00:00;Session start=2026-11-10 14:00:10;"), details);
		check(details.contains("Sample data set=USER2.APA.STC1.R0015;") && details.contains("Data extractors=CICS, CICS+;")
				&& details.contains("Days to deletion=3;"), details);
	}

	/** A tag of STC1 stays while STC2 is listed: the menu of an STC2 observation builds. */
	public static void tagAcrossStcs() throws Exception {
		menu("Tag", "0012");
		ps().setValue("obsLoaded", false);
		ConnectionChecks.selectStc("STC2");
		waitForLoad();
		Tree tree = tree();
		// Ui.errors gathers the statuses logged while the STC2 row 0003 is selected and its menu
		// is built.
		List<IStatus> errors = Ui.errors(() -> sync(() -> {
			tree.setSelection(item("0003"));
			tree.getMenu().notifyListeners(SWT.Show, new Event());
			return null;
		}));
		check(errors.isEmpty(), "logged " + errors);
	}

	/** After a restart the program is in local mode and lists the kept list of STC1. */
	public static void localListAfterRestart() throws Exception {
		waitFor(() -> {
			try {
				// A failing read counts as "not listed yet", so waitFor keeps polling until 0035
				// appears.
				return item("0035") != null;
			} catch (Exception e) {
				return false;
			}
		}, "the kept list");
		check(ps().getString("apaSource").equals("local"), "source " + ps().getString("apaSource"));
		check(column(0).equals("0035 0031 0030 0028 0025 0020 0018 0015 0012"), column(0));
		// The view title ends with the STC and "- Local".
		check(sync(() -> view("ObservationsView").getTitle()).endsWith("(STC1) - Local"), sync(() -> view("ObservationsView").getTitle()));
	}
}
