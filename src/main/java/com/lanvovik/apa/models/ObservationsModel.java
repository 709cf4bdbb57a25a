/*
 * Holds one observation request as a node in a tree linked by request numbers, with its session,
 * extractor, schedule, step, DB2, IMS and deletion details, and turns them into display text. The
 * constructor stores the values and then works out the deletion days and color. It walks up the
 * ancestors, found through ApaPlugin's observationId and observations lists, to push schedule
 * lines, colors and the parent variant. It also copies the WAS servant parent dsname and checks
 * the report directory for downloaded reports and a sticky notes file. Ancestors are found by
 * reqlink, so a parent must be in those plugin lists before any child is built.
 */
package com.lanvovik.apa.models;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Color;

/**
 * Most fields are public because walkUpTree, setReportsAvail and setWasServantObsDsname read and
 * write them directly on ancestor instances.
 */
public class ObservationsModel {

	private Logger log = Logger.getLogger(this.getClass());

	// tree structure fields
	public ObservationsModel parent;
	/**
	 * Raw list of child nodes; setReportsAvail(boolean) casts each element to ObservationsModel,
	 * so only that type may be stored here.
	 */
	public ArrayList child = new ArrayList();

	// reqnum is the identifier of the Observation request
	public Integer reqnum = null;
	/**
	 * Request number of the parent; a value above zero means a parent exists. The constructor and
	 * several methods unbox it, so it must not be null.
	 */
	public Integer reqlink = null;
	public String variant = null;
	public String ownedby = null;
	public String description = null;
	public String jobname = null;
	public Date reqdate = null;
	public Integer samplesDone = null;

	public String statusCode = null;

	// session period fields
	public String dsname = null;
	public Integer samples = null;
	public String asid = null;
	public String system = null;
	public Integer interval = null;
	public Integer duration = null;
	public Date sessionStart = null;
	public Date sessionEnd = null;
	public Long sessionDuration = null;
	public Date sessionDeleteDate = null;
	public Integer repeatTimes = null;
	public Date repeatBeforeDate = null;

	// data extractors selected for the observation
	public boolean cicsExtractor = false;
	public boolean cicsiExtractor = false;
	public boolean imsExtractor = false;
	public boolean imsiExtractor = false;
	public boolean db2Extractor = false;
	public boolean db2iExtractor = false;
	public boolean db2vExtractor = false;
	public boolean db2xExtractor = false;
	public boolean cdb2Extractor = false;
	public boolean mqseriesExtractor = false;
	public boolean javaExtractor = false;
	public boolean naturalExtractor = false;
	public boolean adabasExtractor = false;
	public boolean wasExtractor = false;

	public String thresSettings = null;
	public String statusLong = null;
	public String statusShort = null;

	/**
	 * Only the first byte is read; a value of 1 means the session is kept rather than deleted. It
	 * must hold at least one byte whenever sessionDeleteDate is set, and always for
	 * getDisplaySessionDeleteDate.
	 */
	public byte[] deleteFlag;
	/**
	 * Null when there is no delete date or the keep flag is set, otherwise the days left counted
	 * so that a session expiring today shows 1.
	 */
	public Integer deleteDays;
	/**
	 * Null until setDeleteDays picks a color or a descendant's walkUpTree passes one up.
	 */
	public Color deleteDaysColor = null;

	public Integer reasonCode = null;
	public Integer r02Samples = null;
	public Date sessionDateTime = null;

	public Integer stepNum = null;
	public String stepName = null;
	public String procStep = null;
	public String progName = null;
	public String selectMstep = null;
	public Integer stepsSched = null;
	public Integer itemsSched = null;

	public String[] stepInfo = null;
	public String[] schedInfo = null;
	/**
	 * Schedule lines pushed in by variant "P" descendants during their walkUpTree; getSchedInfo
	 * merges them with schedInfo.
	 */
	public List<String> listSchedInfo = new ArrayList();

	public String db2Type = null;
	public String db2Subsystem = null;
	public String db2Schema = null;
	public String db2Name = null;

	private String imsSubsystemId = null;
	private String imsTranCode = null;
	private String imsTxnCode = null;
	private String imsProgramName = null;
	private String imsUserId = null;

	/**
	 * Stays empty unless an ancestor has variant "J" or "I"; when several do, the highest one
	 * reached wins, because the walk goes upward and overwrites it.
	 */
	public String parentVariant = "";
	public String validateSystem = null;

	public Integer triggers = null;
	public Integer triggeredBy = null;
	public String r02Description = null;
	public String flags3Type = null;
	public boolean reportsAvail = false;
	/**
	 * Mirrors reportsAvail as "avail" or "unavail" once either setReportsAvail method has run.
	 */
	public String reportsDownloaded = "";
	public boolean tagObservation = false;
	public boolean importedObservation = false;
	public boolean stickyNotes = false;

	/**
	 * Position number joined with the parents' numbers by toString.
	 */
	public int counter;

	/** Keeps track of pmex observations associated with a importing observation */
	public int pmexReqnum = 0;

	public boolean wasServantSampling = false;
	public String wasServantObsDsname = "";

