package com.lanvovik.apa.models;

/**
 * One row of the IMS active jobs list (GETACTIVEJOBLISTFORIMS): an active job with its IMS id. A
 * non-empty checkitem marks a selected row.
 */
public class ImsActiveJobsItem extends ActiveJobsItem {

	public String imsid = "";

	public String getCheckitem() {
		return checkitem;
	}

	public String getImsId() {
		return imsid;
	}

	public void setImsId(String imsid) {
		this.imsid = imsid;
	}
}
