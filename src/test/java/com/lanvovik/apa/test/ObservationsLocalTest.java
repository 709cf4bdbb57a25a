package com.lanvovik.apa.test;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;

/** A start without a host after a session with one: the view lists the kept list in local mode. */
class ObservationsLocalTest {

	@BeforeAll
	static void start() throws Throwable {
		Listener listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.start("ObservationsLocalTest");
		try {
			Equinox.call("ObservationsListChecks", "logon", listener.getPort());
			Equinox.call("ObservationsListChecks", "endRemoteSession");
		} finally {
			listener.stop();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
	}

	@Test
	void startInLocalModeListsTheKeptObservations() throws Throwable {
		Equinox.runApplication(() -> Equinox.call("ObservationsViewChecks", "localListAfterRestart"));
	}
}
