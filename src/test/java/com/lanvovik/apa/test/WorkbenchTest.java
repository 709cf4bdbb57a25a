/*
 * Starts an Equinox framework and runs the application once. It calls the WorkbenchChecks steps in
 * order, then ConnectionChecks.idle, and expects exit code 0.
 */
package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkbenchTest {

	@BeforeAll
	static void start() throws Exception {
		Equinox.start("WorkbenchTest");
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
	}

	@Test
	void opensWindowWithPerspectiveMenusPreferencePagesAndHelp() throws Throwable {
		Object exit = Equinox.runApplication(() -> {
			Equinox.call("WorkbenchChecks", "windowPerspectiveAndMenus");
			Equinox.call("WorkbenchChecks", "menusWithNothingSelected");
			Equinox.call("WorkbenchChecks", "preferencePages");
			Equinox.call("WorkbenchChecks", "help");
			// Runs last, after the help window and dialogs have been closed.
			Equinox.call("ConnectionChecks", "idle");
		});
		assertEquals(0, exit);
	}
}
