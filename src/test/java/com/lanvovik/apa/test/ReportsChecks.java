/*
 * Drives the report views of the workbench through their widgets, menus and actions against the
 * stub host, as a user would. Helpers find a report view by id, reach its private StyledText
 * fields by reflection, fake mouse clicks and menu selections, and wait until a view shows changed
 * text. Widget work is wrapped in Ui.sync, and anything that may open a modal dialog goes through
 * Ui.async so the calling thread is free to answer that dialog. The checks build on one another:
 * logon sets rdir, and later checks rely on the views, files, preferences and selected observation
 * that earlier ones left behind.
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
import com.lanvovik.apa.actions.DisposeReportsAction;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.internal.pvmlReader;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.views.reports.ReportTextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public final class ReportsChecks {

	/**
	 * Report folder of observation 12 on STC1 for the platform locale, ending in a slash. logon
	 * sets it, and every file check uses it.
	 */
	private static String rdir;

	private ReportsChecks() {
	}

	private static IPreferenceStore ps() {
		return ApaPlugin.getDefault().getPreferenceStore();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * getDeclaredField searches only the object's own class, so the field must be declared there
	 * and not in a superclass. setAccessible lets private view fields such as textViewer be read.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static List<String> lines(String file) throws Exception {
		List<String> texts = new ArrayList<String>();
		for (String[] line : pvmlReader.readShownLines(rdir + file)) {
			texts.add(line[6]);
		}
		return texts;
	}

	/** Runs the item of a menu (filled as when shown) whose text starts with text. */
	private static void menu(Menu menu, String text) throws Exception {
		// One-element holder that carries the menu's item list out of the lambda for the failure
		// message.
		String[] shown = new String[1];
		MenuItem item = sync(() -> {
			// The Show event lets the menu's listeners fill in items built on demand, as they
			// would before a real popup.
			menu.notifyListeners(SWT.Show, new Event());
			shown[0] = Arrays.toString(menu.getItems());
			for (MenuItem i : menu.getItems()) {
				// Mnemonic ampersands are dropped before comparing, and a disabled item counts as
				// missing.
				if (i.getText().replace("&", "").startsWith(text) && i.isEnabled()) {
					return i;
				}
			}
			return null;
		});
		check(item != null, "no menu item " + text + " in " + shown[0]);
		// The selection is posted with async because the item may open a modal dialog, which would
		// block a sync call. The pause gives that dialog time to appear.
		async(() -> item.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(500);
	}

	/** Runs the action of a view's pull-down menu whose text starts with text. */
	private static void viewMenu(IViewPart view, String text) throws Exception {
		ActionContributionItem item = sync(() -> {
			for (IContributionItem i : view.getViewSite().getActionBars().getMenuManager().getItems()) {
				if (i instanceof ActionContributionItem && ((ActionContributionItem) i).getAction().getText().startsWith(text)) {
					return (ActionContributionItem) i;
				}
			}
			return null;
		});
		check(item != null, "no view menu item " + text);
		// The action runs through async for the same reason as in menu: it may open a dialog.
		async(() -> item.getAction().run());
		Thread.sleep(500);
	}

	private static ReportTextView report(String rptid) throws Exception {
		ReportTextView[] found = new ReportTextView[1];
		waitFor(() -> {
			try {
				found[0] = sync(() -> {
					// getPart(false) returns only parts already created, so a listed view that is
					// not yet restored is skipped until a later poll.
					for (IViewReference ref : page().getViewReferences()) {
						if (ref.getId().equals(ReportTextView.ID) && ref.getPart(false) instanceof ReportTextView
								&& ((ReportTextView) ref.getPart(false)).rptid.equals(rptid)) {
							return (ReportTextView) ref.getPart(false);
						}
					}
					return null;
				});
				// A view counts as found only once its body has text, so callers never get a view
				// that is still empty. Any exception, such as a failed field lookup, just means
				// not yet.
				return found[0] != null && sync(() -> ((StyledText) field(found[0], "textViewer")).getCharCount() > 0);
			} catch (Exception e) {
				return false;
			}
		}, "report view " + rptid);
		return found[0];
	}

	private static StyledText body(ReportTextView rtv) throws Exception {
		return (StyledText) field(rtv, "textViewer");
	}

	private static StyledText header(ReportTextView rtv) throws Exception {
		return (StyledText) field(rtv, "reportLabel");
	}

	/** A mouse button released (3: pressed first) on the text at offset. */
	private static void click(StyledText text, int offset, int button) throws Exception {
		sync(() -> {
			// The event point lies 2 pixels inside the character at offset, away from its top-left
			// corner.
			Point p = text.getLocationAtOffset(offset);
			Event e = new Event();
			e.x = p.x + 2;
			e.y = p.y + 2;
			e.button = button;
			text.notifyListeners(SWT.MouseMove, e);
			if (button == 3) {
				text.notifyListeners(SWT.MouseDown, e);
			}
			text.notifyListeners(SWT.MouseUp, e);
			return null;
		});
	}

	/** Waits for the text view to show a new text after an action. */
	private static String reload(StyledText text, String before) throws Exception {
		waitFor(() -> {
			try {
				// Polls until the text differs from before. An action that leaves the text
				// unchanged makes this wait time out.
				return !sync(() -> text.getText()).equals(before);
			} catch (Exception e) {
				return false;
			}
		}, "report reload");
		Thread.sleep(300);
		return sync(() -> text.getText());
	}

	private static IViewPart observationsView() throws Exception {
		return sync(() -> page().findView("com.lanvovik.apa.ObservationsView"));
	}

	private static void selectObservation(int reqnum) throws Exception {
		IViewPart ov = observationsView();
		sync(() -> {
			// indexOf gives the position of reqnum in observationId, which is also its index in
			// observations. A reqnum not in the list gives -1, and get then throws.
			ObservationsModel obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
			// Setting the selection on the view's selection provider selects the observation as a
			// click would.
			ov.getSite().getSelectionProvider().setSelection(new StructuredSelection(obs));
			return null;
		});
		Thread.sleep(300);
	}

	/** Selects the observation again until the reports tree shows its report rptid. */
	private static void reportsOf(int reqnum, String rptid) throws Exception {
		waitFor(() -> {
			try {
				if (!ApaPlugin.getDefault().reportId.contains(rptid)) {
					// Selecting another observation first makes the selection really change. Any
					// reqnum other than 15 switches through 15, and 15 switches through 12, so 12
					// gives 15 and then 12.
					selectObservation(reqnum == 15 ? 12 : 15);
					selectObservation(reqnum);
					Thread.sleep(500);
				}
			} catch (Exception e) {
				return false;
			}
			return ApaPlugin.getDefault().reportId.contains(rptid);
		}, "the reports of " + reqnum);
	}

	private static Tree reportsTree() throws Exception {
		// The ReportsView keeps its TreeViewer in a private field named viewer.
		return sync(() -> ((org.eclipse.jface.viewers.TreeViewer) field(page().findView("com.lanvovik.apa.ReportsView"), "viewer")).getTree());
	}

	private static String treeText(Tree tree) throws Exception {
		return sync(() -> {
			StringBuilder sb = new StringBuilder();
			for (TreeItem category : tree.getItems()) {
				// Builds text of the form Category[Report;Report;] for each category. Categories
				// are expanded on the way so that their report items are listed.
				sb.append(category.getText()).append('[');
				category.setExpanded(true);
				for (TreeItem rpt : category.getItems()) {
					sb.append(rpt.getText()).append(';');
				}
				sb.append(']');
			}
			return sb.toString();
		});
	}

	/** Selects a report in the reports tree as a click does. */
	private static void openReport(String rptid) throws Exception {
		Tree tree = reportsTree();
		sync(() -> {
			for (TreeItem category : tree.getItems()) {
				category.setExpanded(true);
				for (TreeItem rpt : category.getItems()) {
					// The space after the id makes it match whole, so an id of C0 would not pick
					// the item C02 - CPU usage by module.
					if (rpt.getText().startsWith(rptid + " ")) {
						tree.setSelection(rpt);
						Event e = new Event();
						e.item = rpt;
						// setSelection sends no Selection event, so one naming the item is sent by
						// hand to act as a click.
						tree.notifyListeners(SWT.Selection, e);
					}
				}
			}
			return null;
		});
		Thread.sleep(500);
	}

	/** Closes the message box with this title, checking its text. */
	private static void message(String title, String contains) throws Exception {
		Shell box = shell(title);
		String text = sync(() -> {
			StringBuilder sb = new StringBuilder();
			// The message text is every Label of the box, joined together.
			for (org.eclipse.swt.widgets.Label l : controls(box, org.eclipse.swt.widgets.Label.class)) {
				sb.append(l.getText());
			}
			return sb.toString();
		});
		check(text.contains(contains), title + ": " + text);
		press(box, "OK");
	}

	// ---- the jobs -----------------------------------------------------------------------------

	/** Logs on as USER1 to STC1 with the Connect flow (LogonDialog, Select Started Task). */
	public static void logon(int port) throws Exception {
		ConnectionChecks.idle();
		ConnectionChecks.toolbar("Connect");
		Shell logon = shell("Log On to z/OS");
		sync(() -> {
			// The Text fields are filled by position: host, port, user and password.
			List<Text> texts = controls(logon, Text.class);
			texts.get(0).setText("127.0.0.1");
			texts.get(1).setText(String.valueOf(port));
			texts.get(2).setText("USER1");
			texts.get(3).setText("PASS1");
			return null;
		});
		press(logon, "OK");
		// the started task is asked for on the first logon only
		for (int i = 0; i < 50; i++) {
			// Up to 50 polls, 200 ms apart, for about ten seconds in all. Logon goes on without
			// the dialog if it never shows.
			Shell select = sync(() -> Arrays.stream(Display.getDefault().getShells())
					.filter(s -> s.isVisible() && s.getText().equals("Select Started Task")).findFirst().orElse(null));
			if (select != null) {
				press(select, "OK");
				break;
			}
			Thread.sleep(200);
		}
		// Logon counts as done once observation 12 is listed, STC1 is active and the source is
		// remote.
		waitFor(() -> ApaPlugin.getDefault().observationId.contains(12) && "STC1".equals(ApaPlugin.getDefault().activeStc)
				&& ps().getString("apaSource").equals("remote"), "observations of STC1");
		rdir = ps().getString("apaDataPath") + "apaReports/STC1/12/" + org.eclipse.core.runtime.Platform.getNL() + "/";
	}

	public static void downloadListsTheTree() throws Exception {
		IViewPart rv = sync(() -> page().showView("com.lanvovik.apa.ReportsView"));
		// Selecting 15 and then 12 makes sure the selection really changes to 12 before the
		// download.
		selectObservation(15);
		selectObservation(12);
		viewMenu(rv, "Download Reports");
		Tree tree = reportsTree();
		waitFor(() -> {
			try {
				// Four categories are expected, S, C, D and F, as the exact tree text below
				// requires.
				return sync(() -> tree.getItemCount()) == 4;
			} catch (Exception e) {
				return false;
			}
		}, "the report tree");
		String text = treeText(tree);
		check(text.equals("S - Statistics[S01 - Measurement profile;]C - CPU usage analysis[C01 - CPU usage by category;C02 - CPU usage by module;]"
				+ "D - Delay analysis[D01 - Delay by task;]F - DB2 measurement[F01 - SQL activity by statement;]"), text);
	}

	public static void reportOpensAsStyledText() throws Exception {
		openReport("C02");
		ReportTextView rtv = report("C02");
		StyledText body = body(rtv);
		String text = sync(() -> body.getText());
		// The collapsed C02 view has 11 lines, starts with the SYSIOMGR module and ends with
		// 100.00.
		check(text.split("\n").length == 11 && text.startsWith("SYSIOMGR") && text.endsWith("100.00"), text);
		StyleRange link = sync(() -> body.getStyleRangeAtOffset(0));
		// The module name at offset 0 must be styled as a link: underlined, in a foreground whose
		// blue component is 205.
		check(link != null && link.underline && link.foreground.getRGB().blue == 205, "module link " + link);
		StyleRange title = sync(() -> header(rtv).getStyleRangeAtOffset(0));
		check(title != null && title.fontStyle == SWT.BOLD, "bold title " + title);
		check(sync(() -> rtv.getPartName()).equals("C02:  CPU usage by module (0012/PAYROLL1)"), "part name");
	}

	public static void expandAndCollapse() throws Exception {
		StyledText body = body(report("C02"));
		String collapsed = sync(() -> body.getText());
		// A left click at offset 1, inside the first module name, toggles its entry. The 11 lines
		// become 14, with indented csect lines below the module, and a second click restores the
		// collapsed text exactly.
		click(body, 1, 1);
		String expanded = reload(body, collapsed);
		check(expanded.split("\n").length == 14 && expanded.split("\n")[1].startsWith("  "), "expanded " + expanded);
		click(body, 1, 1);
		check(reload(body, expanded).equals(collapsed), "collapsed again");
	}

	public static void linkOpensAnotherReport() throws Exception {
		openReport("S01");
		StyledText body = body(report("S01"));
		String text = sync(() -> body.getText());
		// The click lands 2 characters into the words report C02 in the S01 text.
		click(body, text.indexOf("report C02") + 2, 1);
		ReportTextView c02 = report("C02");
		waitFor(() -> {
			try {
				return sync(() -> page().isPartVisible(c02));
			} catch (Exception e) {
				return false;
			}
		}, "report C02 brought to the front");
		// The reports tree selection must follow the link to C02.
		check(sync(() -> reportsTree().getSelection()[0].getText()).equals("C02 - CPU usage by module"), "tree follows the link");
	}

	public static void sortByHeaderAndBody() throws Exception {
		ReportTextView rtv = report("C02");
		StyledText header = header(rtv);
		StyledText body = body(rtv);
		String before = sync(() -> body.getText());
		// A right click just inside the Module / column heading, then the header's own menu.
		int at = sync(() -> header.getText().indexOf("Module /"));
		click(header, at + 1, 3);
		menu(sync(() -> header.getMenu()), "Sort by Name");
		String byName = reload(body, before);
		String[] rows = byName.split("\n");
		// Rows 0 to 9 are the 10 module lines. The eleventh row is left out of the comparison.
		for (int i = 1; i < 10; i++) {
			check(rows[i - 1].compareTo(rows[i]) < 0, "sorted by name " + byName);
		}
		// The first module is expanded so the body sort has csect lines to order.
		click(body, 1, 1);
		String open = reload(body, byName);
		for (String by : new String[] { "CPU usage", "Name" }) {
			click(body, 1, 3);
			menu(sync(() -> body.getMenu()), "Sort by " + by);
			// A fixed pause replaces reload here, because a sort can leave the text as it was and
			// reload returns only on a change.
			Thread.sleep(2000);
			String[] rows3 = sync(() -> body.getText()).split("\n");
			// With the first module expanded, rows 1 to 3 are its csects and row 4 is the next
			// module. The sort must keep them in place and reorder only the three csects.
			check(rows3[1].startsWith("  ") && rows3[3].startsWith("  ") && !rows3[4].startsWith("  "), "csects stay below their module " + Arrays.toString(rows3));
			boolean ordered = by.equals("Name") ? rows3[1].compareTo(rows3[2]) < 0 && rows3[2].compareTo(rows3[3]) < 0
					: Double.parseDouble(rows3[1].substring(40).trim()) >= Double.parseDouble(rows3[2].substring(40).trim())
							&& Double.parseDouble(rows3[2].substring(40).trim()) >= Double.parseDouble(rows3[3].substring(40).trim());
			check(ordered, "body sort by " + by + " " + Arrays.toString(rows3));
		}
	}

	public static void findHitAndMiss() throws Exception {
		ReportTextView rtv = report("C02");
		StyledText body = body(rtv);
		viewMenu(rtv, "Find");
		Shell find = shell("Find");
		sync(() -> {
			// A lower-case query that must find the upper-case module name, showing the search
			// ignores case.
			controls(find, Text.class).get(0).setText("sysiomgr");
			return null;
		});
		press(find, "Find Next");
		String hit = sync(() -> body.getSelectionText());
		check(hit.equals("SYSIOMGR"), "found " + hit);
		sync(() -> {
			controls(find, Text.class).get(0).setText("NOSUCHWORD");
			return null;
		});
		press(find, "Find Next");
		Shell[] box = new Shell[1];
		waitFor(() -> {
			try {
				// The not-found box has the same title as the Find dialog, so the dialog itself is
				// excluded.
				box[0] = sync(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> s != find && s.isVisible() && s.getText().equals("Find")).findFirst().orElse(null));
			} catch (Exception e) {
				return false;
			}
			return box[0] != null;
		}, "the find message");
		check(sync(() -> controls(box[0], org.eclipse.swt.widgets.Label.class).stream().anyMatch(l -> l.getText().contains("NOSUCHWORD"))), "miss message");
		press(box[0], "OK");
		press(find, "Cancel");
	}

	public static void saveTextAndHtmlAndOpenHtml() throws Exception {
		ReportTextView rtv = report("C02");
		// Both targets are in the parent of rdir, outside the report folder.
		File txt = new File(rdir, "../saved.txt");
		File html = new File(rdir, "../saved.html");
		sync(() -> {
			Method text = ReportTextView.class.getDeclaredMethod("saveasTextFile", File.class);
			text.setAccessible(true);
			text.invoke(rtv, txt);
			Method htm = ReportTextView.class.getDeclaredMethod("saveasHtmlFile", File.class);
			htm.setAccessible(true);
			htm.invoke(rtv, html);
			return null;
		});
		String saved = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
		// The text file starts with the part name, uses CRLF line ends, then gives the report
		// heading and keeps the Total line.
		check(saved.startsWith("C02:  CPU usage by module (0012/PAYROLL1)\r\nC02  CPU Usage by Module") && saved.contains("\r\nTotal "), saved);
		String page = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		check(page.contains("<pre>") && page.contains("SYSIOMGR") && page.contains("font-weight:bold"), page);
		// a folder that is not there: the user is told
		async(() -> {
			try {
				Method htm = ReportTextView.class.getDeclaredMethod("saveasHtmlFile", File.class);
				htm.setAccessible(true);
				htm.invoke(rtv, new File(rdir, "../missing/saved.html"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		message("Save Error", "saved.html");
		// Deleted so that the wait below sees the file written by Open in Browser.
		new File(rdir + "C02.html").delete();
		viewMenu(rtv, "Open in Browser");
		waitFor(() -> new File(rdir + "C02.html").exists(), "C02.html");
	}

	public static void editOptionAndDownloadAgain() throws Exception {
		IViewPart rov = sync(() -> page().showView("com.lanvovik.apa.ReportOptionsView"));
		// The options table is the one with two columns whose first column is headed Option. Row 1
		// is the option edited in the Report Option C02 editor.
		Table table = sync(() -> controls(((ViewPart) rov).getSite().getShell(), Table.class).stream()
				.filter(t -> t.getColumnCount() == 2 && t.getColumn(0).getText().equals("Option")).findFirst().get());
		sync(() -> {
			table.setSelection(1);
			return null;
		});
		menu(sync(() -> table.getMenu()), "Edit Option");
		Shell editor = shell("Report Option C02");
		sync(() -> {
			Combo combo = controls(editor, Combo.class).get(0);
			// Picks 5 in the editor's combo as the new option value.
			combo.select(Arrays.asList(combo.getItems()).indexOf("5"));
			return null;
		});
		press(editor, "OK");
		check(sync(() -> table.getItem(1).getText(1)).equals("5"), "option value shown");
		// The base file's time stamp and the view's current text both serve to tell when the new
		// download has landed.
		long before = new File(rdir + "C02-base.txt").lastModified();
		StyledText c02 = body(report("C02"));
		String ten = sync(() -> c02.getText());
		int[] loads = new int[1];
		// Counts the Loading report jobs as they are scheduled, so that a second reload of the
		// open view would be noticed.
		JobChangeAdapter counter = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				loads[0] += event.getJob().getName().equals("Loading report") ? 1 : 0;
			}
		};
		Job.getJobManager().addJobChangeListener(counter);
		Menu options = sync(() -> table.getMenu());
		// a busy UI thread runs what the download posted only after it has ended: the open view loads once
		sync(() -> {
			options.notifyListeners(SWT.Show, new Event());
			Arrays.stream(options.getItems()).filter(i -> i.getText().startsWith("Download C02 report")).findFirst().get()
					.notifyListeners(SWT.Selection, new Event());
			// Waits up to 300 times 100 ms for a newer base file and a non-empty obsReports
			// preference, holding the UI thread the whole time.
			for (int i = 0; i < 300 && (new File(rdir + "C02-base.txt").lastModified() == before || ps().getString("obsReports").isEmpty()); i++) {
				Thread.sleep(100);
			}
			return null;
		});
		String five = reload(c02, ten);
		// Leaves time for any further load to be scheduled before the counter is removed.
		Thread.sleep(2000);
		Job.getJobManager().removeJobChangeListener(counter);
		// Requires exactly one load, the view still open with unchanged text, and 6 lines,
		// matching the 5 modules and Total of the collapsed file.
		check(loads[0] == 1 && sync(() -> !c02.isDisposed() && c02.getText().equals(five)) && five.split("\n").length == 6, loads[0] + " loads " + five);
		// The collapsed file holds 3 header lines, 5 modules and Total.
		check(lines("C02-base0.txt").size() == 3 + 5 + 1, "5 modules " + lines("C02-base0.txt"));
		check(new String(Files.readAllBytes(Paths.get(rdir + "C02-options.txt")), StandardCharsets.UTF_8).equals("sequence=cpu,top=5"), "options kept");
	}

	public static void detailAndDb2Explain() throws Exception {
		openReport("F01");
		ReportTextView rtv = report("F01");
		StyledText body = body(rtv);
		// Offset of the second body line. Explain and detail are both asked for on it, the line of
		// statement 0002.
		int second = sync(() -> body.getOffsetAtLine(1));
		click(body, second + 1, 3);
		menu(sync(() -> body.getMenu()), "DB2 Explain");
		// The dialog title joins the action name with the view's part name.
		Shell explain = shell("Db2 Explain: F01:  SQL activity by statement (0012/PAYROLL1)");
		String sql = sync(() -> controls(explain, StyledText.class).get(0).getText());
		check(sql.startsWith("EXPLAIN PLAN FOR STATEMENT 0002\nUPDATE PAYROLL.EMPLOYEE"), sql);
		press(explain, "Close");
		click(body, second + 1, 3);
		menu(sync(() -> body.getMenu()), "Report Detail");
		Shell detail = shell("F01:  SQL activity by statement Report Detail (0012/PAYROLL1)");
		String text = sync(() -> controls(detail, StyledText.class).get(0).getText());
		check(text.contains("Statement 0002: UPDATE PAYROLL.EMPLOYEE"), text);
		press(detail, "Close");
	}

	/** One download of a line's detail and then a whole report: the report comes whole, not as a detail. */
	public static void detailThenReport() throws Exception {
		long before = new File(rdir + "C02-base.txt").lastModified();
		ObservationReports obsrpts = new ObservationReports();
		sync(() -> {
			// The F01 entry carries extra fields after its report id, and the C02 entry carries
			// none. The checks below prove C02 is not handled like the entry before it.
			obsrpts.getObsReports("PVML", new ArrayList<String>(List.of("0012,F01,Q2;0", "0012,C02")));
			return null;
		});
		waitFor(() -> new File(rdir + "C02-base.txt").lastModified() != before, "C02 downloaded whole");
		check(!new File(rdir + "C02-detail.txt").exists(), "C02 taken for a detail");
		ConnectionChecks.idle();
	}

	public static void varianceAndCicsMass() throws Exception {
		IViewPart ov = observationsView();
		// The observations view's tree is the one with more than five columns. Its context menu
		// serves every action in this check.
		Menu menu = sync(() -> controls(((ViewPart) ov).getSite().getShell(), Tree.class).stream()
				.filter(t -> t.getColumnCount() > 5).findFirst().get().getMenu());
		// Tags 35 and 15, then selects 12, so the variance compares 12 with both tagged
		// observations.
		selectObservation(35);
		menu(menu, "Tag");
		selectObservation(15);
		menu(menu, "Tag");
		selectObservation(12);
		menu(menu, "Variance Reports");
		waitFor(() -> new File(rdir + "V01-base.txt").exists(), "V01");
		Thread.sleep(1000);
		List<String> v = lines("V01-base0.txt");
		// Row 2 of the collapsed V01 must name all three observations.
		check(v.get(2).contains("12 %") && v.get(2).contains("35 %") && v.get(2).contains("15 %"), "variance columns " + v);
		check(treeText(reportsTree()).contains("V - Variance[V01 - Variance summary;]"), treeText(reportsTree()));
		// CICS mass needs two CICS observations among the selected and the tagged: 15 is both
		selectObservation(15);
		menu(menu, "CICS Mass Reports");
		// The CICS mass files go to the folder of the selected observation 15.
		String dir15 = rdir.replace("/12/", "/15/");
		waitFor(() -> new File(dir15 + "X01-base.txt").exists(), "X01");
		Thread.sleep(1000);
		String head = pvmlReader.readShownLines(dir15 + "X01-base0.txt").get(2)[6];
		// The heading must list the selected 15 and then the tagged 35 and 15.
		check(head.matches("Tran +Req 15 +Req 35 +Req 15"), "cics mass " + head);
		check(new String(Files.readAllBytes(Paths.get(dir15 + "cicsmassdsns.txt"))).equals("USER1.APA.STC1.R0035, USER2.APA.STC1.R0015"), "kept dsns");
		check(treeText(reportsTree()).contains("X - CICS mass[X01 - CICS transactions across observations;]"), treeText(reportsTree()));
		// Leaves 12 selected for the checks that follow.
		selectObservation(12);
	}

	public static void xmlAndPdfToChosenFiles() throws Exception {
		reportsOf(12, "C02");
		File xml = new File(rdir, "../C02.xml");
		File pdf = new File(rdir, "../C02.pdf");
		for (File f : new File[] { xml, pdf }) {
			ObservationReports obsrpts = new ObservationReports();
			// saveReportFnames points the download at the chosen file, and the format follows from
			// its extension.
			obsrpts.saveReportFnames = new ArrayList<String>(List.of(f.getPath()));
			sync(() -> {
				obsrpts.getObsReports(f.getName().endsWith("xml") ? "XML" : "PDF", new ArrayList<String>(List.of("0012,C02")));
				return null;
			});
			waitFor(() -> f.length() > 0, f.getName());
		}
		Thread.sleep(500);
		String x = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		check(x.startsWith("<?xml") && x.contains("<report id=\"C02\"") && !x.contains("id=\"C01\""), x);
		// Read as ISO-8859-1 so each byte of the binary PDF maps to exactly one character and none
		// is replaced.
		String p = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		check(p.startsWith("%PDF-1.4") && p.contains("(C02  CPU Usage by Module") && p.endsWith("%%EOF\n"), p);
	}

	public static void mailWithStickyNote(int smtpPort) throws Exception {
		ps().setValue("smtpAddress", "127.0.0.1");
		ps().setValue("smtpPort", String.valueOf(smtpPort));
		ps().setValue("senderEmail", "apa@example.com");
		ps().setValue("attachStickyNotes", true);
		Files.write(Paths.get(ps().getString("apaDataPath"), "apaData", "emailAddresses.txt"), "team@example.com\nboss@example.com\n".getBytes());
		// A sticky note for C02, which attachStickyNotes set above asks to attach.
		Files.write(Paths.get(rdir + "C02-stickyNotes.txt"), "check SYSIOMGR".getBytes());
		reportsOf(12, "C02");
		openReport("C02");
		ReportTextView rtv = report("C02");
		viewMenu(rtv, "E-mail Report");
		Shell mail = shell("E-mail Report C02:  CPU usage by module (STC1/0012/PAYROLL1)");
		// a wrong address first: the send fails, and the next one attaches the note once
		sync(() -> {
			// The second Text field is the recipient line. The double @ makes the first send fail.
			controls(mail, Text.class).get(1).setText("boss@@example.com");
			return null;
		});
		press(mail, "Send");
		message("E-mail Report", "could not be sent");
		sync(() -> {
			controls(mail, Text.class).get(1).setText("");
			return null;
		});
		// The To button opens the address book. The address is moved across with To -> and
		// confirmed with OK.
		press(mail, "To");
		Shell book = shell("Select E-mail Addresses");
		sync(() -> {
			Table t = controls(book, Table.class).get(0);
			for (int i = 0; i < t.getItemCount(); i++) {
				if (t.getItem(i).getText().equals("boss@example.com")) {
					t.setSelection(i);
				}
			}
			return null;
		});
		press(book, "To ->");
		press(book, "OK");
		press(mail, "Send");
		message("E-mail Report", "was sent");
	}

	/**
	 * A mail with SMTP authentication, which fails for want of the password (none can be kept
	 * here), then one without it and with the report embedded, which goes out.
	 */
	public static void mailEmbeddedAfterAuthentication() throws Exception {
		ps().setValue("smtpAuth", true);
		ps().setValue("smtpAccount", "boss");
		// Two rounds. In the first, authentication is on with no password kept, so the send is
		// refused and the mail dialog closed. The second round sends without authentication, with
		// the report embedded.
		for (boolean auth : new boolean[] { true, false }) {
			viewMenu(report("C02"), "E-mail Report");
			Shell mail = shell("E-mail Report C02:  CPU usage by module (STC1/0012/PAYROLL1)");
			sync(() -> {
				controls(mail, Text.class).get(1).setText("boss@example.com");
				return null;
			});
			press(mail, "Send");
			if (auth) {
				message("E-mail Report", "no password specified");
				sync(() -> {
					mail.close();
					return null;
				});
				// Authentication stays off after this check. Only mailReportFormat is reset at the
				// end.
				ps().setValue("smtpAuth", false);
				ps().setValue("mailReportFormat", "imbed");
			}
		}
		message("E-mail Report", "was sent");
		ps().setToDefault("mailReportFormat");
	}

	/** Close Report and Close All Reports in a report's own view menu: the views go and no error is logged. */
	public static void closeReportsFromTheirMenu() throws Exception {
		ReportTextView c02 = report("C02");
		// Ui.errors returns the statuses logged while the runnable runs, and this check requires
		// none.
		List<IStatus> errors = Ui.errors(() -> {
			viewMenu(c02, "Close Report");
			// The view counts as closed once its site returns no page.
			waitFor(() -> c02.getViewSite().getPage() == null, "C02 closed");
			viewMenu(report("F01"), "Close All Reports");
			waitFor(() -> {
				try {
					return sync(() -> Arrays.stream(page().getViewReferences()).noneMatch(r -> r.getId().equals(ReportTextView.ID)));
				} catch (Exception e) {
					return false;
				}
			}, "all reports closed");
			Thread.sleep(500);
			return null;
		});
		check(errors.isEmpty(), "logged " + errors);
	}

	public static void localModeOpensReports() throws Exception {
		sync(() -> {
			// setConnectLocal must leave apaSource at local. The open report views are hidden so
			// that D01 is opened afresh from the kept files.
			new ApaConnect().setConnectLocal();
			for (IViewReference ref : page().getViewReferences()) {
				if (ref.getId().equals(ReportTextView.ID)) {
					page().hideView(ref);
				}
			}
			return null;
		});
		check(ps().getString("apaSource").equals("local"), "local");
		reportsOf(12, "D01");
		openReport("D01");
		check(sync(() -> body(report("D01")).getText()).startsWith("TCB1 PAYROLL1"), "D01 read from the kept files");
	}

	public static void deleteReports() throws Exception {
		IViewPart ov = observationsView();
		Menu menu = sync(() -> controls(((ViewPart) ov).getSite().getShell(), Tree.class).stream()
				.filter(t -> t.getColumnCount() > 5).findFirst().get().getMenu());
		// the reports of observation 2 go; the open report of 12, "(0012/", stays
		selectObservation(2);
		menu(menu, "Download Reports");
		// Waits for reportsAvail on observation 2's model.
		waitFor(() -> ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(2)).reportsAvail, "the reports of 2");
		selectObservation(12);
		reportsOf(12, "C02");
		openReport("C02");
		ReportTextView c02 = report("C02");
		check(sync(() -> c02.getPartName()).contains("(0012/"), sync(() -> c02.getPartName()));
		selectObservation(2);
		menu(menu, "Delete Downloaded Reports");
		// The folder of observation 2 is rdir with /12/ replaced by /2/.
		waitFor(() -> !new File(rdir.replace("/12/", "/2/")).exists(), "the reports of 2 deleted");
		Thread.sleep(1000);
		// The C02 view of observation 12 must still be open after the reports of 2 are gone.
		check(sync(() -> c02.getViewSite().getPage() != null), "the report of 12 closed");
		selectObservation(12);
		// an earlier host request was refused: the local delete is not taken for a failure
		ApaPlugin.getDefault().session.doCmdResp("GETOBSDETAIL 9999", "remote");
		ApaPlugin.getDefault().session.checkResponse();
		menu(menu, "Delete Downloaded Reports");
		// The whole folder of 12 must go, the tree must become empty, and every report view must
		// close.
		waitFor(() -> !new File(rdir).exists(), "the report folder removed");
		Tree tree = reportsTree();
		waitFor(() -> {
			try {
				return sync(() -> tree.getItemCount()) == 0;
			} catch (Exception e) {
				return false;
			}
		}, "an empty report tree");
		check(sync(() -> page().findView(ReportTextView.ID)) == null, "the report views closed");
		ConnectionChecks.idle();
		// No Delete Reports box may be showing, since one would mean the delete was taken for a
		// failure.
		check(sync(() -> Arrays.stream(Display.getDefault().getShells()).noneMatch(s -> s.isVisible() && s.getText().equals("Delete Reports"))),
				"a failure shown");
	}

	/** Closing all reports also hides a report view that is the first view of the page. */
	public static void closeAllHidesTheFirstView() throws Exception {
		String left = sync(() -> {
			for (IViewReference ref : page().getViewReferences()) {
				// Every view is hidden first, so the options view shown next is the first and only
				// view of the page.
				page().hideView(ref);
			}
			// Runs the close-all action from that view, after which no view reference may remain.
			new DisposeReportsAction(page().showView("com.lanvovik.apa.ReportOptionsView")).run();
			return Arrays.toString(page().getViewReferences());
		});
		check(left.equals("[]"), "left " + left);
	}
}
