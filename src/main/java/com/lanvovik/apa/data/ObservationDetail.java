/*
 * Fetches one observation request's stored definition from the remote session with a GETOBSDETAIL
 * command, decodes its fixed-offset binary fields into this object's public fields and lists, and
 * turns them into command parameters on the shared session. getObservationDetail is the entry
 * point; for a remote source it calls getRemoteObservationDetail, which parses the main response
 * and then calls buildMessage. When the main response names an extension request,
 * getPmexObservationDetail fetches it and parsePMEX reads it before buildMessage runs.
 * buildMessage reads only the fields filled by parsing and ends by copying the session's command
 * line into commandLine, which getCommandLine returns. ParseUtilities is pointed at whichever
 * response buffer is being read, so the fetch order matters.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.VersionCompatibility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Parsed state lives in instance fields and the lists are only ever appended to, so a second fetch
 * on the same instance adds its entries to those of the first.
 */
public class ObservationDetail {
	private Logger log = Logger.getLogger(this.getClass());

	Constants constants = new Constants();
	/**
	 * Shared reader: setBbRespBuffer points it at the response currently being parsed, and
	 * buildExtractors leaves the decoded extractor flags on it for copying.
	 */
	ParseUtilities parseutils = new ParseUtilities();
	ApaConnect apaconnect = new ApaConnect();
	VersionCompatibility compat = new VersionCompatibility();
	
	/**
	 * Copy of the session's command line taken at the end of buildMessage; stays "" if parsing
	 * returns early.
	 */
	public String commandLine = "";
	public String reqnum = "";
	public Integer ireqnum;
	public String  pme_userid = "";
	public byte[]	pme_version;
	/**
	 * Minimum PME version byte at which the DDF selection bit is honoured.
	 */
	int pme_version_4 = 4;
	public int		pme_reqnbr;
	public String   pme_jobname = "";
	public String   pme_systems = "";
	public boolean	activeJob;
	public int		pme_samples;
	public int		pme_duration;
	public boolean	pme_flags_eos;
	public String   pme_notify = "";
	public String   pme_desc = "";
	public int		pme_delay;
	public int		pme_expdays;
	public int		pme_ussmaxobs;
	public String   pme_variant;
	public int		pme_stepnbr;
	public String   pme_progname;
	public String   pme_stepname;
	public String   pme_procstep;
	public int		pme_features;
	public boolean 	cicsExtractor;
	public boolean	cicsiExtractor;
	public boolean 	imsExtractor;
	public boolean 	imsiExtractor;
	public boolean 	db2Extractor;
	public boolean 	db2iExtractor;
	public boolean 	db2vExtractor;
	public boolean 	db2xExtractor;
	public boolean 	cdb2Extractor;
	public boolean 	mqsExtractor;
	public boolean	javaExtractor;
	public boolean	naturalExtractor;
	public boolean	adabasExtractor;
	public boolean  wasExtractor;
	public boolean	ussFeature;
	public short    pme_DB2IMaxTraceSize = 0;
	public short    pme_IMSIMaxTraceSize = 0;
	public boolean  pme_flags_dirs;
	public String	pme_dirs;
	public List<String> listLibs  = new ArrayList<String>();
	/**
	 * Each entry is "number,program,step,procstep" with "^" for an empty part, e.g. "^,PGMA,^,^";
	 * buildMessage splits it back into STEP parameters.
	 */
	public List<String> listSteps = new ArrayList<String>();
	public short pme_m_steparrctr = 0;
	public String stepProgName = "";
	public String stepStepName = "";
	public String stepProcName = "";
	public short  stepNum;
	public String pme_cics_trans;
	public String pme_cics_termids = "";
	public List<String> listCicsTrans  = new ArrayList<String>();
	public List<String> listCicsTerms  = new ArrayList<String>();
	public boolean	buildCICSY = true;
	public boolean 	noncterm = true;
	public String 	pme_ims_txncode = "";
	public String 	pme_ims_progname = "";
	public String 	pme_ims_userid = "";
	public String	pme_imsmass_txncode = "";
	public String 	pme_ims_subsystem = "";
	public String 	pme_imsplex_group = "";
	public String	pme_sspr_type = "";
	public String	pme_sspr_subsys = "";
	public String   pme_sspr_schema = "";
	public String	pme_sspr_name = "";
	public boolean  ddfsel = false;
	public String   pme_db2_corrid = "";
	public String   pme_db2_enduserid = "";
	public String   pme_db2_wkstnid = "";
	public boolean  pme_db2_corrid_isnull = false;
	public boolean  pme_db2_enduserid_isnull = false;
	public boolean  pme_db2_wkstnid_isnull = false;
	public boolean  wasFilterSel = false;
	/**
	 * The "*" defaults are kept unless the extension record gives a positive length for the
	 * matching name.
	 */
	public String   pme_was_req = "*";
	public String   pme_was_app = "*";
	public String   pme_was_orig = "*";
	public String	pme_was_fex = "";
	public boolean  pme_was_img = false;
	public String   pme_was_origType = "";
	public boolean  pme_was_origIpadr = false;
	public boolean  pme_was_origHost = false;
	/**
	 * Origin defaults to job with an empty type letter; parsePMEXType2 changes both only for
	 * origin type bytes 0, 4, 8 or 12.
	 */
	public boolean  pme_was_origJob = true;
	public Short	pme_m_schdarrctr;
	public String	schedDate = "";
    public List<Date> listSchdDate = new ArrayList<Date>();
	public short	pme_m_schdspan;
	public short	pme_runagainmins;
	public short	pme_runagainfor;
	public short	pme_retryafter;
	public short	pme_retrytimes;
	public Short	pme_tm_sel_dsmll;
	public String   pme_tm_sel_dsml;
	public boolean	pme_tm_allsteps = false;
	public String   tm_sel_cpu = "";
	public String   tm_sel_elapsedtime = "";
	public String   tm_sel_excp = "";
	public Date     pme_stck_req = null;
    private String  libName = "";
	/**
	 * Number of the extension request; a value above 0 makes getRemoteObservationDetail issue a
	 * second GETOBSDETAIL for it.
	 */
	public int      ipme_ext;
	public String   pme_ext;
	/**
	 * Holds only the extension response: getPmexObservationDetail assigns it and parsePMEX,
	 * parsePMEXType2 and the private byteBufToString read it, so those must run after that fetch.
	 */
	public byte[] bRespBuffer;

