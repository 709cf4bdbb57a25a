package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.sync;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaSession;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

/**
 * The connection as the user drives it: the toolbar's Connect and Disconnect, the logon dialog,
 * the STC tree and the properties views, the status line.
 */
public final class ConnectionChecks {

	private ConnectionChecks() {
	}

	private static Shell window() throws Exception {
		return sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
	}

	/** Runs the enabled toolbar action with this label. */
	public static void toolbar(String label) throws Exception {
		Ui.waitFor(() -> {
			try {
				return sync(() -> {
					for (ToolBar bar : Ui.controls(window(), ToolBar.class)) {
						for (ToolItem item : bar.getItems()) {
							if (item.getText().replace("&", "").equals(label) && item.isEnabled()) {
								Ui.async(() -> item.notifyListeners(SWT.Selection, new Event()));
								return true;
							}
						}
					}
					return false;
				});
			} catch (Exception e) {
				return false;
			}
		}, "an enabled " + label);
	}

	/** Fills the logon dialog (host, port, user id, password) and presses OK. */
	public static void logon(String port, String user, String password) throws Exception {
		Shell dialog = Ui.shell("Log On to z/OS");
		sync(() -> {
			String[] values = { "127.0.0.1", port, user, password };
			int i = 0;
			for (Text text : Ui.controls(dialog, Text.class)) {
				text.setText(values[i++]);
			}
			return null;
		});
		Ui.press(dialog, "OK");
	}

	/** Waits for a message box, checks its text holds the expected part and closes it. */
	public static void message(String title, String expected) throws Exception {
		Shell box = Ui.shell(title);
		String text = sync(() -> {
			StringBuilder sb = new StringBuilder();
			for (org.eclipse.swt.widgets.Label l : Ui.controls(box, org.eclipse.swt.widgets.Label.class)) {
				sb.append(l.getText()).append('\n');
			}
			return sb.toString();
		});
		check(text.contains(expected), "'" + expected + "' not in " + text);
		waitFor("the box to close", () -> {
			if (sync(() -> box.isDisposed())) {
				return true;
			}
			Ui.press(box, "OK");
			return false;
		});
	}

	public static String statusLine() throws Exception {
		return sync(() -> {
			StringBuilder sb = new StringBuilder();
			for (CLabel l : Ui.controls(window(), CLabel.class)) {
				sb.append(l.getText()).append('|');
			}
			return sb.toString();
		});
	}

	/** The STC tree as "SYSA[STC1 (default);STC2;]". */
	public static String stcTree() throws Exception {
		return sync(() -> {
			for (Tree tree : Ui.controls(window(), Tree.class)) {
				if (tree.getColumnCount() == 1 && tree.getItemCount() > 0) {
					TreeItem system = tree.getItem(0);
					StringBuilder sb = new StringBuilder(system.getText()).append('[');
					for (TreeItem stc : system.getItems()) {
						sb.append(stc.getText()).append(';');
					}
					return sb.append(']').toString();
				}
			}
			return "";
		});
	}

	private static Tree stcTreeControl() throws Exception {
		return sync(() -> {
			for (Tree tree : Ui.controls(window(), Tree.class)) {
				if (tree.getColumnCount() == 1) {
					return tree;
				}
			}
			return null;
		});
	}

	/** Selects a node of the STC tree as a click does ("SYSA" or an STC id). */
	public static void selectStc(String id) throws Exception {
		Tree tree = stcTreeControl();
		sync(() -> {
			TreeItem system = tree.getItem(0);
			TreeItem item = id.equals(system.getText()) ? system : null;
			for (TreeItem stc : system.getItems()) {
				if (stc.getText().startsWith(id)) {
					item = stc;
				}
			}
			tree.setSelection(item);
			Event e = new Event();
			e.item = item;
			tree.notifyListeners(SWT.Selection, e);
			return null;
		});
	}

