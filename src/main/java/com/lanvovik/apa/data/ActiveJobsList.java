/*
 * Fetches active jobs from the host session, decodes each fixed-layout response record into an
 * ActiveJobsItem, and tracks which jobs the user has selected. getActiveJobsList resets the
 * results, runs the remote command, then copies the jobselected flag from selectedjobs onto
 * results with the same job name and system. The SLAJE_ fields and activeJobsItem are scratch
 * state: the record loop fills them and addActiveJob reads them, so records are handled one at a
 * time. selectedjobs is public and must hold a list before getActiveJobsList, which reads its
 * size.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ActiveJobsItem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class ActiveJobsList  {

private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Kept as a field so byteBufToString can read the current response.
	 */
	byte bRespBuffer[];
	
	ActiveJobsItem activeJobsItem;
	
	/**
	 * Holds ActiveJobsItem objects in decode order.
	 */
	private List jobresults;

	/**
	 * A 1-based sequence number stamped on each item, reset to 0 on each fetch.
	 */
	private int jobcounter;
	public List selectedjobs;
	String jobname;
	String spxSystem;
	
	Constants constants = new Constants();
	
	String SLAJE_Jobname = "";
	String SLAJE_JobType = "";
	String SLAJE_JobID = "";
	String SLAJE_JobStep = "";
	String SLAJE_JobPStep = "";
	String SLAJE_ASID = "";
	String SLAJE_ASIDX = "";
	String SLAJE_CPU = "";
	String s_percent_cpu = "";
	String SLAJE_SIO = "";
	String s_percent_sio = "";
	String SLAJE_SysName = "";
	
	public ActiveJobsList() {
		
	}
	
	
	
	public void getActiveJobsList(String jobName, String spxSystem, IProgressMonitor monitor)  throws Exception {

		this.jobname = jobName;
		this.spxSystem = spxSystem;
		
		jobresults = new ArrayList();
		jobcounter = 0;
		
		getRemoteActiveJobsList(monitor);	
		
		if ( selectedjobs.size() > 0 )
			updateActiveJobsItems();
	}
	
	/**
	 * Appends ten sample items, ACS01X0 to ACS01X9 with CPU text such as "87.910". It does not
	 * reset jobresults, so that list must already exist.
	 */
	public void getLocalActiveJobsList(IProgressMonitor monitor) throws Exception {
		
		for (int i = 0; i < 10; i++) {
			activeJobsItem = new ActiveJobsItem();
			jobcounter++;
			activeJobsItem.setCheckitem("");
			activeJobsItem.setJobname("ACS01X" + Integer.toString(i));
			activeJobsItem.setJobtype("TSO");
			activeJobsItem.setJobid("TSU03003");
			activeJobsItem.setStepname("BNETPROC");
			activeJobsItem.setProcstep("PRGPROC");
			activeJobsItem.setAsid("0071");
			activeJobsItem.setAsidx("0071");
			activeJobsItem.setSystem("X235");
			activeJobsItem.setCpu("87.91" + Integer.toString(i));
			activeJobsItem.setSio("23.97" + Integer.toString(i));
			activeJobsItem.setJobSelected(false);
			activeJobsItem.setCounter(jobcounter);
			this.jobresults.add(activeJobsItem);	
		}
	}
	
	
	
	public void getRemoteActiveJobsList(IProgressMonitor monitor) throws Exception {
		 
        String command[] = new String[1];
        // For job name PAY* and system SYSA, the arguments read "PAY*,,SYSA".
        command[0] = constants.GETACTIVEJOBLIST + " " + jobname + ",," + spxSystem;
        String logstr = "ActiveJobsList: Running " + command[0];
        System.out.println(logstr);
        log.debug("ActiveJobsList: " + " getRemoteActiveJobsList,  " + logstr);
       		
        bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(command[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));

    	ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
 // Record count: a 4-byte int two bytes past the combined bnet and tcpip headers. The absolute get
 // leaves the buffer position untouched.
 int iNumber = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset+2);

 // A single record length, used as the stride for every record.
 int iLen = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset+ApaPlugin.getDefault().session.lseHeaderOffset_len);
 
 bbRespBuffer.clear();

