package com.lanvovik.apa.test;

import java.nio.file.Path;

import listener.Listener;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionRestartTest {

	@BeforeAll
	static void start() throws Exception {
		Equinox.start("ConnectionRestartTest");
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
	}

	@Test
	void restartWithoutHostShowsTheKeptReplies() throws Throwable {
		Listener listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		Equinox.call("ConnectionChecks", "keepReplies", String.valueOf(listener.getPort()));
		listener.stop();
		Equinox.runApplication(() -> Equinox.call("ConnectionChecks", "restartedLocally"));
	}
}
