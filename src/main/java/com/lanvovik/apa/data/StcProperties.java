/*
 * Fills public fields that describe a started task's settings, either from fixed values or by
 * sending a GETSTCPROPERTIES command for the active STC through the plugin session and decoding
 * the reply. getStcProperties always takes the remote path. getLocalStcProperties sets only the
 * numeric strings, expiryprot and ussobsallowed. The remote path stores the raw reply in
 * bRespBuffer, which byteBufToString rereads, so the command must complete before any field is
 * decoded. Numbers are parsed from fixed-width text at hex offsets past the session headers,
 * shorts and flag bytes are read directly, and each flag bit sets one boolean.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class StcProperties {
	private Logger log = Logger.getLogger(getClass());
	
	Constants constants = new Constants();
    
	/**
	 * Raw reply of the last remote command; byteBufToString wraps it again on every call, so it
	 * must be set before any decoding.
	 */
	byte[] bRespBuffer;
	
	public String maxsamplerate;
	public String maxsamplesize;
	public String sampledur;
	public String nsamples;
	public String expirydays;
	public String expiryprot;
	public String ussmaxobs;
	public String db2imax;
	public String imsimax;
	/**
	 * Parsed integer forms of the sample size and rate; the matching String fields hold the same
	 * values formatted with constants.decfmt4.
	 */
	public Integer imaxsamplesize;
	public Integer imaxsamplerate;
	public boolean ussobsallowed;
	public boolean imsiEnabled;
	public boolean db2iEnabled;
	public boolean cicsiEnabled;
	public boolean adabasEnabled;
	public boolean naturalEnabled;
	public boolean wasEnabled;
	public boolean db2xEnabled;
	public boolean PABENT_FLAGS3_DescReqd;
	public boolean PABENT_FLAGS3_FillDefaults;
	public boolean PABENT_FLAGS3_DB2IDisp;
	public boolean PABENT_FLAGS3_IMSIDisp;
	public boolean PABENT_FLAGS3_CICSIEna;
	public boolean PABENT_FLAGS3_SecImp;
	public boolean PABENT_CICS;
	public boolean PABENT_CICSI;
	public boolean PABENT_DB2;
	public boolean PABENT_DB2I;
	public boolean PABENT_DB2V;
	public boolean PABENT_DB2X;
	public boolean PABENT_IMS;
	public boolean PABENT_IMSI;
	public boolean PABENT_MQ;
	public boolean PABENT_JAVA;
	public boolean PABENT_ADA;
	public boolean PABENT_NAT;
	public boolean PABENT_CDB2;
	public boolean PABENT_WAS;
	public boolean PABENT_FLAGS_DefLocSys;
	public Integer imultijoblimit;
	
	
	public void getStcProperties (IProgressMonitor monitor) throws Exception  {
		
		getRemoteStcProperties(monitor);
	}  

	/**
	 * Sets fixed defaults without contacting the host. Each literal passes through
	 * Integer.valueOf, so leading zeros drop before formatting: "0030" becomes 30. The flag
	 * booleans other than ussobsallowed are left as they were.
	 */
	public void getLocalStcProperties (IProgressMonitor monitor) throws Exception  {
	  
		  try
		  {


			  String smaxsamplerate = "099999";
			  imaxsamplerate = Integer.valueOf(smaxsamplerate);
			  maxsamplerate = constants.decfmt4.format(imaxsamplerate);
			  String smaxsamplesize = "150000";
			  imaxsamplesize = Integer.valueOf(smaxsamplesize);
			  maxsamplesize = constants.decfmt4.format(imaxsamplesize);
			  String ssampledur = "0030";
			  Integer isampledur = Integer.valueOf(ssampledur);
			  sampledur = constants.decfmt4.format(isampledur);
			  String snsamples = "00001000";
			  Integer insamples = Integer.valueOf(snsamples);
			  nsamples = constants.decfmt4.format(insamples);
			  String sexpirydays = "0180";
			  Integer iexpirydays = Integer.valueOf(sexpirydays);
			  expirydays = constants.decfmt4.format(iexpirydays);
			  expiryprot = "Y";
			  String sussmaxobs = "20";
			  Integer iussmaxobs = Integer.valueOf(sussmaxobs);
			  ussmaxobs = constants.decfmt4.format(iussmaxobs);		  
			  ussobsallowed = true;
		  } 
		    catch (NumberFormatException ex){
		    	System.out.println("StcProperties Number format exception "+ex);
		    }


	  }  
	
	/**
	 * Return codes of 1000 or more count as connection failures and any other nonzero code as an
	 * execution error. Both return early with every field unchanged, as does an empty reply. A
	 * NumberFormatException during decoding is printed and stops the decode, so later fields keep
	 * their earlier values. Other exceptions propagate to the caller.
	 */
	public void getRemoteStcProperties (IProgressMonitor monitor) throws Exception  {
	  
	  String commandarr[] = new String[1];
	  
	  // The active STC name follows the command word after one space.
	  commandarr[0] = "GETSTCPROPERTIES" +" " +ApaPlugin.getDefault().activeStc;
	  
	  String logstr = "getRemoteStcProperties:  Running "+commandarr[0];
	  System.out.println("StcProperties - "+logstr);
	  log.debug(logstr);
	  bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0],ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
	  
	  // Wrapped before the return code is checked, but read only after both checks and the length
	  // check pass.
	  ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);  

	  ApaPlugin.getDefault().session.checkResponse();
	  if (ApaPlugin.getDefault().session.getReturnCode() >= 1000) {  // connect issue
		  logstr = "getRemoteStcProperties:  Connect error "+ApaPlugin.getDefault().session.getReturnCode()+", set connect local";
		  System.out.println("StcProperties - "+logstr);
		  log.debug(logstr);
		  return;
	  }	else if (ApaPlugin.getDefault().session.getReturnCode() != 0) {  // execution error
		  logstr = "getRemoteStcProperties: error RC - "+ApaPlugin.getDefault().session.getReturnCode();
		  System.out.println("StcProperties - "+logstr);
		  log.error(logstr);
		  return;
	  }
	  
	  if (bbRespBuffer.limit() <= 0) {
		  return;
	  }
		  
      // Every field offset below is relative to the end of these two headers.
      int offset = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
	  try
	  {
			// Offsets are written as hex strings and converted with radix 16: "16" gives 22, so
			// the 17-byte field starts at offset+22.
			String sparmbuf = "16";
			int parmvalue = Integer.parseInt(sparmbuf,16); 
			String pabent_hlq = byteBufToString(offset+parmvalue,17); 
			System.out.println("pabent_hlq "+pabent_hlq);
			sparmbuf = "31";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			// Six text bytes at 0x31 (49). Integer.valueOf throws NumberFormatException on blanks
			// or non-digits, which ends the whole decode.
			String smaxsamplerate = byteBufToString(offset+parmvalue,6); 
			imaxsamplerate = Integer.valueOf(smaxsamplerate);
			maxsamplerate = constants.decfmt4.format(imaxsamplerate);
			sparmbuf = "37";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			String smaxsamplesize = byteBufToString(offset+parmvalue,6); 
			imaxsamplesize = Integer.valueOf(smaxsamplesize);
			maxsamplesize = constants.decfmt4.format(imaxsamplesize);
			sparmbuf = "3D";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			String ssampledur = byteBufToString(offset+parmvalue,4); 
			Integer isampledur = Integer.valueOf(ssampledur);
			sampledur = constants.decfmt4.format(isampledur);
			sparmbuf = "41";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			String snsamples = byteBufToString(offset+parmvalue,8); 
			Integer insamples = Integer.valueOf(snsamples);
			nsamples = constants.decfmt4.format(insamples);
			// Reset before the bit tests so that a cleared bit yields false rather than a value
			// left from an earlier call.
			imsiEnabled = false;
			db2iEnabled = false;
			
			PABENT_FLAGS_DefLocSys = false;
			byte[] pabent_flags = new byte[1];		
    	    int pabent_flags_result = 0 ;
    	    sparmbuf = "4D";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			pabent_flags[0] = bbRespBuffer.get(offset+parmvalue);
			
			// Masking and then comparing with the mask tests one bit. A flag byte of 0x1A has
			// 0x10, 0x08 and 0x02 set, so DefLocSys, db2iEnabled and imsiEnabled all become true.
			pabent_flags_result = 16 & pabent_flags[0] ;
    	    if ( 0x10 == pabent_flags_result ) {
    	    	PABENT_FLAGS_DefLocSys = true;
    	    	System.out.println("DefLocSys is enabled");
    	    }

			pabent_flags_result = 8 & pabent_flags[0] ;
    	    if ( 0x8 == pabent_flags_result ) {
    	    	db2iEnabled = true;
    	    	System.out.println("DB2 Intercept is enabled");
    	    }
			pabent_flags_result = 2 & pabent_flags[0] ;
    	    if ( 0x2 == pabent_flags_result ) {
    	    	imsiEnabled = true;
    	    	System.out.println("IMS Intercept is enabled");
    	    }

			short pabent_DB2IMax = 0 ;
	    	
			sparmbuf = "52";
			parmvalue = Integer.parseInt(sparmbuf,16); 
	    	
			// getShort reads big-endian, the default ByteBuffer order, and is signed, so raw
			// values above 32767 format as negative numbers.
			pabent_DB2IMax = bbRespBuffer.getShort(offset+parmvalue);
			
		    db2imax = constants.decfmt4.format(pabent_DB2IMax); 

		    short pabent_IMSIMax = 0 ;
	    	sparmbuf = "54";
			parmvalue = Integer.parseInt(sparmbuf,16); 
	    	pabent_IMSIMax = bbRespBuffer.getShort(offset+parmvalue);
		    imsimax = constants.decfmt4.format(pabent_IMSIMax); 

		    sparmbuf = "56";
			parmvalue = Integer.parseInt(sparmbuf,16); 
		    String sexpirydays = byteBufToString(offset+parmvalue,4); 
			Integer iexpirydays = Integer.valueOf(sexpirydays);
			expirydays = constants.decfmt4.format(iexpirydays);
			sparmbuf = "5A";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			expiryprot = byteBufToString(offset+parmvalue,1); 
 			sparmbuf = "5B";
			parmvalue = Integer.parseInt(sparmbuf,16); 
			byteBufToString(offset+parmvalue,1); 
			
			// Read by absolute index, like every get here, so the buffer position never changes.
			Short hussmaxobs = bbRespBuffer.getShort(offset+Integer.parseInt("5C",16));

			ussmaxobs = constants.decfmt4.format(hussmaxobs);
			System.out.println("USSMaxObs "+ussmaxobs);

			
			String pabent_mjlimit = "";
			imultijoblimit = 0;

			
			// A parse failure of any kind is swallowed and leaves imultijoblimit at 0, which the
			// next check replaces.
			try {
			pabent_mjlimit = byteBufToString(offset+ Integer.parseInt("5E",16),2);
			imultijoblimit = Integer.valueOf(pabent_mjlimit);
		    }
		    catch (NumberFormatException nfe){
		    }
		    catch (Exception e) {
		    }
			
			// Zero or negative input falls back to 20. For example, "00" or a failed parse gives
			// 20.
			if (imultijoblimit <=0) { 
				imultijoblimit = 20;    // set to 20
			}
		    System.out.println("imultijoblimit "+imultijoblimit);
		    
		    // The version byte sits at tcpipHeaderOffset+12 and does not add the bnet header,
		    // unlike the fields above.
		    byte stcPropertiesVersion = bbRespBuffer.get(ApaSession.tcpipHeaderOffset + 12);
		    System.out.println("Version is "+stcPropertiesVersion);
		    // Set first so that a version 1 reply still leaves the plugin with a defined value.
		    ApaPlugin.getDefault().expWarnDays = 255;
			if (stcPropertiesVersion > 1) {

				// version 2 and above: expiry warning days at offset 0x60
				byte temp_expWarnDays   = bbRespBuffer.get(offset + Integer.parseInt("60",16));
				// Converts the signed byte to its unsigned value: a raw byte of 0xC8 gives 200,
				// not -56.
				int pabent_expWarnDays = unsignedValue(temp_expWarnDays);
				ApaPlugin.getDefault().expWarnDays = pabent_expWarnDays;			
		    }
		    System.out.println("Expiry Warn Days : "+ApaPlugin.getDefault().expWarnDays);
		 
			
			wasEnabled = false;
			db2xEnabled = false;
			// flags4 (WAS and DB2X) is only read when the response is long enough
			if (bbRespBuffer.limit() > offset+Integer.parseInt("62",16)){  
				int pabent_flags4_result = 0;
				byte[] pabent_flags4 = new byte[1];
				pabent_flags4[0] = bbRespBuffer.get(offset+Integer.parseInt("62",16));

				pabent_flags4_result = 16 & pabent_flags4[0] ;
			    if ( 0x10 == pabent_flags4_result ) {
			    	wasEnabled = true;
			    }
			    System.out.println("WAS Enabled : "+wasEnabled);
			    pabent_flags4_result = 2 & pabent_flags4[0] ;
			    if ( 0x2 == pabent_flags4_result ) {
			    	db2xEnabled = true;
			    }
			    System.out.println("DB2X Enabled : "+db2xEnabled);
			}
			


			byte[] pabent_flags3 = new byte[1];
			int pabentFlags3_result = 0;
			
			PABENT_FLAGS3_DescReqd = false;
			PABENT_FLAGS3_FillDefaults = false;
			PABENT_FLAGS3_DB2IDisp = false;
			PABENT_FLAGS3_IMSIDisp = false;
			PABENT_FLAGS3_CICSIEna = false;
			PABENT_FLAGS3_SecImp = false;
			cicsiEnabled = false;

	    	// The flags3 byte at 0x4F uses bits 0x40, 0x20, 0x08, 0x04, 0x02 and 0x01.
	    	pabent_flags3[0] = bbRespBuffer.get(offset + Integer.parseInt("4F",16));

			pabentFlags3_result = 64 & pabent_flags3[0] ;
		    if ( 0x40 == pabentFlags3_result) {
		    	PABENT_FLAGS3_DescReqd = true;
		    	System.out.println("Description required in NEW");
		    }
		    pabentFlags3_result = 32 & pabent_flags3[0] ;
		    if ( 0x20 == pabentFlags3_result) {
		    	PABENT_FLAGS3_FillDefaults = true;
		    	System.out.println("Fill defaults on NEW");
		    }
		    pabentFlags3_result = 8 & pabent_flags3[0] ;
		    if ( 0x08 == pabentFlags3_result) {
		    	PABENT_FLAGS3_SecImp = true;
		    }
		    System.out.println("Secure Import "+PABENT_FLAGS3_SecImp);
		    pabentFlags3_result = 4 & pabent_flags3[0] ;
		    if ( 0x04 == pabentFlags3_result) {
		    	PABENT_FLAGS3_DB2IDisp = true;
		    }
		    System.out.println("DB2IDisp is "+PABENT_FLAGS3_DB2IDisp);

		    pabentFlags3_result = 2 & pabent_flags3[0] ;
		    if ( 0x02 == pabentFlags3_result) {
		    	PABENT_FLAGS3_IMSIDisp = true;
		    }
		    System.out.println("IMSIDisp is "+PABENT_FLAGS3_IMSIDisp);
		    
		    // Bit 0x01 sets both cicsiEnabled and PABENT_FLAGS3_CICSIEna, so after a decode the
		    // two hold the same value.
		    pabentFlags3_result = 1 & pabent_flags3[0] ;
		    if ( 0x01 == pabentFlags3_result ) {
		    	cicsiEnabled = true;
		    	System.out.println("CICSI Intercept Enabled");
		    }
		    pabentFlags3_result = 1 & pabent_flags3[0] ;
		    if ( 0x01 == pabentFlags3_result) {
		    	PABENT_FLAGS3_CICSIEna = true;
		    	System.out.println("CICSI Default Selected");
		    }
		    
				    
	    	PABENT_CICS = false;
	    	PABENT_DB2 = false;
	    	PABENT_DB2I = false;
	    	PABENT_DB2V = false;
	    	PABENT_DB2X = false;
	    	PABENT_IMS = false;
	    	PABENT_IMSI = false;
	    	PABENT_MQ = false;
	    	PABENT_JAVA = false;
	    
	    	int pabentExt_result = 0;
	    	byte[] pabent_exton = new byte[1];
			// Byte 0x50 holds one default-selection bit per subsystem, from 0x80 for CICS down to
			// 0x01 for JAVA.
			pabent_exton[0] = bbRespBuffer.get(offset+Integer.parseInt("50",16));


			pabentExt_result = 128 & pabent_exton[0] ;
		    if ( 0x80 == pabentExt_result ) {
		    	PABENT_CICS = true;
		    	System.out.println("CICS Default Selected");
		    }
		    pabentExt_result = 64 & pabent_exton[0] ;
		    if ( 0x40 == pabentExt_result ) {
		    	PABENT_DB2 = true;
		    	System.out.println("DB2 Default Selected");
		    }
		    pabentExt_result = 32 & pabent_exton[0] ;
		    if ( 0x20 == pabentExt_result ) {
		    	PABENT_DB2I = true;
		    	System.out.println("DB2I Default Selected");
		    }
		    pabentExt_result = 16 & pabent_exton[0] ;
		    if ( 0x10 == pabentExt_result ) {
		    	PABENT_DB2V = true;
		    	System.out.println("DB2V Default Selected");
		    }
		    pabentExt_result = 8 & pabent_exton[0] ;
		    if ( 0x08 == pabentExt_result ) {
		    	PABENT_IMS = true;
		    	System.out.println("IMS Default Selected");
		    }
		    pabentExt_result = 4 & pabent_exton[0] ;
		    if ( 0x04 == pabentExt_result ) {
		    	PABENT_IMSI = true;
		    	System.out.println("IMSI Default Selected");
		    }
		    pabentExt_result = 2 & pabent_exton[0] ;
		    if ( 0x02 == pabentExt_result ) {
		    	PABENT_MQ = true;
		    	System.out.println("MQ Default Selected");
		    }
		    pabentExt_result = 1 & pabent_exton[0] ;
		    if ( 0x01 == pabentExt_result ) {
		    	PABENT_JAVA = true;
		    	System.out.println("JAVA Default Selected");
		    }

		    PABENT_ADA = false;
	    	PABENT_NAT = false;
	    	PABENT_CDB2 = false;
	    	PABENT_CICSI = false;
	    	PABENT_WAS = false;
	    	PABENT_DB2X = false;
	    	byte[] pabent_exton2 = new byte[1];
			// Byte 0x51 uses only its top six bits, from 0x80 for ADA down to 0x04 for DB2X. This
			// is where PABENT_DB2X gets its value.
			pabent_exton2[0] = bbRespBuffer.get(offset+Integer.parseInt("51",16));

			pabentExt_result = 128 & pabent_exton2[0] ;
		    if ( 0x80 == pabentExt_result ) {
		    	PABENT_ADA = true;
		    	System.out.println("ADA Default Selected");
		    }
		    pabentExt_result = 64 & pabent_exton2[0] ;
		    if ( 0x40 == pabentExt_result ) {
		    	PABENT_NAT = true;
		    	System.out.println("Natural Default Selected");
		    }

		    pabentExt_result = 32 & pabent_exton2[0] ;
		    if ( 0x20 == pabentExt_result ) {
		    	PABENT_CDB2 = true;
		    	System.out.println("CDB2 Default Selected");
		    }
		    pabentExt_result = 16 & pabent_exton2[0] ;
		    if ( 0x10 == pabentExt_result ) {
		    	PABENT_CICSI = true;
		    	System.out.println("CICS+ Default Selected");
		    }
		    pabentExt_result = 8 & pabent_exton2[0] ;
		    if ( 0x08 == pabentExt_result ) {
		    	PABENT_WAS = true;
		    	System.out.println("WAS Default Selected");
		    }
		    pabentExt_result = 4 & pabent_exton2[0] ;
		    if ( 0x04 == pabentExt_result ) {
		    	PABENT_DB2X = true;
		    	System.out.println("DB2X Default Selected");
		    }

		    
		    byte[] pabent_flags2 = new byte[1];
		    ussobsallowed = false;
		    adabasEnabled = false;
		    naturalEnabled = false;
	    	// The flags2 byte at 0x4E supplies ussobsallowed (0x04), adabasEnabled (0x80) and
	    	// naturalEnabled (0x02).
	    	pabent_flags2[0] = bbRespBuffer.get(offset + Integer.parseInt("4E",16));

			int result = 4 & pabent_flags2[0] ;
		    if ( 0x4 == result) {
		    	ussobsallowed = true;
		    }
			result = 128 & pabent_flags2[0] ;
		    if ( 0x80 == result ) {
		    	adabasEnabled = true;
		    	System.out.println("ADABAS Enabled");
		    }
			result = 2 & pabent_flags2[0] ;
		    if ( 0x02 == result ) {
		    	naturalEnabled = true;
		    	System.out.println("Natural Enabled");
		    }
					    
	  } 
	  catch (NumberFormatException ex){
    	System.out.println("StcProperties Number format exception "+ex);
      }
	  
	}  

    /**
     * Copies length bytes from an absolute index of bRespBuffer and decodes them with the platform
     * default charset. trim strips leading and trailing characters at or below U+0020. Reading
     * past the end throws IndexOutOfBoundsException.
     */
    private String byteBufToString(int offset,int length) {
    	
    	ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
    	byte[] ba = new byte[length];
    	for (int j = 0; j < length; j++) {
    		ba[j] = bbRespBuffer.get(offset+j);
    	}
    	String sValue = new String(ba).trim();
        return sValue;
    	
    }

    // reads the byte as an unsigned value
    private int unsignedValue(byte expWarnDays) {
		// For example, -1 & 255 gives 255, while non-negative bytes pass through unchanged.
		int returnValue = 0;
		if (expWarnDays<0){
			returnValue = expWarnDays & 255;
		} else {
			returnValue = expWarnDays;
		}
		return returnValue;
 }

}
