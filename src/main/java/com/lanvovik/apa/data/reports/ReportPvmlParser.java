package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaSession;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Splits a PVML GETOBSREPORTS reply into one report file per report.
 *
 * Payload (at bnetHeaderOffset + tcpipHeaderOffset): an lse header with the report count at +2,
 * then the reports back to back from +lseHeaderOffset, each an int entry length (the 8-byte entry
 * header included), the report id in ASCII (4 bytes, blank-padded) and the report file text in the
 * codePage preference's code page.
 *
 * Report file (UTF-8, one line per report line, 7 tab-separated fields):
 * type (H header, B body), level (0 top), entry number (the line heads an entry that numeric links
 * name, else empty), state (- expanded, + collapsed, empty when it has no lines below it), sort keys
 * (name=value;...), spans (col|len|fg|bg|underline|bold|link|itag;dspoff, comma-separated), text.
 * A body line is shown when no entry above it in its tree is collapsed.
 *
 * Each report becomes <id>-base.txt as received (all expanded) and <id>-base0.txt with every entry
 * collapsed; a detail reply becomes <id>-detailbase.txt and <id>-detail.txt.
 */
public class ReportPvmlParser {

	private Logger log = Logger.getLogger(getClass());
	public ByteBuffer bbRespBuffer;
	public Integer reqnum;
	public String spmrptid = "";
	public boolean detailReport = false;

	public void parseReports(IProgressMonitor monitor) throws IOException {
		Charset codepage = Charset.forName(ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
		File dir = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator
				+ ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + Platform.getNL());
		dir.mkdirs();
		int payload = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
		int count = bbRespBuffer.getInt(payload + 2);
		int offset = payload + ApaSession.lseHeaderOffset;
		for (int n = 0; n < count; n++) {
			int length = bbRespBuffer.getInt(offset);
			byte[] id = new byte[4];
			byte[] text = new byte[length - 8];
			bbRespBuffer.get(offset + 4, id);
			bbRespBuffer.get(offset + 8, text);
			offset += length;
			String rptid = new String(id, StandardCharsets.US_ASCII).trim();
			String report = new String(text, codepage);
			monitor.subTask(Messages.getString("ReportPvmlParser.Monitor.Writing") + rptid);
			log.debug("parseReports: " + reqnum + " " + rptid + " " + text.length + " bytes");
			if (detailReport) {
				String name = spmrptid.length() > 0 ? spmrptid : rptid;
				write(new File(dir, name + "-detailbase.txt"), report);
				write(new File(dir, name + "-detail.txt"), report);
			} else {
				write(new File(dir, rptid + "-base.txt"), report);
				write(new File(dir, rptid + "-base0.txt"), report.replaceAll("(?m)^(B\t[^\t]*\t[^\t]*\t)-\t", "$1+\t"));
			}
		}
	}

	private void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
