package com.lanvovik.apa.models;

import java.util.Date;

/**
 * One scheduled date of an observation (ScheduleList). addtosched marks a date to be sent.
 */
public class ScheduleItem {

	public String checkitem = "";
	public boolean addtosched;
	public Date datetime;
	public String status = "";

	public void setCheckitem(String checkitem) {
		this.checkitem = checkitem;
	}

	public boolean getAddtosched() {
		return addtosched;
	}

	public void setAddtosched(boolean addtosched) {
		this.addtosched = addtosched;
	}

	public Date getDatetime() {
		return datetime;
	}

	public void setDatetime(Date datetime) {
		this.datetime = datetime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
