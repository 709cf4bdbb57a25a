/*
 * Sends one remote command through the plugin's shared session and decodes the binary reply into
 * sorted strings of the form seqno;stc;reqno;token. getTokensList resets the list and then calls
 * getRemoteTokensList, which keeps the raw reply and a ByteBuffer wrapping it in public fields so
 * that byteBufToString reads from that same buffer. Return codes of 1000 or more switch the
 * connection to local, and any other non-zero code is only logged; either way no entries are
 * added. Records are parsed only when the payload descriptor is 16.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class TokensList {

	private Logger log = Logger.getLogger(this.getClass());
	public List<String> tokensList;
	public byte[] bRespBuffer;
	public ByteBuffer bbRespBuffer;

	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
	ParseUtilities parseUtilities = new ParseUtilities();

	public TokensList() {}

	/**
	 * This is the entry point, because getRemoteTokensList adds to tokensList without creating it.
	 * Calling getRemoteTokensList first on a fresh instance leaves the list null, so the add and
	 * sort calls would throw.
	 */
	public void getTokensList(IProgressMonitor monitor) throws Exception {

		tokensList = new ArrayList<String>();

		getRemoteTokensList(monitor);
	}

	public void getRemoteTokensList(IProgressMonitor monitor)
			throws Exception {
		String logstr = "";
		String[] commandarr = new String[1];

		commandarr[0] = "GETOBSREPTOKNS";
		logstr = "getRemoteTokensList:  Running " + commandarr[0];
		System.out.println("TokensList - " + logstr);
		log.debug(logstr);

		bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(
				commandarr[0],
				ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));

		ApaPlugin.getDefault().session.checkResponse();

		// return codes of 1000 and above are connection errors
		if (ApaPlugin.getDefault().session.getReturnCode() >= 1000) {
			logstr = "getRemoteTokensList:  Connect error "
					+ ApaPlugin.getDefault().session.getReturnCode()
					+ ", set connect local";
			System.out.println("TokensList - " + logstr);
			log.debug(logstr);

			apaconnect.setConnectLocal();

			return;
		}

		if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
			logstr = "getRemoteTokensList: error RC - "
					+ ApaPlugin.getDefault().session.getReturnCode();
			System.out.println("TokensList - " + logstr);
			log.error(logstr);

			return;
		}

		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		// An empty reply returns here, before any header read could go past the end of the buffer.
		if (bbRespBuffer.limit() <= 0) {
			return;
		}

		// Absolute reads such as this one leave the buffer position alone, so every later offset
		// is counted from the start of the reply.
		short payloadDescriptor = bbRespBuffer.getShort(
				ApaSession.tcpipHeaderOffset
				+ 10);
		
		System.out.println("Payload Descriptor is : "+payloadDescriptor);


		/*
		 * at CazApiBnetRequestHeader.bnetsize CazApiBnetRequestHeader.bnetobs
		 * pack misc apiresp0 int CazApiBnetResponseHeader.rc CazApiRcList.rc
		 * pack lseheader CazApiLabelString.total apiresp1 misc
		 * CazApiBnetObsTokensResponseText.resptxt_ptr
		 * CazApiBnetObsTokensResponseText.resptxt_count
		 */
		bbRespBuffer.clear();

		// iNumber is the record count and iLen is the size of one record, which is used as the
		// step between records.
		int iNumber = bbRespBuffer.getInt(
				ApaSession.bnetHeaderOffset
				+ ApaSession.tcpipHeaderOffset
				+ 2);
		
		int iLen = bbRespBuffer.getInt(
				ApaSession.bnetHeaderOffset
				+ ApaSession.tcpipHeaderOffset
				+ ApaSession.lseHeaderOffset_len);
		
		System.out.println("Number of tokens : "+iNumber);

		// offset starts at the first record, just past the tcpip, bnet and lse headers.
		int offset = ApaSession.bnetHeaderOffset
				+ ApaSession.lseHeaderOffset
				+ ApaSession.tcpipHeaderOffset;
		
		if(payloadDescriptor == 16)
		{
			for (int n = 0; n < iNumber; n++) //apiresp1 has responsed text (go thru tokens)
			{
				// Each record holds an 8-byte token at +0, a 4-byte stc at +8, a 4-byte reqno at
				// +0xC and an int seqno at +0x10. For example, with iLen 24 the second record
				// starts 24 bytes after the first.
				String slort_token = byteBufToString(
						offset + Integer.parseInt("0", 16), 8, 'A');
				String slort_stc = byteBufToString(
						offset + Integer.parseInt("8", 16), 4, 'A');
				String slort_reqno = byteBufToString(
						offset + Integer.parseInt("C", 16), 4, 'A');
				int slort_seqno = bbRespBuffer.getInt(offset
						+ Integer.parseInt("10", 16));
	
				// The sort is a plain string sort, so "10;..." comes before "9;...".
				tokensList.add(slort_seqno + ";" + slort_stc.trim() + ";"
						+ slort_reqno.trim() + ";" + slort_token);
	
				logstr = "getRemoteTokensList:  " + slort_seqno + " "
						+ slort_stc + " " + slort_reqno + " " + slort_token;
				System.out.println("TokensList - " + logstr);
				log.debug(logstr);
				offset = offset + iLen;
			}
		}

		Collections.sort(tokensList);
		
	}
	
	/**
	 * Copies length bytes from absolute positions. Code page 'E' decodes them with the charset
	 * named in the codePage preference, and any other value uses the platform default. If decoding
	 * throws, for example on an unknown charset name, the error is logged and null is returned.
	 */
	public String byteBufToString(int offset, int length, char codepage) {
		byte[] ba = new byte[length];
		String sValue = null;

		for (int j = 0; j < length; j++) {
			ba[j] = bbRespBuffer.get(offset + j);
		}

		try {
			if (codepage == 'E') {
				sValue = new String(ba, ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
			} else {
				sValue = new String(ba);
			}
		} catch (Exception e) {
			String logstr = "byteBufToString: offset: " + offset + ", length: "
					+ length + ", codepage: " + codepage + " : Exception " + e;
			System.out.println("byteBufToString - " + logstr);
			log.error(logstr);
		}
		return sValue;
	}

}