	// this helps in the display of the sorted Schedule Info table
	String styleDelimiter1 = "[|]";
	Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);
	/**
	 * One formatter per instance, used both to parse schedule text into dates and to format dates
	 * back for matching, so both directions share the same pattern.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("EEEE MMM dd yyyy HH:mm:ss.SS");

	public ObservationsModel(Integer reqnum, Integer reqlink, String variant, String ownedby, String description,
			String jobname, Date reqdate, Integer samplesDone, String statusCode, String dsname, Integer samples,
			String asid, String system, Integer interval, Integer duration, Date sessionStart, Date sessionEnd,
			Long sessionDuration, Date sessionDeleteDate, boolean cicsExtractor, boolean cicsiExtractor,
			boolean imsExtractor, boolean imsiExtractor, boolean db2Extractor, boolean db2iExtractor,
			boolean db2vExtractor, boolean db2xExtractor, boolean cdb2Extractor, boolean mqseriesExtractor,
			boolean javaExtractor, boolean naturalExtractor, boolean adabasExtractor, boolean wasExtractor, int counter,
			String thresSettings, Integer stepsSched, Integer stepNum, String statusLong, String statusShort,
			byte[] deleteFlag, Integer reasonCode, Integer r02Samples, Date sessionDateTime, String stepName,
			String procStep, String progName, String selectMstep, Integer itemsSched, String r02Description,
			String flags3Type, String[] stepInfo, String[] schedInfo, String validateSystem, String db2Type,
			String db2Subsystem, String db2Schema, String db2Name, Integer triggers, Integer triggeredBy,
			Integer repeatTimes, Date repeatBeforeDate, boolean importedObservation, String imsSubsystemId,
			String imsTranCode, String imsTxnCode, String imsProgramName, String imsUserId, Integer pmexReqnum,
			boolean wasServantSampling, ObservationsModel parent) {
		// Values are assigned before the derived setters run because those setters read
		// statusCode, deleteFlag, sessionDeleteDate, reqnum, reqlink and jobname.
		this.parent = parent;

		this.reqnum = reqnum;
		this.reqlink = reqlink;
		this.variant = variant;
		this.ownedby = ownedby;
		this.description = description;
		this.jobname = jobname;
		this.reqdate = reqdate;
		this.samplesDone = samplesDone;
		this.statusCode = statusCode;

		this.dsname = dsname;
		this.samples = samples;
		this.asid = asid;
		this.system = system;
		this.interval = interval;
		this.duration = duration;
		this.sessionStart = sessionStart;
		this.sessionEnd = sessionEnd;
		this.sessionDuration = sessionDuration;
		this.sessionDeleteDate = sessionDeleteDate;
		this.repeatTimes = repeatTimes;
		this.repeatBeforeDate = repeatBeforeDate;

		this.cicsExtractor = cicsExtractor;
		this.cicsiExtractor = cicsiExtractor;
		this.imsExtractor = imsExtractor;
		this.imsiExtractor = imsiExtractor;
		this.db2Extractor = db2Extractor;
		this.db2iExtractor = db2iExtractor;
		this.db2vExtractor = db2vExtractor;
		this.db2xExtractor = db2xExtractor;
		this.cdb2Extractor = cdb2Extractor;
		this.mqseriesExtractor = mqseriesExtractor;
		this.javaExtractor = javaExtractor;
		this.naturalExtractor = naturalExtractor;
		this.adabasExtractor = adabasExtractor;
		this.wasExtractor = wasExtractor;

		this.thresSettings = thresSettings;
		this.stepNum = stepNum;
		this.stepName = stepName;
		this.procStep = procStep;
		this.progName = progName;
		this.selectMstep = selectMstep;
		this.stepsSched = stepsSched;
		this.itemsSched = itemsSched;
		this.statusLong = statusLong;
		this.statusShort = statusShort;
		this.deleteFlag = deleteFlag;
		this.reasonCode = reasonCode;
		this.r02Samples = r02Samples;
		this.sessionDateTime = sessionDateTime;
		this.stepInfo = stepInfo;
		this.schedInfo = schedInfo;

		// Runs before walkUpTree, because walkUpTree passes this node's deleteDaysColor up to its
		// ancestors.
		setDeleteDays();

		// Unboxes reqlink, so a null reqlink throws here; only nodes with a parent walk the tree.
		if (reqlink > 0) {
			walkUpTree();
		}

		this.r02Description = r02Description;

		this.flags3Type = flags3Type;

		this.validateSystem = validateSystem;

		this.db2Type = db2Type;
		this.db2Subsystem = db2Subsystem;
		this.db2Schema = db2Schema;
		this.db2Name = db2Name;
		this.triggers = triggers;
		this.triggeredBy = triggeredBy;

		this.importedObservation = importedObservation;
		this.imsSubsystemId = imsSubsystemId;
		this.imsTranCode = imsTranCode;
		this.imsSubsystemId = imsSubsystemId;
		this.imsTxnCode = imsTxnCode;
		this.imsProgramName = imsProgramName;
		this.imsUserId = imsUserId;

		this.pmexReqnum = pmexReqnum;
		this.wasServantSampling = wasServantSampling;
		// Needs wasServantSampling and reqlink already assigned, and the parent already present in
		// the plugin lists.
		setWasServantObsDsname();

		// May also mark every ancestor as having reports, so the ancestors must already be built.
		setReportsAvail();
		setStickyNotes();

		// Set last; toString is the only shown reader.
		this.counter = counter;
	}// end of the complex constructor

	// Getters
	public Integer getReqnum() {
		return reqnum;
	}

	public Integer getReqlink() {
		return reqlink;
	}

	public String getVariant() {
		return variant;
	}

	public String getOwnedby() {
		return ownedby;
	}

	public String getDescription() {
		return description;
	}

	public String getJobname() {
		return jobname;
	}

	public Date getReqdate() {
		return reqdate;
	}

	public Integer getSamplesDone() {
		return samplesDone;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getDsname() {
		return dsname;
	}

	public Integer getSamples() {
		return samples;
	}

	public String getAsid() {
		return asid;
	}

	public String getSystem() {
		return system;
	}

	public Integer getInterval() {
		return interval;
	}

	public Integer getDuration() {
		return duration;
	}

	public Date getSessionStart() {
		return sessionStart;
	}

	public Date getSessionEnd() {
		return sessionEnd;
	}

	public Long getSessionDuration() {
		return sessionDuration;
	}

	public Date getSessionDeleteDate() {
		return sessionDeleteDate;
	}

	public Integer getRepeatTimes() {
		return repeatTimes;
	}

	public Date getRepeatBeforeDate() {
		return repeatBeforeDate;
	}

	public boolean getCicsExtractor() {
		return cicsExtractor;
	}

	public boolean getCicsiExtractor() {
		return cicsiExtractor;
	}

	public boolean getImsExtractor() {
		return imsExtractor;
	}

	public boolean getImsiExtractor() {
		return imsiExtractor;
	}

	public boolean getDb2Extractor() {
		return db2Extractor;
	}

	public boolean getDb2iExtractor() {
		return db2iExtractor;
	}

	public boolean getDb2vExtractor() {
		return db2vExtractor;
	}

	public boolean getDb2xExtractor() {
		return db2xExtractor;
	}

	public boolean getCdb2Extractor() {
		return cdb2Extractor;
	}

	public boolean getMqseriesExtractor() {
		return mqseriesExtractor;
	}

	public boolean getJavaExtractor() {
		return javaExtractor;
	}

	public boolean getNaturalExtractor() {
		return naturalExtractor;
	}

	public boolean getAdabasExtractor() {
		return adabasExtractor;
	}

	public String getThresSettings() {
		return thresSettings;
	}

	public Integer getStepNum() {
		return stepNum;
	}

	public String getStepName() {
		return stepName;
	}

	public String getProcStep() {
		return procStep;
	}

	public String getProgName() {
		return progName;
	}

	public String getSelectMstep() {
		return selectMstep;
	}

	public Integer getStepsSched() {
		return stepsSched;
	}

	public Integer getItemsSched() {
		return itemsSched;
	}

	public String getStatusLong() {
		return statusLong;
	}

	public String getStatusShort() {
		return statusShort;
	}

	public byte[] getDeleteFlag() {
		return deleteFlag;
	}

	public Integer getReasonCode() {
		return reasonCode;
	}

	public Integer getR02Samples() {
		return r02Samples;
	}

	public Date getSessionDateTime() {
		return sessionDateTime;
	}

	public String getR02Description() {
		return r02Description;
	}

	public String getFlags3Type() {
		return flags3Type;
	}

	public String[] getStepInfo() {
		return stepInfo;
	}

	/**
	 *
	 * @return The schedule information string sorted and arranged to display in
	 *         the ViewPart
	 */
	public String[] getSchedInfo() {
		// Collects displayable schedule lines and their parsed dates, sorts the dates, then
		// matches each date back to its line by re-formatting it.
		int listidx = 0;
		String[] list = null;
		String[] scheditem = null;

		ArrayList listdates = new ArrayList();
		List<String> displaySched = new ArrayList();

		// Variant "P" nodes have no schedule table of their own and get null; their lines are
		// pushed to ancestors instead.
		if (variant.equalsIgnoreCase("P")) {
			return list;
		}

		if (schedInfo != null) {
			for (int i = 0; i < schedInfo.length; i++) {
				// Splitting with limit -1 keeps trailing empty fields, so a line such as "time||x"
				// still yields an empty second field rather than fewer fields.
				scheditem = styleDelimiterPattern.split(schedInfo[i], -1);
				// Lines are kept only when the second field is blank or equals the expired flag
				// text; every other line is skipped.
				if (!(scheditem[1].trim().length() <= 0
						| scheditem[1].equalsIgnoreCase(Messages.getString("ObservationsModel.Schedflag.Expired")))) {
					continue;
				}
				displaySched.add(schedInfo[i]);

				try {
					// A line whose date does not parse is still in displaySched but adds no date,
					// so it is dropped from the result because the array is sized by listdates.
					listdates.add(dtfmt.parse(scheditem[0]));
				} catch (ParseException ex) {
					String logstr = ("getSchedInfo:  Error Parsing schedInfo Date. " + ex);
					System.out.println("ObservationsModel: " + logstr);
					log.error(logstr);
				}
			}
		}

		// Lines pushed up from variant "P" descendants are kept without the flag filter applied to
		// schedInfo.
		if (listSchedInfo.size() > 0) {
			for (int j = 0; j < listSchedInfo.size(); j++) {
				scheditem = styleDelimiterPattern.split(listSchedInfo.get(j), -1);
				displaySched.add(listSchedInfo.get(j));
				try {
					listdates.add(dtfmt.parse(scheditem[0]));
				} catch (ParseException ex) {
					String logstr = ("getSchedInfo:  Error Parsing listSchedInfo Date. " + ex);
					System.out.println("ObservationsModel: " + logstr);
					log.error(logstr);
				}
			}
		}

		// With no parsable dates the method returns null. Example: lines at 10:00 and 09:00 sort
		// to 09:00 first, then 10:00.
		if (listdates.size() > 0) {
			Collections.sort(listdates);

			// One slot per parsed date; a slot stays null if no line's first field equals the
			// re-formatted date text.
			list = new String[listdates.size()];

			Iterator dateIterator = listdates.iterator();
			while (dateIterator.hasNext()) {
				Date dt = (Date) dateIterator.next();
				String sortedDate = dtfmt.format(dt);
				for (int j = 0; j < displaySched.size(); j++) {
					scheditem = styleDelimiterPattern.split(displaySched.get(j), -1);
					// Entries are matched back by the first field, which must equal exactly what
					// dtfmt.format produces for the parsed date. A matched entry is taken out, so
					// the next equal date gets the next entry with that time.
					if (sortedDate.equals(scheditem[0])) {
						list[listidx] = displaySched.remove(j);
						listidx++;
						break;
					}
				}
			}
		}

		return list;
	}

	public String getSchedGroupTitle() {
		String title = "";

		// Picks the title only from the variant; any other variant, including "P", gives an empty
		// string.
		if (variant.equalsIgnoreCase("J")) {
			title = Messages.getString("ObservationsModel.SchedGroupTitle.MultiJob");
		} else if (variant.equalsIgnoreCase("I")) {
			title = Messages.getString("ObservationsModel.SchedGroupTitle.ImsMassInfo");
		} else if (variant.equalsIgnoreCase("M")) {
			// For variant "M" the title depends on whether the short status equals the Messages
			// steps status text.
			if (statusShort.equalsIgnoreCase(Messages.getString("ObservationsModel.Status.Steps"))) {
				title = Messages.getString("ObservationsModel.SchedGroupTitle.StepInfo");
			} else {
				title = Messages.getString("ObservationsModel.SchedGroupTitle.ScheduleInfo");
			}
		} else if (variant.equalsIgnoreCase("T")) {
			title = Messages.getString("ObservationsModel.SchedGroupTitle.ThresholdInfo");
		} else if (variant.equalsIgnoreCase("U")) {
			title = Messages.getString("ObservationsModel.SchedGroupTitle.UssInfo");
		}

		return title;
	}

	public String getValidateSystem() {
		return validateSystem;
	}

	public boolean getReportsAvail() {
		return reportsAvail;
	}

	public boolean getStickyNotes() {
		return stickyNotes;
	}

	/**
	 * Appends ", name" for each selected extractor in a fixed order, then removes the leading
	 * separator. Example: CICS and DB2 selected give ", A, B", which becomes "A, B".
	 */
	public String getDataExtractors() {
		String extractors = "";

		if (cicsExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_CICS;
		}
		if (cicsiExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_CICSI;
		}
		if (imsExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_IMS;
		}
		if (imsiExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_IMSI;
		}
		if (db2Extractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_DB2;
		}
		if (db2iExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_DB2I;
		}
		if (db2vExtractor) {
			// Several extractors are shown using EXTRACTORDESC_ constants while others use
			// EXTRACTORTYPE_ constants.
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_DB2V;
		}
		if (db2xExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_DB2X;
		}
		if (cdb2Extractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_CDB2;
		}
		if (mqseriesExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_MQSERIES;
		}
		if (javaExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORTYPE_JAVA;
		}
		if (naturalExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_NATURAL;
		}
		if (adabasExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_ADABAS;
		}
		if (wasExtractor) {
			extractors += ", " + ApaPlugin.getDefault().constants.EXTRACTORDESC_WAS;
		}

		// With no extractor selected the string stays empty and the Messages no-extractors text is
		// returned instead.
		if (extractors.length() > 0) {
			extractors = extractors.substring(2); // remove first 2 chars
		} else if (extractors.length() <= 0) {
			extractors = Messages.getString("ObservationsModel.Extractors.NoExtractors");
		}

		return extractors;
	}

	public String getDb2GroupTitle() {
		// Builds the title from three Messages pieces; db2Type "F" selects the user function text
		// and any other value selects the stored procedure text. db2Type must not be null.
		String db2Title = Messages.getString("ObservationsModel.Db2Title.SpecificDb2");
		if (db2Type.equalsIgnoreCase("F"))
			db2Title = db2Title + Messages.getString("ObservationsModel.Db2Title.UserFunction");
		else
			db2Title = db2Title + Messages.getString("ObservationsModel.Db2Title.StoredProcedure");
		db2Title = db2Title + Messages.getString("ObservationsModel.Db2Title.Parameters");

		return db2Title;
	}

	public String getDb2Type() {
		return db2Type;
	}

	public String getDb2Subsystem() {
		return db2Subsystem;
	}

	public String getDb2Schema() {
		return db2Schema;
	}

	public String getDb2Name() {
		return db2Name;
	}

	/**
	 * Builds a pipe-separated line "date|status|Triggered by|Req n" or "date|status|Triggers|Req
	 * n" in the format of the schedule lines; returns null when both links are zero.
	 */
	public String getTriggerInfo() {
		String triggerInfo = null;

		// Both triggeredBy and triggers are unboxed, so neither may be null; triggeredBy is
		// checked first and wins when both are set.
		if (this.triggeredBy != 0) {

			ObservationsModel obs = ApaPlugin.getDefault().observations
					.get(ApaPlugin.getDefault().observationId.indexOf(this.triggeredBy));

			// In this branch the status shown comes from the triggering observation, and a REPEAT
			// status is displayed as the scheduled status.
			String trigstat = obs.statusShort;
			if (trigstat.equalsIgnoreCase(Messages.getString("ObservationsModel.Status.REPEAT")))
				trigstat = Messages.getString("ObservationsModel.Status.Sched");

			triggerInfo = dtfmt.format(obs.getReqdate()) + "|" + trigstat + "|Triggered by|" + "Req "
					+ this.triggeredBy;

		} else if (this.triggers != 0) {

			ObservationsModel obs = ApaPlugin.getDefault().observations
					.get(ApaPlugin.getDefault().observationId.indexOf(this.triggers));

			// Here the status comes from this observation, while the date comes from the
			// observation it triggers.
			String trigstat = this.statusShort;
			if (trigstat.equalsIgnoreCase(Messages.getString("ObservationsModel.Status.REPEAT")))
				trigstat = Messages.getString("ObservationsModel.Status.Sched");

			triggerInfo = dtfmt.format(obs.getReqdate()) + "|" + trigstat + "|Triggers|" + "Req " + this.triggers;
		}

		ObservationsModel obs = null;
		return triggerInfo;
	}

	public Integer getTriggers() {
		return triggers;
	}

	public Integer getTriggeredBy() {
		return triggeredBy;
	}

	/**
	 * Converts the millisecond duration to whole minutes by integer division. Example: 150000 ms
	 * gives 2; zero or a negative value gives 0.
	 */
	public Long getSessionDurationMin() {
		Long minutes = new Long(0);
		if (sessionDuration > 0)
			minutes = sessionDuration / 60000;
		return minutes;
	}

	/**
	 * Gives the seconds left after whole minutes, so it pairs with getSessionDurationMin. Example:
	 * 150000 % 60000 = 30000, divided by 1000 gives 30.0.
	 */
	public Double getSessionDurationSec() {
		Double seconds = new Double(0);
		if (sessionDuration > 0)
			seconds = (new Double(sessionDuration) % 60000) / 1000; // remove
																	// minutes
																	// and
																	// convert
																	// ms to
																	// sec
		return seconds;
	}

	public String getDisplaySessionDeleteDate() {
		String deleteDate = null;

		// The keep flag wins over any stored date; with no flag and no date the result is null.
		if (this.deleteFlag[0] == 1) // delete flag value of "X'01'"
			deleteDate = Messages.getString("ObservationsModel.DoNotDelete");
		else if (this.sessionDeleteDate != null)
			deleteDate = ApaPlugin.getDefault().constants.dtfmt.format(this.sessionDeleteDate);

		return deleteDate;
	}

	public String getDisplayStepsSched() {
		// The number is formatted first, then replaced by the Messages "All" text when stepsSched
		// is -1.
		String strStepsSched = ApaPlugin.getDefault().constants.decfmt.format(this.stepsSched);
		if (this.stepsSched.equals(-1))
			strStepsSched = Messages.getString("ObservationsModel.StepsSched.All");
		return strStepsSched;
	}

	public String getFailedReason() {
		String failedReason = null;
		String DELIM = "|";
		int cnt = 0;

		// Only statuses "X", "F" and "I" look up a reason; any other status returns null.
		if (this.statusCode.equalsIgnoreCase("X") || this.statusCode.equalsIgnoreCase("F")
				|| this.statusCode.equalsIgnoreCase("I")) {
			// The descriptions are one pipe-separated Messages string and reasonCode picks a token
			// by 1-based position. Example: reasonCode 2 picks the second token; 0 or a code
			// beyond the token count leaves null.
			StringTokenizer st = new StringTokenizer(Messages.getString("ObservationsModel.Reason.Descriptions"),
					DELIM);
			while (st.hasMoreTokens()) {
				String reason = st.nextToken();
				cnt++;
				if (this.reasonCode == cnt) {
					failedReason = reason;
					break;
				}
			}
		}
		return failedReason;
	}

	public boolean getTagObservation() {
		return tagObservation;
	}

	public boolean getImportedObservation() {
		return importedObservation;
	}

	public String getImsSubsystemId() {
		return imsSubsystemId;
	}

	public String getImsTranCode() {
		return imsTranCode;
	}

	public String getImsTxnCode() {
		return imsTxnCode;
	}

	public String getImsProgramName() {
		return imsProgramName;
	}

	public String getImsUserId() {
		return imsUserId;
	}

	public Integer getDeleteDays() {
		return deleteDays;
	}

	public int getPmexReqnum() {
		return pmexReqnum;
	}

	public boolean getWasServantSampling() {
		return wasServantSampling;
	}

	public String getWasServantObsDsname() {
		return wasServantObsDsname;
	}

	// Setters
	public void setReqnum(Integer reqnum) {
		this.reqnum = reqnum;
	}

	public void setReqlink(Integer reqlink) {
		this.reqlink = reqlink;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	public void setOwnedby(String ownedby) {
		this.ownedby = ownedby;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public void setReqdate(Date reqdate) {
		this.reqdate = reqdate;
	}

	public void setSamplesDone(Integer samplesDone) {
		this.samplesDone = samplesDone;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void setDsname(String dsname) {
		this.dsname = dsname;
	}

	public void setSamples(Integer samples) {
		this.samples = samples;
	}

	public void setAsid(String asid) {
		this.asid = asid;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setInterval(Integer interval) {
		this.interval = interval;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setSessionStart(Date sessionStart) {
		this.sessionStart = sessionStart;
	}

	public void setSessionEnd(Date sessionEnd) {
		this.sessionEnd = sessionEnd;
	}

	public void setSessionDuration(Long sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	public void setSessionDeleteDate(Date sessionDeleteDate) {
		this.sessionDeleteDate = sessionDeleteDate;
	}

	public void setRepeatTimes(Integer repeatTimes) {
		this.repeatTimes = repeatTimes;
	}

	public void setRepeatBeforeDate(Date repeatBeforeDate) {
		this.repeatBeforeDate = repeatBeforeDate;
	}

	public void setCicsExtractor(boolean cicsExtractor) {
		this.cicsExtractor = cicsExtractor;
	}

	public void setCicsiExtractor(boolean cicsiExtractor) {
		this.cicsiExtractor = cicsiExtractor;
	}

	public void setImsExtractor(boolean imsExtractor) {
		this.imsExtractor = imsExtractor;
	}

	public void setImsiExtractor(boolean imsiExtractor) {
		this.imsiExtractor = imsiExtractor;
	}

	public void setDb2Extractor(boolean db2Extractor) {
		this.db2Extractor = db2Extractor;
	}

	public void setDb2iExtractor(boolean db2iExtractor) {
		this.db2iExtractor = db2iExtractor;
	}

	public void setDb2vExtractor(boolean db2vExtractor) {
		this.db2vExtractor = db2vExtractor;
	}

	public void setDb2xExtractor(boolean db2xExtractor) {
		this.db2xExtractor = db2xExtractor;
	}

	public void setCdb2Extractor(boolean cdb2Extractor) {
		this.cdb2Extractor = cdb2Extractor;
	}

	public void setMqseriesExtractor(boolean mqseriesExtractor) {
		this.mqseriesExtractor = mqseriesExtractor;
	}

	public void setJavaExtractor(boolean javaExtractor) {
		this.javaExtractor = javaExtractor;
	}

	public void setNaturalExtractor(boolean naturalExtractor) {
		this.naturalExtractor = naturalExtractor;
	}

	public void setAdabasExtractor(boolean adabasExtractor) {
		this.adabasExtractor = adabasExtractor;
	}

	public void setWasExtractor(boolean wasExtractor) {
		this.wasExtractor = wasExtractor;
	}

	public void setThresSettings(String thresSettings) {
		this.thresSettings = thresSettings;
	}

	public void setStepNum(Integer stepNum) {
		this.stepNum = stepNum;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public void setProcStep(String procStep) {
		this.procStep = procStep;
	}

	public void setProgName(String progName) {
		this.progName = progName;
	}

	public void setSelectMstep(String selectMstep) {
		this.selectMstep = selectMstep;
	}

	public void setStepsSched(Integer stepsSched) {
		this.stepsSched = stepsSched;
	}

	public void setItemsSched(Integer itemsSched) {
		this.itemsSched = itemsSched;
	}

	public void setStatusLong(String statusLong) {
		this.statusLong = statusLong;
	}

	public void setStatusShort(String statusShort) {
		this.statusShort = statusShort;
	}

	public void setDeleteFlag(byte[] deleteFlag) {
		this.deleteFlag = deleteFlag;
	}

	public void setReasonCode(Integer reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setR02Samples(Integer r02Samples) {
		this.r02Samples = r02Samples;
	}

	public void setSessionDateTime(Date sessionDateTime) {
		this.sessionDateTime = sessionDateTime;
	}

	public void setR02Description(String r02Description) {
		this.r02Description = r02Description;
	}

	public void setFlags3Type(String flags3Type) {
		this.flags3Type = flags3Type;
	}

	public void setStepInfo(String[] stepInfo) {
		this.stepInfo = stepInfo;
	}

	public void setImportedObservation(boolean importedObservation) {
		this.importedObservation = importedObservation;
	}

	/**
	 * Walks up the tree of parent observations. Records the variant of a "J" or
	 * "I" parent, adds this observation's schedule line to each parent when
	 * this is a variant "P" observation, and passes the deletion color up to
	 * the parents.
	 */
	private void walkUpTree() {
		// The line added to each ancestor has the form "date|status|Req n|" followed by the job
		// name or a single space.
		String listInfo = "";
		String listJob = "";

		// Formats sessionDateTime, so it must not be null for any node that has a parent.
		listInfo = dtfmt.format(getSessionDateTime()) + "|" + statusShort + "|" + "Req " + reqnum + "|";

		ObservationsModel obs = null;
		// The walk ends only at an ancestor whose reqlink is zero or below, so the chain of links
		// must end there.
		int parent = reqlink;

		while (parent > 0) {
			obs = ApaPlugin.getDefault().observations
					.get(ApaPlugin.getDefault().observationId.indexOf(parent));

			listJob = " ";
			// A "J" or "I" ancestor makes the line carry this node's job name; other ancestors get
			// a space in that position.
			if (obs.variant.equalsIgnoreCase("J") | obs.variant.equalsIgnoreCase("I")) {
				this.parentVariant = obs.variant;
				listJob = jobname;
			}

			// Only variant "P" nodes add schedule lines, and they add one to every ancestor, not
			// just the direct parent.
			if (this.variant.equalsIgnoreCase("P")) {
				obs.listSchedInfo.add(listInfo + listJob);
			}

			// An ancestor takes this color when it has none, when its color is the green
			// delete-days color, or when this color is red. Example: yellow over green becomes
			// yellow, but yellow over red stays red.
			if (this.deleteDaysColor != null) {
				if (obs.deleteDaysColor == null) {
					obs.deleteDaysColor = this.deleteDaysColor;
				} else if (obs.deleteDaysColor.equals(ApaPlugin.getDefault().constants.COLOR_DELDAYS_GREEN)) {
					obs.deleteDaysColor = this.deleteDaysColor;
				} else if (this.deleteDaysColor.equals(ApaPlugin.getDefault().constants.COLOR_RED)) {
					obs.deleteDaysColor = this.deleteDaysColor;
				}
			}

			parent = obs.reqlink;
		}

		obs = null;
	}

	public void setSchedInfo(String[] schedInfo) {
		this.schedInfo = schedInfo;
	}

	public void setValidateSystem(String validateSystem) {
		this.validateSystem = validateSystem;
	}

	/**
	 * Sets the reportsDownloaded value for the subject observation from the
	 * downloaded report files.
	 *
	 */
	public void setReportsAvail() {
		// Starts as unavailable; only a matching report file switches it on, and in that case the
		// ancestors are updated too.
		this.reportsAvail = false;
		this.reportsDownloaded = "unavail";

		IPreferenceStore preferenceStore = ApaPlugin.getDefault().getPreferenceStore();
		// The directory is apaDataPath/apaReports/<activeStc>/<reqnum>/<locale>, taking the locale
		// from Platform.getNL().
		File dir = new File(preferenceStore.getString("apaDataPath"),
				"apaReports" + File.separator + ApaPlugin.getDefault().activeStc
						+ File.separator + reqnum + File.separator + Platform.getNL());

		// listFiles gives null when the directory does not exist, which leaves the flags
		// unavailable and the ancestors untouched.
		if (dir.listFiles() != null) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Matches when "-base" occurs anywhere after the first character of the name; a
				// name that starts with "-base" does not count.
				if (files[i].getName().indexOf("-base") > 0) {
					setReportsAvail(true);
					break;
				}
			}
		}
	}

	/**
	 * Sets the reportsDownloaded value for the subject observation and all its
	 * parents.
	 *
	 */
	public void setReportsAvail(boolean reportsAvail) {
		this.reportsAvail = reportsAvail;
		this.reportsDownloaded = "unavail";

		if (reportsAvail)
			this.reportsDownloaded = "avail";

		// Unboxes reqlink; only nodes with a parent update ancestors.
		if (this.reqlink > 0) {
			ObservationsModel obs = null;
			int parentLevel = reqlink;

			while (parentLevel > 0) {
				obs = ApaPlugin.getDefault().observations
						.get(ApaPlugin.getDefault().observationId.indexOf(parentLevel));
				// a parent stays available while any of its children has reports
				if (!reportsAvail) {
					// On false each ancestor is recomputed from its own child list and stays
					// available if any direct child still has reports.
					obs.reportsAvail = false;
					obs.reportsDownloaded = "unavail";

					for (int i = 0; i < obs.child.size(); i++) {
						ObservationsModel obschild = (ObservationsModel) obs.child.get(i);
						if (obschild.reportsAvail) {
							obs.reportsAvail = true;
							obs.reportsDownloaded = "avail";
							break;
						}
					}
				} else {
					// On true every ancestor up the chain is marked available without checking its
					// other children.
					obs.reportsAvail = true;
					obs.reportsDownloaded = "avail";
				}

				parentLevel = obs.reqlink;
			}
			obs = null;
		}
	}

	public void setStickyNotes() {
		this.stickyNotes = false;

		// sticky notes file in the observation's report directory
		IPreferenceStore preferenceStore = ApaPlugin.getDefault().getPreferenceStore();
		// The file <reqnum>-stickyNotes.txt is looked for in the same report directory that
		// setReportsAvail scans.
		File stickyFile = new File(preferenceStore.getString("apaDataPath"),
				"apaReports" + File.separator
				+ ApaPlugin.getDefault().activeStc + File.separator + reqnum
				+ File.separator + Platform.getNL() + File.separator + reqnum + "-stickyNotes.txt");
		if (stickyFile.exists())
			this.stickyNotes = true;

	}

	public void setDb2Type(String db2Type) {
		this.db2Type = db2Type;
	}

	public void setDb2Subsystem(String db2Subsystem) {
		this.db2Subsystem = db2Subsystem;
	}

	public void setDb2Schema(String db2Schema) {
		this.db2Schema = db2Schema;
	}

	public void setDb2Name(String db2Name) {
		this.db2Name = db2Name;
	}

	public void setTriggers(Integer triggers) {
		this.triggers = triggers;
	}

	public void setTriggeredBy(Integer triggeredBy) {
		this.triggeredBy = triggeredBy;
	}

	public void setTagObservation(boolean tagObservation) {
		this.tagObservation = tagObservation;
	}

	public void setImsSubsystemId(String imsSubsystemId) {
		this.imsSubsystemId = imsSubsystemId;
	}

	public void setImsTranCode(String imsTranCode) {
		this.imsTranCode = imsTranCode;
	}

	public void setImsTxnCode(String imsTxnCode) {
		this.imsTxnCode = imsTxnCode;
	}

	public void setImsProgramName(String imsProgramName) {
		this.imsProgramName = imsProgramName;
	}

	public void setImsUserId(String imsUserId) {
		this.imsUserId = imsUserId;
	}

	/**
	 * Works out deleteDays and deleteDaysColor from sessionDeleteDate, deleteFlag, statusCode and
	 * the plugin's expWarnDays; it is called by the constructor and is public so callers can rerun
	 * it.
	 */
	public void setDeleteDays() {
		Date today = new java.util.Date();
		this.deleteDays = 0; // for "X'01'" or actual days
		this.deleteDaysColor = null;

		if (this.sessionDeleteDate == null) {
			this.deleteDays = null; // for blank
			// With no delete date, the green color is used unless expWarnDays is 255, in which
			// case no color is set.
			if (ApaPlugin.getDefault().expWarnDays.intValue() != 255) {
				this.deleteDaysColor = ApaPlugin.getDefault().constants.COLOR_DELDAYS_GREEN;
			}
		} else if (this.deleteFlag[0] == 1) {
			this.deleteDays = null; // for "X'01'"
			if (ApaPlugin.getDefault().expWarnDays.intValue() != 255) {
				this.deleteDaysColor = ApaPlugin.getDefault().constants.COLOR_DELDAYS_GREEN;
			}
		} else {
			// Whole days between now and the delete date, truncated toward zero. Example: 36 hours
			// ahead gives 129600000 / 86400000 = 1, so deleteDays becomes 2.
			long d1 = this.sessionDeleteDate.getTime();
			long d2 = today.getTime();
			long dateDiff = ((d1 - d2) / (1000 * 60 * 60 * 24)); // Difference in days

			// Does it fit into an int (32 bits signed)
			int idateDiff = (int) dateDiff;
			// Rejects a day count outside the int range instead of letting the cast wrap it.
			if (idateDiff != dateDiff)
				throw new IllegalArgumentException(
						"Error in calculating the deletion date for observation " + this.reqnum);

			// set actual days
			this.deleteDays = (idateDiff + 1); // observations expired today
												// requires +1 day

			boolean colorEligible = false;
			// Only statuses "C", "X" and "F" can be colored by the deletion date; other statuses
			// leave the color null.
			if (this.getStatusCode().equalsIgnoreCase("C") || this.getStatusCode().equalsIgnoreCase("X")
					|| this.getStatusCode().equalsIgnoreCase("F")) {
				colorEligible = true;
			}

			if (ApaPlugin.getDefault().expWarnDays.intValue() != 255) {
				// Colors only when fewer days remain than expWarnDays. Example: with expWarnDays
				// 7, 3 days gives yellow, and 12 hours ahead truncates to 0, which gives red.
				if (colorEligible & (dateDiff < ApaPlugin.getDefault().expWarnDays.intValue())) {
					if (dateDiff < 1) {
						this.deleteDaysColor = ApaPlugin.getDefault().constants.COLOR_RED;
					} else {
						this.deleteDaysColor = ApaPlugin.getDefault().constants.COLOR_DELDAYS_YELLOW;
					}
				}
			}
		}
	}

	public void setPmexReqnum(int pmexReqnum) {
		this.pmexReqnum = pmexReqnum;
	}

	public void setWasServantSampling(boolean flag) {
		this.wasServantSampling = flag;
	}

	/**
	 * Sets the WAS Servant Sampling parent observation dsname.
	 *
	 */
	public void setWasServantObsDsname() {
		this.wasServantObsDsname = "";

		// Determine if this observation is a Servant observation
		if (this.wasServantSampling & this.reqlink > 0) {
			ObservationsModel obs = ApaPlugin.getDefault().observations
					.get(ApaPlugin.getDefault().observationId.indexOf(this.reqlink));
			this.wasServantObsDsname = obs.dsname;
		}
	}

	public ObservationsModel getParent() {
		return parent;
	}

	/**
	 * @return the child
	 */
	public List<ObservationsModel> getChildren() {
		// Returns the same list object that this node holds, so changes made through it change the
		// node's children.
		return child;
	}

	@Override
	public String toString() {
		// Builds a dotted path: the root gives the Messages item text followed by its counter, and
		// each child adds "." and its own counter. Example: root 1 with child 3 gives the item
		// text, then "1.3".
		String rv = Messages.getString("ObservationsModel.ToString.Item");
		if (parent != null) {
			rv = parent.toString() + ".";
		}

		rv = rv + counter;
		return rv;
	}
}
