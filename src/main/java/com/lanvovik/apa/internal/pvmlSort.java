package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

/**
 * Sorts the entries of a report's -active file by one of their sort keys (see
 * data.reports.ReportPvmlParser): a header sort ("S-" sort value) the top-level entries, a body sort
 * the entries just below entry linkId. Each entry moves with the lines below it; lines without the
 * key stay where they are and split the entries around them into separate runs. Numbers sort
 * largest first, other values in text order.
 */
public class pvmlSort {

	public IProgressMonitor monitor;

	public void sortPvml(Integer reqnum, String rptid, Integer linkId, String sortvalue, String sortpi, String stcid) throws Exception {
		monitor.subTask(sortvalue);
		File active = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator
				+ stcid + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-active.txt");
		List<String> lines = Files.readAllLines(active.toPath(), StandardCharsets.UTF_8);
		int from = 0;
		int level = 0;
		if (!sortvalue.startsWith("S-")) {
			while (!lines.get(from).split("\t", 7)[2].equals(linkId.toString())) {
				from++;
			}
			level = level(lines.get(from)) + 1;
			from++;
		}
		List<String> sorted = new ArrayList<String>(lines.subList(0, from));
		List<List<String>> run = new ArrayList<List<String>>();
		int i = from;
		while (i < lines.size() && level(lines.get(i)) >= level) {
			List<String> block = new ArrayList<String>();
			block.add(lines.get(i++));
			while (i < lines.size() && lines.get(i).startsWith("B") && level(lines.get(i)) > level) {
				block.add(lines.get(i++));
			}
			if (level(block.get(0)) == level && block.get(0).startsWith("B") && key(block.get(0), sortpi) != null) {
				run.add(block);
			} else {
				flush(run, sorted, sortpi);
				sorted.addAll(block);
			}
		}
		flush(run, sorted, sortpi);
		sorted.addAll(lines.subList(i, lines.size()));
		Files.write(active.toPath(), sorted, StandardCharsets.UTF_8);
		monitor.worked(100);
	}

	private void flush(List<List<String>> run, List<String> sorted, final String sortpi) {
		run.sort((a, b) -> compare(key(a.get(0), sortpi), key(b.get(0), sortpi)));
		for (List<String> block : run) {
			sorted.addAll(block);
		}
		run.clear();
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(b), Double.parseDouble(a));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	private static int level(String line) {
		return Integer.parseInt(line.split("\t", 7)[1]);
	}

	/** The value of the sort key name in the line's keys field, or null. */
	private static String key(String line, String name) {
		for (String key : line.split("\t", 7)[4].split(";")) {
			if (key.startsWith(name + "=")) {
				return key.substring(name.length() + 1);
			}
		}
		return null;
	}
}
