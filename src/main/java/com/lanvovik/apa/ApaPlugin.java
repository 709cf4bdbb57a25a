/*
 * Plug-in activator that holds the program's state as public fields and builds the data models
 * from host replies. start sets up the session objects, derives the padded GUI level, adjusts the
 * workbench or help preferences, configures Log4j2 and logs the start. Each monitor-taking
 * overload fetches from the host and replaces the matching model, and the no-argument getter
 * returns the last one built. Fetch failures are written to the plug-in log instead of being
 * thrown, so callers see stale or empty models rather than exceptions. The observations tree is
 * built on the UI thread.
 */
package com.lanvovik.apa;

import com.lanvovik.apa.connection.ApaConnectionExtension;
import com.lanvovik.apa.connection.IApaConnectionExtension;
import com.lanvovik.apa.data.HostProperties;
import com.lanvovik.apa.data.ObservationsList;
import com.lanvovik.apa.data.StcList;
import com.lanvovik.apa.data.StcProperties;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.ProductResources;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.models.ReportsModel;
import com.lanvovik.apa.models.StcModel;
import com.lanvovik.apa.preferences.ReportDownloadPreferenceInitializer;
import com.lanvovik.core.CorePlugin;

import java.net.URI;
import java.nio.ByteBuffer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

public class ApaPlugin  extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.lanvovik.apa";
	/**
	 * Set in start and cleared in stop, so getDefault returns null outside that window.
	 */
	private static ApaPlugin 	plugin;
	/**
	 * Prefix for log messages from this class, such as the configureLog4j2 failure line.
	 */
	private String thisClassName = getClass().getName();	

	// The program's state, shared by the views, dialogs and jobs.
	public ApaSession session;
	public Constants constants;
	public IApaConnectionExtension apaconnectionextension;
	public String activeStc = "";
	public String activeSpxgname = "";
	public String activeSystemname = "";
	public String tsoid = "";
	public String connaddr = "";
	public String connport = "";
	public int firstTake = 0;
	public Job jobKeepAlive;
	public Integer expWarnDays = 255;
	public HostProperties hostproperties;
	public List<StcModel> tasks = new ArrayList<StcModel>();
	public List<String> taskId = new ArrayList<String>();
	// observations and observationId are index-parallel: the node and its request number
	public ObservationsModel selobs;
	public List<ObservationsModel> observations = new ArrayList<ObservationsModel>();
	public List<Integer> observationId = new ArrayList<Integer>();
	// reports and reportId are index-parallel as well
	public List<ReportsModel> reports = Collections.synchronizedList(new ArrayList<ReportsModel>());
	public List<String> reportId = new ArrayList<String>();
	public Document reportsdoc;
	public String rptid = "";
	public String rptname = "";
	// this GUI's level as "VVVRRRMMM", "FFFFF" and "VVVRRRMMM.FFFFF", from Plugin.version V.R.M.F
	public String formatted_apaGUI_version = "";
	public String formatted_apaGUI_fixpack = "";
	public String formatted_apaGUI_versionfixpack = "";

	private StcModel stcModel;
	private ObservationsModel observationsModel;
	private StcProperties stcProperties;
	private ReportsModel reportsModel;
	private ProductResources productResources;
	private ResourceBundle apapocProperties;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		session = new ApaSession();
		constants = new Constants();
		apaconnectionextension = new ApaConnectionExtension();
		hostproperties = new HostProperties();
		stcProperties = new StcProperties();
		// Needs at least four dot-separated integers in Plugin.version; otherwise the index or
		// number error escapes start.
		setGuiVersion(Platform.getResourceString(getBundle(), "%Plugin.version"));
		try {
			// With a workbench, the active page hides its editor area. Without one, the help home
			// preference is written instead.
			if (PlatformUI.isWorkbenchRunning()) {
		        IWorkbenchWindow window =  PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		        // If there is no active window, window is null; the exception is swallowed below
		        // and start continues.
		        IWorkbenchPage page = window.getActivePage();
				page.setEditorAreaVisible(false);				
			} else {
				IEclipsePreferences preferencesHelp = InstanceScope.INSTANCE.getNode("org.eclipse.help.base/"); 
				preferencesHelp.put("help_home", Messages.getString("Help.Home")); //$NON-NLS-1$ //$NON-NLS-2$
				// flush persists the help home at once instead of waiting for shutdown.
				preferencesHelp.flush(); 				
			}
		} catch (Exception e) {
			//ignore 
		}
		//  setup logging
		configureLog4j2();
			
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
		// Cleared before super.stop, so getDefault already returns null while the bundle shuts
		// down.
		plugin = null;
		super.stop(context);
	}
	
	public static ApaPlugin getDefault() {
		return plugin;		
	}
	
	private void setGuiVersion(String version) {
		String[] vrmf = version.split("\\.");
		formatted_apaGUI_version = String.format("%03d%03d%03d", Integer.valueOf(vrmf[0]), Integer.valueOf(vrmf[1]), Integer.valueOf(vrmf[2]));
		formatted_apaGUI_fixpack = String.format("%05d", Integer.valueOf(vrmf[3]));
		formatted_apaGUI_versionfixpack = formatted_apaGUI_version + "." + formatted_apaGUI_fixpack;
	}

	/**
	 * The product's values; made on first use, on the UI thread, as it loads the dialog image.
	 */
	public ProductResources getProductResources() {
		if (productResources == null) {
			productResources = new ProductResources();
		}
		return productResources;
	}

	/**
	 * Parses the report catalogue, xml/reports.xml of the core plug-in, and gives each report its
	 * option defaults. The workbench advisor calls it at start.
	 */
	public void loadReportsDoc() {
		// If getReportXmlUrl returns null, openStream throws; the error is logged and reportsdoc
		// keeps its previous value.
		try {
			URL url = getProductResources().getReportXmlUrl();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Comment nodes are dropped so that walks over the report catalogue see only elements
			// and text.
			factory.setIgnoringComments(true);
			reportsdoc = factory.newDocumentBuilder().parse(url.openStream());
			new ReportDownloadPreferenceInitializer().checkNewReport(reportsdoc);
		} catch (Exception e) {
			logException(e);
		}
	}

	/**
	 * The vendor and product names as a bundle (keys vendorName, productName).
	 */
	public ResourceBundle getApapocProperties() {
		if (apapocProperties == null) {
			final ProductResources product = getProductResources();
			// getContents is read by ListResourceBundle when a key is first looked up, so the
			// names come from ProductResources at that point; other keys are missing.
			apapocProperties = new ListResourceBundle() {
				protected Object[][] getContents() {
					return new Object[][] { { "vendorName", product.getVendorName() }, { "productName", product.getProductName() } };
				}
			};
		}
		return apapocProperties;
	}

	public HostProperties getHostProperties() {
		return hostproperties;
	}

	/**
	 * The overload with a monitor refreshes the host properties in place. A failure is only
	 * logged, so the caller gets no signal.
	 */
	public void getHostProperties(IProgressMonitor monitor) {
		try {
			hostproperties.getHostProperties(monitor);
		} catch (Exception e) {
			logException(e);
		}
	}

	public StcModel getStcModel() {
		return stcModel;
	}

	/**
	 * Loads the STC list and rebuilds the tree: an invisible root, the system node, the STCs under
	 * it; tasks and taskId list the STC nodes.
	 */
	public void getStcModel(IProgressMonitor monitor) {
		StcList stclist = new StcList();
		try {
			// A failed fetch is only logged; the loop below still reads whatever lists stclist
			// holds.
			stclist.getStcList(monitor);
		} catch (Exception e) {
			logException(e);
		}
		// sSystemName must not be null. When it is empty, tasks and taskId become empty lists and
		// stcModel becomes null.
		String system = hostproperties.sSystemName;
		List<StcModel> stcs = new ArrayList<StcModel>();
		List<String> stcIds = new ArrayList<String>();
		StcModel root = null;
		// without host properties (nothing kept in local mode) there is no tree
		if (system.length() > 0) {
			root = new StcModel(0, "", "", "", "", "", "", "", "", "", false, null);
			// The system node takes number 0 and the type constants.SYSTEM; the root is its
			// parent.
			StcModel systemNode = new StcModel(0, system, "", "", system, "", "", "", "", constants.SYSTEM, true, root);
			root.child.add(systemNode);
			// The stclist lists are index-parallel and must each be at least as long as listStcid.
			// STCs are numbered from 1, so two STCs get numbers 1 and 2.
			for (int i = 0; i < stclist.listStcid.size(); i++) {
				StcModel stc = new StcModel(i + 1, stclist.listStcid.get(i), stclist.listJobname.get(i), stclist.listSpxgname.get(i),
						stclist.listSystemname.get(i), stclist.listVersion.get(i), stclist.listDtstart.get(i), stclist.listTmstart.get(i),
						stclist.listDsnhlq.get(i), "STC", stclist.listIsRemoteStc.get(i), systemNode);
				systemNode.child.add(stc);
				stcs.add(stc);
				stcIds.add(stc.stcid);
			}
		}
		// New lists replace the old ones instead of clearing them, so callers holding the old
		// lists keep the old contents.
		tasks = stcs;
		taskId = stcIds;
		stcModel = root;
	}

	public StcProperties getStcProperties() {
		return stcProperties;
	}

	public void getStcProperties(IProgressMonitor monitor) {
		try {
			stcProperties.getStcProperties(monitor);
		} catch (Exception e) {
			logException(e);
		}
	}

	public ObservationsModel getObservationsModel() {
		return observationsModel;
	}

	/**
	 * Loads the active STC's observations and rebuilds the tree and the observations and
	 * observationId lists; the tree is null when the list could not be loaded.
	 */
	public void getObservationsModel(IProgressMonitor monitor) {
		final ObservationsList obslist = new ObservationsList();
		// The host request runs on the calling thread, for example a job; only the tree build is
		// moved to the UI thread.
		final ByteBuffer reply = obslist.getObservationsList(monitor);
		// the tree is rebuilt on the UI thread, where the views read it, so they never see it half built
		Runnable build = new Runnable() {
			public void run() {
				// Both lists are replaced with empty ones on every rebuild, including when reply
				// is null.
				observations = new ArrayList<ObservationsModel>();
				observationId = new ArrayList<Integer>();
				try {
					// A null reply means the list could not be loaded, so the tree is set to null.
					observationsModel = reply == null ? null : obslist.buildObservationsModel(reply);
				} catch (Exception e) {
					observationsModel = null;
					logException(e);
				}
			}
		};
		if (PlatformUI.isWorkbenchRunning()) {
			// syncExec blocks until build has run, so the fields are set when this method returns.
			getWorkbench().getDisplay().syncExec(build);
		} else {
			// Without a workbench there is no display, so the build runs on the current thread.
			build.run();
		}
	}


	public int getTotalObservations() {
		// The count of the observations list, which each rebuild starts empty.
		return observations.size();
	}

	public void setReportsModel(ReportsModel reportsModel) {
		this.reportsModel = reportsModel;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public void configureLog4j2() {
		//   configure Log4j and store the resulting logger in the core plugin
		try {
			// set log configuration file name here
			String logxml = "log4j2.xml";
			// A logLevel of "debug", in any case, selects the debug configuration; any other value
			// keeps log4j2.xml.
			String loglevel = CorePlugin.getDefault().getPreferenceStore().getString("logLevel");
			if (loglevel.equalsIgnoreCase("debug")) {
				logxml = "log4j2Debug.xml";
			}
			// Set before the configuration is loaded so the file can refer to the workspace path.
			System.setProperty("apaworkspace_loc", Platform.getLocation().toPortableString());

			URL			url = getBundle().getResource(logxml);
			// toFileURL gives a file-system copy of the bundle entry so Log4j2 can read it as a
			// file.
			url = FileLocator.toFileURL(url);		
			// The multi-argument URI constructor quotes characters such as spaces in the path,
			// which URL.toURI would reject.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			// setConfigLocation loads the file again when the level is changed later
			((LoggerContext) LogManager.getContext(null, false, uri)).setConfigLocation(uri);
			// If anything above fails, CorePlugin's logger is left as it was and the error goes to
			// the plug-in log.
			CorePlugin.getDefault().log = LogManager.getLogger(getClass());
		} catch (Exception e) {
			logInfo(thisClassName + ":configureLogging  Exception");
			logException(e);
		} 		
	}

	public void logException(Exception e) {
		// Exceptions without a message are logged by toString, so the class name still appears.
		String msg = (e.getMessage() == null) ? e.toString() : e.getMessage();
		getLog().log(new Status(Status.ERROR, PLUGIN_ID, Status.OK, msg, e));
	}

	public void logInfo(String msg) {
		getLog().log(new Status(Status.INFO, PLUGIN_ID, Status.OK, msg, null));
	}			
}
