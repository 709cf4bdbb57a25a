package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.async;
import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.controls;
import static com.lanvovik.apa.test.Ui.press;
import static com.lanvovik.apa.test.Ui.shell;
import static com.lanvovik.apa.test.Ui.sync;
import static com.lanvovik.apa.test.Ui.waitFor;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.actions.DisconnectAction;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.SpmList;
import com.lanvovik.apa.data.reports.ReportControlCards;
import com.lanvovik.apa.dialogs.reports.EmailReportDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import com.lanvovik.apa.data.reports.ObservationReports;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Each preference page opened, changed and confirmed as a user does, then the program's reader of
 * the value checked.
 */
public final class PreferencesChecks {

	private static final String PAGES = "com.lanvovik.apa.preferences.";

	private PreferencesChecks() {
	}

	private static IPreferenceStore store() {
		return ApaPlugin.getDefault().getPreferenceStore();
	}

	/** Opens the preference dialog on a page and returns its shell. */
	private static Shell openPage(String page) throws Exception {
		async(() -> PreferencesUtil.createPreferenceDialogOn(null, PAGES + page, null, null).open());
		return shell("Preferences");
	}

	/** The controls of the page shown in the preference dialog. */
	private static Composite page(Shell dialog) {
		return (Composite) ((DialogPage) ((PreferenceDialog) dialog.getData()).getSelectedPage()).getControl();
	}

	private static void typeText(Text text, String value) {
		text.setText(value);
		Event e = new Event();
		e.widget = text;
		text.notifyListeners(SWT.KeyUp, e);
	}

	private static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void ok(Shell dialog) throws Exception {
		press(dialog, "Apply and Close");
		waitFor(() -> dialog.isDisposed(), "the preference dialog to close");
	}

	/** Logs on through the LogonDialog as the user does. */
	public static void logon(int port, String user, String password) throws Exception {
		store().setValue("hostAddress", "127.0.0.1");
		store().setValue("cpuPortPreference", String.valueOf(port));
		store().setValue("credentialUid", user);
		connect(password);
	}

	/** Connect: the LogonDialog (filled from the preferences) with the password typed; returns its host, port and user. */
	private static String connect(String password) throws Exception {
		store().setValue("apaSource", "remote");
		store().setValue("connectStc", "STC1");
		store().setValue("obsLoaded", false);
		async(() -> new ApaConnect().connectApa());
		Shell logon = shell("Log On to z/OS");
		String shown = sync(() -> {
			List<Text> texts = controls(logon, Text.class);
			texts.get(3).setText(password);
			return texts.get(0).getText() + ":" + texts.get(1).getText() + ":" + texts.get(2).getText();
		});
		press(logon, "OK");
		waitFor(() -> logon.isDisposed(), "the logon");
		waitFor(() -> store().getBoolean("apaConnected") && store().getBoolean("obsLoaded"), "the connection and the observations");
		Thread.sleep(500);
		return shown;
	}

	/** Disconnects as the Disconnect action does; the program goes on in local mode. */
	public static void disconnect() throws Exception {
		async(() -> new DisconnectAction().runDisconnectApa());
		waitFor(() -> !store().getBoolean("apaConnected") && store().getString("apaSource").equals("local"), "the disconnect");
		Thread.sleep(1500);
	}

