package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.internal.ApaSession;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes the XML document of an XML GETOBSREPORTS reply, the whole payload, to xmlfname.
 */
public class ReportXmlParser {

	public ByteBuffer bbRespBuffer;
	public String xmlfname = "";

	public void parseReports(IProgressMonitor monitor) throws IOException {
		int payload = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
		byte[] document = new byte[bbRespBuffer.limit() - payload];
		bbRespBuffer.get(payload, document);
		Files.write(new File(xmlfname).toPath(), document);
	}
}
