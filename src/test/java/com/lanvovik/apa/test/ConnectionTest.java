/*
 * Runs ConnectionChecks' connection scenarios in order within one application run, against one
 * listener without a key store. Before the framework starts, a command hook counts every START
 * verb in logons, so the test can count the logons a step makes. Between steps the listener's
 * replies change: first a compatGui level the client refuses, then a SIGNON refusal switched off
 * by a flag. Later come a one-second keep-alive with a newer dlGui level, and a CONNSTC refusal
 * for STC1. Last, the listener is stopped so that the connection is lost.
 */
package com.lanvovik.apa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import listener.Listener;
import listener.Reply;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionTest {

	static Listener listener;
	static AtomicInteger logons = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		listener = Listener.start(0, Path.of("stubs/data/listener.txt"), null, null);
		listener.setQuiet(true);
		listener.addCommands((s, verb, args) -> {
			if (verb.equals("START")) {
				logons.incrementAndGet();
			}
			return null;
		});
		Equinox.start("ConnectionTest");
	}

	@AfterAll
	static void stop() throws Exception {
		Equinox.stop();
		listener.stop();
	}

	@Test
	void refusalsLogOnSwitchStcDefaultDisconnectAndLostConnection() throws Throwable {
		String port = String.valueOf(listener.getPort());
		Equinox.runApplication(() -> {
			Equinox.call("ConnectionChecks", "refusedLogons", port);
			synchronized (listener.getState()) {
				// State changes are made under its lock, as the listener reads it while serving.
				listener.getState().levels.compatGui = "(011001000,00004)";
			}
			Equinox.call("ConnectionChecks", "logonFails", port, "Install client level 11.1.0.4");
			synchronized (listener.getState()) {
				listener.getState().levels.compatGui = "(011001000,00003)";
			}
			// A one-element array lets the hook see the flag cleared after the refused logon.
			boolean[] refuseSignon = { true };
			listener.addCommands((s, verb, args) -> refuseSignon[0] && verb.equals("SIGNON")
					? Reply.error(Reply.RC_REFUSED, "LSN0103E SIGNON refused for " + args) : null);
			Equinox.call("ConnectionChecks", "logonFails", port, "SIGNON refused for USER1");
			refuseSignon[0] = false;
			Equinox.call("ConnectionChecks", "connectSwitchDefaultDisconnect", port);
			int before = logons.get();
			Equinox.call("ConnectionChecks", "busyLogons", port);
			// busyLogons makes exactly two logons, so the extra OK presses must add no START.
			assertEquals(before + 2, logons.get());
			synchronized (listener.getState()) {
				// A one-second keep-alive lets the ping find the stopped listener quickly.
				listener.getState().levels.keepAliveSecs = 1;
				listener.getState().levels.dlGui = "(011001000,00004)";
			}
			Equinox.call("ConnectionChecks", "reconnectWithUpdates", port);
			Equinox.call("ConnectionChecks", "switchStc", "STC1");
			// the host refuses STC1 while listing it
			listener.addCommands((s, verb, args) -> verb.equals("CONNSTC") && args.equals("STC1") ? Reply.error(Reply.RC_REFUSED, "not authorized") : null);
			Equinox.call("ConnectionChecks", "activeStcRefused", "STC1");
			// Stopping the host is what lostConnection then waits to see handled.
			listener.stop();
			Equinox.call("ConnectionChecks", "lostConnection");
		});
	}
}
