/*
 * Fetches a server-side list of SPM entries, or the SPM admin flag, over the plugin's session and
 * decodes the binary reply. Each request goes through session.doCmdResp and then checkResponse. A
 * return code of 1000 or more switches the connection to local mode, and any other nonzero code is
 * logged; both end the call without parsing. A successful reply is wrapped in bbRespBuffer, which
 * byteBufToString reads by absolute index, so the wrap must happen before any decode.
 * getRemoteSpmList walks length-prefixed entries whose layout depends on a payload descriptor, and
 * leaves comma-joined strings in spmListArray for getspmListResults.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class SpmList {
	
	private Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Left untouched when a request fails, so it keeps the previous list or stays null.
	 */
	public String[]				spmListArray;
	private String				spmListType;
	public byte[] 				bRespBuffer;
	public ByteBuffer 			bbRespBuffer;
	Constants					constants = new Constants();
	ApaConnect					apaconnect = new ApaConnect();
	ParseUtilities				parseUtilities	= new ParseUtilities();
	
	/**
	  * getSpmList - gets an spm list from the server based
	  * on the list type
	  * @param monitor
	  * @param spmListType
	  */
	  
	public void getSpmList(IProgressMonitor monitor, String spmListType) throws Exception {
		this.spmListType = spmListType;
		getRemoteSpmList(monitor);
	}
	  
	/**
	  * getRemoteSpmList - gets an spm list from the server based
	  * on the list type
	  * @param IProgressMonitor monitor
	  */
	public void getRemoteSpmList(IProgressMonitor monitor) throws Exception {

		String spm_ReqNumber, spm_SrchSeq, spm_ReqTime, spm_ProfId, spm_Path;
		String spm_SeqNumber, spm_FileType, spm_Repository, spm_DSN;
		String [] commandarr = new String[1];
		// The list type is sent after a space as the command's single argument.
		commandarr[0] = "GETSPMLIST"+" "+spmListType;
        String logstr = "getRemoteSpmList:  Running "+commandarr[0];
        System.out.println("SpmList - "+logstr);
        log.debug(logstr);
		int spmarraysize;
		
		bRespBuffer  = ApaPlugin.getDefault().session.doCmdResp(commandarr[0],ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ApaPlugin.getDefault().session.checkResponse();
		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000)	{
			logstr  = "getRemoteSpmList:  Connect error "+ApaPlugin.getDefault().session.getReturnCode()+", set connect local";
	        System.out.println("SpmList - "+logstr);
	        log.debug(logstr);
			apaconnect.setConnectLocal();
			return;
		}
		else if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			logstr = "getRemoteSpmList: error RC - "+ApaPlugin.getDefault().session.getReturnCode();
	        System.out.println("SpmList - "+logstr);
			log.error(logstr);
			return;
		}
		
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
				
   		if (bbRespBuffer.limit() <= 0) {
   			return;
   		}
   		
   		short payloadDescriptor = 0;
   		// The descriptor, 14 or 15, selects the entry layout parsed below. Any other value leaves
   		// the array full of nulls.
   		payloadDescriptor = bbRespBuffer.getShort(ApaSession.tcpipHeaderOffset+10);
   		System.out.println("Payload Descriptor is : "+payloadDescriptor);
   		// clear resets the position and sets the limit to the whole array. All reads here use
   		// absolute indexes.
   		bbRespBuffer.clear();
   		int iNumber = bbRespBuffer.getInt(ApaSession.bnetHeaderOffset+ApaSession.tcpipHeaderOffset+2);
   		bbRespBuffer.getInt(ApaSession.bnetHeaderOffset+ApaSession.tcpipHeaderOffset+ApaSession.lseHeaderOffset_len);
   		System.out.println("Number of spm datasets : "+iNumber);
   		int offset = ApaSession.bnetHeaderOffset+ApaSession.lseHeaderOffset+ApaSession.tcpipHeaderOffset;
   		// Rejects a negative count, or one larger than the bytes after the headers, before the
   		// array is sized, so a corrupt count cannot allocate a huge array.
   		if (iNumber < 0 || iNumber > bbRespBuffer.limit() - offset) {
   			logstr = "getRemoteSpmList: invalid number of spm datasets - "+iNumber;
   			System.out.println("SpmList - "+logstr);
   			log.error(logstr);
   			return;
   		}
		spmarraysize = iNumber;
   		spmListArray = new String[spmarraysize];
   		short spm_EntLen = 0;
  		if (payloadDescriptor == 14) {
  			
  			 spm_EntLen = 0;
  			 for (int index = 0; index<iNumber; index++) {
  				
  		   		// Each entry starts with a two-byte length that covers the whole entry, and the
  		   		// loop moves offset forward by that length. Fields sit at fixed hex offsets from
  		   		// the entry start.
  		   		spm_EntLen = bbRespBuffer.getShort(offset + Integer.parseInt("0",16)); //get entry length
  		   		// A zero or negative length would make the loop reread the same entry or step
  		   		// backwards. Parsing therefore stops here, and the array is cut to the entries
  		   		// already filled.
  		   		if (spm_EntLen <= 0) {
  		   			logstr = "getRemoteSpmList: invalid entry length - "+spm_EntLen;
  		   			System.out.println("SpmList - "+logstr);
  		   			log.error(logstr);
  		   			spmListArray = Arrays.copyOf(spmListArray, index);
  		   			break;
  		   		}

  		   		// Layout 14 holds the sequence number at 0x2 (4 bytes), then the file type at 0x6
  		   		// and the repository at 0x7 (1 byte each), the DSN length at 0x8 and the DSN from
  		   		// 0x9. The stored string is type,repository,DSN.
  		   		spm_SeqNumber = byteBufToString(offset + Integer.parseInt("2",16), 4,'E');
  		   		spm_FileType = byteBufToString(offset + Integer.parseInt("6",16), 1,'E');
  		   		spm_Repository = byteBufToString(offset + Integer.parseInt("7",16), 1,'E');
  		   		byte[] lenBytes = new byte[1];
  		   		lenBytes[0] = bbRespBuffer.get(offset + Integer.parseInt("8",16));
  		   		// Masking with 0xFF reads the length byte as unsigned, so 0xC8 gives 200 rather
  		   		// than -56.
  		   		int dsnLength = lenBytes[0] & 0xFF;
  		   		spm_DSN = byteBufToString(offset + Integer.parseInt("9",16), dsnLength,'E');
  		   		System.out.println(spm_SeqNumber+" "+spm_FileType+" "+spm_Repository+" "+spm_DSN);
  		   		spmListArray[index] = spm_FileType.trim()+","+spm_Repository.trim()+","+spm_DSN.trim();
  		   		offset = offset + spm_EntLen; 
  			 }
  		}
   		if (payloadDescriptor == 15) {
  			
  			 spm_EntLen = 0;
  			 for (int index = 0; index<iNumber; index++) {
  			
  		   		spm_EntLen = bbRespBuffer.getShort(offset + Integer.parseInt("0",16)); //get entry length
  		   		if (spm_EntLen <= 0) {
  		   			logstr = "getRemoteSpmList: invalid entry length - "+spm_EntLen;
  		   			System.out.println("SpmList - "+logstr);
  		   			log.error(logstr);
  		   			spmListArray = Arrays.copyOf(spmListArray, index);
  		   			break;
  		   		}
  		   		// Layout 15 holds the request number at 0x2 (4 bytes), the search sequence at 0x6
  		   		// (2) and the request time at 0x8 (16, ending at 0x18). Then come the profile id
  		   		// at 0x18 (4), the path length at 0x1C and the path from 0x1D. The stored string
  		   		// is profile-request,sequence,path.
  		   		spm_ReqNumber = byteBufToString(offset + Integer.parseInt("2",16), 4,'E');
  		   		spm_SrchSeq = byteBufToString(offset + Integer.parseInt("6",16), 2,'E');
  		   		spm_ReqTime = byteBufToString(offset + Integer.parseInt("8",16), 16,'E');
  		   		spm_ProfId = byteBufToString(offset + Integer.parseInt("18",16), 4,'E');
  		   		byte[] lenBytes1 = new byte[1];
  		   		lenBytes1[0] = bbRespBuffer.get(offset + Integer.parseInt("1C",16));
  		   		int pathLength = lenBytes1[0] & 0xFF;
  		   		spm_Path = byteBufToString(offset + Integer.parseInt("1D",16), pathLength,'E');
  		   		System.out.println(spm_ReqNumber+" "+spm_SrchSeq+" "+spm_ReqTime+" "+spm_ProfId+" "+spm_Path);
  		   		// The parts are trimmed because this class's byteBufToString does not trim.
  		   		spmListArray[index] = spm_ProfId.trim()+"-"+spm_ReqNumber.trim()+","+spm_SrchSeq.trim()+","+spm_Path.trim() ;
  		   		offset = offset + spm_EntLen; 
  			 }
   		}
	}
	
	public boolean getSpmAdminFlag(IProgressMonitor monitor) {
		boolean spmAdminFlag = false;
		bRespBuffer  = ApaPlugin.getDefault().session.doCmdResp("PING",ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ApaPlugin.getDefault().session.checkResponse();
		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000)	{
			String logstr  = "getRemoteSpmList:  Connect error "+ApaPlugin.getDefault().session.getReturnCode()+", set connect local";
	        System.out.println("SpmList - "+logstr);
	        log.debug(logstr);
			apaconnect.setConnectLocal();
			return spmAdminFlag;
		}
		else if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			String logstr = "getRemoteSpmList: error RC - "+ApaPlugin.getDefault().session.getReturnCode();
	        System.out.println("SpmList - "+logstr);
			log.error(logstr);
			return spmAdminFlag;
		}
		 
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
				
		bbRespBuffer.clear();
		System.out.println("Ping Response size is : "+bbRespBuffer.limit());
   		// Everything after the two headers is taken as the ping text. A reply shorter than the
   		// headers gives false.
   		int pingOffset = ApaSession.bnetHeaderOffset+ApaSession.tcpipHeaderOffset;
   		int pingResponseLength = bbRespBuffer.limit() - pingOffset;
   		System.out.println("Ping Response length is : "+pingResponseLength);
   		if (pingResponseLength < 0) {
   			return spmAdminFlag;
   		}
   		// Any codepage other than 'E' decodes with the platform default charset.
   		String ping_Response = byteBufToString(pingOffset + Integer.parseInt("0",16), pingResponseLength,'A');
   		System.out.println("Response from Ping is : "+ping_Response);
   		String[] pingResponseArray = ping_Response.split(",");
   		// the admin flag is the second comma-separated field
  		if (pingResponseArray.length > 1) {
  			// The field is trimmed and upper-cased, so " y" also counts. A reply with only one
  			// field gives false.
  			if (pingResponseArray[1].trim().toUpperCase().equals("Y")) {
  				spmAdminFlag = true;
  			}
  		}
  		return spmAdminFlag;
	}
	
    /**
     * byteBufToString - get string from byte buffer, convert codepage before returning
     * @param int offset
     * @param int length
     * @param char codepage
     * @return String
     */
    
    public String byteBufToString(int offset, int length, char codepage) {
    	byte[] ba = new byte[length];
		String sValue = null;
		for(int j=0;j<length; j++) {
			ba[j] = bbRespBuffer.get( offset + j);
		}
		try {
			// 'E' decodes with the charset named by the codePage preference. The result is not
			// trimmed, and on a bad charset name the method logs and returns null.
			if(codepage == 'E') {
				sValue = new String(ba,ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
			} else {
				sValue = new String(ba);
			}
		} catch (Exception e) {
			String logstr = "byteBufToString: offset: "+offset+", length: "+length+", codepage: "+codepage+" : Exception "+e;
			System.out.println("byteBufToString - "+logstr);
			log.error(logstr);
		} 
		return sValue;
   	}
	
	public String[] getspmListResults() {
        return spmListArray;
    }	
}