	/**
	 * Connections: a non-numeric port disables OK with a message; host, port and user confirmed
	 * are the ones the logon uses; a typed password neither blocks OK nor is stored (no key).
	 */
	public static void connections(int port) throws Exception {
		Shell dialog = openPage("ConnectionsPreferencePage");
		Button ok = sync(() -> {
			List<Text> texts = controls(page(dialog), Text.class);
			typeText(texts.get(1), "80a");
			for (Button b : controls(dialog, Button.class)) {
				if (b.getText().equals("Apply and Close")) {
					return b;
				}
			}
			return null;
		});
		check(!sync(() -> ok.isEnabled()), "OK is enabled with port 80a");
		check(sync(() -> ((DialogPage) ((PreferenceDialog) dialog.getData()).getSelectedPage()).getErrorMessage()).contains("must be a number"),
				"no message for port 80a");
		sync(() -> {
			List<Text> texts = controls(page(dialog), Text.class);
			typeText(texts.get(0), "127.0.0.1");
			typeText(texts.get(1), String.valueOf(port));
			typeText(texts.get(4), "USER1");
			typeText(texts.get(5), "PASS1");
			return null;
		});
		check(sync(() -> ok.isEnabled()), "OK stays disabled with port " + port);
		ok(dialog);
		check(store().getString("connectionPsw").isEmpty(), "a password was stored");
		String shown = connect("PASS1");
		check(shown.equals("127.0.0.1:" + port + ":USER1"), "the logon shows " + shown);
	}

	/** Logging: choosing Debug makes the program's debug lines appear in <workspace>/apa.log. */
	public static void loggingDebug() throws Exception {
		Shell dialog = openPage("LoggingPreferencePage");
		sync(() -> {
			select(controls(page(dialog), Combo.class).get(0), "Debug");
			return null;
		});
		ok(dialog);
		new SpmList().getSpmList(new NullProgressMonitor(), "A04");
		Path log = Path.of(System.getProperty("apaworkspace_loc"), "apa.log");
		String text = Files.readString(log, StandardCharsets.UTF_8);
		check(text.contains("DEBUG SpmList - getRemoteSpmList:  Running GETSPMLIST A04"), "no debug line in " + log + ":\n" + text);
	}

	/** The A03 paths the program reads with SpmList (EBCDIC fields, pref codePage). */
	private static String spmDirs() throws Exception {
		SpmList spmlist = new SpmList();
		spmlist.getSpmList(new NullProgressMonitor(), "A03");
		return String.join(";", spmlist.getspmListResults());
	}

	/**
	 * Environment: the checked repository becomes the folder the replies are kept in, and the
	 * code page chosen under Other decodes the EBCDIC fields ("[" of IBM1047 reads "Ý" in IBM037).
	 */
	public static void environmentDataFolderAndCodePage(String folder) throws Exception {
		String data = folder + File.separator;
		store().setValue("workspaceLocations", store().getString("apaDataPath") + "," + data);
		Shell dialog = openPage("EnvironmentPreferencePage");
		sync(() -> {
			Table table = controls(page(dialog), Table.class).get(0);
			Event e = new Event();
			e.item = table.getItem(1);
			e.detail = SWT.CHECK;
			table.getItem(1).setChecked(true);
			table.notifyListeners(SWT.Selection, e);
			return null;
		});
		press(dialog, "Other:");
		sync(() -> {
			select(controls(page(dialog), Combo.class).get(0), "IBM037");
			return null;
		});
		ok(dialog);
		check(store().getString("apaDataPath").equals(data), "apaDataPath " + store().getString("apaDataPath"));
		String dirs = spmDirs();
		check(dirs.contains("/u/apa/Ýgen¨"), "EBCDIC read with IBM1047: " + dirs);
		check(new File(data, "apaData/STC1/GETSPMLIST.TXT").isFile(), "the reply is not kept in " + data);
	}

	/** Workspace: Restore Defaults gives the initializer's code page back. */
	public static void workspaceRestoreDefaults() throws Exception {
		Shell dialog = openPage("WorkspacePreferencePage");
		press(dialog, "Restore Defaults");
		ok(dialog);
		check(store().getString("codePage").equals("IBM1047"), "codePage " + store().getString("codePage"));
		check(spmDirs().contains("/u/apa/[gen]"), "EBCDIC not read with IBM1047: " + spmDirs());
	}

