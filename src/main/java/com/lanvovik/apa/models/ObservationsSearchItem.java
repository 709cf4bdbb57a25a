package com.lanvovik.apa.models;

/**
 * One hit of an observations search; ObservationsSearchView lists these and hands the selected one
 * to ObservationsView, which selects the observation with that reqnum.
 */
public class ObservationsSearchItem {

	public Integer reqnum;
	public String description;
	public String jobname;
	// the hit's number in the order the search found it
	public int counter;

	public Integer getReqnum() {
		return reqnum;
	}

	public void setReqnum(Integer reqnum) {
		this.reqnum = reqnum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJobname() {
		return jobname;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
