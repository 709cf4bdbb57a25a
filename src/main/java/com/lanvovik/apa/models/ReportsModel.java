/*
 * Node of a tree of reports, holding each report's id, name, element type, option and sort
 * preference strings with their labels, and a sticky-notes flag. The constructor stores every
 * value and links the node to the given parent, but it does not add the node to that parent's
 * child list. Callers build the tree by adding nodes to the list that getChildren returns, which
 * is the live list itself.
 */
package com.lanvovik.apa.models;

import java.util.ArrayList;
import java.util.List;

public class ReportsModel {
    /**
     * A raw list: nothing checks what is added, and getChildren returns it typed as ReportsModel.
     */
    public ArrayList child;
    public ReportsModel parent;
    public String reportid;
    /**
     * Set only by the constructor; the class has no getter or setter for it.
     */
    public int counter;
    public String elementtype;
    public String reportname;
    public String optionprefs;
    public String optionslabels;
    public String sortoptions;
    public String sortlabels;
    public boolean stickyNotes;
    
// reportsmodel holds details about the reportid to process

    public ReportsModel(int counter, String elementtype, String reportid, String reportname, String optionprefs, String optionslabels, String sortoptions, String sortlabels, boolean stickyNotes, ReportsModel parent) {
    	// Starts empty for every node; a leaf is a node whose list stays empty.
    	this.child = new ArrayList();
    	this.parent = parent;
    	this.counter = counter;
    	this.elementtype = elementtype;
        this.reportid = reportid;
        this.reportname = reportname;
    	this.optionprefs = optionprefs;
        this.optionslabels = optionslabels;
    	this.sortoptions = sortoptions;
        this.sortlabels = sortlabels;
        this.stickyNotes = stickyNotes;
    }

    /**
     * Returns the live list, so adding to or removing from it changes this node's children
     * directly.
     */
    public List<ReportsModel> getChildren() {
    	return child;
    }

    public String getElementtype() {
    	return elementtype;
    }

    public String getReportid() {
    	return reportid;
    }

    public String getReportname() {
    	return reportname;
    }

    public String getOptionPrefs() {
    	return optionprefs;
    }

    public String getOptionsLabels() {
    	return optionslabels;
    }

    public String getSortOptions() {
    	return sortoptions;
    }

    public String getSortLabels() {
    	return sortlabels;
    }

    public boolean getStickyNotes() {
    	return stickyNotes;
    }

    public void setElementtype(String elementtype) {
        this.elementtype = elementtype;
    }

    public void setReportid(String reportid) {
        this.reportid = reportid;
    }

    public void setReportname(String reportname) {
        this.reportname = reportname;
    }

    public void setOptionprefs(String optionprefs) {
        this.optionprefs = optionprefs;
    }

    public void setOptionsLabels(String optionslabels) {
        this.optionslabels = optionslabels;
    }

    public void setSortOptions(String sortoptions) {
        this.sortoptions = sortoptions;
    }

    public void setSortLabels(String sortlabels) {
        this.sortlabels = sortlabels;
    }

    public void setStickyNotes(boolean stickyNotes) {
        this.stickyNotes = stickyNotes;
    }
}
