package com.lanvovik.apa.internal;

import com.lanvovik.apa.views.reports.ReportTextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads a report file (the layout is described in data.reports.ReportPvmlParser) into the header
 * text, the body text and the print text (header then body), and hands each styled span of the
 * shown lines to the report view.
 */
public class pvmlReader {

	public ReportTextView rtv;
	public IProgressMonitor monitor;
	public StringBuilder PVMLHeader;
	public StringBuilder PVMLBody;
	public StringBuilder PVMLPrint;

	/**
	 * With textOnly the texts are built and no span goes to the view (there may be none).
	 */
	public void processReport(String reportFile, String title, boolean textOnly) throws Exception {
		monitor.subTask(title);
		PVMLHeader = new StringBuilder();
		PVMLBody = new StringBuilder();
		PVMLPrint = new StringBuilder();
		for (String[] line : readShownLines(reportFile)) {
			boolean header = line[0].equals("H");
			StringBuilder section = header ? PVMLHeader : PVMLBody;
			if (section.length() > 0) {
				section.append('\n');
			}
			if (PVMLPrint.length() > 0) {
				PVMLPrint.append('\n');
			}
			int pageOffset = section.length();
			int printPageOffset = PVMLPrint.length();
			section.append(line[6]);
			PVMLPrint.append(line[6]);
			if (!textOnly && line[5].length() > 0) {
				for (String span : line[5].split(",")) {
					// col|len|fg|bg|underline|bold|link|detail: the view takes the first seven
					String[] s = span.split("[|]", -1);
					rtv.setReportStyleRange(String.join("|", Arrays.copyOf(s, 7)), header ? "S" : "B", pageOffset, printPageOffset, s[7]);
				}
			}
		}
		monitor.worked(100);
	}

	/**
	 * The lines of a report file that are shown, split into their 7 fields: a line is left out
	 * when an entry above it in its tree is collapsed.
	 */
	public static List<String[]> readShownLines(String reportFile) throws IOException {
		List<String[]> shown = new ArrayList<String[]>();
		int hiddenBelow = Integer.MAX_VALUE;
		for (String text : Files.readAllLines(Paths.get(reportFile), StandardCharsets.UTF_8)) {
			String[] line = text.split("\t", 7);
			int level = Integer.parseInt(line[1]);
			if (level > hiddenBelow) {
				continue;
			}
			hiddenBelow = line[3].equals("+") ? level : Integer.MAX_VALUE;
			shown.add(line);
		}
		return shown;
	}
}
