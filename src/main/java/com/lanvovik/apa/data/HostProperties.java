/*
 * Fetches host system details by sending GETHOSTPROPERTIES through the plugin session and decoding
 * fixed-width text fields of the reply into public string fields. A return code of 1000 or more
 * switches ApaConnect to local mode, while any other nonzero code is only logged. The GMT offset
 * is read only when the reply's version byte is above 1; otherwise it is "0". On any early return
 * the fields keep their earlier values, which start as empty strings.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class HostProperties {
	private Logger log = Logger.getLogger(this.getClass());
	
	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------
	ApaConnect apaconnect = new ApaConnect();
	Constants constants = new Constants();
	
	/**
	 * Each field is overwritten only when a reply is fully decoded.
	 */
	public String sSystemName = "";
	public String sOSName = "";
	public String sOSVersion = "";
	public String sOSRelease = "";
	public String sOSMod = "";
	public String sGMTO = "";
	
	
	// ============================================================================
	// Methods
	// ============================================================================	
	public void getHostProperties(IProgressMonitor monitor) throws Exception {
		getRemoteHostProperties(monitor);
	}
	
	
	public void getRemoteHostProperties(IProgressMonitor monitor) throws Exception {
		String logstr;
		
		String[] commandarr = new String[1];
		commandarr[0] = "GETHOSTPROPERTIES";
		
		logstr = "getRemoteHostProperties:  Running " + commandarr[0];
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		// The target source is the "apaSource" preference string.
		byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		
		// The 1000 check comes first, so 1004 switches to local mode while 8 is logged as an
		// error; both leave the fields untouched.
		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000) {
			logstr = "getRemoteHostProperties:  Connect error. " + ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";
			System.out.println("HostProperties - " + logstr);
			log.debug(logstr);
			
			apaconnect.setConnectLocal();
			return;
		} else if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			logstr = "getRemoteHostProperties:  error RC - " + ApaPlugin.getDefault().session.getReturnCode();
			System.out.println("HostProperties - " + logstr);
			log.error(logstr);
			return;
		}
		
		if (bRespBuffer == null) {
			return;
		}	
		
		ByteBuffer bbRespBuffer;
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		// Catches a zero-length reply array before any absolute read.
		if (bbRespBuffer.limit() <= 0) {
			return;
		}
		
		// record count and length are read but not needed here
		bbRespBuffer.getInt(ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset);
		bbRespBuffer.getInt(ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset + ApaSession.lseHeaderOffset_len);
		
		bbRespBuffer.clear();
		
		// The record follows the lse header. Field layout from pos: 0-7 system name, 8-23 OS name,
		// 24-25 version, 26-27 release, 28-29 mod level, 30-34 GMT offset.
		int pos = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset + ApaSession.lseHeaderOffset;
		byte[] bSystemName = new byte[8];
		// Reused for version, release and mod level; each new String takes its own copy of the
		// bytes, so the reuse is harmless.
		byte[] bVersionField = new byte[2];
		byte[] bOSName = new byte[16];
		byte[] bGMTO = new byte[5];
		
		int i;
		for (i=0; i<8; i++) { //get systemName field
			bSystemName[i] = bbRespBuffer.get(pos+i);
		}
		
		// new String(byte[]) decodes with the platform default charset; only the system name is
		// trimmed, so OS name, version, release, mod and GMT offset keep any padding.
		sSystemName = new String(bSystemName);
		sSystemName = sSystemName.trim();
		
		for (i=0; i<16; i++) { //get OS name
			bOSName[i] = bbRespBuffer.get(pos+i+8);
		}
		sOSName = new String(bOSName);
		
		for (i=0; i<2; i++) { //get version  
			bVersionField[i] = bbRespBuffer.get(pos+i+24);
		}
		sOSVersion = new String(bVersionField);
		
		for (i=0; i<2; i++) { //get release  
			bVersionField[i] = bbRespBuffer.get(pos+i+26);
		}
		sOSRelease = new String(bVersionField);
		
		for (i=0; i<2; i++) { //get modification level  
			bVersionField[i] = bbRespBuffer.get(pos+i+28);
		}
		sOSMod = new String(bVersionField);
		
		// The version byte is read at offset 12 past tcpipHeaderOffset, an offset that does not
		// add bnetHeaderOffset.
		byte hostPropertiesVersion = bbRespBuffer.get(ApaSession.tcpipHeaderOffset + 12);
		System.out.println("Host Properties Version is " + hostPropertiesVersion);
		
		// Replies with version 1 or lower report a GMT offset of "0".
		sGMTO="0";
		
		// The byte is signed, so only values from 2 to 127 trigger the five-byte read.
		if(hostPropertiesVersion > 1)
		{
		  for (i=0; i<5; i++) { //get GMT Offset  
			bGMTO[i] = bbRespBuffer.get(pos+i+30);			
		  }
		  sGMTO = new String(bGMTO);		  
		}
		System.out.println("GMT Offset " + sGMTO);

		// Each decoded value goes to both standard output and the debug log.
		logstr = "getRemoteHostProperties: System Name " + sSystemName;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		logstr = "getRemoteHostProperties: OS Name " + sOSName;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		logstr = "getRemoteHostProperties: Version " + sOSVersion;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		logstr = "getRemoteHostProperties: Release " + sOSRelease;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		logstr = "getRemoteHostProperties: Mod     " + sOSMod;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
		
		logstr = "getRemoteHostProperties: GMT Offset " + sGMTO;
		System.out.println("HostProperties - " + logstr);
		log.debug(logstr);
	}
}
