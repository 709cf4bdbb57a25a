/*
 * Builds an in-memory list of ScheduleItem entries for a start time and its repeats, and skips
 * times already present. Callers set the start date text, repeat count, interval and interval type
 * through the setters, then call addScheduleItems. Each new item is marked for adding and gets the
 * pending-add status text. getDupsFound reports whether the last run hit a time already flagged
 * for adding, and getSchedResults exposes the list itself.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ScheduleItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ScheduleList {
	
	private Logger log = Logger.getLogger(this.getClass());

	Constants				constants = new Constants();
	ScheduleItem			scheduleItem;
	private List 			schedresults;
	private int				schedcounter;
	private String			schdDate;
	private int				repeatTimes;
	private int				repeatInterval;
	private String			intervalType;
	/**
	 * Milliseconds per minute and per day. The interval is cast to long before multiplying because
	 * 30 days is 2,592,000,000 ms, which is past the int maximum.
	 */
	int						min = (60 * 1000);
	int						day = (60 * 60 * 24 * 1000);
	String					STATUS_PENDINGADD = Messages.getString("ScheduleList.PendingAdd");
	boolean					dupsfound = false;
	
	public ScheduleList() {
		schedresults = new ArrayList();	
	}
	
	/**  
	  * addScheduleItems - add list ScheduleItem(s) to List
	  */ 
	public void addScheduleItems() {
		
		dupsfound = false;
		Date 	dschedDate;
		long	litemdate;
		
		try {
			dschedDate = constants.yyyymmddhhmm2.parse(schdDate);
			// A repeat count of zero still schedules the start time once. A negative count also
			// yields only that one item, because the decrement below is skipped and the loop never
			// runs.
			if (repeatTimes == 0)
				repeatTimes = 1;
			addItem(dschedDate,STATUS_PENDINGADD);
			// This changes the field itself, so setRepeatTimes must be called again before another
			// run to get the same count. Example: repeatTimes 3, repeatInterval 15 and type
			// minutes give items at start, start+15 and start+30.
			if (repeatTimes > 0)
				repeatTimes = repeatTimes - 1; // for loop will use to count entries 
				
				for (int i=0; i < repeatTimes; i++) {
					// Any interval type other than exactly "minutes" is treated as days.
					if (intervalType.equals("minutes"))
						litemdate = dschedDate.getTime() + ((long) repeatInterval * min);
					else
						litemdate = dschedDate.getTime() + ((long) repeatInterval * day);	
					// The round trip through the same formatter gives each later date only the
					// precision that formatter keeps, so it compares equal in chkDupItems to a
					// date parsed from matching text.
					dschedDate = constants.yyyymmddhhmm2.parse(constants.yyyymmddhhmm2.format(litemdate));
					addItem(dschedDate,STATUS_PENDINGADD);
				}
		 } catch (ParseException ex) {
			String logstr = "addScheduleItems: schdDate: "+schdDate+" : Error Parsing Date "+ex;
			System.out.println("ScheduleList - "+logstr);
			log.error(logstr);
			ex.printStackTrace();
		 }
		return;
	}
	
	public void addItem(Date dschedDate, String schedStatus) {
		
		String itemaction = "";
		itemaction = chkDupItems(dschedDate);
		if (itemaction.equals("add"))	{
			scheduleItem = new ScheduleItem();
			scheduleItem.setCheckitem("");
			scheduleItem.setAddtosched(true);
			scheduleItem.setDatetime(dschedDate);
			scheduleItem.setStatus(schedStatus);       
			schedresults.add(scheduleItem);
		}
		return;
	}
	
	public String chkDupItems(Date currdatetime) { 
		// Returns "add" when no item has this time, and "dup" as soon as a matching item is
		// already flagged for adding. It returns "changed" after flagging an unflagged match, and
		// the scan then continues, so a later flagged match still gives "dup". Only "add" makes
		// addItem create a new item.
		String itemaction = "add";
		for (int  i = 0; i < schedresults.size(); i++) {
		    if (((ScheduleItem) schedresults.get(i)).getDatetime().equals(currdatetime)) {
		    	if (((ScheduleItem) schedresults.get(i)).getAddtosched())
		    		{
		    		itemaction = "dup";
		    		dupsfound = true;
		    		return itemaction;
		    		}
		    		else
		    		{
		    		((ScheduleItem) schedresults.get(i)).setAddtosched(true);
		    		itemaction = "changed";
		    		}
		    		
		    }
		  }
		return itemaction;
	}
	public int getSchedCounter() {
        return schedcounter;
    }	
	public List getSchedResults() {
        return schedresults;
    }	
 	public boolean getDupsFound() {
        return dupsfound;
    }	
	public void setSchdDate(String schdDate) {
		this.schdDate = schdDate;
	}

	public void setRepeatTimes(String repeatTimes) {
		// Empty text means one occurrence. Non-numeric text throws NumberFormatException.
		if(repeatTimes.length() <= 0) {
			this.repeatTimes = 1;
		}
		else {
			this.repeatTimes = new Integer(repeatTimes);
		}
	}

	public void setRepeatInterval(String repeatInterval) {
		// Empty text gives a zero interval, so every repeat falls on the start time and is
		// reported as a duplicate.
		if(repeatInterval.length() <= 0) {
			this.repeatInterval = 0;
		}
		else {
			this.repeatInterval = new Integer(repeatInterval);
		}
	}

	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}
	

}