	/**
	 * SPM: the count and options confirmed on the page are the SETIVAR cards of an SPM detail
	 * request; a count that is not a number is refused and not stored.
	 */
	public static void spmSettings() throws Exception {
		Shell dialog = openPage("SpmPreferencePage");
		sync(() -> {
			controls(page(dialog), Text.class).get(0).setText("x");
			return null;
		});
		press(dialog, "Apply");
		Shell error = shell("Source Program Mapping");
		press(error, "OK");
		check(store().getString("spmSettings").startsWith("P01,NUM,P01LN01,N,3|"), "stored " + store().getString("spmSettings"));
		sync(() -> {
			controls(page(dialog), Text.class).get(0).setText("7");
			return null;
		});
		press(dialog, "Show statement count graph");
		ok(dialog);
		ReportControlCards cards = new ReportControlCards();
		cards.lcmdopt = "p";
		cards.buildControlCards("", "T1;0", "00000001");
		check(cards.cazctl.contains("SETIVAR VAR=(P01,NUM,P01LN01,N,7) \r") && cards.cazctl.contains(" VAR=(P01,SW,P01SW03,C,'') \r")
				&& cards.cazctl.contains(" VAR=(P01,SW,P03SW03,C,'') \r"), "cards " + cards.cazctl);
	}

