/*
 * Checks, without the view, how the plugin turns the listener's observations list into a tree of
 * ObservationsModel nodes held in ApaPlugin's parallel observations and observationId lists. logon
 * drives the session directly and must come first; load sets the owner and job name filters in the
 * preference store and asks the plugin for a fresh model. The steps compare that tree and its
 * parsed fields, schedule lines, step texts and delete colours with the listener's data.
 * localReplay swaps apaSource between remote and local, and endRemoteSession clears the lists and
 * leaves the source local with no active STC.
 */
package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.check;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.ParseUtilities;
import com.lanvovik.apa.models.ObservationsModel;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;

public final class ObservationsListChecks {

	private ObservationsListChecks() {
	}

	private static IPreferenceStore ps() {
		return ApaPlugin.getDefault().getPreferenceStore();
	}

	/** Logs on as USER1 and connects STC1 (expiry warning 7 days) with the session alone. */
	public static void logon(int port) {
		ApaPlugin p = ApaPlugin.getDefault();
		ps().setValue("apaSource", "remote");
		// Each session call returns 0 on success; anything else fails the check with the session's
		// reason, and the session must be started before the system messages are sent.
		check(p.session.startSession("127.0.0.1", port) == 0, "connect " + p.session.getReason());
		check(p.session.sendSystemMessage("HANDSHAKE 011001000,00003", 'A') == 0, "handshake " + p.session.getReason());
		check(p.session.sendSystemMessage("START 0001,WS_FE_ServerSubTask,USER1,PASS1", 'E') == 0, "start " + p.session.getReason());
		// The active STC is set before CONNSTC and the property read; getStcProperties sets
		// expWarnDays, which the delete colours below depend on.
		p.activeStc = "STC1";
		p.session.doCmdResp("CONNSTC STC1", "remote");
		p.getStcProperties(null);
		check(p.expWarnDays == 7, "expWarnDays " + p.expWarnDays);
	}

	private static ObservationsModel load(String owner, String jobname) {
		// The filters are read from the preference store when the list is fetched;
		// getObservationsModel(null) rebuilds the model, and the call without arguments returns
		// it.
		ps().setValue("filterOwnedby", owner);
		ps().setValue("filterJobname", jobname);
		ApaPlugin.getDefault().getObservationsModel(null);
		return ApaPlugin.getDefault().getObservationsModel();
	}

	private static ObservationsModel obs(int reqnum) {
		return ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
	}

	private static String reqnums(ObservationsModel parent) {
		StringBuilder sb = new StringBuilder();
		// Recurses into children and writes them right after their parent with no space, so a
		// parent 20 with children 21 and 22 gives "20(21 22)", and a root without children gives
		// "()".
		for (ObservationsModel o : parent.getChildren()) {
			sb.append(o.reqnum).append(o.getChildren().isEmpty() ? "" : reqnums(o)).append(' ');
		}
		return "(" + sb.toString().trim() + ")";
	}

