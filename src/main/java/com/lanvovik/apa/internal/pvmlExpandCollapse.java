/*
 * Flips the + or - marker of the first B line whose link id matches, then writes the whole -active
 * file back in UTF-8; pvmlReader hides the lines below an entry marked "+".
 */
package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Expands a collapsed entry of a report's -active file, or collapses an expanded one.
 */
public class pvmlExpandCollapse {

	public void pvmlExpand(Integer reqnum, String rptid, Integer linkId) throws Exception {
		File active = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator
				+ ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + Platform.getNL() + File.separator
				+ rptid + "-active.txt");
		List<String> lines = Files.readAllLines(active.toPath(), StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			// The limit of 7 keeps any tabs inside the last field, the line text, in one piece.
			String[] line = lines.get(i).split("\t", 7);
			if (line[0].equals("B") && line[2].equals(linkId.toString())) {
				// Any marker other than "+" becomes "+"; if no line matches, the file is rewritten
				// unchanged.
				line[3] = line[3].equals("+") ? "-" : "+";
				lines.set(i, String.join("\t", line));
				break;
			}
		}
		Files.write(active.toPath(), lines, StandardCharsets.UTF_8);
	}
}