	/** Chooses an item of the STC tree's context menu for the selected node. */
	public static void stcMenu(String label) throws Exception {
		Tree tree = stcTreeControl();
		MenuItem item = sync(() -> {
			Menu menu = tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem i : menu.getItems()) {
				if (i.getText().replace("&", "").equals(label)) {
					return i;
				}
			}
			return null;
		});
		check(item != null, "no menu item " + label);
		Ui.async(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	/** The value of a row of the visible properties table that has this property label. */
	public static String property(String label) throws Exception {
		return sync(() -> {
			for (Table table : Ui.controls(window(), Table.class)) {
				if (table.isVisible()) {
					for (TableItem row : table.getItems()) {
						if (row.getText(0).equals(label)) {
							return row.getText(1).trim();
						}
					}
				}
			}
			return null;
		});
	}

	/** Waits, as a user would, until the jobs of the last step are done. */
	public static void idle() throws Exception {
		waitFor("the jobs to end", () -> {
			if (!Job.getJobManager().isIdle()) {
				return false;
			}
			// a job's end often schedules the next step
			Thread.sleep(1000);
			return Job.getJobManager().isIdle();
		});
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		Ui.waitFor(() -> {
			try {
				return condition.holds();
			} catch (Exception e) {
				return false;
			}
		}, what);
	}

	/** Logs on and picks STC1 as the STC to start with. */
	public static void connect(String port) throws Exception {
		toolbar("Connect");
		logon(port, "USER1", "PASS1");
		Ui.press(Ui.shell("Select Started Task"), "OK");
		waitFor("the STC tree", () -> stcTree().equals("SYSA[STC1 (default);STC2;]"));
		waitFor("STC1's properties", () -> "APA.STC1".equals(property("Data set high-level qualifier")));
	}

	public static void connectSwitchDefaultDisconnect(String port) throws Exception {
		connect(port);
		check(statusLine().contains("Remote (USER1 @ 127.0.0.1 : " + port + ")"), statusLine());
		check(ApaPlugin.getDefault().session.keepAliveSecs == 30, "keep-alive " + ApaPlugin.getDefault().session.keepAliveSecs);

		selectStc("STC2");
		waitFor("STC2's properties", () -> "APA.STC2".equals(property("Data set high-level qualifier")));
		check(ApaPlugin.getDefault().activeStc.equals("STC2"), "active " + ApaPlugin.getDefault().activeStc);
		stcMenu("Set as Default");
		message("Started Tasks", "STC2");
		waitFor("STC2 marked", () -> stcTree().equals("SYSA[STC1;STC2 (default);]"));

		selectStc("SYSA");
		waitFor("the host properties", () -> "z/OS".equals(property("Operating system")));

		toolbar("Disconnect");
		waitFor("local mode", () -> statusLine().contains("Local"));
		// the tree and properties come back from the replies kept while connected
		waitFor("the kept STC tree", () -> stcTree().equals("SYSA[STC1;STC2 (default);]"));
		check(ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").equals("local"), "source");
		idle();
	}

	/** Picks another STC in the tree and waits for its properties. */
	public static void switchStc(String id) throws Exception {
		selectStc(id);
		waitFor(id + "'s properties", () -> ("APA." + id).equals(property("Data set high-level qualifier")));
		Thread.sleep(1000);
	}

	/** The host refuses the active STC, not the default one: picking it again fails once, with one message. */
	public static void activeStcRefused(String id) throws Exception {
		selectStc("SYSA");
		waitFor("the host properties", () -> "z/OS".equals(property("Operating system")));
		selectStc(id);
		message("Started Tasks", "Getting the observations failed");
		Thread.sleep(3000);
		check(sync(() -> Arrays.stream(Display.getDefault().getShells()).noneMatch(s -> s.isVisible() && s.getText().equals("Started Tasks"))),
				"the change is tried again and again");
	}

	/** An empty user id is refused by the dialog, a wrong password and a newer host level by the host. */
	public static void refusedLogons(String port) throws Exception {
		toolbar("Connect");
		logon(port, "", "PASS1");
		message("z/OS Logon", "A value is required for: User ID");
		Shell dialog = Ui.shell("Log On to z/OS");
		sync(() -> {
			Ui.controls(dialog, Text.class).get(2).setText("USER1");
			Ui.controls(dialog, Text.class).get(3).setText("WRONG");
			return null;
		});
		Ui.press(dialog, "OK");
		message("Connection Failed", "password not valid for USER1");
		Ui.press(dialog, "Cancel");
		waitFor("local mode", () -> statusLine().contains("Local"));
		idle();
	}

	/**
	 * A logon the host ends with a refusal (an unsupported release, a refused SIGNON): the logon
	 * fails with the reason shown.
	 */
	public static void logonFails(String port, String reason) throws Exception {
		toolbar("Connect");
		logon(port, "USER1", "PASS1");
		message("Connection Failed", reason);
		Ui.press(Ui.shell("Log On to z/OS"), "Cancel");
		idle();
	}

	/**
	 * While the logon waits for the host (the session is held): OK pressed twice more, then one
	 * logon and no more (ConnectionTest counts them); OK, then Cancel twice closes the dialog, and
	 * the logon's end finds it closed without an error.
	 */
	public static void busyLogons(String port) throws Exception {
		List<IStatus> errors = Ui.errors(() -> {
			toolbar("Connect");
			synchronized (ApaPlugin.getDefault().session) {
				logon(port, "USER1", "PASS1");
				Ui.press(Ui.shell("Log On to z/OS"), "OK");
				Ui.press(Ui.shell("Log On to z/OS"), "OK");
			}
			waitFor("remote mode", () -> statusLine().contains("Remote ("));
			idle();
			toolbar("Disconnect");
			waitFor("local mode", () -> statusLine().contains("Local"));
			idle();
			toolbar("Connect");
			synchronized (ApaPlugin.getDefault().session) {
				logon(port, "USER1", "PASS1");
				Shell dialog = Ui.shell("Log On to z/OS");
				Ui.press(dialog, "Cancel");
				Ui.press(dialog, "Cancel");
				Thread.sleep(1000);
			}
			idle();
			return null;
		});
		check(errors.isEmpty(), "logged " + errors);
	}

	/**
	 * Logs on again to a listener that offers a newer level: its notice shows once, as the level
	 * is kept. The default STC is stored, so no STC is asked for. A password kept from before goes
	 * when the user logs on without ticking Save password.
	 */
	public static void reconnectWithUpdates(String port) throws Exception {
		ApaPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", "kept");
		toolbar("Connect");
		logon(port, "USER1", "PASS1");
		message("Updates Available", "Level 11.1.0.4");
		check(ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw").isEmpty(), "the kept password stays");
		check(ApaPlugin.getDefault().getPreferenceStore().getString("dlGui").equals("011001000.00004"), "dlGui");
		waitFor("remote mode", () -> statusLine().contains("Remote ("));
	}

	/** Connected, the host goes away: the keep-alive ping finds it and the program works locally. */
	public static void lostConnection() throws Exception {
		Shell box = Ui.shell("z/OS APA Connection Lost");
		Ui.press(box, "OK");
		waitFor("local mode", () -> statusLine().contains("Local"));
	}

	/** After a restart without the host the tree and the properties come from the kept replies. */
	public static void restartedLocally() throws Exception {
		waitFor("the kept STC tree", () -> stcTree().equals("SYSA[STC1 (default);STC2;]"));
		waitFor("STC1's kept properties", () -> "APA.STC1".equals(property("Data set high-level qualifier")));
		check(statusLine().contains("Local"), statusLine());
	}

	/**
	 * A first run without the workbench: logs on and downloads as the connect job does, so the
	 * replies are kept; then the state a restart starts from.
	 */
	public static void keepReplies(String port, String trustStore) throws Exception {
		ApaConnect apaconnect = new ApaConnect();
		// over TLS, trusting the listener's certificate; the store's password is not kept
		apaconnect.sslConnect = true;
		apaconnect.sslTrustStore = trustStore;
		apaconnect.sslTrustStorePsw = null;
		ApaPlugin.getDefault().getPreferenceStore().setValue("connectStc", "STC1");
		apaconnect.shostAddress = "127.0.0.1";
		apaconnect.scpuPort = port;
		apaconnect.decodedPsw = "PASS1";
		ApaPlugin.getDefault().tsoid = "USER1";
		apaconnect.logonApa();
		check(apaconnect.connrc == 0 && ApaPlugin.getDefault().session.sslOn, apaconnect.errmsg);
		NullProgressMonitor monitor = new NullProgressMonitor();
		ApaPlugin.getDefault().getHostProperties(monitor);
		ApaPlugin.getDefault().getStcModel(monitor);
		check(apaconnect.doConnect(monitor) == 0 && apaconnect.doDownloads(monitor) == 0, "download");
		ApaPlugin.getDefault().session.endSession();
		ApaPlugin.getDefault().activeStc = "";
		ApaPlugin.getDefault().session = new ApaSession();
	}
}
