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
		store().setValue("apaSource", "remote");
		store().setValue("connectStc", "STC1");
		async(() -> new ApaConnect().connectApa());
		Shell logon = shell("Log On to z/OS");
		sync(() -> {
			List<Text> texts = controls(logon, Text.class);
			texts.get(3).setText(password);
			return null;
		});
		press(logon, "OK");
		waitFor(() -> store().getBoolean("apaConnected"), "the connection");
	}

	/**
	 * Connections: a non-numeric port disables OK with a message; a typed password neither blocks
	 * OK nor is stored (no encryption key).
	 */
	public static void connectionsPortAndPassword() throws Exception {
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
			typeText(texts.get(1), "4711");
			typeText(texts.get(texts.size() - 1), "secret");
			return null;
		});
		check(sync(() -> ok.isEnabled()), "OK stays disabled with port 4711");
		ok(dialog);
		check(store().getString("cpuPortPreference").equals("4711"), "port " + store().getString("cpuPortPreference"));
		check(store().getString("connectionPsw").isEmpty(), "a password was stored");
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

	/** Email: the SMTP server and port confirmed on the page are the ones a report is mailed through. */
	public static void emailSmtpServer() throws Exception {
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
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
			sync(() -> {
				controls(mail, Text.class).get(1).setText("you@example.com");
				return null;
			});
			press(mail, "Send");
			String session = smtpSession(smtp);
			check(session.contains("MAIL FROM:<me@example.com>") && session.contains("RCPT TO:<you@example.com>"), "smtp " + session);
			press(shell("E-mail Report"), "OK");
		}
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
