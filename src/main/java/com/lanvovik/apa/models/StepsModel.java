/*
 * Row data for one step: number, program, step name and proc step, plus a counter and an item
 * string that starts empty. The five validity flags start true and are public, so other code can
 * clear them to mark a field as invalid.
 */
package com.lanvovik.apa.models;

public class StepsModel {

	public int counter;
	public String item;
	public String stepno;
	public String program;
	public String stepname;
	public String procstep;
	/**
	 * stepValid and each per-field flag start true, so a new step counts as valid until some
	 * caller clears a flag.
	 */
	public boolean stepValid = true;
	public boolean stepnoValid = true;
	public boolean programValid = true;
	public boolean stepnameValid = true;
	public boolean procstepValid = true;
	
	// stepsmodel holds details about the steps created
	
    public StepsModel(int counter, String stepno, String program, String stepname, String procstep) {
        super();
        this.counter = counter;
        this.item = "";
        this.stepno = stepno;
        this.program = program;
        this.stepname = stepname;
        this.procstep = procstep;
    }

    public String getItem() {
        return item;
    }

    public String getStepno() {
        return stepno;
    }
    
    public String getProgram() {
        return program;
    }

    public String getStepname() {
        return stepname;
    }

    public String getProcstep() {
        return procstep;
    }
}