//Start reading at the lse records
 int ilsedataPos = ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.lseHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset ;

		for (int i = 0; i < iNumber; i++) {
			// 0x3E is 62, the end of the last field (SysName at 0x36 plus 8), so a record that
			// would run past the response stops the loop before any read fails.
			if ( ilsedataPos < 0 || ilsedataPos + Integer.parseInt("3E", 16) > bRespBuffer.length ) {
				log.error("ActiveJobsList: entry " + i + " at offset " + ilsedataPos + " exceeds response length " + bRespBuffer.length);
				break;
			}
			SLAJE_Jobname = byteBufToString(ilsedataPos + Integer.parseInt("0", 16), 8);
			SLAJE_JobType = byteBufToString(ilsedataPos + Integer.parseInt("8", 16),1);
			// One-letter type codes J, S and T become JOB, STC and TSU; any other value is kept as
			// read.
			if ( SLAJE_JobType.equalsIgnoreCase("J") )
				SLAJE_JobType = "JOB";
				else 
					if ( SLAJE_JobType.equalsIgnoreCase("S") )
						SLAJE_JobType = "STC";
					else 
						if ( SLAJE_JobType.equalsIgnoreCase("T") )
							SLAJE_JobType = "TSU";
						
			SLAJE_JobID = byteBufToString(ilsedataPos + Integer.parseInt("9", 16),8);
			SLAJE_JobStep = byteBufToString(ilsedataPos + Integer.parseInt("11", 16),8);
			SLAJE_JobPStep = byteBufToString(ilsedataPos + Integer.parseInt("19", 16),8);
			SLAJE_ASID = byteBufToString(ilsedataPos + Integer.parseInt("21", 16),5);
			SLAJE_ASIDX = byteBufToString(ilsedataPos + Integer.parseInt("26", 16),4);
			SLAJE_CPU = byteBufToString(ilsedataPos + Integer.parseInt("2A", 16),5);

            //because we are dealing with percentages we will always have to move the dec two spots to the left
           // so slajeCPU = 4540 would be 45.40 percent 
			float f_percent_cpu = (Float.valueOf(SLAJE_CPU)).floatValue()/100.0F;
			s_percent_cpu = constants.decfmt3.format(f_percent_cpu);

			// SIO is 7 characters at 0x2F and is scaled by 100 like CPU, so "0012345" becomes
			// 123.45.
			SLAJE_SIO = byteBufToString(ilsedataPos + Integer.parseInt("2F", 16),7);
			float f_percent_sio = (Float.valueOf(SLAJE_SIO)).floatValue()/100.0F;
			s_percent_sio = constants.decfmt3.format(f_percent_sio);

			SLAJE_SysName = byteBufToString(ilsedataPos + Integer.parseInt("36", 16),8);

			addActiveJob();
		//Move the BNET data buffer position to the next LSE event.
		if ( iLen <= 0 )
			break;
		// With records starting at P and iLen 64, records are read at P, P+64 and P+128.
		ilsedataPos = ilsedataPos+iLen;
		}
    }

	/**
	 * Snapshots the scratch fields into a new, unselected item, so it must run after every field
	 * of the record is decoded.
	 */
	private void addActiveJob() {
		activeJobsItem = new ActiveJobsItem();
		jobcounter++;
		activeJobsItem.setCheckitem("");
		activeJobsItem.setJobname(SLAJE_Jobname);
		activeJobsItem.setJobtype(SLAJE_JobType);
		activeJobsItem.setJobid(SLAJE_JobID);
		activeJobsItem.setStepname(SLAJE_JobStep);
		activeJobsItem.setProcstep(SLAJE_JobPStep);
		activeJobsItem.setAsid(SLAJE_ASID);
		activeJobsItem.setAsidx(SLAJE_ASIDX);
		activeJobsItem.setSystem(SLAJE_SysName);
		activeJobsItem.setCpu(s_percent_cpu);
		activeJobsItem.setSio(s_percent_sio);
		activeJobsItem.setJobSelected(false);
        activeJobsItem.setCounter(jobcounter);
		this.jobresults.add(activeJobsItem);	
	}
	
    /**
     * Returns a new list of only the unselected items; the items themselves are shared with
     * jobresults.
     */
    public List getJobResults() {
    	
    	List results = new ArrayList();
    	
    	for ( int i=0; i < jobresults.size(); i++ )
    	{
    		if ( !(( (ActiveJobsItem)jobresults.get(i) ).jobselected) )
    			results.add( jobresults.get(i) );
    	}
    	
		return results;
	}
   
    public List getSelectedJobResults() {
    	
		return selectedjobs;
	}
    
    /**
     * For each selected job, only the first result with the same name and system takes its flag;
     * the break skips any later duplicates.
     */
    private void updateActiveJobsItems() {

    	for ( int i=0; i < selectedjobs.size(); i++ ) {
    		
    		for ( int j=0; j < jobresults.size(); j++ ) {
   		
	    		if ( ((ActiveJobsItem)jobresults.get(j)).jobname.equals( ((ActiveJobsItem)selectedjobs.get(i)).jobname) &
	    			((ActiveJobsItem)jobresults.get(j)).system.equals( ((ActiveJobsItem)selectedjobs.get(i)).system)) {
	    			
	    			((ActiveJobsItem)jobresults.get(j)).jobselected = ((ActiveJobsItem)selectedjobs.get(i)).jobselected;
	        		break;
	    		}
    		}
    	}
    	
	}
    
    /**
     * Clears jobselected on the first result matching name and system.
     */
    private void updateActiveJobsItem(ActiveJobsItem selecteditem, String checked) {
    	
    	for ( int j=0; j < jobresults.size(); j++ ) {
	   		
    		if ( ((ActiveJobsItem)jobresults.get(j)).jobname.equals( selecteditem.jobname) &
	    			((ActiveJobsItem)jobresults.get(j)).system.equals( selecteditem.system)) {
	   			
    			((ActiveJobsItem)jobresults.get(j)).jobselected = false;
    			break;
    		}
    	}
    	
	}
    
	/**
	 * Entries already in the list that match on name and system get jobselected set to true; the
	 * item is added only when none matches.
	 */
	public void addSelectedJob(ActiveJobsItem item) {

    	ActiveJobsItem selecteditem;
    	boolean itemfound = false;
 
    	// The loop has no break, so every selected entry that matches is marked, not just the
    	// first.
    	for ( int i=0; i < selectedjobs.size(); i++ ) {
    		
    		selecteditem = (ActiveJobsItem)selectedjobs.get(i);
    		
    		if ( item.jobname.equals(selecteditem.jobname) & item.system.equals(selecteditem.system)) {
    			selecteditem.jobselected=true;
    			itemfound = true;
    		}
    	}

    	if (!itemfound)
    		selectedjobs.add(item);
	}

	
	/**
	 * Unchecks the item in the results first, then removes only the first matching entry from
	 * selectedjobs.
	 */
	public void removeSelectedJob(ActiveJobsItem item) {
		
    	ActiveJobsItem selecteditem;

		//mark the unchecked item in the master results list
		updateActiveJobsItem(item, "");
    	
    	for ( int i=0; i < selectedjobs.size(); i++ ) {
    		
    		selecteditem = (ActiveJobsItem)selectedjobs.get(i);
    		if ( item.jobname.equals(selecteditem.jobname) & item.system.equals(selecteditem.system)) {
    			selectedjobs.remove(i);
    			break;
    		}
    	}

	}
	
	// marks the first matching job as selected and adds it to the selected list,
	// only while no job has been selected yet
	public void setCheckedItem(String jobname, String spxSystem) {
		
		for ( int i = 0; i< jobresults.size(); i++ ) {
			// Skips every item once any job is selected. It also skips a name match when the
			// system filter is non-empty, not ALL and different; for PAY01 on SYSB with results
			// PAY01/SYSA then PAY01/SYSB, the second is marked.
			if (selectedjobs.size() > 0  ||
				(((ActiveJobsItem)jobresults.get(i)).jobname.equals(jobname) && ((spxSystem.length() > 0) & (!spxSystem.equalsIgnoreCase("ALL")) &
					!(((ActiveJobsItem)jobresults.get(i)).system.equals(spxSystem))))
				)
				continue;
			
			if (( (ActiveJobsItem)jobresults.get(i) ).jobname.equals(jobname)) {
			
				// save the first one we find
				if (!((( (ActiveJobsItem)jobresults.get(i) ).jobselected))) {
					(( (ActiveJobsItem)jobresults.get(i) )).jobselected=true;
					addSelectedJob(( (ActiveJobsItem)jobresults.get(i) ));
				}
				break;
			}
		}
	}
	
	/**
	 * Returns "" when nothing is selected.
	 */
	public String getJobName() {
		
		String jobname = "";
		// get the jobname from the first item in the selected list
		if ( selectedjobs.size() > 0 )
			jobname = ((ActiveJobsItem)selectedjobs.get(0)).jobname;

    	return jobname;
	}
	
	/**
	 * Copies length bytes from an absolute offset, decodes them with the platform default charset
	 * and trims padding; an offset past the buffer throws IndexOutOfBoundsException.
	 */
	private String byteBufToString(int offset,int length)
	{
		ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		byte[] ba=new byte[length];
		
		for (int j=0;j<length;j++) {
			ba[j]=bbRespBuffer.get(offset+j);
		}
		String sValue = new String(ba).trim();
		return sValue;
	}
	
	
}
