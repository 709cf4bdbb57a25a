/*
 * Runs the observation list parser checks inside a started Equinox program against a Listener that
 * answers from stubs/data/listener.txt. One logon in @BeforeAll serves all four tests, and each
 * test only names a method of ObservationsListChecks for Equinox.call to run. Equinox is stopped
 * before the listener.
 */
package com.lanvovik.apa.test;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;

/** The observation list parser (data.ObservationsList) against the stand-in's GETOBSLIST. */
class ObservationsListTest {

	static Listener listener;

	@BeforeAll
	static void start() throws Throwable {
		// The listener is asked for port 0, and getPort supplies the port the logon then connects
		// to.
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.start("ObservationsListTest");
		Equinox.call("ObservationsListChecks", "logon", listener.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
		listener.stop();
	}

	@Test
	void buildsTreeWithParentsBeforeChildrenAndFieldValues() throws Throwable {
		Equinox.call("ObservationsListChecks", "treeAndValues");
	}

	@Test
	void scheduleStepsAndColoursFollowTheRecords() throws Throwable {
		Equinox.call("ObservationsListChecks", "scheduleStepsAndColours");
	}

	@Test
	void ownerAndJobNameMasksGoToTheHost() throws Throwable {
		Equinox.call("ObservationsListChecks", "filters");
	}

	@Test
	void localModeReplaysTheKeptReplyAndAMissingOneGivesNoTree() throws Throwable {
		Equinox.call("ObservationsListChecks", "localReplay");
	}
}
