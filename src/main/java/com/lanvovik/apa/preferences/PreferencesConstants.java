/*
 * Holds the lower-case values that the preference pages store and match as substrings: one set for
 * the observation sort order and one for log levels, plus comma-separated option lists and two
 * mail-report format values.
 */
package com.lanvovik.apa.preferences;

public class PreferencesConstants {

	// Different values
	public String SORTSEQ_REPORTS =			"reports";  //$NON-NLS-1$
	public String SORTSEQ_REQNUM =			"reqnum";  //$NON-NLS-1$
	public String SORTSEQ_OWNEDBY =			"ownedby";  //$NON-NLS-1$
	public String SORTSEQ_DESCRIPTION =		"description";  //$NON-NLS-1$
	public String SORTSEQ_JOBNAME  =		"jobname";  //$NON-NLS-1$
	public String SORTSEQ_DATETIME =		"datetime";  //$NON-NLS-1$
	public String SORTSEQ_SAMPLES =			"samples";  //$NON-NLS-1$
	public String SORTSEQ_STATUS =			"status";  //$NON-NLS-1$
	public String SORTSEQ_DELDAYS =			"deldays";  //$NON-NLS-1$
	/**
	 * LoggingPreferencePage looks for these inside the log4j root logger text, so "warn, file"
	 * selects warn.
	 */
	public String LOGLEVEL_OFF =				"off";
	public String LOGLEVEL_FATAL =			"fatal";
	public String LOGLEVEL_ERROR =			"error";
	public String LOGLEVEL_WARN =			"warn";
	public String LOGLEVEL_INFO =			"info";
	public String LOGLEVEL_DEBUG =			"debug";
	public String LOGLEVEL_ALL =				"all";

	public String WINDOWSMEMORY_PREFS = 	"50,64,75,100,110,128,200,225,250";
	public String CODEPAGE_PREFS = 			"IBM1047,IBM037,IBM273,IBM277,IBM278,IBM280,IBM284,IBM285,IBM297,IBM500";	// Codepages on mainframe, the first is the default
	public String MAILRPTFORMAT_IMBED = 	"imbed";
	public String MAILRPTFORMAT_ATTACH = 	"attach";

}
