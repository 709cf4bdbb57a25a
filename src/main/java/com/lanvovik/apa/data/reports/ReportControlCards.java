/*
 * Builds the control-card text for report conversion as a string of carriage-return-terminated
 * cards in cazctl, with their count in cazctlcnt. Callers set the public fields (data set names,
 * lcmdopt, rptformat, obsReqnum and the flags) and then call buildControlCards. That method resets
 * both outputs and appends PROFILE input cards, then SECTION cards taken either from one report
 * model or from every report in the plugin's reports document, then optional SETIVAR and SECTDETL
 * cards, and last one CONVERT card. While walking the reports document it also writes each
 * report's options to a file.
 */
package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.VersionCompatibility;
import com.lanvovik.apa.models.ReportsModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReportControlCards {

	private Logger log = Logger.getLogger(this.getClass());
	private Constants constants = new Constants();
	VersionCompatibility compat = new VersionCompatibility();
	
	/**
	 * obsReqnum becomes one directory level in the path that persistReportOptions writes.
	 */
	public int obsReqnum = 0;
	public String obsDsname = "";
	public String lcmdopt = "";
	public String rptformat = "";
	public List<String> cicsmassdsns = new ArrayList<String>();
	public List<String> variancedsns = new ArrayList<String>();
	public String cazctl = "";
	/**
	 * Every append to cazctl adds one to this count, so the two stay in step.
	 */
	public Integer cazctlcnt = 0;
	public boolean wasServantSampling = false;
	public String wasServantObsDsname = "";
	public boolean importedObservation = false;
	String cazctlLang = "";
	/**
	 * The observation PROFILE card and the WAS servant cards are emitted only when the cookie
	 * equals this value.
	 */
	String cookieDefault = "00000000";
	/**
	 * A regex character class that matches a literal '|', used to split the spmSettings
	 * preference.
	 */
	String styleDelimiter1 =  "[|]";
    Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);
	
    List<String> excludedRpts = new ArrayList<String>();
    
    public ReportControlCards()
	{		
		cazctlLang = Messages.getString("ObservationReports.CazctlLang");	    	
	}
	
	/**
	 * detailoffset is either empty or "itag;dspoffset". A non-empty value without ';' makes
	 * offsetArr[1] throw, and cookie must not be null.
	 */
	public void buildControlCards(String rptid, String detailoffset, String cookie)
	{
	    String itag = "";
	    String dspoffset = "";
	    
		cazctlcnt = 0;
		cazctl = "";
		
		if (detailoffset.length() > 0)
		{
			String[] offsetArr = detailoffset.split(";");
			itag = offsetArr[0];
			dspoffset = offsetArr[1];
		}
		
		// Card order is variance PROFILEs, then the observation PROFILE, then CICS PROFILEs, then
		// the WAS cards. For example, two variance data sets and the default cookie give two
		// TAGGED cards followed by the observation card, so cazctlcnt is 3.
		if (variancedsns.size() > 0)
		{		
			for (int i = 0; i < variancedsns.size(); i++)
			{
				cazctl = cazctl + "PROFILE 01 INPUTDSN=" + variancedsns.get(i) + " TYPE=TAGGED\r";
				cazctlcnt++;
			}
		}
		
		if (cookie.equals(cookieDefault))
		{
			cazctl = cazctl + "PROFILE 01 INPUTDSN=" + obsDsname + "\r";
			cazctlcnt++;
		}

		if (cicsmassdsns.size() > 0)
		{		
			for (int i = 0; i < cicsmassdsns.size(); i++)
			{
				cazctl = cazctl + "PROFILE 01 INPUTDSN=" + cicsmassdsns.get(i) + " TYPE=TAGGED\r";
				cazctlcnt++;
			}				
		}
		
		if ( !importedObservation ) {
			if ( wasServantSampling == true && cookie.equals(cookieDefault)) { 
		        cazctl += "TYPE=(TAGGED,WASS)\r";
		        cazctlcnt++;
		        cazctl +="PROFILE 01 INPUTDSN=" + wasServantObsDsname + "\r";
		        cazctlcnt++;     
			}
		}

		// When rptid is given, only that model's options are used. Otherwise all reports are
		// walked, and the exclusion list is reloaded first so that preference changes take effect
		// on each call.
		if (rptid.length() > 0) 
		{		
			buildModelReportCards(rptid);
		}
		else {
			
			loadExcludedRptsList();
			buildReportCards();
		}
		
		/*
		 * If we have an active dataspace, use it for subsequent convert calls
		 */				
		if (itag.length() > 0) {
			if ( itag.length() > 0 ) {
	    		
	        	// SETIVAR cards are added only for lcmdopt "p" or "++", and they go before the
	        	// SECTDETL card.
	        	if (this.lcmdopt.equals("p") | this.lcmdopt.equals("++") ) {
	        		buildIVars();
	        	}

	          cazctl = cazctl + "SECTDETL ITAG=" + itag + " DSPOFF=" + dspoffset;
	          if (this.lcmdopt.length() > 0) {
	        	  cazctl = cazctl + " LCMD=" + this.lcmdopt;
	          }		
			  cazctl +=  " \r";
	          cazctlcnt++;
	        }
		}

		String ctlLang = cazctlLang;
        
		// XML reports are always converted in English
		if (this.rptformat.equals("XML")) {
		  ctlLang = "ENU";
		}
		// The CONVERT card always comes last; for example, format HTML with language ENU gives
		// "CONVERT Format=HTML DDNAME=$ LANG=ENU \r".
		cazctl = cazctl + "CONVERT Format=" + this.rptformat + " DDNAME=$ LANG=" + ctlLang +" \r";        
        cazctlcnt++;
	}
	
	/**
	 * A split limit of -1 keeps trailing empty settings. For example, "A|P01SW03 1" gives "SETIVAR
	 * VAR=(A) ", " VAR=(P01SW03''1) " and the copy " VAR=(P03SW03''1) ", which adds three to the
	 * count.
	 */
	private void buildIVars(){
		    	String ivar = " VAR=(";
		    	String spmSetting= "";
		    	String spmDwarfSetting = "";
		    	String[] spmSettings = styleDelimiterPattern.split(ApaPlugin.getDefault().getPreferenceStore().getString("spmSettings"),-1);		    	
		  
		    	cazctl = cazctl + "SETIVAR" +   ivar + spmSettings[0] + ")" + " \r";
		    	cazctlcnt++;
		    	for (int i=1; i< spmSettings.length;i++)
		    	{
		    		spmSetting = spmSettings[i];
		    		spmSetting = spmSetting.replace(" ", "''");
		    		cazctl = cazctl + ivar + spmSetting + ")" + " \r";
		    		cazctlcnt++;
		    		boolean dwarfVariableSetting    = spmSetting.indexOf("P01SW03") >=0 | spmSetting.indexOf("P01SW04") >=0 | spmSetting.indexOf("P01SW06") >=0;
		    		if (dwarfVariableSetting)
		    		{
		    			spmDwarfSetting = spmSetting.replace("P01SW", "P03SW");
		    			
			    		cazctl = cazctl + ivar + spmDwarfSetting + ")" + " \r";
			    		cazctlcnt++;
			      		
		    		}			    		
		    	}
	}

	private void loadExcludedRptsList()
	{
		
		// An empty preference still yields one empty entry, because splitting "" returns [""].
		String[] rpts = ApaPlugin.getDefault().getPreferenceStore().getString("excludedRpts").split(",");

		excludedRpts.clear();
		for (int i = 0; i < rpts.length; i++)
		{
			excludedRpts.add(rpts[i]);
		}
	}
	
	
	private void buildReportCards()
	{
		Node reportNode = null;
		Node headerNode = null;
		String rptid = "";
		String section = "";
		String nodeName = "";
		NamedNodeMap atrs  = null;
		
		NodeList reportNodes = ApaPlugin.getDefault().reportsdoc.getElementsByTagName("report");
		
		for (int i=0; i < reportNodes.getLength(); i++)
		{
			reportNode = reportNodes.item(i);
			nodeName = reportNode.getNodeName();
			headerNode = reportNode.getParentNode();
			
			atrs = headerNode.getAttributes();
			for (int j = 0; j < atrs.getLength(); j++)
			{
				Attr attr = (Attr) atrs.item(j);
				if (attr.getNodeName().equals("id"))
				{
					section = atrs.item(j).getNodeValue();
					break;
				}
			}
			
			// WAS section is skipped unless WAS support is enabled
			if (section.equalsIgnoreCase("B") & !compat.chkWasEnabled()){
				continue;
			}
			
			if (nodeName.equals("report"))
			{
				atrs = reportNode.getAttributes();
				// The report id is taken from the first attribute of the report element.
				rptid = atrs.item(0).getNodeValue();
				
				// A report needs the compatibility check to pass and neither its id nor its
				// section to be excluded. With variance or CICS data sets present, only section V
				// (variance) or section X (CICS) reports get cards. Otherwise every section except
				// V and X does.
				if (compat.chkReportControlCards(rptid)
						&& !( excludedRpts.indexOf(rptid) >= 0 | excludedRpts.indexOf(section) >= 0 ))
				{		
					if (variancedsns.size() > 0 | cicsmassdsns.size() > 0)
					{
						
						if (variancedsns.size() > 0 & section.equalsIgnoreCase("V"))
						{
							buildOptionsCards(rptid);
						}
						else if (cicsmassdsns.size() > 0 & section.equalsIgnoreCase("X"))
						{
							buildOptionsCards(rptid);
						}							
					}
					else if (!(section.equalsIgnoreCase("V") | section.equalsIgnoreCase("X")))
					{
						buildOptionsCards(rptid);
					}
				}				
				// Options are written for every report element that reaches this point, whether or
				// not cards were built for it.
				persistReportOptions(rptid,"properties");
			}
		}	
	}
	
	
	/**
	 * The first accepted option carries "SECTION rptid", and later ones start with eleven blanks.
	 * For example, options "A,B" give "SECTION R01 A" and "           B". With no preference
	 * value, a single bare SECTION card is added; if every option is rejected, no card is added.
	 */
	private void buildOptionsCards(String rptid)
	{
		String blanksection = "           ";
		String rptsection = "SECTION " + rptid;
		
		if (ApaPlugin.getDefault().getPreferenceStore().getString(rptid).length() > 0)
		{	
			String[] options = ApaPlugin.getDefault().getPreferenceStore().getString(rptid).split(",");
				
			for (int i = 0; i < options.length; i++)
			{
				if (compat.chkReportOptions(rptid, options[i]))
				{
					cazctl =cazctl + rptsection + " " + options[i] + "\r";
					cazctlcnt++;
					rptsection = blanksection;
				}
			}

			return;
			
		}

		cazctl = cazctl + rptsection + " " + "\r";
		cazctlcnt++;		
	}
	
	private void buildModelReportCards(String rptid)
	{
        // The model is found by rptid's position in reportId; an unknown id gives -1 and get
        // throws.
        ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(rptid));

		String blanksection = "           ";
		String rptsection = "SECTION " + rptid;
		
		String[] options = report.optionprefs.split(",");
			
		for (int i = 0; i < options.length; i++)
		{
			if (options[i].length() > 0)
			{
				if (compat.chkReportOptions(rptid, options[i]))
				{
					cazctl = cazctl + rptsection + " " + options[i] + "\r";
					cazctlcnt++;
					rptsection = blanksection;
				}
			}
			else
			{
				// An empty optionprefs splits into [""], so it yields one bare SECTION card. After
				// an accepted option, an empty entry yields a card of blanks only.
				cazctl = cazctl + rptsection + " " + "\r";			
				cazctlcnt++;
			}
		}
	}

