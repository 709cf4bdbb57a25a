/*
 * Gathers the request actions, host command names, formats, colours and extractor tables that
 * other classes read from a Constants object they create. Every member is an instance field, so
 * each new Constants builds its own DecimalFormat, SimpleDateFormat and Color objects and looks
 * its extractor descriptions up in the internal Messages bundle while it is constructed.
 */
package com.lanvovik.apa.internal;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.eclipse.swt.graphics.Color;

/**
 * Values shared by the program: request actions, host commands, number and date formats, colours
 * and the extractor tables. The three extractor arrays are read with one index and keep the same
 * order and length.
 */
public class Constants {

	/**
	 * Plain public instance fields rather than static constants, so they are read through an
	 * instance and any holder of it can reassign them.
	 */
	public String ACTION_NEW = "NEW";
	public String ACTION_TNEW = "TNEW";
	public String ACTION_MULTINEW = "MULTINEW";
	public String ACTION_SUB = "SUB";
	public String ACTION_MODIFY = "MODIFY";
	public String ACTION_TMODIFY = "TMODIFY";
	public String ACTION_TRIGMODIFY = "TRIGMODIFY";
	public String ACTION_TRIGGER = "TRIGGER";
	public String ACTION_KEEP = "KEEP";
	public String ACTION_DELETE = "DELETE";
	public String ACTION_CANCEL = "CANCEL";
	public String ACTION_EXPORT = "EXPORT";
	public String ACTION_IMPORT = "IMPORT";
	public String ACTION_DOWNLOAD = "DOWNLOAD";

	public String GETACTIVEJOBLIST = "GETACTIVEJOBLIST";
	public String GETDATASETLIST = "GETDATASETLIST";

	// model level of the system node of the STC tree
	public String SYSTEM = "SYSTEM";

	public int FONT_NORMAL = 8;
	public int FONT_LARGE = 10;

	// request numbers are shown and sent with leading zeroes
	public DecimalFormat decfmt = new DecimalFormat("#0");
	/**
	 * Pads to at least four digits and never cuts a longer number: 7 gives "0007", 12345 gives
	 * "12345".
	 */
	public DecimalFormat decfmt2 = new DecimalFormat("0000");
	/**
	 * Always two decimals and no grouping separator, rounding half-even by default: 1234.5 gives
	 * "1234.50", 0.125 gives "0.12".
	 */
	public DecimalFormat decfmt3 = new DecimalFormat("##0.00");
	/**
	 * No decimals, rounded half-even: 2.5 gives "2" and 3.5 gives "4".
	 */
	public DecimalFormat decfmt4 = new DecimalFormat("#0");
	public DecimalFormat decfmt5 = new DecimalFormat("#0");
	public SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd");
	public SimpleDateFormat yyyymmddhhmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SimpleDateFormat yyyymmddhhmm2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Twelve digits with no separators and the hour on the 24-hour clock, so such strings sort in
	 * time order.
	 */
	public SimpleDateFormat yyyymmddhhmm3 = new SimpleDateFormat("yyyyMMddHHmm");

	public Color COLOR_RED = new Color(255, 0, 0);
	public Color COLOR_DELDAYS_GREEN = new Color(0, 128, 0);
	public Color COLOR_DELDAYS_YELLOW = new Color(204, 153, 0);
	public Color COLOR_ALT_ROW_GREEN = new Color(234, 246, 234);

	public String EXTRACTORTYPE_CICS = "CICS";
	public String EXTRACTORTYPE_CICSI = "CICS+";
	public String EXTRACTORTYPE_IMS = "IMS";
	public String EXTRACTORTYPE_IMSI = "IMS+";
	public String EXTRACTORTYPE_DB2 = "DB2";
	public String EXTRACTORTYPE_DB2I = "DB2+";
	public String EXTRACTORTYPE_DB2V = "DB2V";
	public String EXTRACTORTYPE_DB2X = "DB2X";
	public String EXTRACTORTYPE_CDB2 = "CDB2";
	public String EXTRACTORTYPE_MQSERIES = "MQS";
	public String EXTRACTORTYPE_JAVA = "JAVA";
	public String EXTRACTORTYPE_ADABAS = "ADABAS";
	public String EXTRACTORTYPE_NATURAL = "NATURAL";
	public String EXTRACTORTYPE_WAS = "WAS";

	/**
	 * Read from the bundle when the object is built; a missing key leaves the text !key!, e.g.
	 * !Constants.Extractor.WAS!.
	 */
	public String EXTRACTORDESC_DB2V = Messages.getString("Constants.Extractor.DB2V");
	public String EXTRACTORDESC_DB2X = Messages.getString("Constants.Extractor.DB2X");
	public String EXTRACTORDESC_MQSERIES = Messages.getString("Constants.Extractor.MQS");
	public String EXTRACTORDESC_NATURAL = Messages.getString("Constants.Extractor.NATURAL");
	public String EXTRACTORDESC_ADABAS = Messages.getString("Constants.Extractor.ADABAS");
	public String EXTRACTORDESC_WAS = Messages.getString("Constants.Extractor.WAS");

	public String[] extractorTypes = { EXTRACTORTYPE_CICS, EXTRACTORTYPE_CICSI, EXTRACTORTYPE_IMS, EXTRACTORTYPE_IMSI,
			EXTRACTORTYPE_DB2, EXTRACTORTYPE_DB2I, EXTRACTORTYPE_DB2V, EXTRACTORTYPE_DB2X, EXTRACTORTYPE_CDB2,
			EXTRACTORTYPE_MQSERIES, EXTRACTORTYPE_JAVA, EXTRACTORTYPE_ADABAS, EXTRACTORTYPE_NATURAL, EXTRACTORTYPE_WAS };
	/**
	 * Field initializers run in declaration order, so the EXTRACTORDESC_ fields must stay declared
	 * above this array or it would hold nulls; index 9 pairs "MQS" with EXTRACTORDESC_MQSERIES.
	 */
	public String[] extractorNames = { Messages.getString("Constants.Extractor.CICS"), Messages.getString("Constants.Extractor.CICSI"),
			Messages.getString("Constants.Extractor.IMS"), Messages.getString("Constants.Extractor.IMSI"),
			Messages.getString("Constants.Extractor.DB2"), Messages.getString("Constants.Extractor.DB2I"),
			EXTRACTORDESC_DB2V, EXTRACTORDESC_DB2X, Messages.getString("Constants.Extractor.CDB2"), EXTRACTORDESC_MQSERIES,
			Messages.getString("Constants.Extractor.JAVA"), EXTRACTORDESC_ADABAS, EXTRACTORDESC_NATURAL, EXTRACTORDESC_WAS };
	/**
	 * One empty parameter per extractor; adding an extractor needs an entry in all three arrays at
	 * the same index.
	 */
	public String[] extractorParms = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
}
