/*
 * Runs the observations view checks in one test against a Listener that answers from
 * stubs/data/listener.txt. Every check runs inside Equinox.runApplication and in a fixed order,
 * because each one starts from the state the previous one left: connect logs on and loads the list
 * before any check reads it. Teardown stops Equinox before the listener.
 */
package com.lanvovik.apa.test;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;

/** ObservationsView's jobs through the running program, connected to the stand-in. */
class ObservationsViewTest {

	static Listener listener;

	@BeforeAll
	static void start() throws Exception {
		// Unlike the list test, no logon happens here; connect logs on through the dialog inside
		// the running application.
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.start("ObservationsViewTest");
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
		listener.stop();
	}

	@Test
	void listSortFilterSearchTagNotesAndDetail() throws Throwable {
		Equinox.runApplication(() -> {
			Equinox.call("ObservationsViewChecks", "connect", listener.getPort());
			Equinox.call("ObservationsViewChecks", "listColumns");
			Equinox.call("ObservationsViewChecks", "sortByHeader");
			Equinox.call("ObservationsViewChecks", "filterOwnerAndSortSequence");
			Equinox.call("ObservationsViewChecks", "searchJobNameInDateRange");
			Equinox.call("ObservationsViewChecks", "searchRangesOpenASideLeftEmpty");
			Equinox.call("ObservationsViewChecks", "tagAndClear");
			Equinox.call("ObservationsViewChecks", "stickyNoteWriteAndReopen");
			Equinox.call("ObservationsViewChecks", "observationView");
			Equinox.call("ObservationsViewChecks", "tagAcrossStcs");
		});
	}
}
