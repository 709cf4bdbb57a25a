/*
 * Static checks, run by name from ReportRulesTest, that drive the report classes directly against
 * the stub host, with no views involved. logon connects once and fixes rdir, the folder where the
 * parsed reports of observation 12 land. Each check calls download first, so it starts from
 * freshly written base files and not from what an earlier check sorted or expanded. request sends
 * a GETOBSREPORTS card list and maps the reply file the session keeps, which a parser then reads
 * from its bbRespBuffer. texts reads back the shown lines of one written file.
 */
package com.lanvovik.apa.test;

import static com.lanvovik.apa.test.Ui.check;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.reports.ReportHtmlBuilder;
import com.lanvovik.apa.data.reports.ReportPvmlParser;
import com.lanvovik.apa.data.reports.ReportSqlParser;
import com.lanvovik.apa.internal.pvmlExpandCollapse;
import com.lanvovik.apa.internal.pvmlReader;
import com.lanvovik.apa.internal.pvmlSort;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;

public final class ReportRulesChecks {

	/**
	 * Ends in a slash, so file names are appended straight to it. It is null until logon has run.
	 */
	private static String rdir;

	private ReportRulesChecks() {
	}

	/** Logs on as USER1, connects STC1 and loads its observations, reports going to a new folder. */
	public static void logon(int port) throws Exception {
		ApaPlugin p = ApaPlugin.getDefault();
		p.getPreferenceStore().setValue("apaSource", "remote");
		// Each run gets a new temporary data folder, so files from other runs cannot satisfy the
		// existence checks. The separator is appended because every later path is built by string
		// concatenation.
		p.getPreferenceStore().setValue("apaDataPath", Files.createTempDirectory("rules").toString() + File.separator);
		// Connection, handshake and start must each return 0, in this order. The first step that
		// fails stops the logon, and its message carries the session's reason.
		check(p.session.startSession("127.0.0.1", port) == 0, "connect " + p.session.getReason());
		check(p.session.sendSystemMessage("HANDSHAKE 011001000,00003", 'A') == 0, "handshake " + p.session.getReason());
		check(p.session.sendSystemMessage("START 0001,WS_FE_ServerSubTask,USER1,PASS1", 'E') == 0, "start " + p.session.getReason());
		p.activeStc = "STC1";
		p.session.doCmdResp("CONNSTC STC1", "remote");
		// The folder depends on STC1, on observation 12 and on the platform locale from
		// Platform.getNL().
		rdir = p.getPreferenceStore().getString("apaDataPath") + "apaReports/STC1/12/" + Platform.getNL() + "/";
	}

	/** Sends GETOBSREPORTS for observation 12 with these cards and returns the kept reply mapped. */
	private static ByteBuffer request(String cookie, String cards) throws Exception {
		ApaPlugin p = ApaPlugin.getDefault();
		// The card count is the number of pieces split on \r, with trailing empty pieces dropped
		// by split. The download cards give 5, because the indented top=3 continuation counts as a
		// card of its own.
		int count = cards.split("\r").length;
		p.session.runGetObsReports("GETOBSREPORTS " + cookie + ",USER1,SYSA,STC1,0012,,," + count + ",|" + cards + "|");
		p.session.checkResponse();
		check(p.session.getReturnCode() == 0, "GETOBSREPORTS " + p.session.getReason());
		// The buffer stays valid after try-with-resources closes the channel, because a mapping
		// does not depend on the channel that created it.
		try (FileChannel fc = new RandomAccessFile(p.getPreferenceStore().getString("apaDataPath") + "apaData/STC1/GETOBSREPORTS.txt", "r").getChannel()) {
			return fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		}
	}

	private static ReportPvmlParser download() throws Exception {
		ReportPvmlParser parser = new ReportPvmlParser();
		// Request 12 matches the 0012 that request sends.
		parser.reqnum = 12;
		// Asks only for sections C01 and C02, with C02 sorted by CPU and cut to its top 3 modules,
		// and has them converted to PVML.
		parser.bbRespBuffer = request("00000000", "PROFILE 01 INPUTDSN=USER1.APA.STC1.R0012\rSECTION C01 \rSECTION C02 sequence=cpu\r"
				+ "           top=3\rCONVERT Format=PVML DDNAME=$ LANG=ENU \r");
		parser.parseReports(new NullProgressMonitor());
		return parser;
	}

