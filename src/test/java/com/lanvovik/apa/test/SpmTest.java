/*
 * Checks the SPM lists against a stub listener seeded from listener.txt. The listener gets an
 * extra handler that counts VALIDATE requests, then USER1 edits and pastes lists and USER2 checks
 * that the common list is read-only.
 */
package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import listener.Listener;

class SpmTest {

	static Listener listener;
	static AtomicInteger validates = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		Equinox.start("SpmTest");
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		// Returns null for every verb, so under the Commands contract another family still answers
		// the request; this handler only counts.
		listener.addCommands((s, verb, args) -> {
			if (verb.equals("VALIDATE")) {
				validates.incrementAndGet();
			}
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		listener.stop();
		Equinox.stop();
	}

	@Test
	void listsKeptOnTheHost() throws Throwable {
		Object exit = Equinox.runApplication(() -> {
			Equinox.call("PreferencesChecks", "logon", listener.getPort(), "USER1", "PASS1");
			Equinox.call("SpmChecks", "addEditPasteAndReopen", 12);
			// Counting starts here so that only the validations done by pasteSwitchAndClose are
			// measured.
			int before = validates.get();
			Equinox.call("SpmChecks", "pasteSwitchAndClose", 12);
			// two pasted directories: validated, again after the switch, and once for the closed paste
			assertEquals(before + 6, validates.get());
			Equinox.call("PreferencesChecks", "disconnect");
			Equinox.call("PreferencesChecks", "logon", listener.getPort(), "USER2", "PASS2");
			Equinox.call("SpmChecks", "commonListReadOnly", 12);
		});
		assertEquals(0, exit);
	}
}
