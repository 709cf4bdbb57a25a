/*
 * Decodes fields from a server response and turns packed flag bits into booleans, codes and
 * message text. Both byteBufToString methods copy bytes by absolute index from the buffer given to
 * setBbRespBuffer, so that setter must run first, and the buffer's position is left alone.
 * parseSTCK reads the hex digits of a long as a date pattern. The check methods test single bits
 * of the first byte of a flag array. buildExtractors and parsePME_flags4 store their results in
 * the public boolean fields for callers to read afterwards.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ParseUtilities {
	
	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * Shared source for both byteBufToString methods. It is null until setBbRespBuffer is called,
	 * and a read at or past its limit throws IndexOutOfBoundsException.
	 */
	private ByteBuffer bbRespBuffer;
    /**
     * Each extractor flag mirrors one bit of the feature word, and every buildExtractors call
     * resets it.
     */
    public boolean cicsExtractor;
    public boolean cicsiExtractor;
    public boolean imsExtractor;
    public boolean imsiExtractor;
    public boolean db2Extractor;
    public boolean db2iExtractor;
    public boolean db2vExtractor;
    public boolean db2xExtractor;
    public boolean cdb2Extractor;
    public boolean mqsExtractor;
    public boolean javaExtractor;
    public boolean naturalExtractor;
    public boolean adabasExtractor;
    public boolean wasExtractor;
    public boolean ussFeature;
    /**
     * Only parsePME_flags4 sets this, from bit 0x20 of its first byte.
     */
    public boolean wasServantSampling;

   
    /**
     * byteBufToString - get string from byte buffer
     * @param int offset
     * @param int length
     * @return String
     */
    public String byteBufToString(int offset, int length) {
    	// trim removes leading and trailing spaces and control characters, so padded fixed-width
    	// fields come back without their padding. Decoding uses the platform default charset.
    	byte[] ba = new byte[length];
		String sValue;
		for(int j=0;j<length; j++) {
			ba[j] = bbRespBuffer.get( offset + j);
		}
		sValue = new String(ba).trim();
		return sValue;
   	}
    
    /**
     * byteBufToString - get string from byte buffer, decoded with the configured code page
     * @param int offset
     * @param int length
     * @param char codepage
     * @return String
     */
    public String byteBufToString(int offset, int length, char codepage) {
    	// Decodes with the charset named by the codePage preference instead of the platform
    	// default, and does not trim. On an unknown charset or any other failure it logs and
    	// returns null.
    	byte[] ba = new byte[length];
		String sValue = null;
		for(int j=0;j<length; j++) {
			ba[j] = bbRespBuffer.get( offset + j);
		}
		try {
			sValue = new String(ba,ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
		} catch (Exception e) { 
			String logstr = "byteBufToString: offset: "+offset+", length: "+length+", codepage: "+codepage+" : Exception "+e;
			System.out.println("ParseUtiities - "+logstr);
			log.error(logstr);
		} 
		return sValue;
   	}
    /**
	  * setBbRespBuffer - set bbRespBuffer
	  * @param ByteBuffer bbRespBuffer
	  */
	public void setBbRespBuffer(ByteBuffer bbRespBuffer) {
		this.bbRespBuffer = bbRespBuffer;
	}
	
	 /**
     * parseSTCK returns a java.util.Date equivalent for the given
     * Storage Clock value passed in.
     * @param lSTCK 
     * @return   java.util.Date
     */
    public Date parseSTCK(long lSTCK) {
    	// Starts as the current time, so a value whose hex form does not parse yields now rather
    	// than null.
    	Date dSTCK = new Date(); 
		// Each hex digit is treated as a decimal date digit in the pattern's order, so this works
		// only when the value's hex form holds decimal digits in date order.
		String sSTCK = Long.toHexString(lSTCK).trim();
		try {
		    dSTCK = new SimpleDateFormat("yyyyMMddHHmmssSS").parse(sSTCK);
		} catch(Exception e) {
			String logstr = "parseSTCK: STCK: "+lSTCK+" : Error Parsing Date "+e;
			System.out.println("ParseUtiities - "+logstr);
			log.error(logstr);
		}
		return dSTCK; 
    }

    public boolean checkSelect(byte[] selectFlags, String fieldName) {
    	int result;
    	// Each recognised name maps to one bit of selectFlags[0], from 0x40 for pme_stepnbr down
    	// to 0x01 for pme_select_mstep. Bit 0x80 is never tested, and an unknown name returns
    	// false. Example: with selectFlags[0] = 0x30, pme_stepname (0x20) and pme_procstep (0x10)
    	// give true and pme_progname gives false.
    	if (fieldName.equals("pme_stepnbr")) {
    		result =  0x40 & selectFlags[0];
			if (result == 0x40)
				return true;
		}
		if (fieldName.equals("pme_stepname")) {
			result =  0x20 & selectFlags[0];
			if (result == 0x20)
				return true;
		}
		if (fieldName.equals("pme_procstep")) {
			result =  0x10 & selectFlags[0];
			if (result == 0x10)
				return true;
		}
		if (fieldName.equals("pme_progname")) {
			result =  0x08 & selectFlags[0];
			if (result == 0x08)
				return true;
		}
		if (fieldName.equals("pme_select_act")) {
			result =  0x04 & selectFlags[0];
			if (result == 0x04)
				return true;
		}
		if (fieldName.equals("pme_select_cicsy")) {
			result =  0x02 & selectFlags[0];
			if (result == 0x02)
				return true;
		}
		if (fieldName.equals("pme_select_mstep")) {
			result =  0x01 & selectFlags[0];
			if (result == 0x01)
				return true;
		}
    	return false;
    }
    
    public int checkStepType(byte[] stepType) {
    	int result, returnVal = 0;
    	// Tests run from the low bit to the high bit and each hit overwrites returnVal, so the
    	// highest of 0x80, 0x40 and 0x20 wins. For example, stepType[0] = 0x60 gives 0x40, 0xA0
    	// gives 0x80, and a byte with none of them set gives 0. Masking the sign-extended byte
    	// still works for 0x80 because only that bit survives the AND.
    	result =  0x20 & stepType[0];
		if (result == 0x20)
			returnVal = 0x20;
		result =  0x40 & stepType[0]; 
		if (result == 0x40)
			returnVal = 0x40;
		result =  0x80 & stepType[0];
		if (result == 0x80)
			returnVal = 0x80;
		return returnVal;  				
    }
    
    /**
     * Bits 0x80 and 0x40 together give the ScheduledOrExpired message, bit 0x80 alone the
     * Scheduled message and bit 0x40 alone the Expired message; with neither set the result is a
     * single blank.
     */
    public String checkScheduleFlags(byte[] schedflag) {
    	int result;
    	String retString = " ";
    	// The combined mask is tested first so that a byte with both bits, such as 0xC1, does not
    	// stop at the Scheduled branch. Bits below 0x40 never affect the result.
    	result =  0xC0 & schedflag[0];
		if (result == 0xC0)
			retString = Messages.getString("ParseUtilities.Schedflag.ScheduledOrExpired");
		else {
			result =  0x80 & schedflag[0];
			if (result == 0x80)
				retString = Messages.getString("ParseUtilities.Schedflag.Scheduled");
			else {
				result =  0x40 & schedflag[0];
				if (result == 0x40)
					retString = Messages.getString("ParseUtilities.Schedflag.Expired");
			}
		}
		return retString;
    }
    
    public void parsePME_flags4(byte[] pme_flags4) {
    	int result = 0;
    	// Reset first so that a value left from an earlier call does not survive when bit 0x20 is
    	// clear.
    	wasServantSampling = false;
    	result =  0x20 & pme_flags4[0];
		if (result == 0x20)
			wasServantSampling = true;
    }
    
    public void buildExtractors(int iFeatures) {
    	int result = 0;
		// All flags are cleared before testing, so each call reflects only the given word. Bits
		// 0x01, 0x20, 0x80, 0x100, 0x1000 and 0x10000 map to no flag. Example: 0x0A0A sets
		// cicsExtractor (0x02), db2Extractor (0x08), db2iExtractor (0x200) and javaExtractor
		// (0x800).
		cicsExtractor = false;
		cicsiExtractor = false;
		imsExtractor = false;
		db2Extractor = false;
		mqsExtractor = false;
		ussFeature = false;
		db2iExtractor = false;
		imsiExtractor = false;
		javaExtractor = false;
		db2vExtractor = false;
		db2xExtractor = false;
		cdb2Extractor = false;
		adabasExtractor = false;
		naturalExtractor = false;
		wasExtractor = false;
      result =  0x02 & iFeatures;
      if (result == 0x02)
        cicsExtractor = true;
      result =  0x04 & iFeatures;
      if (result == 0x04)
        imsExtractor = true;
      result =  0x08 & iFeatures;
      if (result == 0x08)
        db2Extractor = true;
      result =  0x10 & iFeatures;
      if (result == 0x10)
        mqsExtractor = true;
      result =  0x40 & iFeatures;
      if (result == 0x40)
        naturalExtractor = true;
      result =  0x200 & iFeatures;
      if (result == 0x200)
        db2iExtractor = true;
      result =  0x400 & iFeatures;
      if (result == 0x400)
        imsiExtractor = true;
      result =  0x800 & iFeatures;
      if (result == 0x800)
        javaExtractor = true;
      result =  0x2000 & iFeatures;
      if (result == 0x2000)
        db2vExtractor = true;
      result =  0x4000 & iFeatures;
      if (result == 0x4000)
        adabasExtractor = true;
      result =  0x8000 & iFeatures;
      if (result == 0x8000)
        cdb2Extractor = true;
      result =  0x20000 & iFeatures;
      if (result == 0x20000)
        cicsiExtractor = true;
      result =  0x40000 & iFeatures;
      if (result == 0x40000)
    	  wasExtractor = true;
      result =  0x80000 & iFeatures;
      if (result == 0x80000)
    	  db2xExtractor = true;
    }

}