	/**
	 * Email and Email Addresses: a report is mailed through the SMTP server and port confirmed on
	 * the page, to an address kept on the addresses page and picked in the mail dialog.
	 */
	public static void emailSmtpServerAndAddresses() throws Exception {
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Shell addresses = openPage("EmailAddressPreferencePage");
			sync(() -> {
				controls(page(addresses), Text.class).get(0).setText("you@example.com");
				return null;
			});
			press(addresses, "Add");
			ok(addresses);
			Shell dialog = openPage("EmailPreferencePage");
			sync(() -> {
				List<Text> texts = controls(page(dialog), Text.class);
				texts.get(0).setText("me@example.com");
				texts.get(1).setText("127.0.0.1");
				texts.get(2).setText(String.valueOf(smtp.getLocalPort()));
				texts.get(4).setText("secret");
				return null;
			});
			ok(dialog);
			check(store().getString("smtpPassword").isEmpty(), "a mail password was stored");
			Path report = Files.createTempDirectory("w78mail");
			Files.writeString(report.resolve("S01.html"), "<html>report</html>");
			async(() -> {
				EmailReportDialog mail = new EmailReportDialog(null);
				mail.reportPath = report + File.separator;
				mail.rptprefix = "APA_STC1_0001_";
				mail.rptid = "S01";
				mail.rpttitle = "Overview";
				mail.rptfname = "S01.html";
				mail.open();
			});
			Shell mail = shell("E-mail Report Overview");
			press(mail, "To");
			Shell picker = shell("Select E-mail Addresses");
			press(picker, "To ->");
			press(picker, "OK");
			press(mail, "Send");
			String session = smtpSession(smtp);
			check(session.contains("MAIL FROM:<me@example.com>") && session.contains("RCPT TO:<you@example.com>"), "smtp " + session);
			press(shell("E-mail Report"), "OK");
		}
	}

	private static final String OBSERVATIONS = "com.lanvovik.apa.ObservationsView";

	private static IWorkbenchPage workbenchPage() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static Tree observationsTree() throws Exception {
		return sync(() -> controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Tree.class).stream()
				.filter(t -> t.getColumnCount() == 9).findFirst().get());
	}

	/** The texts of a column of the observations list's top rows. */
	private static List<String> column(int c) throws Exception {
		Tree tree = observationsTree();
		return sync(() -> Arrays.stream(tree.getItems()).map(i -> i.getText(c)).collect(Collectors.toList()));
	}

	/**
	 * General: with the delete confirmation off an observation is deleted without a question, and
	 * the default sort order is the order of the observations view opened next.
	 */
	public static void generalSortOrderAndDeleteConfirmation() throws Exception {
		Shell dialog = openPage("GeneralPreferencePage");
		sync(() -> {
			select(controls(page(dialog), Combo.class).get(0), "Job name");
			return null;
		});
		press(dialog, "Confirm before deleting an observation");
		ok(dialog);
		check(store().getString("sortSeq").equals("jobname") && !store().getBoolean("confirmDelete"), "stored");

		Tree tree = observationsTree();
		MenuItem delete = sync(() -> {
			for (TreeItem i : tree.getItems()) {
				if (i.getText(0).equals("0018")) {
					tree.setSelection(i);
					tree.notifyListeners(SWT.Selection, new Event());
				}
			}
			Menu menu = tree.getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			return Arrays.stream(menu.getItems()).filter(m -> m.getText().replace("&", "").equals("Delete")).findFirst().get();
		});
		check(ApaPlugin.getDefault().selobs.reqnum == 18, "selected " + ApaPlugin.getDefault().selobs.reqnum);
		async(() -> delete.notifyListeners(SWT.Selection, new Event()));
		waitFor(() -> !ApaPlugin.getDefault().observationId.contains(18), "0018 to be deleted without a question");

		// the view opened next takes the sort order
		sync(() -> {
			workbenchPage().hideView(workbenchPage().findView(OBSERVATIONS));
			workbenchPage().showView(OBSERVATIONS);
			return null;
		});
		List<String> jobnames = column(4);
		List<String> sorted = new ArrayList<String>(jobnames);
		Collections.sort(sorted);
		check(jobnames.size() > 3 && jobnames.equals(sorted), "not by job name: " + jobnames);
	}

	/** Appearance: the status line shows the connection items left checked. */
	public static void appearanceStatusLine() throws Exception {
		Shell dialog = openPage("AppearancePreferencePage");
		sync(() -> {
			Table table = controls(page(dialog), Table.class).get(0);
			table.getItem(1).setChecked(false);
			return null;
		});
		ok(dialog);
		String status = sync(() -> {
			workbenchPage().activate(workbenchPage().findView("com.lanvovik.apa.ObservationView"));
			workbenchPage().activate(workbenchPage().findView(OBSERVATIONS));
			for (CLabel l : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), CLabel.class)) {
				if (l.getText() != null && l.getText().startsWith("Remote")) {
					return l.getText();
				}
			}
			return null;
		});
		check(status != null && status.contains("USER1") && !status.contains("127.0.0.1"), "status line " + status);
	}

	/** General: with "Open XML reports after download" the downloaded XML report is opened. */
	public static void generalLaunchXml() throws Exception {
		Shell dialog = openPage("GeneralPreferencePage");
		press(dialog, "Open XML reports after download");
		ok(dialog);
		List<String> jobs = Collections.synchronizedList(new ArrayList<String>());
		IJobChangeListener listener = new JobChangeAdapter() {
			public void scheduled(IJobChangeEvent event) {
				jobs.add(event.getJob().getName());
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		Path xml = Files.createTempDirectory("w78xml").resolve("APA_STC1_0012.XML");
		// as ObservationsView does with the file its save dialog returned
		async(() -> {
			ObservationReports obsrpts = new ObservationReports();
			obsrpts.saveReportFnames = new ArrayList<String>(List.of(xml.toString()));
			obsrpts.rptformat = "XML";
			obsrpts.reqnums = new ArrayList<String>(List.of("0012"));
			obsrpts.runGetObsReports();
		});
		try {
			waitFor(() -> jobs.contains("Opening report file"), "the XML report to be opened");
		} finally {
			Job.getJobManager().removeJobChangeListener(listener);
		}
		check(Files.size(xml) > 0, "no XML report in " + xml);
	}

	/** A minimal SMTP server for one message: answers each command and returns what it was sent. */
	private static String smtpSession(ServerSocket server) throws Exception {
		server.setSoTimeout(30000);
		StringBuilder sb = new StringBuilder();
		try (Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
			out.write("220 test\r\n");
			out.flush();
			boolean data = false;
			for (String line; (line = in.readLine()) != null;) {
				sb.append(line).append('\n');
				String reply = data ? (line.equals(".") ? "250 ok" : null)
						: line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye" : "250 ok";
				data = data ? !line.equals(".") : line.startsWith("DATA");
				if (reply != null) {
					out.write(reply + "\r\n");
					out.flush();
				}
				if (line.startsWith("QUIT")) {
					break;
				}
			}
		}
		return sb.toString();
	}
}