	private static List<String> texts(String file) throws Exception {
		List<String> texts = new ArrayList<String>();
		// Element 6 of each shown line is its text. No other element is used here.
		for (String[] line : pvmlReader.readShownLines(rdir + file)) {
			texts.add(line[6]);
		}
		return texts;
	}

	public static void parseAndRead() throws Exception {
		download();
		// C02 holds 3 modules (top=3) with 3 csects each, largest first, then the total line
		List<String> base = texts("C02-base.txt");
		List<String> base0 = texts("C02-base0.txt");
		// base0 is the collapsed file: 3 header lines, 3 module lines and Total make 7, so base
		// must have 16.
		check(base.size() - base0.size() == 9, "collapsed hides the 9 csect lines: " + base.size() + "/" + base0.size());
		check(base0.get(base0.size() - 1).startsWith("Total"), "total " + base0);
		// Indexes 3 and 4 are the first two module lines after the three header lines. Columns 40
		// to 47 hold their CPU figure.
		double first = Double.parseDouble(base0.get(3).substring(40, 47).trim());
		double second = Double.parseDouble(base0.get(4).substring(40, 47).trim());
		check(first >= second, "sequence=cpu " + base0);
		// S01 was not asked for, so no S01 file may exist.
		check(new File(rdir + "C01-base0.txt").exists() && !new File(rdir + "S01-base.txt").exists(), "only the sections asked for");

		pvmlReader reader = new pvmlReader();
		reader.monitor = new NullProgressMonitor();
		// The header must be 3 lines, and the body the 3 modules plus Total.
		reader.processReport(rdir + "C02-base0.txt", "C02", true);
		check(reader.PVMLHeader.toString().split("\n").length == 3 && reader.PVMLBody.toString().split("\n").length == 4,
				"header/body " + reader.PVMLHeader + "|" + reader.PVMLBody);
		check(reader.PVMLPrint.toString().equals(reader.PVMLHeader + "\n" + reader.PVMLBody), "print = header + body");

		// The title is passed with angle brackets to prove the builder escapes them. The page is
		// built from the -base0 file, and the check expects MAINC1 to be absent from it.
		new ReportHtmlBuilder().buildHtmlFile(rdir, "C02", "-base0", "C02.html", "C02 <title>");
		String html = new String(Files.readAllBytes(Paths.get(rdir + "C02.html")), StandardCharsets.UTF_8);
		check(html.contains("<title>C02 &lt;title&gt;</title>") && html.contains("text-decoration:underline") && html.contains("Total")
				&& !html.contains("MAINC1"), "html " + html);
	}

