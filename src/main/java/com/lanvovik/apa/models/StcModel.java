/*
 * Tree node for one stcid entry, holding job, sysplex group, system, version, start date and time,
 * dataset high-level qualifier, model level, a remote flag, and links to its parent and children.
 * The constructor also copies five of these values into a property map under display keys; later
 * setters change only the fields, so the map keeps the constructor values. toString builds a
 * dotted path from the counters of the node and its ancestors.
 */
package com.lanvovik.apa.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StcModel {

    public ArrayList<StcModel> child;
    public StcModel parent;
    public int counter;
	public String stcid;
    public String jobname;
	public String spxgname;
	public String systemname;
	public String version;
	public String dtstart;
	public String tmstart;
	public String dsnhlq;
	public String modellevel;
	public boolean isRemoteStc=false;
	
	/**
	 * Created on first setProperty call; access to it goes through synchronized methods.
	 */
	private Map<String, Serializable> properties;

    public StcModel(int counter, String stcid, String jobname, String spxgname, String systemname, String version, String dtstart, String tmstart, String dsnhlq, String modellevel, boolean isRemoteStc, StcModel parent) {
    	this.child = new ArrayList<StcModel>();
    	this.parent = parent;
    	this.counter = counter;
        this.stcid = stcid;
        this.jobname = jobname;
        this.spxgname = spxgname;
		this.systemname = systemname;
		this.version = version;
		this.dtstart = dtstart;
		this.tmstart = tmstart;
		this.dsnhlq = dsnhlq;
		this.modellevel = modellevel;
        this.isRemoteStc = isRemoteStc;
        
        this.setProperty("Version", version);
        this.setProperty("Job", jobname);
        // Joins the two start parts with a space; a null part appears as the text "null".
        this.setProperty("Started", dtstart + " " + tmstart);
        this.setProperty("DSN HLQ", dsnhlq);
        this.setProperty("Sysplex", spxgname);
        
    }

    /**
     * This returns the item No formatted in a string.
     */
	public String toString() {
        String rv= "Item ";
        // Recurses up to the root, so a root with counter 1 and its child with counter 3 give
        // "Item 1" and "Item 1.3".
        if (parent!=null) rv=parent.toString()+".";
        rv+=counter;
        return rv;
    }
    /**
     * This returns the children as a Model in a list.
     */
    public List<StcModel> getChildren() {
    	return child;
    }
  
    /**
     * This returns the stcid relating to this node.
     */
    public String getStcid() {
    	return stcid;
    }

    public String getJobname() {
        return jobname;
    }

    public String getSpxgname() {
        return spxgname;
    }

    public String getSystemname() {
        return systemname;
    }
    
    public boolean getIsRemoteStc() {
    	return isRemoteStc;
    }
    
    public void setStcid(String stcid) {
        this.stcid = stcid;
    }
    
    public void setJobname(String jobname) {
        this.jobname = jobname;
    }
    
    public void setSpxgname(String spxgname) {
        this.spxgname = spxgname;
    }
    
    public void setSystemname(String systemname) {
        this.systemname = systemname;
    }
       
    public void setIsRemoteStc(boolean isRemoteStc) {
        this.isRemoteStc = isRemoteStc;
    }
    
    /**
     * Returns a copy, so callers cannot change the stored map; with no properties it returns the
     * immutable empty map.
     */
    public synchronized Map<String, Serializable> getProperties() {
        if (properties==null) return Collections.emptyMap();
        return new HashMap<String,Serializable>(properties);
    }
    
    public synchronized void setProperty(String key, Serializable value) {
        if (properties==null) properties=new HashMap<String,Serializable>();
        properties.put(key,value);
    }
}
