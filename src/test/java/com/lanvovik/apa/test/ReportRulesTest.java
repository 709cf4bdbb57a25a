/*
 * The stub listener starts before the workbench because the single logon, made once for all three
 * tests, needs its port. Each test then runs one ReportRulesChecks method by name. Shutdown stops
 * the workbench first and the listener after it.
 */
package com.lanvovik.apa.test;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;

/** The report file rules: the PVML parser, the reader, expand/collapse, sort and the HTML page. */
class ReportRulesTest {

	static Listener listener;

	@BeforeAll
	static void start() throws Throwable {
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.start("ReportRulesTest");
		Equinox.call("ReportRulesChecks", "logon", listener.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
		listener.stop();
	}

	@Test
	void parserWritesBaseAndCollapsedFilesAndTheReaderShowsOnlyOpenEntries() throws Throwable {
		Equinox.call("ReportRulesChecks", "parseAndRead");
	}

	@Test
	void sortMovesEntriesWithTheirLinesAndExpandTogglesOneEntry() throws Throwable {
		Equinox.call("ReportRulesChecks", "sortAndExpand");
	}

	@Test
	void detailAndExplainRepliesGoToTheirFiles() throws Throwable {
		Equinox.call("ReportRulesChecks", "detailAndExplain");
	}
}
