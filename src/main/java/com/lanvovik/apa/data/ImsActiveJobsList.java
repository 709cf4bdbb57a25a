/*
 * Lists the active jobs of an IMS system by sending GETACTIVEJOBLISTFORIMS with the subsystem,
 * transaction code and system, then walking the fixed-length records of the reply. Each record is
 * decoded into an ImsActiveJobsItem, numbered from 1 and appended to jobresults. jobresults is
 * null until getImsActiveJobsList or initImsActiveJobsList runs, so one of them must come before
 * any getter. Selection is a non-empty checkitem on an item; parsing sets it to "", and the
 * selection getters read it. byteBufToString reads from the bRespBuffer field, so it decodes
 * whatever reply was stored last.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ImsActiveJobsItem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class ImsActiveJobsList {
	private Logger log = Logger.getLogger(this.getClass());
	
	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------
	byte[] bRespBuffer;
	/**
	 * Scratch reference replaced for each decoded record.
	 */
	ImsActiveJobsItem activeJobsItem;
	private List jobresults;
	private List selectedjobs;
	/**
	 * Running item number, reset to 0 with each new list.
	 */
	private int jobcounter;
	
	String imsSubsystem;
	String imsTrancode;
	String imsSystem;
	
	Constants constants = new Constants();
	
	// hex field offsets within an active job record
	private static final String PLAJE_Jobname = "0";
	private static final String PLAJE_JobType = "8";
	private static final String PLAJE_JobID = "9";
	private static final String PLAJE_JobStep = "11";
	/**
	 * Continuing: proc step at 0x19 = 25, ASID at 0x21 = 33 for 5 bytes, ASIDX at 0x26 = 38 for 4,
	 * CPU at 0x2A = 42 for 5, SIO at 0x2F = 47 for 7.
	 */
	private static final String PLAJE_JobPStep = "19";
	private static final String PLAJE_ASID = "21";
	private static final String PLAJE_ASIDX = "26";
	private static final String PLAJE_CPU = "2A";
	private static final String PLAJE_SIO = "2F";
	private static final String PLAJE_IMSId = "3E";
	/**
	 * The system name starts at 0x36 = 54 and runs 8 bytes to 61, so the IMS id starts right
	 * after, at 0x3E = 62.
	 */
	private static final String PLAJE_SysName = "36"; 
	
	
	// ============================================================================
	// Methods
	// ============================================================================	
	public void getImsActiveJobsList(String imsSubsystem,
									 String imsTrancode,
									 String imsSystem,
									 IProgressMonitor monitor) throws Exception {
		
		this.imsSubsystem = imsSubsystem;
		this.imsTrancode = imsTrancode;
		this.imsSystem = imsSystem;
		
		// Starting a fresh list means each call replaces earlier results and restarts numbering at
		// 1.
		jobresults = new ArrayList();
		jobcounter = 0;
		
		getRemoteImsActiveJobsList(monitor);
	}
	
	
	public void getRemoteImsActiveJobsList(IProgressMonitor monitor) throws Exception {
		String logstr;
		
		String[] commandarr = new String[1];
		// The command is "GETACTIVEJOBLISTFORIMS sub,tran,,sys" with an empty third operand; a
		// null argument appears as the text "null".
		commandarr[0] = "GETACTIVEJOBLISTFORIMS" + " " + imsSubsystem + "," + imsTrancode + ",," + imsSystem;
		
		logstr = "ImsActiveJobsList: Running " + commandarr[0];
		System.out.println(logstr);
		log.debug("ImsActiveJobsList:  getRemoteImsActiveJobsList,  " + logstr);
		
		int iNumber;
		int iLen;
		
		bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		
		ByteBuffer bbRespBuffer;
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		ApaPlugin.getDefault().session.checkResponse();
		
		// On a nonzero return code the list stays empty, as reset by the caller.
		if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			return;
		}
		
		// The record count sits 2 bytes past the tcpip header, and iLen, read from the lse header,
		// is the stride between records.
		iNumber = bbRespBuffer.getInt(ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset + 2);
		iLen = bbRespBuffer.getInt(ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset + ApaSession.lseHeaderOffset_len);
		
		bbRespBuffer.clear();
		
		int recordIdx;
		int recOffset;
		int offset;
		
		// The first record starts after the bnet, tcpip and lse headers; each later record starts
		// iLen bytes past the one before it.
		recOffset = ApaSession.bnetHeaderOffset + ApaSession.lseHeaderOffset + ApaSession.tcpipHeaderOffset;
		offset = recOffset;
		
		String SLAJE_Jobname;
		String SLAJE_JobType;
		String SLAJE_JobID;
		String SLAJE_JobStep;
		String SLAJE_JobPStep;
		String SLAJE_ASID;
		String SLAJE_ASIDX;
		String SLAJE_CPU;
		String SLAJE_SIO;
		String SLAJE_SysName;
		String SLAJE_IMSId;
		
		for (recordIdx = 0; recordIdx < iNumber; recordIdx++) {
			
			SLAJE_Jobname = byteBufToString((offset + (Integer.parseInt(PLAJE_Jobname, 16))), 8);
			
			SLAJE_JobType = byteBufToString((offset + (Integer.parseInt(PLAJE_JobType, 16))), 1);
			
			// One-letter type codes are expanded; any other letter is kept as it is.
			if (SLAJE_JobType.equalsIgnoreCase("J")) {
				SLAJE_JobType = "JOB"; // Batch job
			} else if (SLAJE_JobType.equalsIgnoreCase("S")) {
				SLAJE_JobType = "STC"; // Started task
			} else if (SLAJE_JobType.equalsIgnoreCase("T")) {
				SLAJE_JobType = "TSU"; // TSO user
			}
			
			SLAJE_JobID = byteBufToString((offset + (Integer.parseInt(PLAJE_JobID, 16))), 8);
			SLAJE_JobStep = byteBufToString((offset + (Integer.parseInt(PLAJE_JobStep, 16))), 8);
			SLAJE_JobPStep = byteBufToString((offset + (Integer.parseInt(PLAJE_JobPStep, 16))), 8);
			SLAJE_ASID = byteBufToString((offset + (Integer.parseInt(PLAJE_ASID, 16))), 5);
			SLAJE_ASIDX = byteBufToString((offset + (Integer.parseInt(PLAJE_ASIDX, 16))), 4);
			SLAJE_CPU = byteBufToString((offset + (Integer.parseInt(PLAJE_CPU, 16))), 5);
			
			// The five digits are hundredths: "01234" becomes 12.34 before decfmt3 formats it.
			// Text that is not numeric throws NumberFormatException, ending the parse and leaving
			// the earlier items in jobresults.
			float f_percent_cpu = Float.valueOf(SLAJE_CPU).floatValue() / 100;
			String s_percent_cpu = constants.decfmt3.format(f_percent_cpu);
			
			SLAJE_SIO = byteBufToString((offset + (Integer.parseInt(PLAJE_SIO, 16))), 7);
			
			float f_percent_sio = Float.valueOf(SLAJE_SIO).floatValue() / 100;
			// SIO uses the same hundredths rule over seven characters.
			String s_percent_sio = constants.decfmt3.format(f_percent_sio);
			
			SLAJE_SysName = byteBufToString((offset + (Integer.parseInt(PLAJE_SysName, 16))), 8);
			SLAJE_IMSId = byteBufToString((offset + (Integer.parseInt(PLAJE_IMSId, 16))), 4);
			
			activeJobsItem = new ImsActiveJobsItem();
			// The counter is incremented before it is stored, so the first item is numbered 1.
			jobcounter++;
			
			// An empty checkitem marks the job as unselected.
			activeJobsItem.setCheckitem("");
			activeJobsItem.setJobname(SLAJE_Jobname);
			activeJobsItem.setJobtype(SLAJE_JobType);
			activeJobsItem.setJobid(SLAJE_JobID);
			activeJobsItem.setStepname(SLAJE_JobStep);
			activeJobsItem.setProcstep(SLAJE_JobPStep);
			activeJobsItem.setAsid(SLAJE_ASID);
			activeJobsItem.setAsidx(SLAJE_ASIDX);
			activeJobsItem.setSystem(SLAJE_SysName);
			activeJobsItem.setImsId(SLAJE_IMSId);
			activeJobsItem.setCpu(s_percent_cpu);
			activeJobsItem.setSio(s_percent_sio);
			activeJobsItem.setCounter(jobcounter);
			
			jobresults.add(activeJobsItem);
			
			offset = offset + iLen;
		}
	}
	
	
	// Get list of all transaction job results
	public List getJobResults() {
		// Returns the live list, not a copy, and null if no list has been started.
		return jobresults;
	}
	
	// Get list of selected job results
	public List getSelectedJobResults() {
		// Builds a new list on each call, holding the same item objects as jobresults.
		List selectedjobs = new ArrayList();
		
		for (int i = 0; i < jobresults.size(); i++) {
			
			if (((ImsActiveJobsItem)jobresults.get(i)).checkitem.length() > 0) {
				selectedjobs.add(jobresults.get(i));
			}
		}
		return selectedjobs;
	}
	
	
	/**
	 * Uses the same non-empty checkitem test as getSelectedJobResults, and the int count is
	 * autoboxed to Integer.
	 */
	public Integer getSelectedJobCount() {
		int selcnt = 0;
		
		for (int i = 0; i < jobresults.size(); i++) {
			if (((ImsActiveJobsItem)jobresults.get(i)).checkitem.length() > 0) {
				selcnt++;
			}
		}
		return selcnt;
	}
	
	
	/**
	 * Wraps the stored reply on every call and reads with absolute gets, so no position state is
	 * shared. Bytes are decoded with the platform default charset and trimmed, and a field running
	 * past the reply's end throws IndexOutOfBoundsException.
	 */
	private String byteBufToString(int offset, int length){
		ByteBuffer bbRespBuffer;
		byte[] ba;
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		int i;
		String sValue;
		ba = new byte [length];
		for (i=0; i<length; i++) { //get field
			ba[i] = bbRespBuffer.get(offset+i);
		}
			
		sValue = new String(ba);
		sValue = sValue.trim();
			
		return sValue;
	}
	
	
	/**
	 * Gives the getters an empty list without contacting the host.
	 */
	public void initImsActiveJobsList() {
		jobresults = new ArrayList();
		jobcounter = 0;
	}
}
