/*
 * Turns the shown lines of a report file into one HTML page: each line's text goes into a pre
 * block, and each of its spans becomes a styled span element whose colours come from a fixed table
 * of names.
 */
package com.lanvovik.apa.data.reports;

import com.lanvovik.apa.internal.pvmlReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the shown lines of a report file as an HTML page, with the colours, bold and underline of
 * its spans (the colour names of the report view).
 */
public class ReportHtmlBuilder {

	private static final Map<String, String> COLORS = new HashMap<String, String>();
	static {
		// Name and hex value alternate, so the loop below reads them two at a time.
		String[] pairs = { "gr", "#b5b5b5", "r", "#ee6363", "t", "#00a0a8", "g", "#228b22", "y", "#ffb90f", "b", "#0000cd",
				"lb", "#6ebbff", "p", "#ffb6c1", "lp", "#ffa0a0", "red", "#ff0000", "green", "#00ff00", "yellow", "#ffff00",
				"blue", "#0000ff", "turquoise", "#00a0a8", "pink", "#ff00ff", "gray", "#c0c0c0", "bl", "#000000" };
		for (int i = 0; i < pairs.length; i += 2) {
			COLORS.put(pairs[i], pairs[i + 1]);
		}
	}

	public void buildHtmlFile(String reportPath, String rptid, String suffix, String htmlName, String title) throws IOException {
		StringBuilder html = new StringBuilder("<html>\n<head>\n<meta charset=\"utf-8\">\n<title>").append(escape(title))
				.append("</title>\n</head>\n<body>\n<h3>").append(escape(title)).append("</h3>\n<pre>\n");
		for (String[] line : pvmlReader.readShownLines(reportPath + rptid + suffix + ".txt")) {
			String text = line[6];
			int col = 0;
			String[] spans = line[5].length() > 0 ? line[5].split(",") : new String[0];
			// Spans are sorted by start column so the plain text between them is copied in order;
			// on "abcdefghij" the spans 5|3 and 0|2 give "ab" styled, "cde" plain, "fgh" styled,
			// then "ij" plain.
			Arrays.sort(spans, Comparator.comparingInt(span -> Integer.parseInt(span.split("[|]")[0])));
			for (String span : spans) {
				String[] s = span.split("[|]", -1);
				// Columns past the end of the text are clamped to its length, so a span running
				// off the line is cut short instead of throwing.
				int start = Math.min(Integer.parseInt(s[0]), text.length());
				int end = Math.min(start + Integer.parseInt(s[1]), text.length());
				// Math.min(col, start) makes a span that starts inside the previous one add no
				// plain text.
				html.append(escape(text.substring(Math.min(col, start), start)));
				// An unknown colour name gives black; an empty background field adds no
				// background.
				String color = COLORS.containsKey(s[2]) ? COLORS.get(s[2]) : "#000000";
				html.append("<span style=\"color:").append(color);
				if (s[3].length() > 0) {
					html.append(";background-color:").append(COLORS.containsKey(s[3]) ? COLORS.get(s[3]) : "#000000");
				}
				if (s[4].equals("true")) {
					html.append(";text-decoration:underline");
				}
				if (s[5].equals("true")) {
					html.append(";font-weight:bold");
				}
				html.append("\">").append(escape(text.substring(start, end))).append("</span>");
				col = end;
			}
			html.append(escape(text.substring(Math.min(col, text.length())))).append('\n');
		}
		html.append("</pre>\n</body>\n</html>\n");
		Files.write(Paths.get(reportPath + htmlName), html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		// The & is replaced first, so the entities added for < and > are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
