/*
 * Turns an XML report description into per-report default option strings and merges them into the
 * plugin preference store. getReportNodes walks every "report" element, asks getReportOptions for
 * its "name=value" pairs, and uses getOptionValue to pick each option's value. The result is kept
 * in optionprefs as entries of the form "reportId:opt=val,opt=val". getPreferenceDefaults returns
 * that array. checkNewReport rebuilds it, then stores a new report's defaults whole, or lets
 * checkNewOptions append only the options the stored string lacks. The document is held in a
 * static field, so every instance works on whichever document was passed last.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportDownloadPreferenceInitializer {
	
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Set by each public entry point before getReportNodes runs; being static, it is shared by all
	 * instances.
	 */
	private static Document doc;
	/**
	 * Rebuilt on each getReportNodes call; it holds one "reportId:options" entry per report that
	 * has at least one option.
	 */
	private String[] optionprefs;
	
	/**
	 * Written as a character class so the pipe is matched literally rather than as regex
	 * alternation.
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);

	public String[] getPreferenceDefaults(Document doc){
		ReportDownloadPreferenceInitializer.doc = doc;

		getReportNodes();
		
	    return optionprefs;
	}
	
	private void getReportNodes(){
		String rptid = "";
		String prefs = "";
		String options = "";
		NodeList childNodes = doc.getElementsByTagName("report"); 
		for ( int i = 0 ; i < childNodes.getLength() ; i++ ) {
			Node item = childNodes.item(i);
			String nodeName = item.getNodeName();
			if ( nodeName.equals("report")){
				NamedNodeMap atrs = item.getAttributes();
				// The report id is the first attribute in the element's attribute map, whatever
				// that attribute is named.
				rptid = atrs.item(0).getNodeValue();
				options = getReportOptions(item);
				// Reports with no options are left out entirely, so they never get a preference
				// entry.
				if ( options.length() > 0 ) prefs += rptid + ":" + options + "|";
			}
		}
		//remove last delimiter, "|"
		if (prefs.length() > 0) prefs = prefs.substring(0,prefs.length()-1);
		// The -1 limit keeps empty entries; when no report has options, prefs is "" and the array
		// holds one empty string, which checkNewReport skips because it has no ":" part.
		optionprefs = delimiterPattern.split(prefs,-1);
	}
	
	private String getReportOptions(Node node){
		String options = "";

		NodeList childNodes = node.getChildNodes(); 
        for ( int i = 0 ; i < childNodes.getLength() ; i++ ) {
            Node item = childNodes.item(i);
    		String nodeName = item.getNodeName();

    		// Only direct children are examined; other children, including whitespace text nodes,
    		// fail this name check.
    		if ( nodeName.equals("reportOption")){
				NamedNodeMap atrs = item.getAttributes();
                for ( int j = 0 ; j < atrs.getLength() ; j++ ) {
                    String atrname = atrs.item(j).getNodeName();
                    // The option name comes from the "value" attribute; options "fmt" -> "pdf" and
                    // "sort" -> "asc" give "fmt=pdf,sort=asc".
                    if ( atrname.equals("value")){
                        String option = atrs.item(j).getNodeValue();
                        String val = getOptionValue(item);
                        options += option + "=" + val + ",";
                    }
                }
    		}
        }
        //remove last delimiter, ","
        if (options.length() > 0) options = options.substring(0,options.length()-1);
		return options;
	}

	private String getOptionValue(Node node){
	    String val = "";
		NodeList childNodes = node.getChildNodes(); 
        for ( int i = 0 ; i < childNodes.getLength() ; i++ ){
            Node item = childNodes.item(i);
    		String nodeName = item.getNodeName();
    		// Each optionValue overwrites val, and the loop stops at the first one whose default
    		// attribute is "1". With values A(0), B(1), C(0) the result is B; with none flagged it
    		// is the last value; with no optionValue children it is "".
    		if ( nodeName.equals("optionValue")){
				NamedNodeMap atrs = item.getAttributes();
                Node valatr = atrs.getNamedItem("value");
                Node dfltatr = atrs.getNamedItem("default");
                val = valatr.getNodeValue();
                if ( dfltatr.getNodeValue().equals("1") ){
                	break;
                }
    		}
        }
        return val;
	}
	
	public void checkNewReport(Document doc){	

		String dfltoptions = "";
		String prefoptions = "";
		String rptid = "";
		
		ReportDownloadPreferenceInitializer.doc = doc;
		getReportNodes();
		for (int i=0;i<optionprefs.length;i++){
			// Splits "reportId:opts" into the id and the option list; an entry with no ":" yields
			// length 1 and is ignored below.
			String[] optionpref = optionprefs[i].split(":");
		    rptid = optionpref[0];
		    if ( optionpref.length > 1 ){
				dfltoptions = optionpref[1];
				// A non-empty stored string means the report was seen before, so only missing
				// options are added; otherwise the full default string is stored.
				if ( (ApaPlugin.getDefault().getPreferenceStore().getString(rptid).length()) > 0 ){
					prefoptions = ApaPlugin.getDefault().getPreferenceStore().getString(rptid);

					checkNewOptions(rptid,optionpref[1].split(","),prefoptions.split(","));
				}
				else {
					String newprefoptions = dfltoptions;
					ApaPlugin.getDefault().getPreferenceStore().setValue(rptid,newprefoptions);
					String logstr = "checkNewReport:  New report "+rptid+": "+newprefoptions;
					System.out.println("ReportDownloadPreferenceInitializer - " + logstr);
				    log.debug(logstr);
				}
		    }
		}
	}
	
	private void checkNewOptions(String rptid,String[] dfltoptions,String[] prefoptions){
			
		String dfltopt = "";
		String prefopt = "";
		String dfltval = "";
		boolean optfound = false;
		
		for (int i=0;i< dfltoptions.length;i++){
			// Name and value are split at the first "=", so a value may itself contain "=".
			dfltopt = dfltoptions[i].substring(0,dfltoptions[i].indexOf("="));
			dfltval = dfltoptions[i].substring(dfltoptions[i].indexOf("=")+1,dfltoptions[i].length());
			optfound = false;
			for (int j=0;j< prefoptions.length;j++){
				prefopt = prefoptions[j].substring(0,prefoptions[j].indexOf("="));
				// Names match case-insensitively, and a stored option keeps its user value even if
				// the default has changed.
				if ( prefopt.equalsIgnoreCase(dfltopt) ){
					optfound = true;
					break;
				}
			}
			if ( !optfound ){
				// Reads the store again on each pass so several missing options accumulate; stored
				// "fmt=pdf" with new defaults "sort=asc" and "page=1" ends as
				// "fmt=pdf,sort=asc,page=1".
				String newprefoptions = ApaPlugin.getDefault().getPreferenceStore().getString(rptid) + "," + 
				                dfltopt + "=" + dfltval ;
				ApaPlugin.getDefault().getPreferenceStore().setValue(rptid,newprefoptions);
				String logstr = "checkNewOptions:  New report "+rptid+": "+newprefoptions;
				System.out.println("ReportDownloadPreferenceInitializer - " + logstr);
			    log.debug(logstr);
			}
		}
		
	}
	
}
