/*
 * Runs one workbench application in which PreferencesChecks works through each preference area in
 * turn. The listener stub supplies the port for the connections check, and a fresh temporary
 * folder serves as the data folder. assertEquals compares the application's exit value as an
 * object with a boxed 0, so that value must be the Integer 0.
 */
package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import listener.Listener;

class PreferencesTest {

	static Listener listener;

	@TempDir
	static Path dataFolder;

	@BeforeAll
	static void start() throws Exception {
		Equinox.start("PreferencesTest");
		// Port 0 is asked for, and the connections check later gets the port the listener reports
		// through getPort.
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
	}

	@AfterAll
	static void stop() throws Exception {
		// Shuts down in the reverse of the start order.
		listener.stop();
		Equinox.stop();
	}

	@Test
	void pagesStoreWhatTheProgramReads() throws Throwable {
		Object exit = Equinox.runApplication(() -> {
			Equinox.call("PreferencesChecks", "loggingDebug");
			Equinox.call("PreferencesChecks", "connections", listener.getPort());
			Equinox.call("PreferencesChecks", "environmentDataFolderAndCodePage", dataFolder.toString());
			Equinox.call("PreferencesChecks", "workspaceRestoreDefaults");
			Equinox.call("PreferencesChecks", "spmSettings");
			Equinox.call("PreferencesChecks", "emailSmtpServerAndAddresses");
			Equinox.call("PreferencesChecks", "appearanceStatusLine");
			Equinox.call("PreferencesChecks", "generalLaunchXml");
			Equinox.call("PreferencesChecks", "generalSortOrderAndDeleteConfirmation");
		});
		assertEquals(0, exit);
	}
}
