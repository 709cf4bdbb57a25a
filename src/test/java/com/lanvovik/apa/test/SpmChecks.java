package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.async;
import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.controls;
import static com.lanvovik.apa.test.Ui.press;
import static com.lanvovik.apa.test.Ui.shell;
import static com.lanvovik.apa.test.Ui.sync;
import static com.lanvovik.apa.test.Ui.waitFor;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.models.ObservationsModel;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * The SPM dialog of ObservationsView against the stand-in: its three lists (A03 directories, A04
 * personal, A05 common data sets), Add, Edit, Paste and OK.
 */
public final class SpmChecks {

	private static final String TITLE = "Source Program Mapping";
	private static final int DIRS = 0, PERSONAL = 1, COMMON = 2;

	private SpmChecks() {
	}

	/** Selects the observation in ObservationsView (as a click does) and opens its SPM dialog. */
	private static Shell openSpm(int reqnum) throws Exception {
		waitFor(() -> ApaPlugin.getDefault().observationId.contains(reqnum), "observation " + reqnum);
		sync(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.lanvovik.apa.ObservationsView");
			ObservationsModel obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
			((StructuredViewer) view.getSite().getSelectionProvider()).setSelection(new StructuredSelection(obs), true);
			return null;
		});
		check(ApaPlugin.getDefault().selobs.reqnum == reqnum, "selobs " + ApaPlugin.getDefault().selobs.reqnum);
		MenuItem item = sync(() -> {
			Tree tree = controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Tree.class).stream()
					.filter(t -> t.getMenu() != null && t.getColumnCount() > 5).findFirst().get();
			Menu menu = tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem i : menu.getItems()) {
				if (i.getText().equals(TITLE)) {
					return i;
				}
			}
			return null;
		});
		async(() -> item.notifyListeners(SWT.Selection, new Event()));
		Shell spm = shell(TITLE);
		// the lists are read in a job
		Thread.sleep(1500);
		return spm;
	}

	private static Group group(Shell spm, int list) throws Exception {
		return sync(() -> controls(spm, Group.class).get(list));
	}

	private static String rows(Shell spm, int list) throws Exception {
		return sync(() -> {
			StringBuilder sb = new StringBuilder();
			for (TableItem i : controls(group(spm, list), Table.class).get(0).getItems()) {
				sb.append(i.getText(0)).append(',').append(i.getText(1)).append(',').append(i.getText(2)).append(';');
			}
			return sb.toString();
		});
	}

	/** Presses a button of a list's group, as Ui.press does in a shell. */
	private static void pressIn(Group g, String text) throws Exception {
		Button button = sync(() -> controls(g, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get());
		check(sync(() -> button.isEnabled()), text + " is disabled");
		async(() -> button.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(300);
	}

	/**
	 * Add (or Edit of a row) of a list: fills AddMapFileDialog with the path or the data set and
	 * file type, presses OK and returns the dialog's shell (closed once the host accepted it).
	 */
	private static Shell addMapFile(Shell spm, int list, int editRow, String fileType, String value) throws Exception {
		Group g = group(spm, list);
		if (editRow >= 0) {
			sync(() -> {
				Table t = controls(g, Table.class).get(0);
				t.select(editRow);
				t.notifyListeners(SWT.Selection, new Event());
				return null;
			});
		}
		pressIn(g, editRow >= 0 ? "Edit..." : "Add...");
		Shell add = shell("Add Source Mapping");
		sync(() -> {
			List<Text> texts = controls(add, Text.class);
			if (list == DIRS) {
				texts.get(1).setText(value);
			} else {
				texts.get(0).setText(value);
				Combo types = controls(add, Combo.class).get(0);
				types.select(types.indexOf(fileType));
			}
			return null;
		});
		press(add, "OK");
		return add;
	}

	private static void added(Shell add) throws Exception {
		waitFor(() -> add.isDisposed(), "the host to accept the entry");
	}

	/** A message box over the SPM dialog other than the dialog that showed it. */
	private static Shell messageOver(Shell parent, Shell dialog) throws Exception {
		Shell[] found = new Shell[1];
		waitFor(() -> {
			try {
				found[0] = sync(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						if (s.isVisible() && s.getParent() == parent && s != dialog) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				return false;
			}
			return found[0] != null;
		}, "a message over the SPM dialog");
		return found[0];
	}

	private static String messageText(Shell box) throws Exception {
		return sync(() -> controls(box, org.eclipse.swt.widgets.Label.class).stream().map(l -> l.getText())
				.reduce("", (a, b) -> a + b));
	}

	private static Shell paste(Shell spm, String lines) throws Exception {
		sync(() -> {
			Clipboard clipboard = new Clipboard(Display.getDefault());
			clipboard.setContents(new Object[] { lines }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
			return null;
		});
		pressIn(group(spm, DIRS), "Paste");
		return shell("Paste Source Mappings");
	}

	/**
	 * As an administrator: a directory for the selected observation, a personal and a common data
	 * set, an edited personal data set and two pasted directories; after OK the reopened dialog
	 * reads them back from the stand-in. An unknown data set is refused with the host's reason.
	 */
	public static void addEditPasteAndReopen(int reqnum) throws Exception {
		Shell spm = openSpm(reqnum);
		String id = "STC1-" + String.format("%04d", reqnum);
		check(rows(spm, DIRS).equals("STC1-0000,01,/u/apa/src;STC1-0000,02,/u/apa/[gen];"), "seed dirs " + rows(spm, DIRS));
		check(rows(spm, PERSONAL).equals("Listing,Other,USER1.COBOL.LISTING;"), "seed personal " + rows(spm, PERSONAL));

		added(addMapFile(spm, DIRS, -1, null, "/u/user1/src"));
		// the same directory again is refused, and nothing is sent: the dialog stays open
		Shell twice = addMapFile(spm, DIRS, -1, null, "/u/user1/src");
		Shell duplicate = messageOver(spm, twice);
		check(messageText(duplicate).equals("This directory is already in the list."), "duplicate " + messageText(duplicate));
		press(duplicate, "OK");
		Thread.sleep(1500);
		check(!twice.isDisposed(), "the duplicate was added");
		press(twice, "Cancel");
		added(addMapFile(spm, PERSONAL, -1, "ADATA", "user1.adata"));
		added(addMapFile(spm, COMMON, -1, "SYSDEBUG", "APA.COMMON.SYSDEBUG"));
		added(addMapFile(spm, PERSONAL, 0, "Listing", "USER1.NEW.LISTING"));

		Shell add = addMapFile(spm, PERSONAL, -1, "LANGX", "USER1.NOPE.LANGX");
		Shell refused = messageOver(spm, add);
		check(messageText(refused).contains("LSN0312E Data set USER1.NOPE.LANGX not found.")
				&& !messageText(refused).contains("LSN0313I"), "refusal " + messageText(refused));
		press(refused, "OK");
		press(add, "Cancel");

		Shell paste = paste(spm, "/u/user1/paste/one\n/u/user1/paste/two\n");
		Thread.sleep(1500);
		press(paste, "OK");

		String dirs = "STC1-0000,01,/u/apa/src;STC1-0000,02,/u/apa/[gen];" + id + ",01,/u/user1/src;" + id + ",02,/u/user1/paste/one;"
				+ id + ",03,/u/user1/paste/two;";
		String personal = "Listing,Other,USER1.NEW.LISTING;ADATA,Other,USER1.ADATA;";
		String common = "Listing,Other,APA.COMMON.LISTING;SYSDEBUG,Other,APA.COMMON.SYSDEBUG;";
		check(rows(spm, DIRS).equals(dirs), "dirs " + rows(spm, DIRS));
		press(spm, "OK");
		waitFor(() -> spm.isDisposed(), "the update");

		Shell again = openSpm(reqnum);
		check(rows(again, DIRS).equals(dirs), "dirs read back " + rows(again, DIRS));
		check(rows(again, PERSONAL).equals(personal), "personal read back " + rows(again, PERSONAL));
		check(rows(again, COMMON).equals(common), "common read back " + rows(again, COMMON));
		press(again, "Cancel");
	}

	/**
	 * Pasted directories, switched to all observations while the first validation waits for the
	 * session: validated once more (SpmTest counts the VALIDATEs), all under the new id; a paste
	 * closed before its validation ends leaves no error.
	 */
	public static void pasteSwitchAndClose(int reqnum) throws Exception {
		Shell spm = openSpm(reqnum);
		Shell paste;
		synchronized (ApaPlugin.getDefault().session) {
			paste = paste(spm, "/u/user1/nope\n/u/apa/java/src\n");
			// as SWT does: the radio left and the radio chosen both report the switch
			sync(() -> {
				Button left = controls(paste, Button.class).stream().filter(b -> b.getSelection()).findFirst().get();
				Button chosen = controls(paste, Button.class).stream().filter(b -> b.getText().equals("All observations")).findFirst().get();
				left.setSelection(false);
				chosen.setSelection(true);
				left.notifyListeners(SWT.Selection, new Event());
				chosen.notifyListeners(SWT.Selection, new Event());
				return null;
			});
		}
		Table dirs = sync(() -> controls(paste, Table.class).get(1));
		String rows = "STC1-0000,/u/user1/nope,LSN0311E Directory /u/user1/nope not found.;STC1-0000,/u/apa/java/src,;";
		waitFor(() -> {
			try {
				return sync(() -> Arrays.stream(dirs.getItems()).map(i -> i.getText(1) + "," + i.getText(3) + "," + i.getText(4) + ";")
						.reduce("", String::concat)).equals(rows);
			} catch (Exception e) {
				return false;
			}
		}, "rows " + rows);
		ConnectionChecks.idle();
		press(paste, "Cancel");

		List<IStatus> errors = Ui.errors(() -> {
			// the validation waits for the session while the dialog closes
			synchronized (ApaPlugin.getDefault().session) {
				press(paste(spm, "/u/apa/java/src\n/u/user1/nope\n"), "Cancel");
				Thread.sleep(1000);
			}
			ConnectionChecks.idle();
			return null;
		});
		check(errors.isEmpty(), "logged " + errors);
		press(spm, "Cancel");
	}

	/** A user who is no SPM administrator sees the common list but can't add, edit or paste. */
	public static void commonListReadOnly(int reqnum) throws Exception {
		Shell spm = openSpm(reqnum);
		check(rows(spm, COMMON).startsWith("Listing,Other,APA.COMMON.LISTING;"), "common " + rows(spm, COMMON));
		sync(() -> {
			Table t = controls(group(spm, COMMON), Table.class).get(0);
			t.select(0);
			t.notifyListeners(SWT.Selection, new Event());
			return null;
		});
		String enabled = sync(() -> controls(group(spm, COMMON), Button.class).stream().filter(b -> b.isEnabled())
				.map(b -> b.getText()).reduce("", String::concat));
		check(enabled.isEmpty(), "enabled for a user: " + enabled);
		press(spm, "Cancel");
	}
}
