package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaSession;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Writes the SQL text of a descriptor-20 GETOBSREPORTS reply (a Db2 explain): the payload, in the
 * codePage preference's code page, goes to sqlfname as UTF-8 text.
 */
public class ReportSqlParser {

	public ByteBuffer bbRespBuffer;
	public String sqlfname = "";

	public void parseReports(IProgressMonitor monitor) throws IOException {
		int payload = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
		byte[] text = new byte[bbRespBuffer.limit() - payload];
		bbRespBuffer.get(payload, text);
		Charset codepage = Charset.forName(ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
		Files.write(new File(sqlfname).toPath(), new String(text, codepage).getBytes(StandardCharsets.UTF_8));
	}
}