public void persistReportOptions(String rptid, String src)
{

	BufferedWriter outOptions = null;
    String optionsFName = "";
    String rptoptions = "";
    
	  try
      {
		// The file goes to apaDataPath/apaReports/activeStc/obsReqnum/locale/rptid-options.txt.
		// Missing directories are created, and an existing file is replaced with the UTF-8 text.
		optionsFName = "apaReports" + File.separator + 
				    ApaPlugin.getDefault().activeStc + File.separator +
			        obsReqnum + File.separator + 
			        Platform.getNL() + 
			        File.separator + rptid + "-options.txt";
		File optionsFile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), optionsFName);
		
		
		optionsFile.getParentFile().mkdirs();
		
		outOptions = new BufferedWriter(new OutputStreamWriter(
				 new FileOutputStream(optionsFile),"UTF-8"));
		// "model" reads the report model's optionprefs, and any other src reads the preference
		// stored under rptid.
		if (src.equals("model"))
		{		
	        ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(rptid));
	        rptoptions = report.optionprefs;
	        if (rptoptions.length() > 0)
	        {
	           rptoptions = rptoptions.substring(0, rptoptions.length());
	        }
	        report = null;
		}
		else
		{
		    rptoptions = ApaPlugin.getDefault().getPreferenceStore().getString(rptid);
		}
		
		outOptions.write(rptoptions);
        outOptions.flush();
        outOptions.close();
        
	     optionsFile = null;
	     
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
			String logstr = "persistReportOptions: Exception persisting z/OS dataspace "
					+ optionsFName + ". " + e;
			System.out.println("ReportControlCards " + logstr);
			log.error(logstr);
		}
 }

}
