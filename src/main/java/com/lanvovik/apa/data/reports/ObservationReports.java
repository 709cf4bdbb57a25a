/*
 * Downloads reports for one or more observations from a remote started task, stores them under the
 * local data path and can open the result in the desktop viewer. getObsReports checks the source
 * and compatibility, runPingObsReports pings the server and probes the first observation in a
 * background job, and its UI-thread listener starts runGetObsReports. For each entry of reqnums,
 * runGetObsReports runs initObsReports, builds control cards, sends GETOBSREPORTS through
 * parseRemoteReports, hands the response file to a format-specific parser and records the result
 * with setObsReports. Server sessions are tracked as cookies in the tokens list; getCookie reuses
 * or frees one and runCloseObsReports sends CLOSEOBSREPORTS. The instance fields hold the current
 * request's state and are shared by the job thread, the helpers and the UI listeners, so two
 * downloads on one instance would overwrite each other's state.
 */
package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.ObservationDetail;
import com.lanvovik.apa.data.StcProperties;
import com.lanvovik.apa.data.TokensList;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.VersionCompatibility;
import com.lanvovik.apa.models.ObservationsModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

/**
 * Observation report processing 
 *
 */
public class ObservationReports {
	/**
	 * The observation of the request being processed; initObsReports and runDeleteObsReports
	 * reassign it, and the done listeners read its reqnum for their messages.
	 */
	public ObservationsModel obs;
	/**
	 * For downloads each entry is "reqnum[,rptid[,detailoffset[,lcmdopt]]]", split by
	 * initObsReports, while runDeleteObsReports expects each entry to be a bare request number.
	 */
	public List<String> reqnums;
	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
	StcProperties stcproperties;
	TokensList tokenslist = new TokensList();
	ReportControlCards ccards = new ReportControlCards();
	VersionCompatibility compat = new VersionCompatibility();
	/**
	 * Source bytes for byteBufToString; parseRemoteReports clears it before handling a response
	 * and drops it afterward.
	 */
	ByteBuffer bbRespBuffer; 
	byte[] bRespBuffer; 
	private Logger log = Logger.getLogger(this.getClass());

	PrintStream sysout = null;