	public static void sortAndExpand() throws Exception {
		download();
		// Sort and expand work on the -active file. Copying the collapsed file over it resets
		// whatever earlier runs left there.
		Files.copy(Paths.get(rdir + "C02-base0.txt"), Paths.get(rdir + "C02-active.txt"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		pvmlSort sort = new pvmlSort();
		sort.monitor = new NullProgressMonitor();
		// With 0 as the third argument, the module lines are reordered. Rows 3 to 5 are the
		// modules, and Total at row 6 must not move.
		sort.sortPvml(12, "C02", 0, "S-name", "name", "STC1");
		List<String> byName = texts("C02-active.txt");
		check(byName.get(3).compareTo(byName.get(4)) < 0 && byName.get(4).compareTo(byName.get(5)) < 0, "by name " + byName);
		check(byName.get(6).startsWith("Total"), "the total line stays last " + byName);

		// entry numbers follow the lines as sent: entry 1 is the largest module
		new pvmlExpandCollapse().pvmlExpand(12, "C02", 1);
		List<String> open = texts("C02-active.txt");
		check(open.size() == byName.size() + 3, "expanded one entry " + open);
		// After the name sort, entry 1 need not be at row 3, so the loop finds the line just
		// before the first indented line. For example, if that module sorted to row 5, at ends as
		// 5 and its csects are rows 6 to 8.
		int at = 0;
		while (!open.get(at + 1).startsWith("  ")) {
			at++;
		}
		// With 1 as the third argument, the checks look at the three indented lines under the
		// expanded entry.
		sort.sortPvml(12, "C02", 1, "name", "name", "STC1");
		List<String> csects = texts("C02-active.txt").subList(at + 1, at + 4);
		check(csects.get(0).compareTo(csects.get(1)) < 0 && csects.get(1).compareTo(csects.get(2)) < 0, "body sort by name " + csects);
		sort.sortPvml(12, "C02", 1, "cpu", "cpu", "STC1");
		csects = texts("C02-active.txt").subList(at + 1, at + 4);
		// Csect lines carry their CPU figure from column 40 to the end of the line. The first must
		// be at least the third.
		check(Double.parseDouble(csects.get(0).substring(40).trim()) >= Double.parseDouble(csects.get(2).substring(40).trim()), "body sort by cpu " + csects);
		// Expanding the same entry a second time collapses it.
		new pvmlExpandCollapse().pvmlExpand(12, "C02", 1);
		check(texts("C02-active.txt").size() == byName.size(), "collapsed again");
	}

	public static void detailAndExplain() throws Exception {
		download();
		// The first module line's name, taken from its first 8 columns and trimmed.
		String module = texts("C02-base0.txt").get(3).substring(0, 8).trim();
		ReportPvmlParser parser = new ReportPvmlParser();
		parser.reqnum = 12;
		// With this flag set, the checks below expect C02-detail.txt and C02-detailbase.txt to be
		// written.
		parser.detailReport = true;
		// the token made by the first request keeps the profile, so no PROFILE card is needed
		String cookie = tokenOf12();
		parser.bbRespBuffer = request(cookie, "SECTION C02 sequence=cpu\rSECTDETL ITAG=" + module + " DSPOFF=001000 \rCONVERT Format=PVML DDNAME=$ LANG=ENU \r");
		parser.parseReports(new NullProgressMonitor());
		check(new String(Files.readAllBytes(Paths.get(rdir + "C02-detail.txt")), StandardCharsets.UTF_8).contains("Detail for " + module)
				&& new File(rdir + "C02-detailbase.txt").exists(), "detail files");

		ReportSqlParser sql = new ReportSqlParser();
		// sqlfname must be set before parseReports, because the explain text is read back from
		// that file.
		sql.sqlfname = rdir + "F01-db2.txt";
		sql.bbRespBuffer = request(cookie, "SECTION F01 sequence=cpu\rSECTDETL ITAG=Q0002 DSPOFF=002080 LCMD=ex \rCONVERT Format=PVML DDNAME=$ LANG=ENU \r");
		// The reply to this request must leave the session's descriptor at 20 before the SQL
		// parser reads it.
		check(ApaPlugin.getDefault().session.getDescriptor() == 20, "descriptor " + ApaPlugin.getDefault().session.getDescriptor());
		sql.parseReports(new NullProgressMonitor());
		String explain = new String(Files.readAllBytes(Paths.get(sql.sqlfname)), StandardCharsets.UTF_8);
		check(explain.startsWith("EXPLAIN PLAN FOR STATEMENT 0002\nUPDATE PAYROLL.EMPLOYEE"), explain);
	}

	private static String tokenOf12() throws Exception {
		com.lanvovik.apa.data.TokensList tokens = new com.lanvovik.apa.data.TokensList();
		tokens.getTokensList(new NullProgressMonitor());
		String found = "";
		// Each entry is split on ';'. Field 2 must be 0012, and field 3 is taken as the token. The
		// last matching entry wins, and no match leaves an empty string that fails the length
		// check.
		for (String t : tokens.tokensList) {
			if (t.split(";")[2].equals("0012")) {
				found = t.split(";")[3];
			}
		}
		check(found.length() == 8, "token of 0012 in " + tokens.tokensList);
		return found;
	}
}
