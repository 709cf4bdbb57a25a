package com.lanvovik.apa.models;

/**
 * One row of the IMS active jobs list (GETACTIVEJOBLISTFORIMS). A non-empty checkitem marks a
 * selected row.
 */
public class ImsActiveJobsItem {

	public int counter;
	public String checkitem = "";
	public String jobname = "";
	public String jobtype = "";
	public String jobid = "";
	public String stepname = "";
	public String procstep = "";
	public String asid = "";
	public String asidx = "";
	public String system = "";
	public String imsid = "";
	public String cpu = "";
	public String sio = "";

	public String getCheckitem() {
		return checkitem;
	}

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

	public String getImsId() {
		return imsid;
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

	public void setImsId(String imsid) {
		this.imsid = imsid;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public void setSio(String sio) {
		this.sio = sio;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}
}
