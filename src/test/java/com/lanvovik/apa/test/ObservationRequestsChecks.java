/*
 * Drives the observations view from outside the UI thread, one user scenario per public static
 * method, and checks what the plugin holds afterwards. The steps share ApaPlugin's parallel
 * observations and observationId lists and its preference store, and run in a set order: connect
 * loads the list, and later steps select requests from it and expect earlier steps' requests to
 * exist. Widget reads and writes go through sync or get, which return a result. Actions and button
 * presses that open a dialog go through async, so the step can go on to find that dialog by its
 * shell title and fill its fields by label text. submit and request wait for the observations
 * model object to be replaced and then take the highest request number as the new request.
 */
package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.async;
import static com.lanvovik.apa.test.Ui.check;
import static com.lanvovik.apa.test.Ui.controls;
import static com.lanvovik.apa.test.Ui.sync;
import static com.lanvovik.apa.test.Ui.waitFor;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.actions.ConnectAction;
import com.lanvovik.apa.data.ObservationDetail;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.models.StepsModel;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;

/**
 * Observation requests through the observations view: its actions, the request form
 * (NewObservationDialog), the import and export dialogs, against the stand-in.
 */
public final class ObservationRequestsChecks {

	private ObservationRequestsChecks() {
	}

	private static IPreferenceStore ps() {
		return ApaPlugin.getDefault().getPreferenceStore();
	}

	// ---- the user's steps ----------------------------------------------------------------------

	/** Connect: the logon dialog as USER1 on STC1, until the observations view shows the list. */
	public static void connect(int port) throws Exception {
		// The connection values are written to the preference store on the UI thread before
		// ConnectAction reads them; the port is the one the caller's listener was started on.
		sync(() -> {
			ps().setValue("hostAddress", "127.0.0.1");
			ps().setValue("cpuPortPreference", Integer.toString(port));
			ps().setValue("credentialUid", "USER1");
			ps().setValue("connectStc", "STC1");
			return null;
		});
		// runConnectApa opens the modal logon dialog, so it is started with async; a sync call
		// would block this step until the dialog closed.
		async(() -> new ConnectAction().runConnectApa());
		Shell logon = Ui.shell("Log On to z/OS");
		sync(() -> {
			// The password field is found only by position, as the fourth Text in the logon shell,
			// so a change to that dialog's layout moves this index.
			controls(logon, Text.class).get(3).setText("PASS1");
			return null;
		});
		Ui.press(logon, "OK");
		// Request 12 in observationId together with a non-empty tree marks the list as loaded;
		// copy, submit, keep and export later select request 12.
		waitFor(() -> ApaPlugin.getDefault().observationId.contains(12) && treeItems() > 0, "the observations list");
	}

	/** Opens the request form with a view action, on the selected observation (0: none). */
	public static Shell open(String action, int reqnum, String title) throws Exception {
		// A reqnum of 0 or less leaves the view's current selection as it is, which the New
		// actions take as having no source observation.
		if (reqnum > 0) {
			select(reqnum);
		}
		run(action);
		Shell shell = Ui.shell(title);
		// the systems come from GETSYSPLEXLIST
		waitUntil(() -> combo(shell).getItemCount() == 3, "the systems list");
		return shell;
	}

	/** New for JOB1 on one system with the DB2 extractor; Modify shows the values back and changes the description. */
	public static void newAndModify() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		sync(() -> {
			text(form, "Job name").setText("JOB1");
			text(form, "Description").setText("Payroll test run");
			text(form, "Number of samples").setText("1000");
			text(form, "Duration (seconds)").setText("60");
			// The system is chosen by item text, so the name must be one of the three items loaded
			// above.
			select(combo(form), "SYSB");
			// Every extractor row goes through setChecked, so all rows but the named one are
			// cleared and the form's check listener sees each change.
			for (TableItem item : table(form, EXTRACTORS).getItems()) {
				setChecked(item, item.getText().equals("DB2"));
			}
			return null;
		});
		// submit returns the highest request number, which is the new request as long as the
		// listener numbers new requests upward.
		int reqnum = submit(form);
		ObservationsModel o = obs(reqnum);
		check(o.jobname.equals("JOB1") && o.samples == 1000 && o.duration == 60 && o.validateSystem.equals("SYSB")
				&& o.statusCode.equals("N"), "new " + o.jobname + " " + o.samples + " " + o.duration + " " + o.validateSystem);
		check(o.getDataExtractors().equals("DB2"), "extractors " + o.getDataExtractors());