	public static void treeAndValues() throws Exception {
		ps().setValue("apaSource", "remote");
		ObservationsModel root = load("*", "*");
		// The root is a node of its own with request number 0 and no parent; every top-level
		// request hangs under it.
		check(root != null && root.reqnum == 0 && root.parent == null, "root " + root);
		check(reqnums(root).equals("(12 15 18 20(21 22) 25(26) 28 30 31 35)"), "tree " + reqnums(root));
		ApaPlugin p = ApaPlugin.getDefault();
		// The total counts child requests too: the ten top-level and two nested numbers in the
		// tree above make 12.
		check(p.getTotalObservations() == 12 && p.observationId.size() == 12, "total " + p.getTotalObservations());
		for (int i = 0; i < p.observations.size(); i++) {
			ObservationsModel o = p.observations.get(i);
			check(o.reqnum.equals(p.observationId.get(i)), "observationId " + i);
			// a node is registered after its parent
			check(o.reqlink == 0 ? o.parent == root : p.observationId.indexOf(o.reqlink) < i && o.parent == obs(o.reqlink), "parent of " + o.reqnum);
		}
		// Request 22 is the second child of 20, the fourth top-level node, and the expected text
		// follows that order: 0, 4, 2.
		check(obs(22).counter == 2 && obs(22).toString().equals("Item 0.4.2"), "counter " + obs(22));

		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		ObservationsModel o = obs(15);
		check(o.ownedby.equals("USER2") && o.jobname.equals("ORDERS01") && o.description.equals("Order entry CICS region"), "texts");
		check(o.statusCode.equals("C") && o.statusShort.equals("Ended") && o.variant.equals(""), "status " + o.statusShort + " " + o.variant);
		check(o.dsname.equals("USER2.APA.STC1.R0015") && o.system.equals("SYSA") && o.asid.equals("0041"), "dsname " + o.dsname);
		check(o.samples == 10000 && o.samplesDone == 9000 && o.r02Samples == 9000 && o.duration == 1800, "samples");
		check(f.format(o.reqdate).equals("20261110140000") && f.format(o.sessionDateTime).equals("20261110140010"), "dates");
		// sessionDuration is kept in milliseconds: 30 minutes are 30 × 60000 = 1800000, which
		// getSessionDurationMin gives back as 30.
		check(o.sessionDuration == 30 * 60000L && o.getSessionDurationMin() == 30, "duration " + o.sessionDuration);
		check(o.cicsExtractor && o.cicsiExtractor && !o.db2Extractor && !o.wasExtractor, "extractors " + o.getDataExtractors());
		check(o.getDataExtractors().equals("CICS, CICS+"), o.getDataExtractors());

		// a failed observation: its reason is the third text
		check(obs(18).getFailedReason().equals("Sampling failed") && obs(18).dsname.isEmpty() && obs(18).r02Samples == 0, "failed");
		// a queued one has no session, so its date/time is the request's
		check(obs(30).sessionStart == null && obs(30).sessionDuration == 0 && f.format(obs(30).sessionDateTime).equals("20261202090000"),
				"queued");
		check(obs(30).thresSettings.equals("CPU=10 ELAPSEDTIME=60") && obs(30).variant.equals("T"), "threshold");
		check(obs(31).javaExtractor && obs(31).statusShort.equals("Active"), "active");
		check(obs(35).deleteFlag[0] == 1 && obs(35).getDisplaySessionDeleteDate().equals("Do not delete"), "kept");
	}

	public static void scheduleStepsAndColours() throws Exception {
		ps().setValue("apaSource", "remote");
		load("*", "*");
		ApaPlugin p = ApaPlugin.getDefault();
		// steps of a multi-step observation, one text per step type
		ObservationsModel steps = obs(28);
		check(Arrays.asList(steps.getStepInfo()).equals(Arrays.asList("Step number 2", "Program GLPOST", "Step REPORT in procedure step PRINT")),
				Arrays.toString(steps.getStepInfo()));
		check(steps.selectMstep.equals("Y") && steps.getDisplayStepsSched().equals("3") && obs(12).selectMstep.equals("N"), "mstep");
		check(steps.getSchedGroupTitle().equals("Step Information"), steps.getSchedGroupTitle());

		// schedule entries: minutes after the request date with their flags
		ObservationsModel sched = obs(25);
		check(sched.schedInfo.length == 3, "schedInfo " + Arrays.toString(sched.schedInfo));
		check(sched.schedInfo[0].equals("Monday Nov 23 2026 08:00:00.00|Scheduled|Req 25|INVWEEK"), sched.schedInfo[0]);
		check(sched.schedInfo[1].startsWith("Monday Nov 30 2026 08:00:00.00| |"), sched.schedInfo[1]);
		check(sched.schedInfo[2].startsWith("Monday Dec 07 2026 08:00:00.00|Expired|"), sched.schedInfo[2]);
		// the run of the schedule (variant P) adds its line to the parent; scheduled entries are left out
		check(sched.listSchedInfo.equals(Arrays.asList("Monday Nov 23 2026 08:00:00.00|Ended|Req 26| ")), sched.listSchedInfo.toString());
		// getSchedInfo merges the two lists: the run's Ended line replaces the Scheduled entry at
		// the same time, so three lines are shown.
		String[] shown = sched.getSchedInfo();
		check(shown.length == 3 && shown[0].contains("|Ended|Req 26") && shown[1].contains("| |") && shown[2].contains("|Expired|"),
				Arrays.toString(shown));
		// an own line at the same time as the run's: both are shown
		sched.schedInfo[0] = sched.schedInfo[0].replace("|Scheduled|", "| |");
		shown = sched.getSchedInfo();
		check(shown.length == 4 && shown[0].startsWith("Monday Nov 23") && shown[1].startsWith("Monday Nov 23") && !shown[0].equals(shown[1]),
				Arrays.toString(shown));
		check(new ParseUtilities().checkScheduleFlags(new byte[] { (byte) 0xC0 }).equals("Scheduled/Expired"), "both flags");

		// days to deletion and their colours (expiry warning 7 days)
		check(obs(12).deleteDays == 30 && obs(12).deleteDaysColor == null, "30 days " + obs(12).deleteDays);
		check(obs(15).deleteDays == 3 && obs(15).deleteDaysColor.equals(p.constants.COLOR_DELDAYS_YELLOW), "3 days " + obs(15).deleteDays);
		check(obs(18).deleteDays == 1 && obs(18).deleteDaysColor.equals(p.constants.COLOR_RED), "1 day " + obs(18).deleteDays);
		check(obs(35).deleteDays == null && obs(35).deleteDaysColor.equals(p.constants.COLOR_DELDAYS_GREEN), "kept");
		// a yellow child turns its parent yellow
		check(obs(21).deleteDaysColor == null && obs(22).deleteDaysColor.equals(p.constants.COLOR_DELDAYS_YELLOW)
				&& obs(20).deleteDaysColor.equals(p.constants.COLOR_DELDAYS_YELLOW), "parent colour");
	}

