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

import java.io.File;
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
}