		// The Modify form's title carries the request number padded to four digits; request 7, for
		// example, gives "Modify Observation 0007".
		Shell mod = open("modAction", reqnum, "Modify Observation " + String.format("%04d", reqnum));
		sync(() -> {
			check(text(mod, "Job name").getText().equals("JOB1") && text(mod, "Number of samples").getText().equals("1000")
					&& text(mod, "Duration (seconds)").getText().equals("60") && combo(mod).getText().equals("SYSB"), "modify form");
			List<String> checked = new ArrayList<String>();
			for (TableItem item : table(mod, EXTRACTORS).getItems()) {
				if (item.getChecked()) {
					checked.add(item.getText());
				}
			}
			check(checked.toString().equals("[DB2]"), "modify extractors " + checked);
			text(mod, "Description").setText("Payroll test run changed");
			return null;
		});
		// Modify must keep its request number; a new request would raise the highest number above
		// reqnum.
		check(submit(mod) == reqnum, "modify made a new request");
		check(obs(reqnum).description.equals("Payroll test run changed"), "description " + obs(reqnum).description);
	}

	/** Every field of the form goes to the listener and Modify shows it back (PME and PMEX records). */
	public static void everyFieldComesBack() throws Exception {
		// Label and value pairs: text() finds each field by its label, and the same pairs are
		// compared after Modify, including the empty Workstation id, which must come back empty.
		String[][] texts = { { "Job name", "ALLFLDS" }, { "Description", "Every field comes back" }, { "Number of samples", "2500" },
				{ "Duration (seconds)", "90" }, { "Delay sampling by (seconds)", "5" }, { "Notify TSO user", "USER1" },
				{ "Retain the file for (days)", "30" }, { "USS observations", "4" }, { "DB2+ trace size (thousands)", "20" },
				{ "IMS+ trace size (thousands)", "10" }, { "IMS transaction", "IMSTRN" }, { "IMS program", "IMSPGM" },
				{ "IMS user", "IMSUSR" }, { "Correlation id", "CORR1" }, { "End user id", "EU1" }, { "Workstation id", "" },
				{ "Request name", "ORDER*" }, { "Application name", "SHOP" }, { "Origin", "web01" },
				{ "Image file extension", "gif" }, { "Schedule span (minutes)", "15" }, { "Run again after (minutes)", "30" },
				{ "Run again (times)", "2" } };
		String[] checks = { "Measure to the end of the step", "Filter DDF activity", "Filter WebSphere requests", "No images" };
		Shell form = open("newAction", 0, "New Observation");
		sync(() -> {
			for (String[] t : texts) {
				text(form, t[0]).setText(t[1]);
			}
			for (String c : checks) {
				checkbox(form, c).setSelection(true);
			}
			// Several buttons share the text Null; only the third is set, and after Modify the
			// first must be off and the third on.
			buttons(form, "Null").get(2).setSelection(true);
			checkbox(form, "Include non-terminal transactions").setSelection(false);
			// The second combo on the form holds the origin type; the first is the systems combo.
			select(controls(form, Combo.class).get(1), "Host name");
			for (TableItem item : table(form, EXTRACTORS).getItems()) {
				setChecked(item, item.getText().matches("CICS|DB2|WebSphere"));
			}
			return null;
		});
		// Each row is label, value and the title of the group whose Add button takes it. Every row
		// but the first presses Add after its value, so Step name and Proc step become one step
		// row, and each library, transaction and terminal becomes its own row.
		String[][] rows = { { "Step name", "STEP1", "Steps" }, { "Proc step", "PROC1", "Steps" },
				{ "Library or directory", "user1.load", "Load libraries or HFS directories" },
				{ "Library or directory", "user1.test.load", "Load libraries or HFS directories" },
				{ "Transaction", "TRN1", "CICS transactions" }, { "Transaction", "TRN2", "CICS transactions" },
				{ "Terminal", "T001", "CICS terminals" } };
		for (int i = 0; i < rows.length; i++) {
			String[] r = rows[i];
			// Each value is written in its own sync call, and pressIn then waits, so the Add is
			// handled before the next value overwrites the field.
			sync(() -> {
				text(form, r[0]).setText(r[1]);
				return null;
			});
			if (i > 0) {
				pressIn(form, r[2], "Add");
			}
		}
		int reqnum = submit(form);

		Shell mod = open("modAction", reqnum, "Modify Observation " + String.format("%04d", reqnum));
		sync(() -> {
			for (String[] t : texts) {
				check(text(mod, t[0]).getText().equals(t[1]), t[0] + " came back as " + text(mod, t[0]).getText());
			}
			for (String c : checks) {
				check(checkbox(mod, c).getSelection(), c + " came back cleared");
			}
			check(!buttons(mod, "Null").get(0).getSelection() && buttons(mod, "Null").get(2).getSelection(), "DDF null flags");
			check(controls(mod, Combo.class).get(1).getText().equals("Host name"), "origin type");
			List<String> checked = new ArrayList<String>();
			for (TableItem item : table(mod, EXTRACTORS).getItems()) {
				if (item.getChecked()) {
					checked.add(item.getText());
				}
			}
			check(checked.toString().equals("[CICS, DB2, WebSphere]"), "extractors " + checked);
			// rows() joins the chosen columns, so the step row reads "STEP1.PROC1", and the
			// libraries come back upper-cased: user1.load is expected as USER1.LOAD.
			check(rows(table(mod, STEPS), 3, 4).equals("STEP1.PROC1") && rows(table(mod, LIBS), 1, 1).equals("USER1.LOAD;USER1.TEST.LOAD")
					&& rows(table(mod, CICS_TRANS), 1, 1).equals("TRN1;TRN2") && rows(table(mod, CICS_TERMS), 1, 1).equals("T001"),
					"tables " + rows(table(mod, STEPS), 3, 4) + " " + rows(table(mod, LIBS), 1, 1) + " " + rows(table(mod, CICS_TRANS), 1, 1));
			return null;
		});
		// The box was cleared before submitting, so it must come back cleared after Modify.
		check(!get(() -> checkbox(mod, "Include non-terminal transactions").getSelection()), "non-terminal transactions came back set");
		// the tables' lights go with the form
		List<Image> lights = get(() -> Arrays.asList(table(mod, LIBS).getItem(0).getImage(0), table(mod, CICS_TRANS).getItem(0).getImage(0),
				table(mod, CICS_TERMS).getItem(0).getImage(0)));
		Ui.press(mod, "Cancel");
		// Disposal is checked only after the shell has gone, because the images are freed with the
		// form.
		waitUntil(() -> mod.isDisposed(), "the form closed");
		check(lights.stream().allMatch(i -> i.isDisposed()), "lights left undisposed");
	}

	/** Extractors the STC does not enable are not offered (DB2+ and its kind, WebSphere, CICS+). */
	public static void extractorsFollowTheStc() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		// Column 0 of every extractor row joined with ";"; the expected list relies on the
		// extractor flags the caller cleared on the STC before this step.
		String offered = get(() -> rows(table(form, EXTRACTORS), 0, 0));
		check(offered.equals("CICS;IMS;IMS+;DB2;MQSeries;Java;ADABAS;Natural"), offered);
		Ui.press(form, "Cancel");
	}

	/** The form refuses an empty job name and sends nothing. */
	public static void emptyJobNameRefused() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		// The count is taken before OK, so any request the form sent would change it.
		int count = ApaPlugin.getDefault().observations.size();
		sync(() -> {
			text(form, "Description").setText("No job name given");
			return null;
		});
		Ui.press(form, "OK");
		// message() waits for a visible child shell of the form, reads its longest label and
		// presses its OK.
		check(message(form).equals("A value is required for: Job name"), "message");
		// The refusal must leave the form open and the observations list the same size.
		check(get(() -> form.isVisible()) && ApaPlugin.getDefault().observations.size() == count, "form closed or request sent");
		Ui.press(form, "Cancel");
	}

	/** Preview shows the command line the form builds. */
	public static void preview() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		sync(() -> {
			text(form, "Job name").setText("prevjob");
			text(form, "Description").setText("Preview only");
			return null;
		});
		Ui.press(form, "Preview");
		Shell preview = Ui.shell("Preview");
		String line = get(() -> controls(preview, Text.class).get(0).getText());
		// Only the start of the line is compared: the job name typed in lower case comes out
		// upper-cased, and the system and sample count the form was left with follow it.
		check(line.startsWith("JOBNAME=|PREVJOB| SYSTEMS=|SYSA| DESCR=|Preview only| SAMPLES=|1000|"), line);
		Ui.press(preview, "OK");
		Ui.press(form, "Cancel");
	}

	/** Picking an active job fills job name, system and active job; a picked date goes to the schedule. */
	public static void pickers() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		sync(() -> {
			text(form, "Job name").setText("JOB*");
			text(form, "Description").setText("Active job picked");
			select(combo(form), "All");
			return null;
		});
		Ui.press(form, "List active jobs");
		// The active jobs table is filled after the button press, so it is polled until its single
		// row arrives.
		waitUntil(() -> table(form, ACTIVE_JOBS).getItemCount() == 1, "the active jobs");
		sync(() -> {
			TableItem job = table(form, ACTIVE_JOBS).getItem(0);
			check(job.getText(0).equals("JOB1") && job.getText(6).equals("SYSB") && job.getText(7).equals("12.50"), "active job row");
			// setChecked sends the same selection event a click would, which makes the form copy
			// the row's job name and system and set the active-job box.
			setChecked(job, true);
			check(text(form, "Job name").getText().equals("JOB1") && combo(form).getText().equals("SYSB")
					&& checkbox(form, "Measure the active job").getSelection(), "the picked job did not fill the form");

			// The first DateTime on the form is the date and the second the time; SWT months count
			// from 0, so month 0 is January.
			DateTime[] when = controls(form, DateTime.class).toArray(new DateTime[0]);
			when[0].setDate(2027, 0, 15);
			when[1].setTime(9, 30, 0);
			return null;
		});
		// The picked date and time go into the schedule table only when its group's Add is
		// pressed.
		pressIn(form, "Scheduled dates", "Add");
		sync(() -> {
			Table schedule = table(form, SCHEDULE);
			// A schedule row added on the form shows its date and time and the state Pending add
			// until the request is sent.
			check(schedule.getItemCount() == 1 && schedule.getItem(0).getText(0).equals("2027-01-15 09:30")
					&& schedule.getItem(0).getText(1).equals("Pending add"), "schedule row");
			return null;
		});
		ObservationsModel o = obs(submit(form));
		// A request with a picked active job and one schedule entry comes back as variant M with
		// one schedule line, which begins with the weekday form of the picked time.
		check(o.jobname.equals("JOB1") && o.variant.equals("M") && o.schedInfo.length == 1
				&& o.schedInfo[0].startsWith("Friday Jan 15 2027 09:30"), "scheduled " + o.variant + " " + String.join(";", o.schedInfo));
	}

	/** A threshold observation carries its CPU time. */
	public static void threshold() throws Exception {
		Shell form = open("tnewAction", 0, "New Threshold Observation");
		sync(() -> {
			text(form, "Job name").setText("THRJOB");
			text(form, "Description").setText("Threshold on CPU use");
			text(form, "CPU time").setText("15");
			// The extractor list is read inside the same sync call as the field values, so it is
			// the threshold form's list.
			check(!rows(table(form, EXTRACTORS), 0, 0).contains("WebSphere"), "WebSphere offered for a threshold");
			return null;
		});
		ObservationsModel o = obs(submit(form));
		// The CPU time field comes back in thresSettings as CPU=15.
		check(o.variant.equals("T") && o.thresSettings.equals("CPU=15") && o.jobname.equals("THRJOB"), "threshold " + o.thresSettings);
	}

	/** New on a selected observation copies it. */
	public static void copy() throws Exception {
		// The New action run with request 12 selected opens the form filled from that request.
		Shell form = open("multinewAction", 12, "New Observation");
		check(get(() -> text(form, "Job name").getText().equals("PAYROLL1") && text(form, "Description").getText().equals("Payroll nightly run")
				&& text(form, "Number of samples").getText().equals("6000")), "copy not prefilled");
		int reqnum = submit(form);
		// A copy must get its own number, different from 12, while keeping 12's job name and
		// sample count.
		check(reqnum != 12 && obs(reqnum).jobname.equals("PAYROLL1") && obs(reqnum).samples == 6000, "copy " + reqnum);
	}

	/** A trigger on a queued observation adds the observation it triggers. */
	public static void trigger() throws Exception {
		// The trigger form's title names the selected request padded to four digits.
		Shell form = open("trigAction", 30, "Trigger Observation for Request 0030");
		sync(() -> {
			text(form, "Job name").setText("TRIGJOB");
			return null;
		});
		int reqnum = submit(form);
		// The link is checked both ways: the new request names 30 as its trigger, and 30 names the
		// new request.
		check(obs(reqnum).variant.equals("X") && obs(reqnum).triggeredBy == 30 && obs(30).triggers == reqnum,
				"trigger " + obs(reqnum).variant + " " + obs(reqnum).triggeredBy + " " + obs(30).triggers);
	}

	/** Submit runs the selected observation's request again. */
	public static void submit() throws Exception {
		// request() waits for the reloaded list and returns the highest number, which is the
		// resubmitted request.
		int reqnum = request("subAction", 12);
		check(reqnum != 12 && obs(reqnum).jobname.equals("PAYROLL1") && obs(reqnum).statusCode.equals("N"), "submit " + reqnum);
	}

	/**
	 * Keep on request 12 sets its first delete flag to 1; the first check makes sure 12 was not
	 * already kept, so the change comes from this action.
	 */
	public static void keep() throws Exception {
		check(obs(12).deleteFlag[0] != 1, "12 kept already");
		request("keepAction", 12);
		check(obs(12).deleteFlag[0] == 1 && obs(12).getDisplaySessionDeleteDate().equals("Do not delete"), "not kept");
	}

	/**
	 * Cancel of a queued request and of another user's, selected together: the queued one is
	 * cancelled, and the listener's refusal is shown for the request it refused.
	 */
	public static void cancelOwnAndRefused(int queued) throws Exception {
		// The model object is taken before the action, so waitFor can see the list replaced.
		Object before = ApaPlugin.getDefault().getObservationsModel();
		// Both requests are selected together, so a single Cancel action acts on both.
		select(queued, 31);
		run("cancelAction");
		// The error box for the refused request appears before the list is reloaded and has to be
		// closed first.
		Shell error = Ui.shell("Cancel Request Error");
		String text = label(error);
		check(text.contains("for observation 31 failed: LSN0404E CANCEL: request 0031 is owned by USER2"), text);
		Ui.press(error, "OK");
		waitFor(() -> ApaPlugin.getDefault().getObservationsModel() != before, "the list after the cancel");
		ConnectionChecks.idle();
		check(obs(queued).statusCode.equals("I") && obs(queued).getFailedReason().equals("Observation cancelled"), "cancel " + obs(queued).statusCode);
		check(obs(31).statusCode.equals("A"), "31 changed");
	}

	/** Delete of a parent: its own children go too, and their local reports. */
	public static void delete() throws Exception {
		// A report file is made under apaDataPath, apaReports, the STC, child request 21 and the
		// platform locale, so the delete must also remove the reports of a child of the deleted
		// parent.
		File reports = new File(ps().getString("apaDataPath"), "apaReports/STC1/21/" + Platform.getNL());
		reports.mkdirs();
		new File(reports, "R0021-base.xml").createNewFile();
		select(20);
		Object before = ApaPlugin.getDefault().getObservationsModel();
		run("delAction");
		Shell confirm = Ui.shell("Delete Observation");
		Ui.press(confirm, "OK");
		// Both conditions are needed: a replaced model alone could still hold request 20.
		waitFor(() -> ApaPlugin.getDefault().getObservationsModel() != before && !ApaPlugin.getDefault().observationId.contains(20),
				"the list without 20");
		// The local report folder is waited for separately, since its removal can come after the
		// list.
		waitFor(() -> !reports.exists(), "the reports of 21 deleted");
		// Requests 21 and 22 are the children of 20, and neither may remain in the list.
		check(!ApaPlugin.getDefault().observationId.contains(21) && !ApaPlugin.getDefault().observationId.contains(22), "children left");
	}

	/** The form's rules: bad rows get the red light, a bad number names its field. */
	public static void formRules() throws Exception {
		Shell form = open("newAction", 0, "New Observation");
		sync(() -> {
			text(form, "Job name").setText("JOB1");
			text(form, "Description").setText("Form rules");
			// The program name is set before the Steps Add, so the step row added below carries
			// the bad value.
			text(form, "Program").setText("9BAD");
			return null;
		});
		pressIn(form, "Steps", "Add");
		Ui.press(form, "OK");
		check(message(form).equals("The rows marked red are not valid."), "bad step accepted");
		// The first step row's data is its StepsModel, and its stepValid flag is what the red
		// light shows.
		check(get(() -> !((StepsModel) table(form, STEPS).getItem(0).getData()).stepValid), "no red light");
		sync(() -> {
			text(form, "Program").setText("PGMA");
			return null;
		});
		sync(() -> {
			// Remove acts on the selected row, so the bad row is selected before Remove, and Add
			// then puts in a row with the good program.
			table(form, STEPS).setSelection(0);
			return null;
		});
		pressIn(form, "Steps", "Remove");
		pressIn(form, "Steps", "Add");
		sync(() -> {
			// The sample count is refused twice: first as not a positive whole number, then as
			// above the 150000 limit; 100 is then accepted.
			text(form, "Number of samples").setText("many");
			return null;
		});
		Ui.press(form, "OK");
		check(message(form).equals("A positive whole number is required for: Number of samples"), "bad number accepted");
		sync(() -> {
			text(form, "Number of samples").setText("200000");
			return null;
		});
		Ui.press(form, "OK");
		check(message(form).equals("The number of samples may not exceed 150000"), "too many samples accepted");
		sync(() -> {
			text(form, "Number of samples").setText("100");
			return null;
		});
		ObservationsModel o = obs(submit(form));
		check(o.progName.equals("PGMA") && o.samples == 100, "step " + o.progName);
	}

	/** Modify of a request that is no longer queued: the form shows the listener's reason and stays open. */
	public static void openModify(int reqnum, String title) throws Exception {
		// The caller changes request 30's status on the listener between this step and
		// modifyRefused, while the form stays open.
		open("modAction", reqnum, title);
	}

	public static void modifyRefused(int reqnum, String title) throws Exception {
		// The form opened by openModify is found again by its title.
		Shell form = Ui.shell(title);
		Ui.press(form, "OK");
		String text = message(form);
		// The refusal must carry the listener's message with the request number padded to four
		// digits.
		check(text.contains("LSN0405E MODIFY: request " + String.format("%04d", reqnum) + " is no longer queued"), text);
		Ui.press(form, "Cancel");
	}

	/** Export shows the data set name the listener wrote. */
	public static void export() throws Exception {
		select(12);
		run("exportAction");
		Shell shell = Ui.shell("Export Observation 0012");
		// The dialog's first Text holds the data set name the listener reported.
		String dsn = get(() -> controls(shell, Text.class).get(0).getText());
		check(dsn.equals("USER1.STC1.EXP0012"), "exported " + dsn);
		Ui.press(shell, "OK");
	}

	/** Import of a data set picked from the list adds an observation with the description given. */
	public static void importPicked() throws Exception {
		run("importAction");
		Shell shell = Ui.shell("Import Observation");
		sync(() -> {
			// The first Text is the data set name field; Browse lists the data sets that begin
			// with it, upper-cased.
			controls(shell, Text.class).get(0).setText("user1.apa");
			return null;
		});
		Ui.press(shell, "Browse...");
		Shell list = Ui.shell("Data Set List");
		// The SWT List is written out in full because java.util.List is imported; the widget is
		// fetched on the UI thread, and its items are read later.
		org.eclipse.swt.widgets.List dsns = get(() -> controls(list, org.eclipse.swt.widgets.List.class).get(0));
		waitUntil(() -> dsns.getItemCount() > 0, "the data sets");
		sync(() -> {
			// VSAM data sets are not offered
			check(String.join(",", dsns.getItems()).equals("USER1.APA.EXPORT1,USER1.APA.NOTES"), String.join(",", dsns.getItems()));
			// The first item, USER1.APA.EXPORT1, is picked, and the dialog's name field must then
			// show it.
			dsns.setSelection(0);
			return null;
		});
		Ui.press(list, "OK");
		// Taken before OK, so the wait below can see the list replaced by the import.
		Object before = ApaPlugin.getDefault().getObservationsModel();
		sync(() -> {
			check(controls(shell, Text.class).get(0).getText().equals("USER1.APA.EXPORT1"), "picked dsn");
			controls(shell, Text.class).get(1).setText("Imported payroll run");
			// OK pressed twice while the import runs: the listener is asked once (ObservationRequestsTest)
			Button ok = controls(shell, Button.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
			// Both selection events run in one async call, so the second arrives while the first
			// import is still running; the caller then checks that the listener holds only one
			// observation with this description.
			async(() -> {
				ok.notifyListeners(SWT.Selection, new Event());
				ok.notifyListeners(SWT.Selection, new Event());
			});
			return null;
		});
		Shell done = Ui.shell("Import Complete");
		String text = label(done);
		Ui.press(done, "OK");
		// All non-digits are removed from the message; "imported as request 0037.", for example,
		// gives "0037", which the next line puts back into the expected text and Integer.valueOf
		// reads as 37.
		String reqnum = text.replaceAll("\\D", "");
		check(text.equals("The observation was imported as request " + reqnum + "."), text);
		// The imported request must be in the reloaded list before obs() can find it.
		waitFor(() -> ApaPlugin.getDefault().getObservationsModel() != before
				&& ApaPlugin.getDefault().observationId.contains(Integer.valueOf(reqnum)), "the imported observation");
		ObservationsModel o = obs(Integer.valueOf(reqnum));
		check(o.description.equals("Imported payroll run") && o.jobname.equals("PAYROLL1") && o.importedObservation, "imported " + o.description);
		ConnectionChecks.idle();
	}

	/** A data set that holds no export: the listener's reason, the dialog stays. */
	public static void importRefused() throws Exception {
		run("importAction");
		Shell shell = Ui.shell("Import Observation");
		sync(() -> {
			controls(shell, Text.class).get(0).setText("USER1.APA.NOTES");
			return null;
		});
		Ui.press(shell, "OK");
		// the error box has the import dialog's title and the window as its parent
		waitUntil(() -> otherShell("Import Observation", shell) != null, "the refusal");
		Shell box = get(() -> otherShell("Import Observation", shell));
		String text = label(box);
		check(text.contains("LSN0416E IMPORT: data set USER1.APA.NOTES holds no exported observation"), text);
		Ui.press(box, "OK");
		// After the error, the import dialog must still be open.
		check(get(() -> shell.isVisible()), "import dialog closed");
		Ui.press(shell, "Cancel");
	}

	/** The line Submit sends for a request on all steps keeps ALLSTEPS when the filter record is read too. */
	public static void allStepsWithFilterRecord(int reqnum) throws Exception {
		ObservationDetail detail = new ObservationDetail();
		// The detail is read straight from the listener for reqnum, without the UI; the caller has
		// first set that request to all steps, with a filter record.
		detail.getObservationDetail(reqnum, new NullProgressMonitor());
		String line = detail.getCommandLine();
		check(line.contains("WASFILTERS=") && line.contains("ALLSTEPS=|YES|"), line);
	}

	// ---- helpers -------------------------------------------------------------------------------

	private interface Get<T> {
		/**
		 * Like a supplier whose get may throw a checked exception, so widget code can be passed to
		 * sync.
		 */
		T get() throws Exception;
	}

	private static <T> T get(Get<T> g) throws Exception {
		// Runs g on the UI thread through sync and returns its value.
		return sync(() -> g.get());
	}

	/** Waits until the condition, read on the UI thread, holds. */
	private static void waitUntil(Get<Boolean> condition, String what) throws Exception {
		// An exception while reading, such as a control not yet created or a table index not yet
		// present, counts as the condition not yet holding.
		waitFor(() -> {
			try {
				return get(condition);
			} catch (Exception e) {
				return false;
			}
		}, what);
	}

	private static IViewPart view() throws Exception {
		// The view is looked up by its id on the active page of the active window.
		return get(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.lanvovik.apa.ObservationsView"));
	}

	private static int treeItems() {
		try {
			// The view's selection provider is its TreeViewer; any exception, such as the view not
			// being open yet, counts as an empty tree.
			return get(() -> ((TreeViewer) view().getSite().getSelectionProvider()).getTree().getItemCount());
		} catch (Exception e) {
			return 0;
		}
	}

	private static ObservationsModel obs(int reqnum) {
		// observations and observationId are parallel lists: the position of reqnum in
		// observationId is the position of its model. The int is boxed, so indexOf compares
		// request numbers by value.
		return ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
	}

	/**
	 * Each number is mapped to its model, and the models are selected together; true also reveals
	 * them in the tree.
	 */
	private static void select(int... reqnums) throws Exception {
		IViewPart view = view();
		sync(() -> {
			((TreeViewer) view.getSite().getSelectionProvider()).setSelection(
					new StructuredSelection(Arrays.stream(reqnums).mapToObj(ObservationRequestsChecks::obs).toArray()), true);
			return null;
		});
	}

	/** Runs one of the view's actions, as its menu or tool bar item does. */
	private static void run(String action) throws Exception {
		IViewPart view = view();
		// The action is read from the view's private field of that name, and getDeclaredField sees
		// only fields declared in the view's own class, so renaming the field breaks the step.
		Field f = view.getClass().getDeclaredField(action);
		f.setAccessible(true);
		IAction a = (IAction) f.get(view);
		// Run with async because many of these actions open modal dialogs that the step must then
		// find and press.
		async(a::run);
	}

	/** A request without a form: waits for the new list and returns the highest request number. */
	private static int request(String action, int reqnum) throws Exception {
		select(reqnum);
		Object before = ApaPlugin.getDefault().getObservationsModel();
		run(action);
		waitFor(() -> ApaPlugin.getDefault().getObservationsModel() != before, "the list after " + action);
		ConnectionChecks.idle();
		// The highest number is returned even when the action made no new request; for Keep the
		// result is not used.
		return maxReqnum();
	}

	/** Presses OK on the form, waits for it to close and the list to be reloaded; the highest request number. */
	private static int submit(Shell form) throws Exception {
		Object before = ApaPlugin.getDefault().getObservationsModel();
		Ui.press(form, "OK");
		// The form is waited for first and the list second; waiting on the model alone would not
		// show that OK was accepted.
		waitFor(() -> form.isDisposed(), "the form to close");
		waitFor(() -> ApaPlugin.getDefault().getObservationsModel() != before, "the list after OK");
		ConnectionChecks.idle();
		return maxReqnum();
	}

	private static int maxReqnum() {
		// Starts at 0, so an empty list gives 0.
		int max = 0;
		for (Integer n : ApaPlugin.getDefault().observationId) {
			max = Math.max(max, n);
		}
		return max;
	}

	/** The message of the box the form opened, which is then closed. */
	private static String message(Shell parent) throws Exception {
		// The box is the first visible child shell of the form, polled because it opens after the
		// press is handled.
		waitUntil(() -> box(parent) != null, "a message");
		Shell box = get(() -> box(parent));
		String text = label(box);
		Ui.press(box, "OK");
		return text;
	}

	private static Shell otherShell(String title, Shell not) {
		for (Shell s : org.eclipse.swt.widgets.Display.getDefault().getShells()) {
			if (s != not && s.isVisible() && s.getText().equals(title)) {
				return s;
			}
		}
		return null;
	}

	private static Shell box(Shell parent) {
		// Only direct child shells of parent are looked at; null until one of them is visible.
		for (Shell s : parent.getShells()) {
			if (s.isVisible()) {
				return s;
			}
		}
		return null;
	}

	/** The longest label of a message box: its message. */
	private static String label(Shell box) throws Exception {
		// The longest label wins, and on equal lengths the earlier one is kept; a shell with no
		// labels gives "".
		return get(() -> {
			String text = "";
			for (Label l : controls(box, Label.class)) {
				text = l.getText().length() > text.length() ? l.getText() : text;
			}
			return text;
		});
	}

	/** The control after the label with this text. */
	private static Text text(Shell shell, String label) {
		// The first label with exactly this text is used, and the control right after it in the
		// same parent is cast to Text. A label that is last in its parent is skipped. Callers run
		// this inside sync or get.
		for (Label l : controls(shell, Label.class)) {
			if (l.getText().equals(label)) {
				Control[] siblings = l.getParent().getChildren();
				for (int i = 0; i < siblings.length - 1; i++) {
					if (siblings[i] == l) {
						return (Text) siblings[i + 1];
					}
				}
			}
		}
		throw new AssertionError("no field " + label);
	}

	private static Combo combo(Shell shell) {
		// The first combo on the form is the systems combo.
		return controls(shell, Combo.class).get(0);
	}

	private static void select(Combo combo, String item) {
		// indexOf gives -1 for an item that is not there, and SWT's Combo.select ignores an index
		// out of range, so the selection stays as it was.
		combo.select(combo.indexOf(item));
	}

	private static Button checkbox(Shell shell, String text) {
		// Returns the first button with exactly this text; where several share a text, buttons()
		// lists them all.
		for (Button b : controls(shell, Button.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		throw new AssertionError("no checkbox " + text);
	}

	/** The form's tables in tab order: active jobs, IMS regions, extractors, steps, libraries, CICS transactions and terminals, schedule. */
	private static final int ACTIVE_JOBS = 0, EXTRACTORS = 2, STEPS = 3, LIBS = 4, CICS_TRANS = 5, CICS_TERMS = 6, SCHEDULE = 7;

	/** The texts of columns from..to of every row, "a.b;c.d". */
	private static String rows(Table table, int from, int to) {
		// For columns 3 to 4 and a row reading STEP1 and PROC1 there, the row gives "STEP1.PROC1";
		// rows are joined with ";", and a table without rows gives "".
		List<String> out = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			StringBuilder sb = new StringBuilder();
			for (int i = from; i <= to; i++) {
				sb.append(i > from ? "." : "").append(item.getText(i));
			}
			out.add(sb.toString());
		}
		return String.join(";", out);
	}

	private static List<Button> buttons(Shell shell, String text) {
		// Buttons come in the order controls() returns them, which is what the index in
		// buttons(..., "Null").get(2) counts on.
		List<Button> out = new ArrayList<Button>();
		for (Button b : controls(shell, Button.class)) {
			if (b.getText().equals(text)) {
				out.add(b);
			}
		}
		return out;
	}

	private static Table table(Shell shell, int index) {
		return controls(shell, Table.class).get(index);
	}

	/** Checks or clears a row of a check box table as a click on its box does. */
	private static void setChecked(TableItem item, boolean checked) {
		// setChecked alone sends no event in SWT, so a selection event with the item and the CHECK
		// detail is sent to the table, as a click on the box would send it.
		item.setChecked(checked);
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		item.getParent().notifyListeners(SWT.Selection, e);
	}

	/** Presses a button inside the group with this title. */
	private static void pressIn(Shell shell, String group, String button) throws Exception {
		// Groups are searched in order, and within each group the first button with the text is
		// returned; null if there is none.
		Button b = get(() -> {
			for (Group g : controls(shell, Group.class)) {
				if (g.getText().equals(group)) {
					for (Button candidate : controls((Composite) g, Button.class)) {
						if (candidate.getText().equals(button)) {
							return candidate;
						}
					}
				}
			}
			return null;
		});
		check(b != null, "no " + button + " in " + group);
		// The press runs with async so a dialog it opens cannot block the step; the 300 ms pause
		// lets the press be handled, since nothing here waits for its result.
		async(() -> b.notifyListeners(SWT.Selection, new Event()));
		Thread.sleep(300);
	}
}
