package com.lanvovik.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the core plug-in. It holds the program's log4j 2 logger, which
 * ApaPlugin.configureLog4j2 replaces once the configuration is loaded, its own preference store
 * (logLevel) and the bundle that carries xml/reports.xml.
 */
public class CorePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.lanvovik.core";
	private static CorePlugin plugin;

	public Logger log = LogManager.getLogger(CorePlugin.class);

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static CorePlugin getDefault() {
		return plugin;
	}
}
