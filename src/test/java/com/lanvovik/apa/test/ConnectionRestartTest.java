/*
 * Checks that replies kept during a TLS session are shown after a restart with no host. keytool
 * makes a key pair, exports its certificate and imports it into a JKS trust store. A TLS listener
 * is started with that key. ConnectionChecks.keepReplies then runs in the framework without the
 * workbench, and the listener is stopped. Finally the application runs and restartedLocally finds
 * the tree and properties from the kept replies.
 */
package com.lanvovik.apa.test;

import java.nio.file.Files;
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

	/**
	 * The command runs the running JDK's own keytool; a nonzero exit throws with the arguments.
	 */
	static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("keytool " + String.join(" ", args));
		}
	}

	@Test
	void tlsSessionKeepsRepliesThatARestartWithoutHostShows() throws Throwable {
		Path tls = Files.createDirectories(Path.of("target/test-osgi/tls"));
		// Earlier files go first, since keytool refuses to generate an alias already in a store.
		for (String f : new String[] { "ks.p12", "listener.cer", "trust.jks" }) {
			Files.deleteIfExists(tls.resolve(f));
		}
		keytool("-genkeypair", "-alias", "listener", "-keyalg", "RSA", "-keystore", tls + "/ks.p12", "-storepass", "secret",
				"-dname", "CN=localhost", "-validity", "3650");
		keytool("-exportcert", "-alias", "listener", "-keystore", tls + "/ks.p12", "-storepass", "secret", "-file", tls + "/listener.cer");
		keytool("-importcert", "-alias", "listener", "-file", tls + "/listener.cer", "-storetype", "JKS", "-keystore", tls + "/trust.jks",
				"-storepass", "secret", "-noprompt");
		Listener listener = Listener.start(0, Path.of("stubs/data/listener.txt"), tls + "/ks.p12", "secret");
		listener.setQuiet(true);
		Equinox.call("ConnectionChecks", "keepReplies", String.valueOf(listener.getPort()), tls.toAbsolutePath() + "/trust.jks");
		// The host is gone before the application starts, so everything it shows must come from
		// the kept replies.
		listener.stop();
		Equinox.runApplication(() -> Equinox.call("ConnectionChecks", "restartedLocally"));
	}
}
