/*
 * Searches the plugin's observations tree for nodes that match criteria saved in the preference
 * store, and collects one numbered ObservationsSearchItem per match. searchModel first calls
 * getSearchVars, which loads the text, the mode, the case flag and the optional date, reqnum and
 * samples ranges into fields. It then resets the counter and the results and walks the tree six
 * levels deep, from the root's children down through childLoop to child5Loop, passing each node to
 * checkNode. checkNode applies the text test chosen by searchFor, then each enabled range filter,
 * and appends matches to results. getResults returns the list from the last search.
 */
package com.lanvovik.apa.models;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.dialogs.Messages;
import com.lanvovik.apa.internal.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ObservationsSearchItems {

	private Logger log = Logger.getLogger(this.getClass());

	Constants constants = new Constants();
	public String searchText;
	public String searchFor;
	/**
	 * The search text parsed as an integer; it is null when the text is not numeric or the mode is
	 * not All, ReqNum or Samples, and checkNode then skips every numeric test.
	 */
	public Integer isearchText = null;
	public String searchTextLC;
	public Date fromDate;
	public Date toDate;
	private boolean caseSensitive;
	private boolean daterangeCheck;
	private boolean reqnumCheck;
	private boolean samplesCheck;
	private Integer fromReqnum = null;
	private Integer toReqnum = null;
	private Integer fromSamples = null;
	private Integer toSamples = null;
	/**
	 * Parses the FROMDATE and TODATE preference strings, so the date bounds have minute precision.
	 */
	final SimpleDateFormat yyyymmddhhmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	// the results of the search
	private List results;
	/**
	 * Running total of the child counts of every node the walk visits, plus the root's child
	 * count; it is reset at the start of each search.
	 */
	int modelsize = 0;
	/**
	 * Numbers matches from 1 in walk order; checkNode increments it before stamping each item.
	 */
	int counter = 0;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void loadSearchList() {
		searchModel();
	}
	
	/**
	 * Rebuilds the results from scratch on each call. Nodes deeper than six levels below the root
	 * are never checked.
	 */
	public void searchModel() {

		// Must run before the walk, because checkNode and the match helpers read only the fields
		// set here.
		getSearchVars(); // load search variables
		this.counter = 0;
		// for each matching node, add an ObservationsSearchItem to the results
		this.results = new ArrayList();
		ObservationsModel observations = ApaPlugin.getDefault().getObservationsModel();
		modelsize = observations.getChildren().size(); 
		for (int i=0; i< observations.getChildren().size(); i++) {
			ObservationsModel child = observations.getChildren().get(i);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
			if (child.getChildren().size() > 0) {
				childLoop(child);
			}
		}
	}

	private void getSearchVars() {

		this.searchText = ApaPlugin.getDefault().getPreferenceStore().getString("SEARCHTEXT");
		// Lowercased once here so that case-insensitive matching does not lowercase the search
		// text for every node.
		this.searchTextLC = this.searchText.toLowerCase();
		this.searchFor = ApaPlugin.getDefault().getPreferenceStore().getString("SEARCHFOR");
		this.caseSensitive = ApaPlugin.getDefault().getPreferenceStore().getBoolean("CASESENSITIVE");
		this.daterangeCheck = ApaPlugin.getDefault().getPreferenceStore().getBoolean("DATERANGECHECK");
		this.reqnumCheck = ApaPlugin.getDefault().getPreferenceStore().getBoolean("REQNUMCHECK");
		this.samplesCheck = ApaPlugin.getDefault().getPreferenceStore().getBoolean("SAMPLESCHECK");
		this.isearchText = null;

		// The text is parsed as a number only for modes that compare numbers. For example, "42"
		// gives 42, while "abc" leaves isearchText null and numeric tests are skipped.
		if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.All")) |
			this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.ReqNum")) |
			this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.Samples"))) 
		{
			try {
				this.isearchText = new Integer(ApaPlugin.getDefault().getPreferenceStore().getString("SEARCHTEXT"));
			} 
			catch (NumberFormatException e) {
				// string is not an integer...
			}
		}
		
		// DateTime mode searches the date range too. On a parse failure the error is logged, that
		// date stays null (that side of the range open) and the search still runs.
		this.fromDate = null;
		this.toDate = null;
		// The bounds are parsed whenever range checking is on or the mode is DateTime, because
		// both paths call matchDate.
		if (this.daterangeCheck | this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.DateTime"))) {
			try {
				this.fromDate = this.yyyymmddhhmm.parse(ApaPlugin.getDefault().getPreferenceStore().getString("FROMDATE"));
			} 
			catch (java.text.ParseException ex) {
					String logstr = "getSearchVars:  Error Parsing ObservationsSearchItems fromDate. "+ex;
					System.out.println("ObservationsSearchItems: "+logstr);
					log.error(logstr);
					ex.printStackTrace();
			}
			try {
				this.toDate = this.yyyymmddhhmm.parse(ApaPlugin.getDefault().getPreferenceStore().getString("TODATE"));
			} 
			catch (java.text.ParseException ex) {
					String logstr = "getSearchVars:  Error Parsing ObservationsSearchItems toDate. "+ex;
					System.out.println("ObservationsSearchItems: "+logstr);
					log.error(logstr);
					ex.printStackTrace();
			}
		}
		
		// An empty or non-numeric bound stays null, which leaves that side of the range open.
		this.fromReqnum = null;
		this.toReqnum = null;
		if (this.reqnumCheck) {
			try {
				// Each bound is parsed on its own, so a valid from bound with a blank to bound
				// gives a range that is closed below and open above.
				if (ApaPlugin.getDefault().getPreferenceStore().getString("FROMREQNUM") != null) {
					this.fromReqnum = new Integer(ApaPlugin.getDefault().getPreferenceStore().getString("FROMREQNUM"));
				}
			} 
			catch (NumberFormatException e) {
				
			}
			try {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("TOREQNUM") != null) {
					this.toReqnum = new Integer(ApaPlugin.getDefault().getPreferenceStore().getString("TOREQNUM"));
				}
			} 
			catch (NumberFormatException e) {
				
			}
		}
		
		// Same handling as the reqnum bounds: an unparsable value leaves that side open.
		this.fromSamples = null;
		this.toSamples = null;
		if (this.samplesCheck) {
			try {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("FROMSAMPLES") != null) {
					this.fromSamples = new Integer(ApaPlugin.getDefault().getPreferenceStore().getString("FROMSAMPLES"));
				}
			} 
			catch (NumberFormatException e) {
				
			}
			try {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("TOSAMPLES") != null) {
					this.toSamples = new Integer(ApaPlugin.getDefault().getPreferenceStore().getString("TOSAMPLES"));
				}
			} 
			catch (NumberFormatException e) {
				
			}
		}
	}
	
	/**
	 * childLoop through child4Loop are identical steps, each handing the next level to the next
	 * method; child5Loop checks its nodes without going deeper.
	 */
	private void childLoop(ObservationsModel tree) {

		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
			if (child.getChildren().size() > 0) {
				child2Loop(child);
			}
		}
	}

	private void child2Loop(ObservationsModel tree) {

		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
			if (child.getChildren().size() > 0) {
				child3Loop(child);
			}
		}
	}

	private void child3Loop(ObservationsModel tree) {

		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
			if (child.getChildren().size() > 0) {
				child4Loop(child);
			}
		}
	}

	private void child4Loop(ObservationsModel tree) {

		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
			if (child.getChildren().size() > 0) {
				child5Loop(child);
			}
		}
	}

	private void child5Loop(ObservationsModel tree) {

		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize = modelsize + child.getChildren().size();
			checkNode(child);
		}
	}

	/**
	 * Decides whether one node matches and, if it does, appends a numbered item to results;
	 * results must already exist, which searchModel ensures.
	 */
	private void checkNode(ObservationsModel node) {

		boolean additem = false;
		
		// Empty text matches every node, in any mode, including DateTime, so the date range then
		// applies only if daterangeCheck is set; the range filters below can still reject the
		// node.
		if (this.searchText.length() <= 0) {
			additem = true;
		}
		else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.All"))) {
			// In All mode the fields are tried in order and the first hit wins. Reqnum is a
			// substring test, so text "12" matches reqnum 5123, but samples needs exact equality.
			if (this.isearchText != null) {
				additem = matchString(node.reqnum.toString());
			}
			if (!additem) {
				additem = matchString(node.ownedby);
				if (!additem) {
					additem = matchString(node.description);
					if (!additem) {
						additem = matchString(node.jobname);
						if (!(additem) & (this.isearchText != null)) {
							additem = matchInteger(node.samples);
						}
						if (!additem) {
							additem = matchString(node.statusShort);
						}
					}
				}
			}
		}
		else {
			// ReqNum and Samples need numeric text. With non-numeric text, no later branch matches
			// either mode, so the node is not added.
			if (this.isearchText != null & this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.ReqNum"))) {
				additem = matchString(node.reqnum.toString());
			}
			else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.OwnedBy"))) {
				additem = matchString(node.ownedby);
			}
			else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.Description"))) {
				additem = matchString(node.description);
			}
			else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.DateTime"))) {
				// DateTime mode ignores the text and tests reqdate against the from and to dates
				// instead.
				additem = matchDate(node.reqdate);
			}
			else if (this.isearchText != null & this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.Samples"))) {
				additem = matchInteger(node.samples);
			}
			else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.JobName"))) {
				additem = matchString(node.jobname);
			}
			else if (this.searchFor.equalsIgnoreCase(Messages.getString("ObservationsSearchDialog.Status"))) {
				additem = matchString(node.statusShort);
			}
		}
		
		// check date range if enabled
		if (additem & this.daterangeCheck) {
				additem = matchDate(node.reqdate);
		}
		
		// check request number range if enabled
		if (additem & this.reqnumCheck) {
			additem = matchIntegerRange(node.reqnum, this.fromReqnum, this.toReqnum); 
		}
		
		// check samples range if enabled
		if (additem & this.samplesCheck) {
			additem = matchIntegerRange(node.samples, this.fromSamples, this.toSamples); 
		}
		
		if (additem) {
			this.counter++;
			ObservationsSearchItem item = new ObservationsSearchItem();
			item.setReqnum(node.reqnum);
			item.setDescription(node.description);
			item.setJobname(node.jobname);
			item.setCounter(this.counter);
			this.results.add(item); // add the matching request number to the results
		}
	}
	
	/**
	 * Substring test; a null field never matches. For example, text "Job" against "MYJOB1" matches
	 * when case-insensitive but not when case-sensitive.
	 */
	private boolean matchString (String itemString) {
		
        boolean matchfound = false;
        if (itemString == null) {return matchfound;}
        String itemStringLC = itemString.toLowerCase();

        if (this.caseSensitive) {
        	if (itemString.indexOf(this.searchText) >= 0) {
        		matchfound = true;
        	}
        }
        else {
        	if (itemStringLC.indexOf(this.searchTextLC) >= 0) {
        		matchfound = true;
        	}
        }
		return matchfound;
	}

	/**
	 * Both bounds are exclusive, so a reqdate equal to fromDate or toDate does not match. Bounds
	 * have minute precision, and a null bound leaves that side open.
	 */
	private boolean matchDate(Date itemDatetime) {
        boolean matchfound = false;
        if (itemDatetime == null) {return matchfound;}
        boolean inBetween = ((this.fromDate == null || this.fromDate.before(itemDatetime)) && (this.toDate == null || this.toDate.after(itemDatetime)));
        if (inBetween == true) {
        	matchfound = true;
        }
        
		return matchfound;
	}

	/**
	 * Exact equality with the parsed search text; it is false when either value is null.
	 */
	private boolean matchInteger(Integer itemInt) {
        boolean matchfound = false;
        if (itemInt == null) {return matchfound;}
        if (itemInt.equals(this.isearchText)) {
        	matchfound = true;
        }
		return matchfound;
	}

	/**
	 * Inclusive range test with open sides for null bounds. For example, from 10 to 20 accepts 10
	 * and 20 but rejects 21; with from null and to 20, it accepts any value up to 20.
	 */
	private boolean matchIntegerRange(Integer itemInt, Integer fromInt, Integer toInt) {
        boolean matchfound = false;
        boolean isBefore = false;
        boolean isAfter = false;
        
        if (itemInt == null) {return matchfound;}

        // isBefore records that the value is at or above the lower bound, and isAfter that it is
        // at or below the upper bound.
        if (fromInt != null) {
        	if (itemInt.intValue() >= fromInt.intValue()) {
        		isBefore = true;
        	}
        } 
        else {
        	isBefore = true;
        }
        
        if (toInt != null) {
        	if (itemInt.intValue() <= toInt.intValue()) {
        		isAfter = true;
        	} 
        } 
        else {
        	isAfter = true;
        }

        if (isBefore & isAfter) {
        	matchfound = true;
        }
        
		return matchfound;
	}

	/**
	 * Checks each entry of the plugin's flat observations list. Each index goes through
	 * observationId.indexOf, which gives i back unless an id repeats, in which case it finds the
	 * first entry with that id. Search variables and results must already be set.
	 */
	private void walkObservations() {

		for (int i=0; i <ApaPlugin.getDefault().observations.size(); i++) {
			checkNode(ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(ApaPlugin.getDefault().observationId.get(i))));
		}
	}

	/**
	 * Null until searchModel first runs; afterwards it holds ObservationsSearchItem objects in
	 * match order.
	 */
	public List getResults() {
		return results;
	}

}