    int zosOffset = 0;
    boolean db2Report = false;
    boolean detailReport = false;
    String rpttyp = "";
    String lcmdopt = "";
    String spmrptid = "";
    /**
     * Sent as the cookie when no server session is open for the request; getDsns compares the
     * cookie with it to tell a reused session from none.
     */
    String cookieDefault = "00000000";
	/**
	 * Left holding the request number and cookie of the last token examined by runCloseObsReports.
	 */
	String closereqnum = "";
	String closereqcookie = "";
	/**
	 * Upper bound on server sessions tracked in the tokens list before getCookie closes one; stays
	 * 1 unless the constructor finds a positive session value.
	 */
	int maxCookies = 1;
    String styleDelimiter1 = "[|]";
    /**
     * The delimiter is a regex character class, so it matches one literal '|' rather than acting
     * as alternation.
     */
    Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);
    String errmsg = "";
    /**
     * Data set name lists copied into the control cards for each request; a non-empty list also
     * triggers session closes, and cicsmassdsns is persisted to cicsmassdsns.txt.
     */
    public List<String> cicsmassdsns = new ArrayList<String>();
    public List<String> variancedsns = new ArrayList<String>();
	int reqcnt = 0;
	int curreq = 0;
	String[] reqarr;
	String rptid = "";
	int reqnum = 0;
	public String rptformat = "";
	String sreqnum = "";
	String detailoffset = "";
	String cookie = "";
	String rptcat = "";
    String fcname = "";
    String dataspacefname = "";
	/**
	 * When non-empty it is indexed in step with reqnums, giving the output file name for each
	 * request.
	 */
	public List<String> saveReportFnames;
	String saveReportFname = "";
	/**
	 * Result of the last processed request, reset for each request in initObsReports and read by
	 * the download job's done listener to choose a dialog.
	 */
	int getobsrc = 0;
	String getobsrsn = "";

	/**
	 * Reads the STC properties from the plugin and takes the session's cookie limit only when it
	 * is positive.
	 */
	public ObservationReports() {
		this.stcproperties = ApaPlugin.getDefault().getStcProperties();
		if (ApaPlugin.getDefault().session.maxCookies > 0){
			this.maxCookies = ApaPlugin.getDefault().session.maxCookies;
		}
	}

	/**
	 * Entry point. compareToIgnoreCase is negative when apaSource sorts before "remote", e.g.
	 * "local" since 'l' < 'r', and that case only shows an info message; "remote" gives 0 and goes
	 * on to the compatibility check and then the ping job.
	 */
	public void getObsReports(String rptformat, List reqnums) {
		this.reqnums = reqnums;
		this.rptformat = rptformat;
		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
			showMessage("info",
					Messages.getString("ObservationReports.MessageDialog.InfoTitle.DownloadReports"),
					Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionReqd"));
		} else {
			if (!this.compat.chkDownloadReports()) {
				 showMessage("error",
						 Messages.getString("ObservationReportsAction.MessageDialog.InfoTitle.DownloadReports"),
			  			    this.compat.getMessageText());
			} else {
				this.runPingObsReports();
			}
		}
	}

	/**
	 * Pings the server in a background job and then fetches detail for the first request, so a
	 * started task that does not answer stops the flow before any download; the done listener
	 * decides on the UI thread whether to continue.
	 */
	public void runPingObsReports() {
		Job job0 = new Job(Messages.getString("ObservationReports.Job.Title.PingApa")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				System.out.println("Ping GetObsReports");
				monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Ping"), 100);
				apaconnect.pingApa(monitor);
				if (apaconnect.getConnectRc() != 0) {
					return Status.CANCEL_STATUS;
				}

				// check that the started task responds for the first observation
				String[] reqarr = reqnums.get(0).split(",");
				// Only the number before the first comma of the first entry is used, e.g.
				// "1234,S01" yields 1234.
				int reqnum = new Integer(reqarr[0]);

				try {
		    		ObservationDetail obsdetail = new ObservationDetail();
		    		obsdetail.getObservationDetail(reqnum, monitor);
					// The detail call reports failure through the session return code rather than
					// an exception, so the code is checked explicitly.
					if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
						return Status.CANCEL_STATUS;
					}
				} catch(Exception ex) {
					System.out.println("ObservationReports Ping runObservationDetail Exception: " + ex);
					return Status.CANCEL_STATUS;
				}

				monitor.done();
				return Status.OK_STATUS;
					}
		};
		job0.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					System.out.println("Job completed successfully");
				} else {
					System.out.println("Job did not complete successfully");
				}
				// Dialogs must open on the UI thread, so the decision is posted with asyncExec;
				// runGetObsReports starts only when both the session code and the connection code
				// are zero.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						System.out.println("Request ping rc is " + apaconnect.getConnectRc());
						// The session code is tested first, so a failed detail probe shows the
						// download-failed text with the session reason even when the ping itself
						// succeeded.
						if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
							showMessage("info",
					  			     Messages.getString("ObservationReports.MessageDialog.InfoTitle.ReportsDownload"),
					  			     Messages.getString("ObservationReports.MessageDialog.ErrorMessage.DownloadFailed") + ApaPlugin.getDefault().session.getReason());
						} else if (apaconnect.getConnectRc() == 0) {
							runGetObsReports();
						} else {
							showMessage("info",
									Messages.getString("ObservationReports.MessageDialog.InfoTitle.Zos") + ApaPlugin.getDefault().getApapocProperties().getString("productName") + Messages.getString("ObservationReports.MessageDialog.InfoTitle.ConnectionLost"),
									Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionLost") + Messages.getString("ObservationReports.Messaging.ReConnect"));
							apaconnect.setConnectLocal();
						}
					}
				});
			}
		});
		// The workspace root rule makes this job wait for, and block, other jobs holding any
		// workspace resource rule.
		job0.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job0.schedule();
	}

	/**
	 * Downloads each entry in order inside one user job; the first request with a nonzero session
	 * code stops the loop, closes that request's session and cancels the job, so later entries are
	 * not attempted.
	 */
	public void runGetObsReports() {
		// running job
		Job downloadJob = new Job(Messages.getString("ObservationReports.Job.Title.DownloadingReports")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// Resets shared per-run state; initObsReports overwrites most of it again for each
				// entry.
				reqcnt = reqnums.size();
				curreq = 0;
				rptid = "";
				reqnum = 0;
				sreqnum = "";
				detailoffset = "";
				for (int i = 0; i < reqcnt; i++) {
					initObsReports(monitor, i);
					// The control cards are filled from the state initObsReports just set, so
					// buildControlCards must run after it and before parseRemoteReports, which
					// sends ccards.cazctl and its count.
					ccards.obsReqnum = reqnum;
					ccards.obsDsname = obs.dsname;
					ccards.lcmdopt = lcmdopt;
					ccards.rptformat = rptformat;
					ccards.cicsmassdsns = cicsmassdsns;
					ccards.variancedsns = variancedsns;
					ccards.wasServantSampling = obs.wasServantSampling;
					ccards.wasServantObsDsname = obs.wasServantObsDsname;
					ccards.importedObservation = obs.importedObservation;
					ccards.buildControlCards(rptid, detailoffset, cookie);
					
					parseRemoteReports(monitor, sreqnum);
					  
					if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
						this.setName("");
					  
					  	// Even on failure the entry is written to a preference key, reportDetail
					  	// when a report id was given and obsReports otherwise.
					  	if (rptid.length() > 0) {
					  		ApaPlugin.getDefault().getPreferenceStore().setValue("reportDetail", reqnums.get(i));
					  	} else {
					  		ApaPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(i));
					  	}
						getobsrc = ApaPlugin.getDefault().session.getReturnCode();
						getobsrsn = ApaPlugin.getDefault().session.getReason();
						// For a reason starting with "CAZ", everything through the first space is
						// dropped, e.g. "CAZ0001 text" becomes "text"; with no space indexOf gives
						// -1, so substring(0) keeps the whole reason.
						if (getobsrsn.startsWith("CAZ")) {
							getobsrsn = getobsrsn.substring(getobsrsn.indexOf(" ") + 1 , getobsrsn.length());
						}
						runCloseObsReports(sreqnum, monitor);
						return Status.CANCEL_STATUS;
					}
					  
					setObsReports(monitor, i);

					// Each request is its own 100-unit task begun in initObsReports, so
					// worked(100) completes it.
					monitor.worked(100);
					if (monitor.isCanceled()) {
						this.setName("");
						return Status.CANCEL_STATUS;
					}
				}

				monitor.done();
				this.setName("");
				return Status.OK_STATUS;
					}
		};

		downloadJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				@SuppressWarnings("unused")
				boolean breturn = event.getResult().isOK();
				// syncExec runs the dialog logic on the UI thread and holds this listener until it
				// finishes.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// getobsrc reflects the last request handled: 0 or -98 may open the saved
						// file for XML or PDF when the matching launch preference is set; -99
						// shows the connection-closed text and switches to local mode; 13 and
						// every other code show error text with getobsrsn. A user cancel leaves
						// getobsrc at 0, so it takes the first branch.
						if (getobsrc == 0 | getobsrc == -98) {
							if (rptformat.equals("XML") & ApaPlugin.getDefault().getPreferenceStore().getBoolean("launchXml")) {
								runLaunchProgram();
							} else if (rptformat.equals("PDF") & ApaPlugin.getDefault().getPreferenceStore().getBoolean("launchPdf")) {
								runLaunchProgram();
							}
						} else if (getobsrc == -99) {
							showMessage("info",
									Messages.getString("ObservationReports.MessageDialog.InfoTitle.DownloadReports"),
									Messages.getString("ObservationReports.MessageDialog.InfoMessage.RemoteConnectionClosed") + Messages.getString("ObservationReports.Messaging.ReConnect"));
							apaconnect.setConnectLocal();
						} else if (getobsrc == 13) {
						  	showMessage("error",
						  			Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DownloadReports"),
						  			Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDownloadFor") + obs.reqnum + Messages.getString("ObservationReports.MessageDialog.ErrorMessage.FailedCheckApa") + getobsrsn);
						} else {
							showMessage("error",
									Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DownloadReports"),
									Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDownloadFor2") + obs.reqnum + Messages.getString("ObservationReports.MessageDialog.ErrorMessage.Failed") + getobsrsn);
						}
					}
				});
			}
		});
		downloadJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
		downloadJob.setUser(true);
		downloadJob.setPriority(org.eclipse.core.runtime.jobs.Job.SHORT);
		downloadJob.schedule();
	}

	/**
	 * Splits the entry, resets per-request state, removes old detail files, selects the
	 * observation and prepares the session cookie. For "1234,S01,56,ex": reqnum 1234, rptid "S01",
	 * detailoffset "56" with detailReport true, lcmdopt "ex" and spmrptid "S01"; "1234" alone
	 * leaves them all empty or false.
	 */
	private void initObsReports(IProgressMonitor monitor, int obsidx) {
		curreq = curreq + 1;
		reqarr = reqnums.get(obsidx).split(",");
		reqnum = new Integer(reqarr[0]);
		sreqnum = reqarr[0];
		rptid = "";
		detailoffset = "";
		detailReport = false;
		lcmdopt = "";
		spmrptid = "";
		// saveReportFname is replaced only when the list is non-empty, otherwise the previous
		// value stays; get(obsidx) needs the list to be at least as long as reqnums.
		if (saveReportFnames != null) {
			if (saveReportFnames.size() > 0) {
				saveReportFname = saveReportFnames.get(obsidx);			}
		}
		getobsrc = 0;
		getobsrsn = "";

		if (reqarr.length > 1) {
			rptid = reqarr[1];
		}
		if (reqarr.length > 2) {
			detailoffset = reqarr[2];
			detailReport = true;
		}
		if (reqarr.length > 3) {
			lcmdopt = reqarr[3];
			spmrptid = rptid;
		}

		// A detail run clears the reportDetail key and deletes this report's earlier -detail.txt
		// and -detailbase.txt. The path joins apaDataPath and "apaReports" by plain concatenation,
		// so apaDataPath's trailing separator decides where the files are looked for.
		if (detailReport) {
			ApaPlugin.getDefault().getPreferenceStore().setValue("reportDetail", "");
			File tmpfile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") +  "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-detail.txt");
			if (tmpfile.exists()) {
				tmpfile.delete();
			}
			tmpfile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") +  "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-detailbase.txt");
			if (tmpfile.exists()) {
				tmpfile.delete();
			}
			// With lcmdopt "ex" the output file becomes <rptid>-db2.txt in the same folder,
			// replacing any saveReportFnames entry, and an older copy is deleted.
			if (lcmdopt.equals("ex")) {
				saveReportFname = ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-db2.txt";
				tmpfile = new File(saveReportFname);
				if (tmpfile.exists()) {
					tmpfile.delete();
				}
			}
		} else {
			ApaPlugin.getDefault().getPreferenceStore().setValue("obsReports","");
		}
		// indexOf boxes reqnum to Integer; the request must be present in observationId, since an
		// index of -1 makes get throw.
		obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
		monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Downloading") + curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + reqcnt + Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + sreqnum + " ...", 100);

		// & binds tighter than |, so this reads (rptid set and not a detail report) or variance
		// data sets present; in those cases the session for this request is closed before
		// getCookie looks it up.
		if (rptid.length() > 0 & detailReport == false | variancedsns.size() > 0) {
			runCloseObsReports(sreqnum, monitor);
		}
		
		// getCookie returns the open session's cookie or the default one, and may close the oldest
		// session when the limit is reached.
		cookie = getCookie(constants.decfmt2.format(obs.reqnum), monitor);

		rptcat = "";
		if (rptid.length() > 0) {
			rptcat = rptid.substring(0, 1);
		}
		// Report ids starting with X, or a non-empty CICS data set list, go through getDsns, which
		// can swap the cookie for the default one.
		if (rptcat.equalsIgnoreCase("X") | cicsmassdsns.size() > 0) {
			cookie = getDsns(cookie, sreqnum, monitor);
		}
	}

	/**
	 * Sends GETOBSREPORTS and hands the response file to a parser. Any nonzero session return code
	 * after checkResponse returns before parsing, leaving the code in the session for
	 * runGetObsReports to read.
	 */
	private void parseRemoteReports(IProgressMonitor monitor, String sreqnum) {

		monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.Step1of3"));

		String systemName = obs.validateSystem;
		boolean secureImport = stcproperties.PABENT_FLAGS3_SecImp;
		boolean importedObservation = obs.importedObservation;
		// An imported observation is addressed by the active system name unless the STC allows
		// secure import, in which case its own validateSystem is kept.
		if (importedObservation & ! secureImport) {
			systemName = ApaPlugin.getDefault().activeSystemname;
		}
		// Command fields in order: cookie, owner, system, STC, request number, two empty fields,
		// control card count, then the cards wrapped in '|', e.g. "GETOBSREPORTS
		// <cookie>,OWNER,SYS1,STC1,1234,,,3,|...|".
		String[] commandarr = { "GETOBSREPORTS" + " " + cookie + "," + obs.ownedby + "," + systemName + "," + ApaPlugin.getDefault().activeStc + "," + sreqnum + ",," + "," + ccards.cazctlcnt + "," + "|" + ccards.cazctl + "|" };

		String logstr = "parseRemoteReports:  Running " + commandarr[0];
	    System.out.println("ObservationReports - " + logstr);
	    log.debug(logstr);

	    ApaPlugin.getDefault().session.monitor = monitor;
		ApaPlugin.getDefault().session.runGetObsReports(commandarr[0]);
		ApaPlugin.getDefault().session.monitor = null;
		ApaPlugin.getDefault().session.checkResponse();
		// check for error RCs and return if error
		if (ApaPlugin.getDefault().session.getReturnCode() == 13) {
			return;
		} else if (ApaPlugin.getDefault().session.getReturnCode() == -98 | ApaPlugin.getDefault().session.getReturnCode() == -99) {
			return;
		} else if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			return;		
		}

		if (bbRespBuffer != null) {bbRespBuffer.clear();}
		// The response is read from GETOBSREPORTS.txt under apaData/<activeStc>; persistDataspace
		// copies this same file.
		fcname = ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaData" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + "GETOBSREPORTS.txt";
		// Descriptor 20 routes to the SQL parser whatever rptformat is; otherwise PVML, XML or PDF
		// picks the parser and any other format parses nothing.
		if (ApaPlugin.getDefault().session.getDescriptor() == 20) {
			parseSql(monitor);
		} else {
			if (rptformat.equals("PVML")) {
				parsePvml(monitor);
			} else if (rptformat.equals("XML")) {
				parseXml(monitor);
			} else if (rptformat.equals("PDF")) {
				parsePdf(monitor);
			}
		}

		// Drops this class's buffer reference and asks for collection and finalization, which the
		// JVM treats only as a request.
		bbRespBuffer = null;
		System.gc();
		System.runFinalization();
	}

	/**
	 * Maps the response file read-only into the PVML parser, optionally saves a copy, closes the
	 * channel and then parses. Errors are logged rather than rethrown, and an
	 * IndexOutOfBoundsException from parsing returns silently.
	 */
	private void parsePvml(IProgressMonitor monitor) {
		FileChannel fc = null;
		ReportPvmlParser pvmlparser = new ReportPvmlParser();
		// The PVML parser receives the request number, SPM report id and detail flag rather than
		// an output file name.
		pvmlparser.reqnum = obs.reqnum;
		pvmlparser.spmrptid = spmrptid;
		pvmlparser.detailReport = detailReport;
	    try {
	      fc = new FileInputStream(new File(fcname)).getChannel();
	      if (pvmlparser.bbRespBuffer != null) {pvmlparser.bbRespBuffer.clear();}
	      pvmlparser.bbRespBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()); 
	   	} catch (OutOfMemoryError oem) {
	   		String logstr = "parsePvml: parsePvml out of memory exception mapping file " + fcname + " error: " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
	   	} catch (Exception e) {
	   	}

	   	// if getting diagnostic zOS dataspace, save it in apaReports directory
	   	if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace")) {
			persistDataspace();
	   	}
	   	
		// Closing the channel does not invalidate the mapped buffer, which stays valid until
		// collected, so parseReports below can still read it.
		try {
			fc.close( );
			fc = null;
		} catch (Exception e) {
			String logstr = "parsePvml: Exception closing file " + fcname + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}

		try {
			pvmlparser.parseReports(monitor);
		} catch (OutOfMemoryError oem) {
	   		String logstr = "parsePvml: parsePvml out of memory exception in parseReports. " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} catch (IndexOutOfBoundsException e) {
			return;
		} catch (Exception ex) {
	   		String logstr = "parsePvml: parsePvml exception in parseReports. " + ex;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} finally {
			pvmlparser = null;
		}
	  	return;
	}

	/**
	 * Same map, copy, close and parse sequence as parsePvml, with the parser writing to
	 * saveReportFname; any parsing failure is logged only.
	 */
	private void parseXml(IProgressMonitor monitor) {
		FileChannel fc = null;
		ReportXmlParser xmlparser = new ReportXmlParser();
		xmlparser.xmlfname = saveReportFname;
	    try {
	      fc = new FileInputStream(new File(fcname)).getChannel();
	      if (xmlparser.bbRespBuffer != null) {xmlparser.bbRespBuffer.clear();}
	      xmlparser.bbRespBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()); 
	   	} catch (OutOfMemoryError oem) {
	   		String logstr = "parseXml: parseXml out of memory exception mapping file " + fcname + " error: " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
	   	} catch (Exception e) {
	   	}

	   	// if getting diagnostic zOS dataspace, save it in apaReports directory
	   	if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace")) {
			persistDataspace();
	   	}
	   	
		try {
			fc.close( );
			fc = null;
		} catch (Exception e) {
			String logstr = "parseXml: Exception closing file " + fcname + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}

		try {
			xmlparser.parseReports(monitor);
		} catch (OutOfMemoryError oem) {
	   		String logstr = "parseXml: parseXml out of memory exception in parseReports. " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} catch (Exception ex) {
	   		String logstr = "parseXml: parseXml exception in parseReports. " + ex;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} finally {
			xmlparser = null;
		}
	  	return;
	}

	/**
	 * Same map, copy, close and parse sequence as parsePvml, with the PDF parser writing to
	 * saveReportFname; any parsing failure is logged only.
	 */
	private void parsePdf(IProgressMonitor monitor) {
		FileChannel fc = null;
		ReportPdfParser pdfparser = new ReportPdfParser();
		pdfparser.pdffname = saveReportFname;
	    try {
	      fc = new FileInputStream(new File(fcname)).getChannel();
	      if (pdfparser.bbRespBuffer != null) {pdfparser.bbRespBuffer.clear();}
	      pdfparser.bbRespBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()); 
	   	} catch (OutOfMemoryError oem) {
	   		String logstr = "parsePdf: parsePdf out of memory exception mapping file " + fcname + " error: " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
	   	} catch (Exception e) {
	   	}

	   	// if getting diagnostic zOS dataspace, save it in apaReports directory
	   	if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace")) {
			persistDataspace();
	   	}
	   	
		try {
			fc.close( );
			fc = null;
		} catch (Exception e) {
			String logstr = "parsePdf: Exception closing file " + fcname + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}

		try {
			pdfparser.parseReports(monitor);
		} catch (OutOfMemoryError oem) {
	   		String logstr = "parsePdf: parsePdf out of memory exception in parseReports. " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} catch (Exception ex) {
	   		String logstr = "parsePdf: parsePdf exception in parseReports. " + ex;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		} finally {
			pdfparser = null;
		}
	  	return;
	}

	/**
	 * Same map, copy, close and parse sequence as parsePvml, used whenever the session descriptor
	 * is 20 regardless of rptformat; the parser writes to saveReportFname.
	 */
	private void parseSql(IProgressMonitor monitor) {
		FileChannel fc = null;
		ReportSqlParser sqlparser = new ReportSqlParser();
		sqlparser.sqlfname = saveReportFname;
	    try {
	      fc = new FileInputStream(new File(fcname)).getChannel();
	      if (sqlparser.bbRespBuffer != null) {sqlparser.bbRespBuffer.clear();}
	      sqlparser.bbRespBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size()); 
	   	} catch (OutOfMemoryError oem) {
	   		String logstr = "parseSql: parseSql out of memory exception mapping file " + fcname + " error: " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
	   	} catch (Exception e) {
	   	}

	   	// if getting diagnostic zOS dataspace, save it in apaReports directory
	   	if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace")) {
			persistDataspace();
	   	}
	   	
		try {
			fc.close( );
			fc = null;
		} catch (Exception e) {
			String logstr = "parseSql: Exception closing file " + fcname + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}

		try {
			sqlparser.parseReports(monitor);
		} catch (OutOfMemoryError oem) {
	   		String logstr = "parseSql: parseSql out of memory exception in parseReports. " + oem;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		    sqlparser = null;
		} catch (Exception ex) {
	   		String logstr = "parseSql: parseSql exception in parseReports. " + ex;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		    sqlparser = null;
		} 
	  	return;
	}

    /**
     * Copies the GETOBSREPORTS.txt response to apaReports/<stc>/<reqnum>/<reqnum>-zosDataspace.txt
     * under apaDataPath, creating folders as needed; I/O errors are logged.
     */
    private void persistDataspace() {
    	String fullFName = "apaReports" + File.separator + ApaPlugin.getDefault().activeStc
				+ File.separator + obs.reqnum
				+ File.separator + obs.reqnum + "-zosDataspace.txt";

		try {
  		    File filefrom = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), "apaData" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + "GETOBSREPORTS.txt");
  		    FileChannel srcChannel = new FileInputStream(filefrom).getChannel();

            // Create channel on the destination
  		    File fileto = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), fullFName);
  		    fileto.getParentFile().mkdirs();
            FileChannel dstChannel = new FileOutputStream(fileto).getChannel();

         	// Copy file contents from source to destination in chunks
         	long position = 0;
         	long count = srcChannel.size();
         	// 64 MiB minus 32 KiB, which is 67,076,096 bytes per transferTo call.
         	int maxCount = 64 * 1024 * 1024 - (32*1024);
            // transferTo may move fewer bytes than requested, so the loop advances by the returned
            // count until the full size is copied; a 150,000,000-byte file takes at least three
            // calls: 67,076,096 twice, then 15,847,808.
            while (position < count) {
            	long n = srcChannel.transferTo(position, maxCount, dstChannel);
            	position += n;
            }

            // Close the channels
            srcChannel.close();
            dstChannel.close();
		} catch (IOException e) {
			String logstr = "persistDataspace: Exception persisting z/OS dataspace " + fullFName + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}
	  	return;
	}

	/**
	 * After a successful request, saves report options or the CICS data set list, marks PVML
	 * reports available, writes the entry to the matching preference key and closes the session
	 * for variance, XML and PDF runs.
	 */
	private void setObsReports(IProgressMonitor monitor, int obsidx) {
		if (rptid.length() > 0) {
			ccards.persistReportOptions(rptid,"model");
		} else if (cicsmassdsns.size() > 0) {
			persistDsns();
		}
		if (rptformat.equals("PVML")) {
			obs.setReportsAvail(true);
		}
		// The key is chosen by detailoffset here but by rptid in the failure path of
		// runGetObsReports; initObsReports emptied this same key first, so this write always
		// changes its value.
		if (detailoffset.length() > 0) {
			ApaPlugin.getDefault().getPreferenceStore().setValue("reportDetail", reqnums.get(obsidx));
		} else {
			ApaPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(obsidx));
		}
		  
		// PVML sessions stay open for getCookie to reuse on a later request; variance, XML and PDF
		// runs close theirs now.
		if (variancedsns.size() > 0 | rptformat.equals("XML") | rptformat.equals("PDF") ) {
			runCloseObsReports(sreqnum, monitor);
		}
		return;
	}
	
	/**
	 * Opens an error dialog for "error" in any letter case and an info dialog otherwise, parented
	 * to the active shell of Display.getCurrent(), which is only available on the UI thread, so
	 * callers run it there.
	 */
	private void showMessage(String msgtype, String title, String message) {
	    if (msgtype.equalsIgnoreCase("error")) {
		    Display display = ApaPlugin.getDefault().getWorkbench().getDisplay();
			MessageDialog.openError(Display.getCurrent().getActiveShell(), title, message);
    	} else {
		    Display display = ApaPlugin.getDefault().getWorkbench().getDisplay();
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
    		
    	}
    	
	}

	/**
	 * Copies length bytes of bbRespBuffer starting at offset and decodes them with the charset
	 * named by the codePage preference; offset plus length must lie within the buffer, and a
	 * decoding error is printed and yields the empty string.
	 */
	private String byteBufToString(int offset, int length, char codepage) {
	    byte[] ba = new byte[length];
    	ByteBuffer miniBuffer = ByteBuffer.wrap(ba);
		String sValue = new String();

		// Copy the response bytes into the byte array
	    for (int j = 0; j < length; j++) {
			ba[j] = bbRespBuffer.get(offset + j);
	    }

	    Charset charset = Charset.forName(ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
	    CharsetDecoder decoder = charset.newDecoder();
		CharBuffer cbuf = null;
		try {
	    	cbuf = decoder.decode(miniBuffer);
	    	sValue = cbuf.toString();
		} catch (Exception e) {
			System.out.println("codepage error: " + e);
		}
	    
        return sValue;
	}

	/**
	 * Deletes local report files in a job: for each entry it removes the files in
	 * apaReports/<stc>/<reqnum>/<NL> and then the folder, marks a known observation as having no
	 * reports and writes the entry to obsReports. Entries must be bare numbers, because new
	 * Integer throws on "1234,S01"; File.delete only removes an empty folder, so a folder holding
	 * subfolders remains.
	 */
	public void runDeleteObsReports() {
		ApaPlugin.getDefault().getPreferenceStore().setValue("obsReports", "");
		Job deleteJob = new Job(Messages.getString("ObservationReports.Job.Title.DeletingReports")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				int reqcnt = reqnums.size();
				int reqnum = 0;
				int curreq = 0;

		    	for (int i = 0; i < reqcnt; i++) {
					curreq = curreq + 1;
		    		reqnum = new Integer(reqnums.get(i));
					monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.Deleting") + curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + reqcnt + Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + reqnums.get(i) + " ...", 100);

		    		
		    		try {
						File dir = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnums.get(i) + File.separator + Platform.getNL() + File.separator);
						File[] files = dir.listFiles();
						if (null != files) {
					        for (int fileIdx = 0; fileIdx < files.length; fileIdx++) {
					        	files[fileIdx].delete();
					        }
					        dir.delete();
						}
		    		} catch (Exception e) {
		    			System.out.println(e.toString());
					}
				// Requests missing from observationId skip the flag update, so file deletion still
				// runs for them.
				if (ApaPlugin.getDefault().observationId.indexOf(reqnum) >= 0) {
					obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(reqnum));
						obs.setReportsAvail(false);
				}
					ApaPlugin.getDefault().getPreferenceStore().setValue("obsReports", reqnums.get(i));

					monitor.worked(100);
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
		    	}

				monitor.done();
				return Status.OK_STATUS;
			}
		};
		deleteJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				boolean breturn = event.getResult().isOK();
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// the delete is local: its own result counts, not the session's last return code
						if (breturn | event.getResult().getSeverity() == IStatus.CANCEL) {
						} else {
							showMessage("error",
									Messages.getString("ObservationReports.MessageDialog.ErrorTitle.DeleteReports"),
									Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDeleteFor") + obs.reqnum + Messages.getString("ObservationReports.MessageDialog.ErrorMessage.ReportsDeleteFailed") + ApaPlugin.getDefault().session.getReason());
							String logstr = "runDeleteObsReports:  Reports Delete for " + obs.reqnum + " failed.  " + ApaPlugin.getDefault().session.getReason();
						    System.out.println("ObservationReports - " + logstr);
						    log.debug(logstr);
						}
					}
				});
			}
		});
		deleteJob.schedule();
	}

	/**
	 * Pads s to n characters with c on the left or right, e.g. ("42", 5, '0', true) gives "00042"
	 * and ("42", 5, ' ', false) gives "42   "; a string already n or more long is returned
	 * unchanged, never truncated.
	 */
	public static String padString(String s, int n, char c, boolean paddingLeft) {
		int add = n - s.length();
		if (add <= 0) {
			return s; // do not pad
		}
		StringBuffer str = new StringBuffer(s);
		char[] ch = new char[add];
		Arrays.fill(ch, c);
		if (paddingLeft) {
			str.insert(0, ch);
		} else {
			str.append(ch);
		}
		return str.toString();
	}
 
	/**
	 * Finds the cookie for this request on the active STC in the tokens list, using fields 1 to 3
	 * of each ';'-separated token. With no match and the list holding maxCookies tokens, the first
	 * token's session is closed and the default cookie returned; e.g. limit 1 with a token for 7,
	 * asking for 9, closes 7. A failed list fetch leaves the list empty and gives the default
	 * directly.
	 */
	private String getCookie(String reqnum, IProgressMonitor monitor) {
		
		// get the current token list
		List<String> tokens = new ArrayList<String>();
		try {
			tokenslist.getTokensList(monitor);
			tokens = tokenslist.tokensList;
	    } catch (Exception e) {
	    	String logstr = "getCookie Exception: " + e; 
			System.out.println("ObservationReports - " + logstr);
		    log.error(logstr);
	    }

		for (int i = 0; i < tokens.size(); i++) {
			String[] cookieArr = tokens.get(i).split(";");  // [1] stc name, [2] request number, [3] cookie
			if (cookieArr[1].equals(ApaPlugin.getDefault().activeStc) & cookieArr[2].equals(reqnum)) {
				return cookieArr[3];
			}
		}
		if (tokens.size() == maxCookies) {
			String[] cookieArr = tokens.get(0).split(";");  // [1] stc name, [2] request number, [3] cookie
			runCloseObsReports(cookieArr[2], monitor);
		}
		return cookieDefault;
	}
 
	/**
	 * Sends CLOSEOBSREPORTS for matching tokens: "*" closes each token in list order, while a
	 * request number closes its first match and returns. Commands go out only while the
	 * apaConnected preference is true; otherwise the loop just updates progress. A failed list
	 * fetch or an error code ends the method, leaving later tokens open.
	 */
	public void runCloseObsReports(String sreqnum, IProgressMonitor monitor) {
		
		// get the current token list
		List<String> tokens = new ArrayList<String>();
		String reqnum = sreqnum;
		closereqnum = "";
		int curreq = 0;
  
		String logstr = "runCloseObsReports:  Start ";

	    System.out.println("ObservationReports - " + logstr);
	    log.debug(logstr);

	    try {
			tokenslist.getTokensList(monitor);
			tokens = tokenslist.tokensList;
	    } catch (Exception e) {
	    	logstr = "runCloseObsReports Exception: " + e; 
			System.out.println("ObservationReports - " + logstr);
		    log.error(logstr);
		    return;
	    }

		for (int i = 0; i < tokens.size(); i++) {
			curreq = curreq + 1;
			String[] cookieArr = tokens.get(i).split(";");  // [1] stc name, [2] request number, [3] cookie
			closereqnum = cookieArr[2];
			closereqcookie = cookieArr[3];
			if (reqnum.equals("*") | reqnum.equals(closereqnum)) {
				monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.Closing") + curreq + Messages.getString("ObservationReports.Job.Monitor.Of") + tokens.size() + Messages.getString("ObservationReports.Job.Monitor.ReportsForObservation") + closereqnum + " ...");
				if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
					String[] commandarr = { "CLOSEOBSREPORTS" + " " + closereqcookie };
			    
					logstr = "runCloseObsReports:  Running " + commandarr[0] + " for reqnum " + closereqnum + ", cookie " + closereqcookie;
				    System.out.println("ObservationReports - " + logstr);
				    log.debug(logstr);
				    
					// After this call, codes from 1 to 999 and negative codes stop the loop; 0 and
					// codes of 1000 or more go on to checkResponse, whose own nonzero result also
					// stops it.
					ApaPlugin.getDefault().session.doCmdResp(commandarr[0],ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
			    
					// check for error RCs and return if error
					if (ApaPlugin.getDefault().session.getReturnCode() < 1000 & ApaPlugin.getDefault().session.getReturnCode() != 0) {
						logstr = "runCloseObsReports:  error RC - " + ApaPlugin.getDefault().session.getReturnCode();
					    System.out.println("ObservationReports - " + logstr);
					    log.error(logstr);
						return;
					}
		    
					ApaPlugin.getDefault().session.checkResponse();
					if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
						logstr = "runCloseObsReports:  error RC - " + ApaPlugin.getDefault().session.getReturnCode();
					    System.out.println("ObservationReports - " + logstr);
					    log.error(logstr);
						return;		
					}
				}
		    
				if (reqnum.equals(closereqnum)) {
					return;
				}
			}
		}
	}

	/**
	 * Writes cicsmassdsns to cicsmassdsns.txt as one UTF-8 line, the list's toString without
	 * brackets, e.g. [A.B, C.D] becomes "A.B, C.D"; an empty list writes an empty file. getDsns
	 * reads the same path.
	 */
	private void persistDsns() {
		String dsnsFName = "";
		String dsns = "";
		Writer outDsns = null;
  
		try {
		   	dsnsFName = "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + obs.reqnum + File.separator + Platform.getNL()  + File.separator + "cicsmassdsns.txt";
		   	File dsnsFile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), dsnsFName);
		   	dsnsFile.getParentFile().mkdirs();
		   	outDsns = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dsnsFile), "UTF-8"));

			if (cicsmassdsns.size() > 0) {
				dsns = cicsmassdsns.toString();
				dsns = dsns.replace("[", "");
				dsns = dsns.replace("]", "");
			}
			outDsns.write(dsns);
		    outDsns.flush();
		    outDsns.close();
		    dsnsFile = null;
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			String logstr = "persistDsns: Exception persisting Dsns " + dsnsFName + ". " + e;
	   		System.out.println("ObservationReports " + logstr);
		    log.error(logstr);
		}
        return;
	}

	/**
	 * Reads the stored list and returns the cookie to use. With no in-memory list and the default
	 * cookie, the stored list is adopted. With an in-memory list that differs from the stored one
	 * while a session cookie is held, that session is closed and the default cookie returned, so
	 * the request starts without a session. Otherwise the cookie passes through.
	 */
	private String getDsns(String cookie, String sreqnum, IProgressMonitor monitor) {
		List<String> dsnslist = new ArrayList<String>();
		String[] dsnsarr;
		String dsns = "";
		String dsnsFName = "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + obs.reqnum + File.separator + Platform.getNL() + File.separator + "cicsmassdsns.txt";
		File dsnsFile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), dsnsFName);
		if (dsnsFile.exists()) {
			BufferedReader rddsns = null; 
		  
			try {
				rddsns = new BufferedReader(new InputStreamReader(new FileInputStream(dsnsFile.getAbsolutePath()), "UTF-8"));
				// Only the first line is read, which is the single line persistDsns writes;
				// splitting "A.B, C.D" on ',' yields "A.B" and " C.D".
				dsns = rddsns.readLine();
				if (dsns.length() > 0) {
					dsnsarr = dsns.split(",");
					for (int i = 0; i < dsnsarr.length; i++) {
						// entries were written with ", " separators
						dsnslist.add(dsnsarr[i].trim());
					}
				}
				rddsns.close();
				dsnsFile = null;
			} catch (IOException e) {
			}
		}
		if (cicsmassdsns.size() <= 0 ) {
			if (cookie.equals(cookieDefault)) {
				cicsmassdsns = dsnslist;
			}
		} else {
			// List.equals compares elements in order, so the same names in another order count as
			// different.
			if (! dsnslist.equals(cicsmassdsns) & ! cookie.equals(cookieDefault)) {
				runCloseObsReports(sreqnum, monitor);
				cookie = cookieDefault;
			}
		}
        return cookie;
	}

	/**
	 * Opens saveReportFname with the program the desktop associates with its file type, in a
	 * user-visible job; launch errors are ignored and the job always returns OK.
	 */
	public void runLaunchProgram() {
		Job job0 = new Job(Messages.getString("ObservationReports.Job.Title.OpenFile")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				System.out.println("Launching default file viewer");
				monitor.beginTask(Messages.getString("ObservationReports.Job.Monitor.OpenFile"), 100);
				  
			    monitor.subTask(Messages.getString("ObservationReports.Job.Monitor.OpenFile"));

				try {
					Program.launch(saveReportFname);
				} catch(Exception ex) {
				}

				monitor.done();
				return Status.OK_STATUS;
					}
		};
		job0.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
			}
		});
		job0.setUser(true);
		job0.schedule();
	}
}
