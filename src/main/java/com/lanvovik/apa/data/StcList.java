/*
 * Builds one list of started tasks from two sources: the host's answer to GETSTCLIST and task
 * folders stored on the local disk. Entries are kept in nine parallel public lists, where index i
 * in every list describes the same task. getStcList reads the remote list first and then, if the
 * preference allows, adds local folders that the host did not return. Remote records are read at
 * fixed byte positions from the session's response buffer.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class StcList {
	private Logger log = Logger.getLogger(getClass());
	ApaConnect apaconnect = new ApaConnect();
	Constants constants = new Constants();

	/**
	 * Every add must touch all nine lists, or their indexes stop lining up.
	 */
	public List<String> listStcid = new ArrayList<String>();
	public List<String> listJobname = new ArrayList<String>();
	public List<String> listSpxgname = new ArrayList<String>();
	public List<String> listSystemname = new ArrayList<String>();
	public List<String> listVersion = new ArrayList<String>();
	public List<String> listDtstart = new ArrayList<String>();
	public List<String> listTmstart = new ArrayList<String>();
	public List<String> listDsnhlq = new ArrayList<String>();
	public List<Boolean> listIsRemoteStc = new ArrayList<Boolean>();

	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat tmfmt = new SimpleDateFormat("HH:mm");

	/**
	 * The remote list goes first so that chkAddStc can skip local ids already returned. The local
	 * scan runs only when the showInactiveStcs preference is true.
	 */
	public void getStcList(IProgressMonitor monitor) throws Exception {
		getRemoteStcList(monitor);
		if ( ApaPlugin.getDefault().getPreferenceStore().getBoolean("showInactiveStcs") )
			getLocalStcList();
	}

	public void getLocalStcList() throws Exception {

		// The apaDataPath preference is joined to "apaData" as it is, so it must end with a
		// separator.
		File path = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaData" + File.separator);
		File[] folders = path.listFiles();
		if (folders == null) {
			return;
		}

		for (int i = 0; i < folders.length; i++) {
			// Only directories with names of four characters or fewer are used, the same width as
			// the id field in the host records.
			if (folders[i].isDirectory() & folders[i].getName().length() <= 4) { // Only folders with length <= 4 from
																			// directories
				System.out.println(folders[i].getName());

				File[] files = folders[i].listFiles();

				for (int j = 0; j < files.length; j++) {

					// A folder counts as a stored task when it holds GETSTCPROPERTIES.TXT, with
					// the name matched ignoring case.
					if (files[j].getName().equalsIgnoreCase("GETSTCPROPERTIES.TXT")) {
						chkAddStc(folders[i].getName());
					}
				}
			}
		}
	}

	/**
	 * An id equal to one already listed, ignoring case, is skipped. Otherwise fields that only the
	 * host supplies are left empty, and the entry is marked not remote and given the local system
	 * name.
	 */
	private void chkAddStc(String stcid) {
		for (int i = 0; i < listStcid.size(); i++) {
			if ( stcid.equalsIgnoreCase(listStcid.get(i)) )
				return;		// stc id is in remote stc list
		}
		listStcid.add(stcid);
		listJobname.add(Messages.getString("StcList.Jobname.Inactive"));
		listSpxgname.add("");
		listSystemname.add(ApaPlugin.getDefault().hostproperties.sSystemName);
		listVersion.add("");
		listDtstart.add("");
		listTmstart.add("");
		listDsnhlq.add("");
		listIsRemoteStc.add(false);
	}

	public void getRemoteStcList(IProgressMonitor monitor) throws Exception {

		String[] commandarr = new String[1];
		commandarr[0] = "GETSTCLIST";

		String logstr = "getRemoteStcList:  Running " + commandarr[0];
		System.out.println("StcList - " + logstr);
		log.debug(logstr);

		byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		ApaPlugin.getDefault().session.checkResponse();

		// Codes of 1000 or more mean a connection error: the connection is set to local and the
		// lists are left unchanged. Other nonzero codes are only logged.
		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000) {
			logstr = "getRemoteStcList:  Connect error "
					+ ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";
			System.out.println("StcList - " + logstr);
			log.debug(logstr);
			apaconnect.setConnectLocal();
			return;
		}
		if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			logstr = "getRemoteStcList: error RC - " + ApaPlugin.getDefault().session.getReturnCode();
			System.out.println("StcList - " + logstr);
			log.error(logstr);
			return;
		}

		if (bRespBuffer == null) {
			return;
		}
		ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		if (bbRespBuffer.limit()<=0) return;

		bbRespBuffer.clear();

		// address data starting location
		int iNumber = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset + 2);
		int iLen = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset + ApaPlugin.getDefault().session.lseHeaderOffset_len);
		// The record count sits two bytes past the bnet and tcpip headers, and each record's
		// length sits at lseHeaderOffset_len. Records start after all three headers.
		int offset = ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.lseHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset;

		byte[] bStcid = new byte[4];
		byte[] bField8 = new byte[8];
		byte[] bDsn = new byte[17];

		// Each record holds: id at offset 0 (4 bytes), version at 4 (8), jobname at 12 (8), start
		// date at 20 (int), start time at 24 (int), DSN HLQ at 28 (17) and spxg name at 45 (8).
		for (int stcIndex = 0; stcIndex < iNumber; stcIndex++) {

			for (int byteIndex = 0; byteIndex < 4; byteIndex++)
				bStcid[byteIndex] = bbRespBuffer.get(offset + byteIndex);

			String sSTCID = new String(bStcid).trim();

			for (int byteIndex = 0; byteIndex < 8; byteIndex++)
				bField8[byteIndex] = bbRespBuffer.get(offset + 4 + byteIndex);

			// The version is kept untrimmed. All fields are decoded with the platform default
			// charset.
			String sVersion = new String(bField8);

			for (int byteIndex = 0; byteIndex < 8; byteIndex++)
				bField8[byteIndex] = bbRespBuffer.get(offset + 12 + byteIndex);

			String sJobname = new String(bField8).trim();

			int iDtStart = bbRespBuffer.getInt(offset + 20);
			// The hex digits of the int are parsed as yyyyMMdd and stored as yyyy-MM-dd. A parse
			// failure throws out of the method, leaving only the records added so far.
			String sDtStart = Integer.toHexString(iDtStart).trim();
			Date dtDtStart = new SimpleDateFormat("yyyyMMdd").parse(sDtStart);
			sDtStart = dtfmt.format(dtDtStart);

			int iTmStart = bbRespBuffer.getInt(offset + 24);
			String sTmStart = Integer.toHexString(iTmStart);
			// The time keeps its hex digits padded to eight, so 0x1234 becomes "00001234".
			sTmStart = rightJustify(sTmStart,8,'0');

			for (int byteIndex = 0; byteIndex < 17; byteIndex++)
				bDsn[byteIndex] = bbRespBuffer.get(offset + 28 + byteIndex);

			String sDSNHlq = new String(bDsn).trim();

			for (int byteIndex = 0; byteIndex < 8; byteIndex++)
				bField8[byteIndex] = bbRespBuffer.get(offset + 28 + 17 + byteIndex);

			String sSPXGName = new String(bField8).trim();

			listStcid.add(sSTCID);
			listJobname.add(sJobname);
			listSpxgname.add(sSPXGName);
			listSystemname.add(ApaPlugin.getDefault().hostproperties.sSystemName);
			listVersion.add(sVersion);
			listDtstart.add(sDtStart);
			listTmstart.add(sTmStart);
			listDsnhlq.add(sDSNHlq);

			// True when apaSource equals "remote" ignoring case, or sorts after it.
			if ( ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0 )
				listIsRemoteStc.add(true);
			else
				listIsRemoteStc.add(false);
			
			// When this record matches the plugin's activeStc, its spxg name and the system name
			// are copied to the plugin.
			if ( sSTCID.equals(ApaPlugin.getDefault().activeStc) ){
				ApaPlugin.getDefault().activeSpxgname =  sSPXGName;
				ApaPlugin.getDefault().activeSystemname = ApaPlugin.getDefault().hostproperties.sSystemName;
			}

			// The step is the header's record length, not the 53 bytes read, and one length
			// applies to every record.
			offset = offset + iLen;
		}
	}

	/**
	 * Pads on the left until the length is reached; longer strings come back unchanged, so "ab",
	 * 4, '0' gives "00ab".
	 */
	public String rightJustify(String s, int length, char pad) {
		StringBuffer buffer = new StringBuffer(s);
		while (buffer.length() < length) {
			buffer.insert(0, pad);
		}
		return buffer.toString();
	}
	
}
