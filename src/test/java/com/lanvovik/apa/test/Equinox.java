package com.lanvovik.apa.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Starts Equinox in the test JVM with the bundles the program starts with (target/plugins),
 * target/classes as the program's bundle and target/test-classes as a fragment of it, so that
 * checks in the test sources run inside the program with its own class loader. Only java types
 * cross between the two sides.
 */
public final class Equinox {

	private static BundleContext context;

	private Equinox() {
	}

	/** Starts the framework once per JVM with a fresh workspace named after the test class. */
	public static synchronized void start(String name) throws Exception {
		if (context != null) {
			return;
		}
		Path plugins = Path.of(System.getProperty("apa.plugins", "target/plugins")).toAbsolutePath();
		Path work = Path.of(System.getProperty("apa.work", "target/test-osgi")).resolve(name).toAbsolutePath();
		if (Files.exists(work)) {
			try (Stream<Path> s = Files.walk(work)) {
				for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(p);
				}
			}
		}
		List<String> bundles = new ArrayList<String>();
		try (Stream<Path> jars = Files.list(plugins)) {
			for (Path p : jars.sorted().toList()) {
				String f = p.getFileName().toString();
				if (f.startsWith("org.eclipse.osgi-") || f.startsWith("org.eclipse.equinox.launcher-")) {
					continue;
				}
				String start = "";
				if (f.startsWith("org.eclipse.equinox.common-") || f.startsWith("org.apache.felix.scr-")
						|| f.startsWith("org.eclipse.equinox.event-")) {
					start = "@2:start";
				} else if (f.startsWith("org.eclipse.core.runtime-")) {
					start = "@start";
				}
				bundles.add("reference:" + p.toUri() + start);
			}
		}
		bundles.add("reference:" + Path.of(System.getProperty("apa.bundle", "target/classes")).toAbsolutePath().toUri());
		bundles.add("reference:" + Path.of("target/test-classes").toAbsolutePath().toUri());
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.bundles", String.join(",", bundles));
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.install.area", work.toUri().toString());
		props.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
		props.put("osgi.clean", "true");
		props.put("osgi.contextClassLoaderParent", "boot");
		props.put("eclipse.consoleLog", "true");
		props.put("eclipse.application", "com.lanvovik.apa.application");
		props.put("eclipse.product", "com.lanvovik.apa.product");
		props.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(props);
		context = EclipseStarter.startup(new String[0], null);
	}

	public static Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		throw new IllegalStateException("bundle not installed: " + symbolicName);
	}

	/**
	 * Calls a public static method of a test class loaded inside the program's bundle; its
	 * exceptions, failed checks among them, are thrown on.
	 */
	public static Object call(String className, String method, Object... args) throws Throwable {
		Class<?> c = bundle("com.lanvovik.apa").loadClass("com.lanvovik.apa.test." + className);
		for (Method m : c.getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	/**
	 * Runs the program's application on this thread, as the launcher does, while the checks run on
	 * another thread once the workbench is up; then the workbench is closed. Returns the exit code.
	 */
	public interface Checks {
		void run() throws Throwable;
	}

	public static Object runApplication(Checks checks) throws Throwable {
		Throwable[] failure = new Throwable[1];
		Thread checker = new Thread(() -> {
			try {
				call("Ui", "waitForWorkbench");
				checks.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				try {
					call("Ui", "closeWorkbench");
				} catch (Throwable t) {
					if (failure[0] == null) {
						failure[0] = t;
					}
				}
			}
		}, "checks");
		checker.start();
		Object exit = EclipseStarter.run(null);
		checker.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		return exit;
	}

	public static synchronized void stop() throws Exception {
		if (context != null) {
			EclipseStarter.shutdown();
			context = null;
		}
	}
}