	/**
	 * Stores the request number in both forms and dispatches on the apaSource preference; a
	 * request number of 0 fetches nothing and leaves every field at its default.
	 */
	public void getObservationDetail( Integer ireqnum,  IProgressMonitor monitor ) throws Exception {
		this.ireqnum = ireqnum;
		reqnum = constants.decfmt2.format(ireqnum);
		
		if ( ireqnum != 0 ) {
			// compareToIgnoreCase(...) >= 0 sends any source that sorts at or after "remote"
			// ignoring case to the remote path, e.g. "Remote" goes remote while "local" sorts
			// before it and goes local.
			if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
				// obtain remote data from selected connector
				getRemoteObservationDetail( monitor );
			} else {
				// obtain local data
				getLocalObservationDetail( monitor );
			}
		}
	}
	
	public void getLocalObservationDetail( IProgressMonitor monitor  )  throws Exception {

	}

	/**
	 * Sends GETOBSDETAIL for reqnum, reads every field at a fixed hex offset past the BNET and
	 * TCPIP headers, fetches and parses the extension when one is named, and finishes with
	 * buildMessage.
	 */
	public void getRemoteObservationDetail( IProgressMonitor monitor )  throws Exception {
		String  commandarr[] = new String[1];

		// Starts the session's command line empty so that the value buildMessage copies at the end
		// reflects only this request.
		ApaPlugin.getDefault().session.commandLine = "";
		commandarr[0] = "GETOBSDETAIL" + " " + reqnum;

		String logstr = "getRemoteObservationDetail:  Running " + commandarr[0];

		System.out.println("ObservationDetail - " + logstr);
		log.debug(logstr);

		// The main response is kept in this local, not in the bRespBuffer field, so the private
		// byteBufToString cannot see it; parseutils is pointed at it instead.
		byte[] bRespBuffer  = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
	
		ApaPlugin.getDefault().session.checkResponse();

		// Return codes of 1000 and above are treated as connection failures: the connector is
		// switched to local and nothing is parsed or built.
		if ( ApaPlugin.getDefault().session.getReturnCode() >= 1000 ) {
			logstr = "getRemoteObservationDetail:  Connect error " + ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";

			System.out.println("ObservationDetail - " + logstr);
			log.debug(logstr);

			apaconnect.setConnectLocal();
			return;
		}
		if ( ApaPlugin.getDefault().session.getReturnCode() != 0) {  
			logstr = "getRemoteObservationDetail:  error RC - " + ApaPlugin.getDefault().session.getReturnCode();

			System.out.println("ObservationDetail - " + logstr);
			log.error(logstr);

			return;
		}

		// Set Response buffer for shared method
		parseutils.setBbRespBuffer(bbRespBuffer);

		// Calculate offset for BNET and TCPIP header
		int offset = ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset;

		// PME Version
		pme_version = new byte[1];
		// Each later read adds a fixed hex offset to offset; e.g. with 20 header bytes the version
		// byte is read from index 20 + 0x1C = 48.
		pme_version[0] = bbRespBuffer.get(offset + Integer.parseInt("1C", 16));
		System.out.println("PME Version is  " + pme_version[0]);

		byte[] pme_flags = new byte[1];
		// This flags byte is tested twice below: bit 64 for measure-to-step-end and bit 32 for
		// directories instead of load libraries.
		pme_flags[0] = bbRespBuffer.get(offset + Integer.parseInt("39E", 16));

		// Request Number
		pme_reqnbr = bbRespBuffer.getInt(offset + Integer.parseInt("8", 16));
		// From here on, reqnum in this method is this Integer from the response, used in later log
		// lines, not the string field set by getObservationDetail.
		Integer reqnum = pme_reqnbr;
		System.out.println("Request Number " + pme_reqnbr);

		// Variant
		pme_variant = parseutils.byteBufToString(offset + Integer.parseInt("29", 16), 1);
		System.out.println("PME Variant is  " + pme_variant);

		// Owned By
		pme_userid = parseutils.byteBufToString(offset + Integer.parseInt("2C", 16),8);
		System.out.println("Owned By " + pme_userid);

		// Job Name/Pattern
		pme_jobname = parseutils.byteBufToString(offset + Integer.parseInt("34", 16),8);
		System.out.println("Job Name/Pattern " + pme_jobname);

		// Step Number
		pme_stepnbr = bbRespBuffer.getInt(offset + Integer.parseInt("3C", 16));
		System.out.println("Step No " + pme_stepnbr);

		// Program Name
		pme_progname = parseutils.byteBufToString(offset + Integer.parseInt("50", 16),8);
		System.out.println("Program Name " + pme_progname);

		// Step Name
		pme_stepname = parseutils.byteBufToString(offset + Integer.parseInt("40", 16),8);
		System.out.println("Step Name " + pme_stepname);

		// ProcStep Name	
		pme_procstep = parseutils.byteBufToString(offset + Integer.parseInt("48", 16),8);
		System.out.println("ProcStep Name " + pme_procstep);

		// System Name
		pme_systems = parseutils.byteBufToString(offset + Integer.parseInt("68", 16),8);
		System.out.println("System Name " + pme_systems);

		// Description
		pme_desc = parseutils.byteBufToString(offset + Integer.parseInt("C0", 16),48);
		System.out.println("Description " + pme_desc);

		// Number of samples
		pme_samples = bbRespBuffer.getInt(offset + Integer.parseInt("94", 16));
		System.out.println("Number of Samples " + pme_samples);

		// Measure to step end
		pme_flags_eos = false;
		// Masks bit 64; e.g. flags 0x60 gives 64, so pme_flags_eos becomes true, while 0x20 gives
		// 0 and leaves it false.
		int result = 64 & pme_flags[0];
		if (result == 64)
		{
			pme_flags_eos = true;
		}
		System.out.println("Measure to step end " + pme_flags_eos);

		// Duration
		pme_duration = bbRespBuffer.getInt(offset + Integer.parseInt("98", 16));
		System.out.println("Duration (min:sec) " + pme_duration);

		// Delay by
		pme_delay = bbRespBuffer.getInt(offset + Integer.parseInt("3AA", 16));
		System.out.println("Delay by (secs) " + pme_delay);

		// Notify TSO User
		pme_notify = parseutils.byteBufToString(offset + Integer.parseInt("3A2", 16),8);
		System.out.println("Notify TSO User " + pme_notify);

		// Retain file
		pme_expdays = bbRespBuffer.getShort(offset + Short.parseShort("3AE", 16));
		System.out.println("Retain file for (days) " + pme_expdays);

		// USS observations
		pme_ussmaxobs = bbRespBuffer.getShort(offset + Short.parseShort("34A", 16));
		System.out.println("USS observations " + pme_ussmaxobs);

		// Select flags
		byte[] pme_select = new byte[1];
		pme_select[0] = bbRespBuffer.get(offset + Integer.parseInt("2B", 16));
		activeJob = false;
		// checkSelect tests the select byte for the named option; the same byte also decides below
		// which header step fields go into the step entry.
		activeJob = parseutils.checkSelect(pme_select, "pme_select_act");
		System.out.println("Active job " + activeJob);
		
		// Request Job Steps
		boolean buildParm = false;
		// Builds a step entry from the header fields, each part only when its select option is on
		// and "^" otherwise; e.g. only the program option with program PGMA gives "^,PGMA,^,^".
		String stepText = "";
		buildParm = parseutils.checkSelect(pme_select, "pme_stepnbr");
		if (buildParm) { 
			stepText = constants.decfmt5.format(pme_stepnbr); 
		} else { 
			stepText = "^"; 
		}
		stepText += ",";

		buildParm = parseutils.checkSelect(pme_select, "pme_progname");
		if (buildParm) { 
			stepText += pme_progname; 
		} else { 
			stepText += "^"; 
		}
		stepText += ",";

		buildParm = parseutils.checkSelect(pme_select, "pme_stepname");
		if (buildParm) { 
			stepText += pme_stepname ; 
		} else { 
			stepText += "^"; 
		}
		stepText += ",";

		buildParm = parseutils.checkSelect(pme_select, "pme_procstep");
		if (buildParm) { 
			stepText += pme_procstep; 
		} else { 
			stepText += "^"; 
		}
		// "^,^,^,^" means no step part was selected, so no entry is added and buildMessage emits
		// no STEP from the header.
		if (!stepText.equals("^,^,^,^")) {
			listSteps.add(stepText);
		}
		
		// Bit configuration 1
		pme_features = bbRespBuffer.getInt(offset + Integer.parseInt("9C", 16));
		// The extractor flags are copied into this object because buildMessage reads only its own
		// fields; wasExtractor is not set here but from a separate flags byte further down.
		parseutils.buildExtractors(pme_features);
		cicsExtractor    = parseutils.cicsExtractor;
		cicsiExtractor   = parseutils.cicsiExtractor;
		imsExtractor     = parseutils.imsExtractor;
		db2Extractor     = parseutils.db2Extractor;
		mqsExtractor	 = parseutils.mqsExtractor;
		ussFeature       = parseutils.ussFeature;
		db2iExtractor    = parseutils.db2iExtractor;
		imsiExtractor    = parseutils.imsiExtractor;
		javaExtractor    = parseutils.javaExtractor;
		db2vExtractor    = parseutils.db2vExtractor;
		db2xExtractor    = parseutils.db2xExtractor;
		cdb2Extractor    = parseutils.cdb2Extractor;
		naturalExtractor = parseutils.naturalExtractor;
		adabasExtractor  = parseutils.adabasExtractor;
		System.out.println("CICS information " + cicsExtractor);
		System.out.println("CICS+ information " + cicsiExtractor);
		System.out.println("MQSeries call information " + mqsExtractor);
		System.out.println("SQL call information " + db2Extractor);
		System.out.println("SQL service/CPU time/counts " + db2iExtractor);
		System.out.println("SQL Variables " + db2vExtractor);
		System.out.println("DB2 Explain Variables " + db2xExtractor);
		System.out.println("Collateral DB2 activity " + cdb2Extractor);		
		System.out.println("DLI call information " + imsExtractor);
		System.out.println("DLI service/CPU time/counts " + imsiExtractor);
		System.out.println("Java information " + javaExtractor);
		System.out.println("Natural information " + naturalExtractor);
		System.out.println("ADABAS information " + adabasExtractor);

		// Load or Directory
		pme_flags_dirs = false;
		// Bit 32 switches the 440-byte area below between one directory string and fixed-width
		// load library names.
		result = 32 & pme_flags[0];
		if (result == 32)
		{
			pme_flags_dirs = true;
		}
		// This area is read whatever the flag; only its interpretation depends on pme_flags_dirs.
		String pme_loads = parseutils.byteBufToString(offset + Integer.parseInt("0F0", 16), 440);
		if (pme_loads.length()>0)
		{
			if (pme_flags_dirs) {
				System.out.println("hfs dirs ");
				pme_dirs = pme_loads.trim();
				System.out.println(pme_dirs);
			} else {
				System.out.println("Loads ");
				int start = 0;
				int delta = 43;
				// Library names sit in 44-character slots and each takes the first 43 characters
				// of its slot; e.g. length 100 gives k = 4 and slots (0,43), (44,87), then
				// (88,100) after clamping.
				int k = (pme_loads.length() / 44) + 2;
				for ( int i = 1; i < k; i++ ) {
					if (delta > pme_loads.length()) {
						delta = pme_loads.length();
						// Setting i to 99 ends the loop after this clamped, final slot is added.
						i = 99;
					}
					String tempLib = pme_loads.substring(start, delta);
					tempLib = tempLib.trim();
					libName += "'" + tempLib + "' ";
					listLibs.add(tempLib);
					start += 44;
					delta += 44;				
				}
			}
		}

		// DB2I Trace Size
		pme_DB2IMaxTraceSize = bbRespBuffer.getShort(offset + Integer.parseInt("3EA", 16));
		System.out.println("DB2IMaxTraceSize " + pme_DB2IMaxTraceSize);	
		
		// IMSI Trace Size
		pme_IMSIMaxTraceSize = bbRespBuffer.getShort(offset + Integer.parseInt("3EC", 16));	
		System.out.println("IMSIMaxTraceSize " + pme_IMSIMaxTraceSize);

		// Masterd - Steps Scheduled
		if (pme_variant.equals("M")) {
			// Step count for the scheduled variant M: -1 stands for all steps, a positive count is
			// the number of 22-byte step entries that follow at 0x436.
			short pme_m_steparrctr = bbRespBuffer.getShort(offset + Integer.parseInt("434", 16));
			// -1 means all steps. "*,^,^,^" later becomes STEP "*" in buildMessage. ALLSTEPS goes
			// to the session straight away, before buildMessage runs.
			if (pme_m_steparrctr == -1) {
				System.out.println(reqnum + " Steps Scheduled All Steps");
				ApaPlugin.getDefault().session.buildCommandParm("ALLSTEPS","YES");
				listSteps.add("*,^,^,^");
			}
			// Step entries are decoded only for a job that is not active; an active job with a
			// positive count adds no steps here.
			if (pme_m_steparrctr > 0 & activeJob == false)  {
				System.out.println(reqnum + " Steps Scheduled " + pme_m_steparrctr);
				String stepPrint = "";
				int j = 0;
				byte[] bStepType = new byte[1];
				// j advances 22 bytes per entry; e.g. the third entry starts at 0x436 + 44 and its
				// type byte is read from 0x436 + 44 + 21.
				for (int i = 0; i < pme_m_steparrctr; i++) {
					stepText = "";
					String stepProgName = "";
					String stepStepName = "";
					String stepProcName = "";
					int stepNum = -1;
					bStepType[0] = bbRespBuffer.get(offset + Integer.parseInt("436", 16) + j + 21);
					// The type value picks the layout: 128 is a 2-byte step number, 64 an 8-byte
					// program name, 32 an 8-byte step name followed by an 8-byte procstep name.
					int iStepType = parseutils.checkStepType(bStepType);
					if (iStepType == 128) {
						stepNum = bbRespBuffer.getShort(offset + Integer.parseInt("436", 16) + j);
						stepPrint = Messages.getString("ObservationDetail.Step.StepNumber") + stepNum;
					}
					if (iStepType == 64  ) {
						stepProgName = "";
						stepProgName = parseutils.byteBufToString(offset + Integer.parseInt("436", 16) + j, 8);
						stepProgName = stepProgName.trim();
						stepPrint = Messages.getString("ObservationDetail.Step.ProgName") + stepProgName;
					}
					if (iStepType == 32 ) {
						stepStepName = parseutils.byteBufToString(offset + Integer.parseInt("436", 16) + j, 8);  
						stepStepName = stepStepName.trim();
						stepProcName = parseutils.byteBufToString(offset + Integer.parseInt("436", 16) + j + 8, 8);
						stepProcName = stepProcName.trim();
						if ( stepProcName.equals("") ) {
							stepPrint = Messages.getString("ObservationDetail.Step.StepName") + stepStepName;
						} else {
							stepPrint = Messages.getString("ObservationDetail.Step.StepNameProcStep") + stepStepName + Messages.getString("ObservationDetail.Step.ProcStep") + stepProcName;
						}							
					}
					// stepNum keeps -1 unless the type was 128, and a formatted "-1" is turned
					// into the "^" placeholder so the entry keeps four parts.
					stepText = constants.decfmt5.format(stepNum);
					if (stepText.equals("-1")) {
						stepText = "^";
					}
					stepText += ",";
					if ( stepProgName.length() > 0 ) {
						stepText += stepProgName;
					} else {
						stepText += "^";
					}
					stepText += ",";
					if ( stepStepName.length() > 0 ) {
						stepText += stepStepName;
					} else {
						stepText += "^";
					}
					stepText += ",";
					if ( stepProcName.length() > 0 ) {
						stepText += stepProcName;
					} else {
						stepText += "^";
					}
					// An entry of a type other than 128, 64 or 32 ends up as "^,^,^,^" and is
					// dropped, though stepPrint still holds the previous entry's text when
					// printed.
					if (!stepText.equals("^,^,^,^")) {
						listSteps.add(stepText);
					}
					
					System.out.println(stepPrint);
					j = j + 22;
				}
			}
		}

		// No job name: DB2 stored procedure or IMS transaction selection
		if (pme_jobname.trim().equals("-")) {
			// A job name of "-" marks a selection by DB2 stored procedure or IMS transaction; USS
			// observations are forced to 0 so buildMessage emits no USSOBS.
			pme_ussmaxobs = 0;
			// DB2 Type
			pme_sspr_type = parseutils.byteBufToString(offset + Integer.parseInt("2B0", 16), 1);
			System.out.println("DB2 Type " + pme_sspr_type);

			// A non-empty stored-procedure type chooses the DB2 fields; otherwise the same request
			// is read as an IMS transaction with its subsystem.
			if ( pme_sspr_type.length() > 0 ) {
				// DB2 Subsys
				pme_sspr_subsys = parseutils.byteBufToString(offset + Integer.parseInt("2B1", 16), 4);
				System.out.println("DB2 Subsys " + pme_sspr_subsys);

				// DB2 Schema
				String[] work_sspr_schema = parseutils.byteBufToString(offset + Integer.parseInt("2B5", 16), 70).split(" ");
				// Only the text before the first space of the 70-byte field is kept; e.g. "SCHEMA1
				// rest" gives "SCHEMA1".
				pme_sspr_schema = work_sspr_schema[0];
				System.out.println("DB2 Schema " + pme_sspr_schema);

				// DB2 Name
				String[] temp_sspr_name = parseutils.byteBufToString(offset + Integer.parseInt("2FB", 16), 70).split(" ");
				pme_sspr_name = temp_sspr_name[0];
				System.out.println("DB2 Name " + pme_sspr_name);
			} else {
				// IMS Transaction
				pme_ims_txncode = parseutils.byteBufToString(offset + Integer.parseInt("318", 16),8);
				// The mass-transaction code always mirrors the transaction code read from the same
				// 8 bytes.
				pme_imsmass_txncode = pme_ims_txncode;
				// IMS Subsystem
				pme_ims_subsystem = parseutils.byteBufToString(offset + Integer.parseInt("330", 16), 4);
				if ( pme_ims_txncode.length() > 0 ) {
					System.out.println("IMS Transaction " + pme_ims_txncode);
					System.out.println("IMS IMSId       " + pme_ims_subsystem);
				}					
			}
		} else {
	
			// CICS Transaction
			String temp_cics_trans = parseutils.byteBufToString(offset + Integer.parseInt("2B1", 16), 64);
			// The trimmed string only decides how many 4-byte slots to read; the slots themselves
			// are read again from the buffer.
			temp_cics_trans = temp_cics_trans.trim();
			if (temp_cics_trans.length() > 0) {
				// The count works out to the number of 4-byte slots, rounded up; e.g. length 10
				// gives 2 + 1 + 1 = 4 and the loop reads 3 slots at 0, 4 and 8.
				int tranCount = temp_cics_trans.length() / 4;
				tranCount = tranCount + 1;
				int tranModulus = temp_cics_trans.length() % 4;
				if (tranModulus > 0) {
					tranCount = tranCount + 1;
				}
				pme_cics_trans = "";
				for (int i = 0; i < tranCount - 1; i++) {
					String pme_cics_tran = parseutils.byteBufToString(offset + Integer.parseInt("2B1", 16) + i * 4, 4);
					listCicsTrans.add(pme_cics_tran);
					pme_cics_trans = pme_cics_trans + "," + pme_cics_tran;
				}
				if (pme_cics_trans.length() > 0) {
					// Drops the leading comma added by the first loop pass, e.g. ",ABCD,EFGH"
					// becomes "ABCD,EFGH".
					pme_cics_trans = pme_cics_trans.substring(1);
					System.out.println(pme_cics_trans);
				}
			}

			// CICS Terminal IDs
			String temp_cics_termids = parseutils.byteBufToString(offset + Integer.parseInt("2F2", 16), 32);
			temp_cics_termids = temp_cics_termids.trim();
			if (temp_cics_termids.length() > 0) {
				// Same slot counting as the transactions, over a 32-byte field, so at most 8
				// terminal IDs are read.
				int termCount = temp_cics_termids.length() / 4;
				termCount = termCount + 1;
				int termModulus = temp_cics_termids.length() % 4;
				if (termModulus > 0) {
					termCount = termCount + 1;
				}
				pme_cics_termids = "";
				for (int i = 0; i < termCount - 1; i++) {
					String pme_cics_termid = parseutils.byteBufToString(offset + Integer.parseInt("2F2", 16) + i * 4, 4);
					listCicsTerms.add(pme_cics_termid);
					pme_cics_termids = pme_cics_termids + "," + pme_cics_termid;
				}
				if (pme_cics_termids.length() > 0) {
					pme_cics_termids = pme_cics_termids.substring(1);
					System.out.println(pme_cics_termids);
				}
			}

			// SYSCICS Transactions
			buildCICSY = false;
			// Decides SYSCTRAN in buildMessage, which only uses it when the CICS extractor is
			// selected.
			buildCICSY = parseutils.checkSelect(pme_select, "pme_select_cicsy");

			// Was Extractor
			byte[] pme_flags4 = new byte[1];
			pme_flags4[0] = bbRespBuffer.get(offset + Integer.parseInt("372", 16));
			wasExtractor = false;
			// Bit 128 of this flags byte adds WAS to the FEATURES list in buildMessage.
			result = 128 & pme_flags4[0];
			if (result == 128) {
				wasExtractor = true;
			}
			System.out.println("wasExtractor is " + wasExtractor);
		
			// Non-Terminal CICS Transactions
			byte[] pme_select1 = new byte[1];
			pme_select1[0] = bbRespBuffer.get(offset + Integer.parseInt("373", 16));
			// Bit 128 of this select byte becomes NONCTERM=Y or N in buildMessage.
			result = 128 & pme_select1[0];
			noncterm = false;
			if (result == 128) {
				noncterm = true;
			}

			ddfsel = false;
			// DDF filters need all three: compat.chkDdfEnabled(), a PME version of at least 4, and
			// bit 4 of the select byte; e.g. version 3 leaves ddfsel false whatever the bit.
			if ( compat.chkDdfEnabled() & pme_version[0] >= pme_version_4 ) {
				result = 4 & pme_select1[0];
				if (result == 4) {	
					ddfsel = true;
				}				
			}

			// IMS Transaction
			pme_ims_txncode = parseutils.byteBufToString(offset + Integer.parseInt("318", 16),8);
			pme_imsmass_txncode = pme_ims_txncode;
			if ( pme_ims_txncode.length() > 0 ) {
				System.out.println("IMS Transaction " + pme_ims_txncode);
			}
			pme_ims_progname = parseutils.byteBufToString(offset + Integer.parseInt("320", 16),8);
			if ( pme_ims_progname.length() > 0 ) {
				System.out.println("IMS Program " + pme_ims_progname);
			}
			pme_ims_userid   = parseutils.byteBufToString(offset + Integer.parseInt("328", 16),8);
			if ( pme_ims_userid.length() > 0 ) {
				System.out.println("IMS User " + pme_ims_userid);
			}

			// DDF SPOOL PARMS	
			if ( ddfsel ) {
				// DB2 Correlation ID
				pme_db2_corrid_isnull = true;
				// Each isnull flag is set first and cleared only when the field reads back
				// non-empty, so an empty field is sent as NULL in DDFFILTERS.
				pme_db2_corrid = parseutils.byteBufToString(offset + Integer.parseInt("3F0", 16), 12);
				if ( !pme_db2_corrid.isEmpty() ) {
					System.out.println("PME_DB2corrId " + pme_db2_corrid);
					pme_db2_corrid_isnull = false;
				}
				
				// DB2 EndUser ID
				pme_db2_enduserid_isnull = true;
				pme_db2_enduserid = parseutils.byteBufToString(offset + Integer.parseInt("3FC", 16), 16);
				if ( !pme_db2_enduserid.isEmpty() ) {
					System.out.println("PME_DB2endUserId " + pme_db2_enduserid);
					pme_db2_enduserid_isnull = false;
				}

				// DB2 Workstation ID
				pme_db2_wkstnid_isnull = true;
				pme_db2_wkstnid = parseutils.byteBufToString(offset + Integer.parseInt("40C", 16), 18);
				if ( !pme_db2_wkstnid.isEmpty() ) {
					System.out.println("PME_DB2wkstnId " + pme_db2_wkstnid);
					pme_db2_wkstnid_isnull = false;
				}
			}

			// Read only on this job-name branch; on a fresh object a "-" job name leaves ipme_ext
			// at 0 and no extension is fetched.
			ipme_ext = bbRespBuffer.getInt(offset + Integer.parseInt("41E", 16));
			pme_ext = constants.decfmt2.format(ipme_ext);
		}

		// Masterd - Scheduled Dates
		if (pme_variant.equals("M")) {
			// Number of 3-byte scheduled-date entries starting at 0x5FC, each an offset in minutes
			// from the request time read next.
			pme_m_schdarrctr = bbRespBuffer.getShort(offset + Integer.parseInt("5EE", 16));
			System.out.println("Sched Array Counter is: " + pme_m_schdarrctr);
			
			// The request time is stored as an STCK value and parseSTCK turns it into the base
			// Date for every scheduled date.
			long lSTCK = bbRespBuffer.getLong(offset + Integer.parseInt("10", 16));
			pme_stck_req = parseutils.parseSTCK(lSTCK);

			int j = 0;
			if (pme_m_schdarrctr > 0) {
				for (int i=0 ; i < pme_m_schdarrctr; i++) {
					byte[] minuteBytes = new byte[4];
					
					// Each entry is 20 bits: the low nibble of the first byte and the next two
					// bytes; e.g. bytes 0xA1 0x02 0x03 give 0x010203 = 66051 minutes.
					minuteBytes[0] = bbRespBuffer.get(offset + Integer.parseInt("5FC", 16)+j);
					Integer minuteNibble = 0;
					minuteNibble = minuteBytes[0] & 0xF; // get low nibble only 
					minuteBytes[0] = 0;
					minuteBytes[1] = minuteNibble.byteValue();
					minuteBytes[2] = bbRespBuffer.get(offset + Integer.parseInt("5FC", 16)+j+1);
					minuteBytes[3] = bbRespBuffer.get(offset + Integer.parseInt("5FC", 16)+j+2);
					ByteBuffer minuteBuf = ByteBuffer.wrap(minuteBytes);
					int iMinute = minuteBuf.getInt();

					long lReqTime = pme_stck_req.getTime();
					long lMinute = iMinute;
					long lOffset = (lMinute * 60L * 1000L);

					// Minutes become milliseconds; e.g. 90 minutes adds 5,400,000 ms to the
					// request time.
					long schedTime = lReqTime + lOffset;
					Date dSchedDateTime = new Date(schedTime);

					listSchdDate.add(dSchedDateTime);
					j=j+3;
				}	
			}
		}
			 
		// Run schedule
		if (activeJob == false) {
			// Schedule span
			pme_m_schdspan = bbRespBuffer.getShort(offset + Integer.parseInt("5FA", 16));
			
			// Run again minutes
			pme_runagainmins = bbRespBuffer.getShort(offset + Integer.parseInt("3B0", 16));
			
			// tmp_runagainfor
			byte[] tmp_runagainfor = new byte[1];			
			// Single bytes are sign-extended into the short fields, so byte values of 128 and
			// above read as negative and fail the > 0 tests in buildMessage.
			tmp_runagainfor[0] = bbRespBuffer.get(offset + Integer.parseInt("3B2", 16));
			pme_runagainfor = tmp_runagainfor[0];
			
		} else {
			// tmp_retryafter
			byte[] tmp_retryafter = new byte[1];
			// An active job reuses offsets 0x5FA and 0x5FB as two one-byte retry fields, where an
			// inactive job reads a 2-byte schedule span at 0x5FA.
			tmp_retryafter[0] = bbRespBuffer.get(offset + Integer.parseInt("5FA", 16));
			pme_retryafter = tmp_retryafter[0];
		
			// tmp_retrytimes
			byte[] tmp_retrytimes = new byte[1];
			tmp_retrytimes[0] = bbRespBuffer.get(offset + Integer.parseInt("5FB", 16));
			pme_retrytimes = tmp_retrytimes[0];	
		}

		if (pme_variant.equals("T")) {
			// Test Management All Steps
			byte pme_tm_flags = bbRespBuffer.get(offset + Integer.parseInt("42A", 16));
			// Bit 64 of the test-management flags marks all steps; buildMessage does not use this
			// flag.
			result = 64 & pme_tm_flags;
			pme_tm_allsteps = false;
			if (result == 64) {
				pme_tm_allsteps = true;
			}
			
			// Test Management dataset selection
			pme_tm_sel_dsmll = bbRespBuffer.getShort(offset + Integer.parseInt("46E", 16));	

			// The selection string is length-prefixed: the short at 0x46E gives how many bytes to
			// read from 0x470.
			pme_tm_sel_dsml = parseutils.byteBufToString(offset + Integer.parseInt("470", 16),pme_tm_sel_dsmll);
			if (pme_tm_sel_dsmll > 0) {
				System.out.println(pme_tm_sel_dsmll + " " + pme_tm_sel_dsml);	
				String tm_delimiter = " ";
				String[] tm_tokens = pme_tm_sel_dsml.split(tm_delimiter); 	

				for (int tm_i=0; tm_i < tm_tokens.length; tm_i++) {
					System.out.println(tm_tokens[tm_i]);
					if (tm_tokens[tm_i].contains("CPU=")) {
						// The substring starts match the prefix lengths, e.g. "CPU=10" gives "10"
						// and "ELAPSEDTIME=30" gives "30"; each assumes its token begins with the
						// prefix.
						tm_sel_cpu = tm_tokens[tm_i].substring(4);
						System.out.println("tm_sel_cpu is " + tm_sel_cpu);
					}
					if (tm_tokens[tm_i].contains("ELAPSEDTIME=")) {
						tm_sel_elapsedtime = tm_tokens[tm_i].substring(12);
						System.out.println("tm_sel_elapsedtime is " + tm_sel_elapsedtime);
					}
					if (tm_tokens[tm_i].contains("EXCP=")) {
						tm_sel_excp = tm_tokens[tm_i].substring(5);;
						System.out.println("tm_sel_excp is " + tm_sel_excp);
					}
				}
			}
		}

		// Check for PMEX
		if ( ipme_ext > 0 ) {
			System.out.println(reqnum + " points to pmex " + pme_ext);

			// A nonzero result returns without buildMessage, so no parameters are built for this
			// request.
			int rc = getPmexObservationDetail(monitor);

			if ( rc == 0 ) {
				// The header offset from the main response is reused for the extension response.
				parsePMEX(offset);
			} else {				
				return;
			}
		}

		// Build command parameters from PME values
		buildMessage();
	
	}

	private void parsePMEX( int offset ) {
		ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		byte[] pmex_type = new byte[1];
		// Type byte of the extension record; only type 2 is decoded and any other type leaves the
		// WAS fields at their defaults.
		pmex_type[0] = bbRespBuffer.get(offset + Integer.parseInt("1D", 16));
		
		switch( pmex_type[0] ) {
		case 2: // APA PMEX Type 2 - was extractor
			parsePMEXType2(offset);
			break;
		}
	}

    private void parsePMEXType2( int offset ) {
	     
	     // Setting this makes buildMessage emit WASFILTERS even when every name below keeps its
	     // default.
	     wasFilterSel = true;
	     ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);  
	     bbRespBuffer.getInt(offset + Integer.parseInt("8", 16));
	      
	     //  Get Was Image flag
	     byte[] pmex_WasImg = new byte[1];  
	     pmex_WasImg[0] = bbRespBuffer.get(offset + Integer.parseInt("2A", 16));
	     // Image flag is true only when the byte equals 89; any other value makes it false.
	     if ( pmex_WasImg[0] == 89 ) {
	    	 pme_was_img = true;
	     } else 
               pme_was_img = false;

	      boolean wasAppendReqWildcard = false;
	      boolean wasAppendAppWildcard = false;
	      boolean wasAppendOrgWildcard = false;
	      
	      //  Wildcard append flags

		  byte PMEX_WasFflags = bbRespBuffer.get(offset + Integer.parseInt("2B", 16));
		  // Bits 128, 64 and 32 say whether "*" is appended to the request, application and origin
		  // names respectively.
		  int pmexWasFflags_result = 128 & PMEX_WasFflags;
		  if (pmexWasFflags_result == 128) {
			  wasAppendReqWildcard = true;
		  }
		  pmexWasFflags_result = 64 & PMEX_WasFflags;
		  if (pmexWasFflags_result == 64) {
			  wasAppendAppWildcard = true;
		  }
		  pmexWasFflags_result = 32 & PMEX_WasFflags;
		  if (pmexWasFflags_result == 32) {
			  wasAppendOrgWildcard = true;
		  }

	      //  Get Was image file extension
	      Byte[] pmex_WasFexLen = new Byte[1];
	      pmex_WasFexLen[0] = bbRespBuffer.get(offset + Integer.parseInt("2E", 16));
	      // Length bytes are signed, so only 1 to 127 pass the test; 0 or a negative value keeps
	      // the default.
	      if ( pmex_WasFexLen[0] > 0 ) {
	    	  pme_was_fex = byteBufToString(offset + Integer.parseInt("2F", 16) , pmex_WasFexLen[0]);
	      }
	     
	      //  Get  Request name
	      Byte[] pmex_WasReqLen = new Byte[1];
	      pmex_WasReqLen[0] = bbRespBuffer.get(offset + Integer.parseInt("7E", 16));
	      if ( pmex_WasReqLen[0] > 0 ) {
	    	  pme_was_req = byteBufToString(offset + Integer.parseInt("7F", 16) , pmex_WasReqLen[0]); 
	      	  // E.g. request name "ORDERS" with bit 128 set becomes "ORDERS*".
	      	  if ( wasAppendReqWildcard ) { 
	    		  pme_was_req = pme_was_req.concat("*");
	      	  } 
	      }
	      
	      //  Get Application name
	      Byte[] pmex_WasAppLen = new Byte[1];
	      pmex_WasAppLen[0] = bbRespBuffer.get(offset + Integer.parseInt("CE", 16));
	      if ( pmex_WasAppLen[0] > 0 ) {
		    pme_was_app = byteBufToString(offset + Integer.parseInt("CF", 16) , pmex_WasAppLen[0]);
	      	if ( wasAppendAppWildcard ) { 
	    	  pme_was_app = pme_was_app.concat("*");
	      	} 	    	  
	      }
	     
	      //  Get Request Origin
	      byte pmex_WasOrigTyp = bbRespBuffer.get(offset + Integer.parseInt("11E", 16));
	      
	      // Origin type 0 or 12 is a job (J), 8 a host (H), 4 an IP address (I); any other value
	      // leaves the defaults.
	      if (pmex_WasOrigTyp == 0 |  pmex_WasOrigTyp == 12)  {
	        pme_was_origJob  = true;
	        pme_was_origType = "J";
	      }
	      
	      if (pmex_WasOrigTyp == 8)  {
	        pme_was_origJob  = false;
	        pme_was_origHost = true;
	        pme_was_origType = "H";
	      }
	            
	      if (pmex_WasOrigTyp == 4)  {
	        pme_was_origJob   = false;
	        pme_was_origIpadr = true;
	        pme_was_origType  = "I";
	      }  

	      Byte[] pmex_WasOrigLen = new Byte[1];
	      pmex_WasOrigLen[0] = bbRespBuffer.get(offset + Integer.parseInt("11F", 16));
	      if ( pmex_WasOrigLen[0] > 0 ) {
	    	  pme_was_orig = byteBufToString(offset + Integer.parseInt("120", 16) , pmex_WasOrigLen[0]);
	    	  if ( wasAppendOrgWildcard ) { 
	    		  pme_was_orig = pme_was_orig.concat("*"); 
	    	  }
	      }
   }
   
    /**
     * Reads from the extension buffer in bRespBuffer only, unlike parseutils.byteBufToString,
     * which reads the buffer set through setBbRespBuffer.
     */
    private String byteBufToString(int offset, int length){
    	ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		byte[] ba=new byte[length];
		
		for(int j=0; j<length; j++){
			ba[j] = bbRespBuffer.get(offset +j) ;
		}
		
		// Bytes are decoded with the platform default charset and trimmed, so blank padding and
		// leading spaces are removed.
		String sValue = new String(ba).trim();
		return sValue;
	}
	
    /**
     * Fetches the extension request named by pme_ext into bRespBuffer; returns 0 on success and -1
     * on any nonzero session return code, switching to local on codes of 1000 and above.
     */
    public int getPmexObservationDetail( IProgressMonitor monitor )  throws Exception {
		int rc = 0;
		int errrc = -1;
		String  commandarr[] = new String[1];

		commandarr[0] = "GETOBSDETAIL" + " " + pme_ext;

		String logstr = "getPmexObservationDetail:  Running " + commandarr[0];

		System.out.println("ObservationDetail - " + logstr);
		log.debug(logstr);

		// Assigning the field, not a local, is what makes this response visible to parsePMEX and
		// the private byteBufToString.
		bRespBuffer  = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
	
		ApaPlugin.getDefault().session.checkResponse();

		if ( ApaPlugin.getDefault().session.getReturnCode() >= 1000 ) {
			logstr = "getPmexObservationDetail:  Connect error " + ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";

			System.out.println("ObservationDetail - " + logstr);
			log.debug(logstr);

			apaconnect.setConnectLocal();
			return errrc;
		}
		if ( ApaPlugin.getDefault().session.getReturnCode() != 0) {  
			logstr = "getPmexObservationDetail:  error RC - " + ApaPlugin.getDefault().session.getReturnCode();

			System.out.println("ObservationDetail - " + logstr);
			log.error(logstr);

			return errrc;
		}

		// Set Response buffer for shared method
		parseutils.setBbRespBuffer(bbRespBuffer);

		// Calculate offset for BNET and TCPIP header
		int offset = ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset;

		// PME Version
		pme_version = new byte[1];
		// Overwrites the version read from the main response; the DDF check that used it has
		// already run.
		pme_version[0] = bbRespBuffer.get(offset + Integer.parseInt("1C", 16));
		System.out.println("PME Version is  " + pme_version[0]);

		return rc;
	}


    /**
     * Turns the parsed fields into session parameters in a fixed order, ending with the session's
     * command line copied into commandLine; it must run after parsing, since it only reads fields.
     */
    public void buildMessage() {

		// Job Name/Pattern
    	System.out.println("buildMessage: Job Name/Pattern " + pme_jobname);
	    // Job name, systems, description, samples, duration, notify and expiry days are always
	    // sent, even when empty or zero.
	    ApaPlugin.getDefault().session.buildCommandParm("JOBNAME", pme_jobname);

	    // Systems
		System.out.println("buildMessage: System Name " + pme_systems);
	    ApaPlugin.getDefault().session.buildCommandParm("SYSTEMS", pme_systems);

		// Description
		System.out.println("buildMessage: Description " + pme_desc);
	    ApaPlugin.getDefault().session.buildCommandParm("DESCR", pme_desc);
	    
		// Number of samples
	    System.out.println("buildMessage: Number of Samples " + pme_samples);
	    ApaPlugin.getDefault().session.buildCommandParm("SAMPLES", pme_samples);

		// Measure to step end
		System.out.println("buildMessage: Measure to step end "  + pme_flags_eos);
		if ( pme_flags_eos ) {
		    ApaPlugin.getDefault().session.buildCommandParm("RUNTOEOS", "Y");
		} else {
		    ApaPlugin.getDefault().session.buildCommandParm("RUNTOEOS", "N");
		}

	    // Duration
	    System.out.println("buildMessage: Duration (min:sec) " + pme_duration);
	    ApaPlugin.getDefault().session.buildCommandParm("DURATION", pme_duration);

	    // Delay by
	    System.out.println("buildMessage: Delay by (secs) " + pme_delay);
	    // Only a positive delay is sent; 0 omits DELAYSAMPLING.
	    if (pme_delay > 0) {
	    	ApaPlugin.getDefault().session.buildCommandParm("DELAYSAMPLING", pme_delay);
	    }

		// Notify TSO User
	    	System.out.println("buildMessage: Notify TSO User " + pme_notify);
	    	ApaPlugin.getDefault().session.buildCommandParm("NOTIFY", pme_notify);
	    
		// Retain file
	    	System.out.println("buildMessage: Retain file for (days) " + pme_expdays);
	    	ApaPlugin.getDefault().session.buildCommandParm("EXPDAYS", pme_expdays);

		// USS observations
	    	System.out.println("buildMessage: USS observations " + pme_ussmaxobs);
	    	if (pme_ussmaxobs > 0) {
	    		ApaPlugin.getDefault().session.buildCommandParm("USSOBS", pme_ussmaxobs);
	    	}
	    	
		// Extractors
		String featureLine = "";
		// Each selected extractor adds ",NAME" and the leading comma is removed below; e.g. CICS
		// and DB2 selected gives "CICS,DB2".
		if ( cicsExtractor ) {
			featureLine += "," + "CICS";
		}
		if ( cicsiExtractor ) {
			featureLine += "," + "CICS+";
		}
		if ( imsExtractor ) {
			featureLine += "," + "IMS";
		}
	    if ( imsiExtractor ) {
			featureLine += "," + "IMS+";
		}
	    if ( db2Extractor ) {
			featureLine += "," + "DB2";
		}
	    if (db2iExtractor ) {
			featureLine += "," + "DB2+";
		}
	    if ( db2vExtractor ) {
			featureLine += "," + "DB2V";
		}
	    if ( db2xExtractor ) {
	    	featureLine += "," + "DB2X";
	    }
		if ( cdb2Extractor ) {
			featureLine += "," + "CDB2";
		}
	    if ( mqsExtractor ) {
			featureLine += "," + "MQS";
		}
	    if ( javaExtractor ) {
			featureLine += "," + "JAVA";
		}
	    if ( adabasExtractor ) {
			featureLine += "," + "ADABAS";
		}
	    if ( naturalExtractor ) {
	    	featureLine += "," + "NATURAL";
	    }
	       if ( wasExtractor ) {
	                featureLine += "," + "WAS";
	            }

	    if (featureLine.length() > 0) {
			featureLine = featureLine.substring(1);
			System.out.println("buildMessage: Extractors " + featureLine);
		    ApaPlugin.getDefault().session.buildCommandParm("FEATURES", featureLine);	    
	    }

	    // DB2I Max trace size
	    if ( pme_DB2IMaxTraceSize > 0 ) {
		    Integer db2imax = 0;
	    	db2imax = new Integer(pme_DB2IMaxTraceSize);
	    	// The stored size is multiplied by 1000 before formatting; e.g. 5 is sent as 5000.
	    	int idb2imax = db2imax * 1000;	    	
	    	ApaPlugin.getDefault().session.buildCommandParm("DB2IMAX", constants.decfmt2.format(idb2imax));
	    }

	    // IMSI Max trace size
	    if ( pme_IMSIMaxTraceSize > 0 ) {
		    Integer imsimax = 0;
	    	imsimax = new Integer(pme_IMSIMaxTraceSize);
	    	int iimsimax = imsimax * 1000;	    	
	    	ApaPlugin.getDefault().session.buildCommandParm("IMSIMAX", constants.decfmt2.format(iimsimax));
	    }
	    
	 // load or sys_dir
	    if (pme_flags_dirs == false) {
	    	// The library list is rebuilt from listLibs, quoting each name; e.g. A and B give "'A'
	    	// 'B'" after the trailing space is trimmed.
	    	libName = "";
	    	for (int i=0; i<listLibs.size(); i++ ) {
	    		String tempLib = listLibs.get(i);
				libName += "'" + tempLib + "' ";
	    	}
	    	System.out.println("buildMessage: load libs " + libName);
			if (libName.length() > 0) {
				ApaPlugin.getDefault().session.buildCommandParm("LIBS", libName.trim());
			}
		} else {
			if (pme_dirs.length()>0) {
				System.out.println("buildMessage: hfs dirs " + pme_dirs);
				ApaPlugin.getDefault().session.buildCommandParm("DIRS", pme_dirs);
			}
		}

	    // Steps
	    for (int i=0; i<listSteps.size(); i++) {
		    // StringTokenizer skips empty tokens, which is why entries use "^" for empty parts:
		    // every entry keeps four tokens, and "^" is stripped afterwards.
		    StringTokenizer st = new StringTokenizer(listSteps.get(i), ",");
		    String stepNum = st.nextToken().replace("^","");	
		    String stepProgName = st.nextToken().replace("^","");
		    String stepStepName = st.nextToken().replace("^","");
		    String stepProcName = st.nextToken().replace("^","");
		    if (stepNum.length() > 0) {
		    	ApaPlugin.getDefault().session.buildCommandParm("STEP", stepNum);
		    } 
		    if (stepProgName.length() > 0) {
		    	// Each non-empty part becomes its own STEP parameter with leading commas marking
		    	// its position; e.g. "3,PGMA,^,^" gives STEP "3" and STEP ",PGMA".
		    	ApaPlugin.getDefault().session.buildCommandParm("STEP", "," + stepProgName);
		    } 
		    if (stepProcName.length() > 0) {
		    	// A procstep is sent joined to the step name, e.g. STEP ",,STEP1.PROC1"; the step
		    	// name alone is sent only when there is no procstep.
		    	ApaPlugin.getDefault().session.buildCommandParm("STEP", ",," + stepStepName + "." + stepProcName);
		    } else if (stepStepName.length() > 0) {
		    	ApaPlugin.getDefault().session.buildCommandParm("STEP", ",," + stepStepName);
		    }
	    }
	    
	    // CICS Transactions
	    pme_cics_trans = "";
	    // The comma lists are rebuilt from the lists rather than reusing the strings made during
	    // parsing.
	    for (int i=0; i<listCicsTrans.size(); i++) {
	    	pme_cics_trans = pme_cics_trans + "," + listCicsTrans.get(i);
	    }
		if (pme_cics_trans.length() > 0) {
			pme_cics_trans = pme_cics_trans.substring(1);
			System.out.println("buildMessage: cics trans " + pme_cics_trans);
		    ApaPlugin.getDefault().session.buildCommandParm("CTRAN", pme_cics_trans);
		}
			    
	    // CICS terminals
	    pme_cics_termids = "";
	    for (int i=0; i<listCicsTerms.size(); i++) {
	    	pme_cics_termids = pme_cics_termids + "," + listCicsTerms.get(i);
	    }
		if (pme_cics_termids.length() > 0) {
			pme_cics_termids = pme_cics_termids.substring(1);
			System.out.println("buildMessage: cics terminals " + pme_cics_termids);
		    ApaPlugin.getDefault().session.buildCommandParm("CTERM", pme_cics_termids);
		}
		
		// CICS parms
		if (cicsExtractor) {
			// SYSCTRAN is Y when the select option was on, M when the transaction list is exactly
			// "*", and N otherwise; none of these CICS parameters are sent without the CICS
			// extractor.
			if (buildCICSY) {
		    	System.out.println("buildMessage: sysctran " + buildCICSY);
		    	ApaPlugin.getDefault().session.buildCommandParm("SYSCTRAN", "Y");
		    } else {
		    	if (pme_cics_trans.equals("*")) {
					System.out.println("buildMessage: sysctran " + buildCICSY + ", SYSCTRAN=M");
		    		ApaPlugin.getDefault().session.buildCommandParm("SYSCTRAN", "M");
		    	} else {
					System.out.println("buildMessage: sysctran " + buildCICSY);
		    		ApaPlugin.getDefault().session.buildCommandParm("SYSCTRAN", "N");
		    	}
		    }
			   
			System.out.println("buildMessage: noncterm " + noncterm);
			ApaPlugin.getDefault().session.buildCommandParm("NONCTERM", noncterm ? "Y" : "N");
		}
	
		// IMS Transaction and Program
		if ( pme_ims_txncode.length() > 0 ) {		 
		    ApaPlugin.getDefault().session.buildCommandParm("ITRAN", pme_ims_txncode);
			System.out.println("buildMessage: IMS Transaction " + pme_ims_txncode);
		}
		if ( pme_ims_progname.length() > 0 ) {		 
		    ApaPlugin.getDefault().session.buildCommandParm("IPROG", pme_ims_progname);
			System.out.println("buildMessage: IMS Program " + pme_ims_progname);
		}
		if ( pme_ims_userid.length() > 0 ) {		 
		    ApaPlugin.getDefault().session.buildCommandParm("IUSER", pme_ims_userid);
			System.out.println("buildMessage: IMS User " + pme_ims_userid);
		}

	 	// DB2 Parms
		if (pme_sspr_type.length() > 0) {
			String db2spparms = "";
			// E.g. type P, subsystem DB2A, schema S1 and name N1 give DB2SP "P,DB2A,S1,N1".
			db2spparms = pme_sspr_type + "," + pme_sspr_subsys + "," + pme_sspr_schema + "," + pme_sspr_name; 
			ApaPlugin.getDefault().session.buildCommandParm("DB2SP", db2spparms);
			System.out.println("buildMessage: DB2SP PARMS (type, subsys, schema, name) " + db2spparms);
		}

	 	// DDF PARMS
		if (ddfsel) {
			String ddfparms = "";
			// E.g. corrid "ABC" with empty end user and workstation gives
			// "CORRID=(ABC,),EUSERID=(,NULL),WKSTNID=(,NULL)".
			ddfparms = "CORRID=(" + pme_db2_corrid + ",";
			String nullparm = pme_db2_corrid_isnull ? "NULL" : "";
			ddfparms += nullparm + "),";
			ddfparms += "EUSERID=(" + pme_db2_enduserid + ",";
			nullparm = pme_db2_enduserid_isnull ? "NULL" : "";
			ddfparms += nullparm + "),";
			ddfparms += "WKSTNID=(" + pme_db2_wkstnid + ",";
			nullparm = pme_db2_wkstnid_isnull ? "NULL" : "";
			ddfparms += nullparm + ")";
			ApaPlugin.getDefault().session.buildCommandParm("DDFFILTERS", ddfparms);
			System.out.println("buildMessage: DDFFILTERS PARMS (corrid, euserid, wkstnid) " + ddfparms);
		}
		
	 	// PMEX PARMS
		if (wasFilterSel) {
			String wasparms = "";
			// With all defaults and job origin this yields
			// "REQNAME='*',APPNAME='*',ORIGIN=(J,'*'),FILEEXT='',NOIMAGES=N".
			wasparms+="REQNAME='"+pme_was_req+"',";
			wasparms+="APPNAME='"+pme_was_app+"',";
			wasparms+="ORIGIN=("+pme_was_origType+",'"+pme_was_orig+"'),";
			wasparms+="FILEEXT='"+pme_was_fex+"',";
			char pme_was_img_flag = 'N';
			if (pme_was_img) {
				pme_was_img_flag = 'Y';
			}
			wasparms+="NOIMAGES="+pme_was_img_flag;
			ApaPlugin.getDefault().session.buildCommandParm("WASFILTERS", wasparms);
			System.out.println("buildMessage: WASFILTERS PARMS " + wasparms);
		}


		 // Masterd - Scheduled Dates
		if (!pme_variant.equals("T")) {
			// Test-management requests (variant T) get no dates, ACTIVE or run schedule; every
			// other variant sends these parameters.
			String schedDate = "";
			for ( int i = 0 ; i < listSchdDate.size(); i++ ) {
				// One SCHDDATE parameter is sent per scheduled date, in list order.
				schedDate = constants.yyyymmddhhmm3.format(listSchdDate.get(i));
			    System.out.println("buildMessage: schedule date " + schedDate);
		    	ApaPlugin.getDefault().session.buildCommandParm("SCHDDATE", schedDate);
			}

			// ACTIVE is always sent for non-T variants, Y or N.
			if (activeJob) {
		    	ApaPlugin.getDefault().session.buildCommandParm("ACTIVE", "Y");
		    } else {
		    	ApaPlugin.getDefault().session.buildCommandParm("ACTIVE", "N");
		    }
		    
	  	    // Run schedule
		    if (activeJob == false) {
		    	// Schedule span
		    	if (pme_m_schdspan > 0) {
		    	    System.out.println("buildMessage: schedule span " + pme_m_schdspan);
		    		ApaPlugin.getDefault().session.buildCommandParm("SCHDSPAN",pme_m_schdspan);
		    	}
		    	
		    	// Run again
		    	if ( pme_runagainmins > 0 & pme_runagainfor > 0 ) {
		    	    System.out.println("buildMessage: runagainmins " + pme_runagainmins + ", runagainfor " + pme_runagainfor);
		    		// RUNAGAIN needs both the interval and the repeat count to be positive; either
		    		// at 0 omits it.
		    		ApaPlugin.getDefault().session.buildCommandParm("RUNAGAIN", pme_runagainmins, pme_runagainfor);
		    	}
		    } else {
		    	// Retry after
		    	if ( pme_retryafter > 0 & pme_retrytimes > 0 ) {
		    	    System.out.println("buildMessage: retry after " + pme_retryafter + ", retrytimes " + pme_retrytimes);
		    		ApaPlugin.getDefault().session.buildCommandParm("RETRYAFTER", pme_retryafter,pme_retrytimes);
		    	}
		    }
		}
		
	 	// Test Management dataset selection parm
		if (pme_variant.equals("T")) {
			// TMSEL is sent only when the stored selection length is positive.
			if (pme_tm_sel_dsmll > 0) {
				ApaPlugin.getDefault().session.buildCommandParm("TMSEL",pme_tm_sel_dsml);
				System.out.println("buildMessage: " + pme_tm_sel_dsmll + " " + pme_tm_sel_dsml);	
			}
		}

        // Captures the session's command line, which holds whatever the calls above and any
        // earlier ALLSTEPS call added since it was cleared.
        commandLine = ApaPlugin.getDefault().session.commandLine;

		return;
	}

	
	/**
	 * Returns "" unless buildMessage has completed on this instance.
	 */
	public String getCommandLine() {
		return commandLine;
	}

	/**
	 * Returns the number passed to getObservationDetail, not the request number read from the
	 * response.
	 */
	public Integer getReqnum() {
		return ireqnum;
	}


}
