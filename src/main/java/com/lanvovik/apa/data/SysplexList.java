/*
 * Builds the list of sysplex names from the reply to a GETSYSPLEXLIST command, with "ALL" placed
 * first. The fetch reads a record count and a record length from the reply header and checks that
 * the records fit. It then takes an 8-byte name from the start of each record. The getters return
 * the arrays it filled, which are null until it has run.
 */
package com.lanvovik.apa.data;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

public class SysplexList {
	private Logger log = Logger.getLogger(getClass());
	
	byte[] bRespBuffer;
	
	public String[] sysplexarr;
	public String[] sysplexlabelarr;
	
	Constants constants = new Constants();
	
	public void getSysplexList (IProgressMonitor monitor) throws Exception  {
		
		getRemoteSysplexList(monitor);

	}  

	
	public void getRemoteSysplexList (IProgressMonitor monitor) throws Exception  {
	  
	  int iNumber;
	  int iLen;

	  String commandarr[] = new String[1];
	  
	  iNumber = 0;
	  iLen = 0;
	  
	  commandarr[0] = "GETSYSPLEXLIST";
	  
	  String logstr = "getRemoteSysplexList:  Running "+commandarr[0];
	  System.out.println("SysplexList - "+logstr);
	  log.debug(logstr);

	  bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0],ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
	  ByteBuffer bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
	  
	  int offset =  ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
      // Both the count (2 bytes past the header end) and the length are read as big-endian ints.
      iNumber = bbRespBuffer.getInt(offset+2);
      iLen = bbRespBuffer.getInt(ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset + (ApaSession.lseHeaderOffset_len) );
	  bbRespBuffer.clear();
      offset =   ApaSession.bnetHeaderOffset  + ApaSession.lseHeaderOffset+ ApaSession.tcpipHeaderOffset;  //start of first response record
      // Rejects a negative count, a non-positive length when more than one record is present, and
      // any count whose last 8-byte name would end past the buffer. With offset 40, three records
      // of length 16 need 40+2*16+8 = 80 bytes. The long casts stop the product from overflowing.
      if (iNumber < 0 || (iNumber > 1 && iLen <= 0)
    		  || (iNumber > 0 && (long) offset + (long) (iNumber - 1) * iLen + 8 > bRespBuffer.length)) {
    	  throw new IndexOutOfBoundsException("Invalid sysplex record count " + iNumber + " or length " + iLen);
      }
	  
      // always include an "ALL" entry
      sysplexarr = new String[iNumber+1];
      sysplexlabelarr = new String[iNumber+1];
      sysplexarr[0] = "ALL";  
      sysplexlabelarr[0] = Messages.getString("SysplexList.Array.All");
      int cnt = 0;
	  for (int index = 0; index < iNumber; index++) {
		    
		    // Integer.parseInt("0",16) is 0, so the name is the first 8 bytes of each record;
		    // offset then advances by iLen.
		    String SLXE_SPXName = byteBufToString(offset+(Integer.parseInt("0",16)),8); 
    		cnt = cnt + 1;
		    sysplexarr[cnt] = SLXE_SPXName;
		    sysplexlabelarr[cnt] = SLXE_SPXName;
			offset = offset + iLen;
			
		}
	  
	}  

	public String[] getSysplexResults( ) {
	    return (sysplexarr);
	}
	public String[] getSysplexLabelResults( ) {
	    return (sysplexlabelarr);
	}


    /**
     * Copies bytes from an absolute index, decodes them with the default charset and trims them;
     * reading past the end throws.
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
}
