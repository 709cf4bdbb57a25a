/*
 * Plain holder with a setter for every field; getters cover the text fields from jobname through
 * sio except asid, and checkitem is read through the IMS subclass.
 */
package com.lanvovik.apa.models;

/**
 * One row of the active jobs list (GETACTIVEJOBLIST). jobselected marks a row the user picked.
 */
public class ActiveJobsItem {

	/**
	 * Defaults to 0 until setCounter is called; nothing here keeps it unique.
	 */
	public int counter;
	/**
	 * The string fields start as "", so their getters return "" rather than null unless a setter
	 * was handed null.
	 */
	public String checkitem = "";
	public String jobname = "";
	public String jobtype = "";
	public String jobid = "";
	public String stepname = "";
	public String procstep = "";
	public String asid = "";
	/**
	 * Kept next to asid; only this one has a getter here.
	 */
	public String asidx = "";
	public String system = "";
	public String cpu = "";
	public String sio = "";
	/**
	 * False until setJobSelected(true) is called.
	 */
	public boolean jobselected;

	public String getJobname() {
		return jobname;
	}

	public String getJobtype() {
		return jobtype;
	}

	public String getJobid() {
		return jobid;
	}

	public String getStepname() {
		return stepname;
	}

	public String getProcstep() {
		return procstep;
	}

	public String getAsidx() {
		return asidx;
	}

	public String getSystem() {
		return system;
	}

	public String getCpu() {
		return cpu;
	}

	public String getSio() {
		return sio;
	}

	public void setCheckitem(String checkitem) {
		this.checkitem = checkitem;
	}

	public void setJobname(String jobname) {
		this.jobname = jobname;
	}

	public void setJobtype(String jobtype) {
		this.jobtype = jobtype;
	}

	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	public void setStepname(String stepname) {
		this.stepname = stepname;
	}

	public void setProcstep(String procstep) {
		this.procstep = procstep;
	}

	public void setAsid(String asid) {
		this.asid = asid;
	}

	public void setAsidx(String asidx) {
		this.asidx = asidx;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setSio(String sio) {
		this.sio = sio;
	}

	public void setJobSelected(boolean jobselected) {
		this.jobselected = jobselected;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