	public static void filters() throws Exception {
		ps().setValue("apaSource", "remote");
		check(reqnums(load("USER1*", "*")).equals("(12 18 20(21 22) 28 30 35)"), reqnums(ApaPlugin.getDefault().getObservationsModel()));
		check(ApaPlugin.getDefault().getTotalObservations() == 8, "total " + ApaPlugin.getDefault().getTotalObservations());
		check(reqnums(load("*", "PAYROLL%")).equals("(12 18 35)"), reqnums(ApaPlugin.getDefault().getObservationsModel()));
		check(reqnums(load("NOBODY", "*")).equals("()") && ApaPlugin.getDefault().getTotalObservations() == 0, "empty list");
		// Reloads the whole list, so later steps start from all 12 requests.
		load("*", "*");
	}

	public static void localReplay() throws Exception {
		ApaPlugin p = ApaPlugin.getDefault();
		ps().setValue("apaSource", "remote");
		// The list loaded remotely with the USER1* filter is kept, and the local load below
		// replays that reply.
		String remote = reqnums(load("USER1*", "*"));
		ps().setValue("apaSource", "local");
		// the filters are not sent: the kept reply is the list
		check(reqnums(load("*", "*")).equals(remote), "local " + reqnums(p.getObservationsModel()));
		// STC2 has no kept reply, which must give an empty list with return code 0.
		p.activeStc = "STC2";
		try {
			// no kept reply is an empty list, not a failed one
			check(reqnums(load("*", "*")).equals("()") && p.session.getReturnCode() == 0, "no kept reply");
		} finally {
			// Restores the active STC, the return code and the remote source even when a check
			// fails, so later steps are not affected.
			p.activeStc = "STC1";
			p.session.returnCode = 0;
			ps().setValue("apaSource", "remote");
		}
	}

	/** Loads STC1's list as a session would and ends it, as at the end of a program run. */
	public static void endRemoteSession() {
		ApaPlugin p = ApaPlugin.getDefault();
		load("*", "*");
		// The full list of 12 must be loaded before the session ends.
		check(p.getTotalObservations() == 12, "loaded " + p.getTotalObservations());
		p.session.endSession();
		ps().setValue("connectStc", "STC1");
		ps().setValue("apaSource", "local");
		p.activeStc = "";
		// Both parallel lists are cleared together, so they stay the same length.
		p.observations.clear();
		p.observationId.clear();
	}
}
