package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Dataset names from the host query. Only entries of type "A" (non-VSAM) are kept.
 */
public class DatasetList {

	private Logger log = Logger.getLogger(this.getClass());
	
	public List<String> dsnList;
	private String searchDsn;
	private static String DSNTYPE_NONVSAM = "A";
	
	public byte bRespBuffer[];
	public ByteBuffer bbRespBuffer;
	
	Constants constants;
	
	ApaConnect apaconnect;

	ParseUtilities parseUtilities;
	
	/**
	 * default constructor
	 */
	public DatasetList() {
		
		constants = new Constants();
		
		apaconnect = new ApaConnect();
		parseUtilities = new ParseUtilities();
	}
	
	/**
	 * Get the dataset list from the host. 
	 * 
	 * @param monitor The progress monitor to use to display the progress
	 * @param searchDsn The dataset name to search for
	 * 
	 * @exception java.lang.Exception
	 */
	public void getDatasetList(IProgressMonitor monitor, String searchDsn) throws Exception {
		
		this.searchDsn = searchDsn;
		// A fresh list each call means a failed or empty response leaves an empty list, not the
		// previous results.
		dsnList = null;
		dsnList = new ArrayList<String>();
		getRemoteDatasetList(monitor);
	}
	
	
	public void getRemoteDatasetList(IProgressMonitor monitor) throws Exception {
		
		String command[] = new String[1];
        command[0] = constants.GETDATASETLIST + " " + searchDsn;
        String errmsg = "getRemoteDatasetList:  Running " + command[0];
        System.out.println("DatasetList - " + errmsg);
        log.debug(errmsg);
        bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(command[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		
        ApaPlugin.getDefault().session.checkResponse();
		// A code of 1000 or more counts as a connect failure and switches to local processing. Any
		// other non-zero code is only logged. Both return with an empty list.
		if ( ApaPlugin.getDefault().session.getReturnCode() >= 1000 ) // connect error
		{
			errmsg = "getRemoteDatasetList:  Connect error " + ApaPlugin.getDefault().session.getReturnCode() + ", set connect local";
	        System.out.println("DatasetList - " + errmsg);
	        log.debug(errmsg);
			apaconnect.setConnectLocal(); //switch to local connection processing
			return;
		}
		else if ( ApaPlugin.getDefault().session.getReturnCode() != 0 ) // other error, do nothing
		{
			errmsg = "getRemoteDatasetList: error RC - " + ApaPlugin.getDefault().session.getReturnCode();
	        System.out.println("DatasetList - " + errmsg);
	        log.error(errmsg);
			return;
		}
		
		bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
		
		if ( bbRespBuffer.limit() <= 0 )
			return;
		
		//read the return code from the tcpip hdr
		bbRespBuffer.getShort(ApaPlugin.getDefault().session.tcpipHeaderOffset+10);
		
		bbRespBuffer.clear();
		int iNumber = bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset+2);
		bbRespBuffer.getInt(ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset+ApaPlugin.getDefault().session.lseHeaderOffset_len);
		System.out.println("Number of datasets : " + iNumber);
		
		//Start reading at the lse records
		int ilsedataPos = ApaPlugin.getDefault().session.bnetHeaderOffset+ApaPlugin.getDefault().session.lseHeaderOffset+ApaPlugin.getDefault().session.tcpipHeaderOffset;

		// Entry layout: bytes 0-1 entry length (signed short), byte 2 type, byte 3 name length,
		// then the name. Example: length 12, type 'A', name length 8 means 4 + 8 = 12 bytes.
		for (int i =0;i<iNumber;i++)
		{
			//stop if the entry header lies outside the response
			if ( ilsedataPos < 0 || ilsedataPos + Integer.parseInt("4",16) > bbRespBuffer.limit() )
			{
				log.error("getRemoteDatasetList: entry " + i + " at offset " + ilsedataPos + " exceeds response length " + bbRespBuffer.limit());
				break;
			}
			//read the length of the entry
			short SLDSE_ELen = bbRespBuffer.getShort(ilsedataPos+Integer.parseInt("0",16));
			//read the dataset type
			String SLDSE_DSNType=byteBufToString(ilsedataPos+Integer.parseInt("2",16),1,'E');
			//read the DSNLngth
			byte SLDSE_DSNL = bbRespBuffer.get(ilsedataPos+Integer.parseInt("3",16));
			// The length byte is signed, so values above 127 read as negative and end the loop, as
			// does a name that runs past the limit.
			if ( SLDSE_DSNL < 0 || ilsedataPos + Integer.parseInt("4",16) + SLDSE_DSNL > bbRespBuffer.limit() )
			{
				log.error("getRemoteDatasetList: entry " + i + " has invalid DSN length " + SLDSE_DSNL);
				break;
			}
			//read the DSN
			String SLDSE_DSN=byteBufToString(ilsedataPos+Integer.parseInt("4",16),SLDSE_DSNL,'E');
			//only non-VSAM datasets are kept
			if ( SLDSE_DSNType.equalsIgnoreCase(DSNTYPE_NONVSAM) )
				dsnList.add(SLDSE_DSN);
			//bump record pointer ahead to next entry (if any)
			if ( SLDSE_ELen <= 0 )
				break;
			// Each entry carries its own length. A non-positive length ends the loop above, so the
			// same offset is never reread.
			ilsedataPos = ilsedataPos+SLDSE_ELen;

		}
	}

	
	
	  /**
	   * Reads from the field bbRespBuffer, so it is valid only after a response has been wrapped.
	   * Bounds errors throw before the try. Type 'E' decodes with the codePage preference. A
	   * decoding exception is logged, and null is returned.
	   */
	  public String byteBufToString(int pos,int length,char type)
	  {
		String sValue = null;
		byte[] ba=new byte[length];
		for (int j=0;j<length;j++) {
			ba[j]=bbRespBuffer.get(pos+j);
		}
		try
		{
		if(type=='E')
		{
			sValue = new String(ba,ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
		}
		else
			sValue = new String(ba);
		}
		catch( Exception e )
		{
			String errmsg = "byteBufToString: offset: " + pos + ", length: " + length + ", codepage: " + type + " : Exception " + e;
	        System.out.println("byteBufToString - " + errmsg);
	        log.error(errmsg);
		}
		return sValue;
	  }
}
