package com.lanvovik.apa;

import com.lanvovik.core.CorePlugin;

import java.net.URI;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator for the plugin. The single instance is held in a static field from start until
 * stop.
 */
public class ApaPlugin  extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.lanvovik.apa";
	private static ApaPlugin 	plugin;
	private String thisClassName = getClass().getName();	
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This is set right after super.start, so getDefault() returns this instance for the rest
		// of startup. It becomes null again in stop.
		plugin = this;
		// Any failure here, such as no active window or page, is swallowed so startup still
		// reaches logging setup.
		try {
			if (PlatformUI.isWorkbenchRunning()) {
		        IWorkbenchWindow window =  PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		        IWorkbenchPage page = window.getActivePage();
				page.setEditorAreaVisible(false);				
			} else {
				// When no workbench is running, the help home is set from the messages bundle. It
				// is flushed so the instance preference persists.
				IEclipsePreferences preferencesHelp = InstanceScope.INSTANCE.getNode("org.eclipse.help.base/"); 
				preferencesHelp.put("help_home", Messages.getString("Help.Home")); //$NON-NLS-1$ //$NON-NLS-2$
				preferencesHelp.flush(); 				
			}
		} catch (Exception e) {
			//ignore 
		}
		//  setup logging
		configureLog4j2();
			
		// Logging is configured just before this, so these lines go to the logger that
		// configureLog4j2 placed in the core plugin.
		String logstr = "***** " + Platform.getResourceString(getBundle(), "%Plugin.name") + " Started *****";
		System.out.println(logstr);
		CorePlugin.getDefault().log.info(logstr);

		logstr = "Version : " + Platform.getResourceString(getBundle(), "%Plugin.version");
		System.out.println(logstr);
		CorePlugin.getDefault().log.info(logstr);
		logstr = "Locale :  " + Platform.getNL();
		System.out.println(logstr);
		CorePlugin.getDefault().log.info(logstr);	
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		String logstr = "***** " + Platform.getResourceString(getBundle(), "%Plugin.name") + " Stopped *****";
		System.out.println(logstr);
		CorePlugin.getDefault().log.info(logstr);
		plugin = null;
		super.stop(context);
	}
	
	public static ApaPlugin getDefault() {
		return plugin;		
	}
	
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public void configureLog4j2() {
		//   configure Log4j and store the resulting logger in the core plugin
		try {
			// set log configuration file name here
			String logxml = "log4j2.xml";
			// Only "debug", in any case, selects the debug config. Any other value, including an
			// empty one, keeps log4j2.xml.
			String loglevel = CorePlugin.getDefault().getPreferenceStore().getString("logLevel");
			if (loglevel.equalsIgnoreCase("debug")) {
				logxml = "log4j2Debug.xml";
			}
			// This must be set before the logger context is created below, because property
			// lookups in the config resolve at load time.
			System.setProperty("apaworkspace_loc", Platform.getLocation().toPortableString());

			URL			url = getBundle().getResource(logxml);
			// Converts the bundle entry to a real file URL, extracting it from the bundle if
			// needed, so Log4j can read it.
			url = FileLocator.toFileURL(url);		
			// The multi-argument URI constructor quotes illegal characters such as spaces in the
			// path instead of rejecting them.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			LogManager.getContext(null, false, uri);
			CorePlugin.getDefault().log = LogManager.getLogger(getClass());
		} catch (Exception e) {
			logInfo(thisClassName + ":configureLogging  Exception");
			logException(e);
		} 		
	}

	public void logException(Exception e) {
		// Exceptions with no message log their toString instead, so the entry is never blank.
		String msg = (e.getMessage() == null) ? e.toString() : e.getMessage();
		getLog().log(new Status(Status.ERROR, PLUGIN_ID, Status.OK, msg, e));
	}

	public void logInfo(String msg) {
		getLog().log(new Status(Status.INFO, PLUGIN_ID, Status.OK, msg, null));
	}			
}
