/*
 * Supplies the product's fixed identity values, such as names, folders, prefixes and feature
 * flags, through the IProductResources getters. It also finds the report catalogue in the core
 * plug-in. Every instance creates its dialog image and alternate-row colour when constructed, so
 * each instance holds its own copies while the string values are shared statics.
 */
package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.internal.IProductResources;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ProductResources implements IProductResources {

	private static String vendorId          = "I";
	private static String vendorName        = "Acme";
	private static String productName       = "APA";
	private static String pluginName       =  "APA";
	private static String productFolder     = "apaData";
	private static String reportsFolder     = "apaReports";
	private static String productPrefix     = "APA";
	private static String zosProductId      = "CAZ ";
	private static String printHeader       = "Acme A.P.A.";
	private static String reportsXmlFile    = "reports.xml";
	private static boolean showNewDirsRadio   = true;
	private static boolean showAutoUpdates   = false;
	private final Color obsAltRowColor			= new Color(null, 232, 242, 254);
	
	private static String dialogImageFile		= "icons/apa16x16.gif";
	private static boolean showApar           = true;
	/**
	 * The image is created when the object is constructed, from an icon in this plug-in.
	 */
	private Image imgDialogShell = AbstractUIPlugin.imageDescriptorFromPlugin(ApaPlugin.PLUGIN_ID, dialogImageFile).createImage();
	
	public File getLogFile(String propxml) {
		// The file sits in this plug-in's state location, under the workspace metadata.
		return ApaPlugin.getDefault().getStateLocation().append(propxml).toFile();
	}
	
	public URL getLogUrl(String propxml) {
		// Looks only inside this bundle; Bundle.getResource returns null when the entry is absent.
		return ApaPlugin.getDefault().getBundle().getResource(propxml);
	}
	
	public URL getReportXmlUrl() {  
	
		URL fileUrl = null;
		
		try {	
			Map map = new HashMap(1);
			// FileLocator expands $nl$ to locale-specific directories for the locale given in the
			// map.
			map.put("$nl$", Platform.getNL());
			Path path = new Path("$nl$/xml/" + reportsXmlFile);
			URL locationUrl = FileLocator.find(CorePlugin.getDefault().getBundle(), path, map);
			if(locationUrl==null){
				// Falls back to the catalogue at the plain xml path of the core bundle.
				locationUrl = FileLocator.find(CorePlugin.getDefault().getBundle(), new Path("xml/" + reportsXmlFile), null);
			}
			// toFileURL gives a file-system copy so the caller can open it as a stream.
			fileUrl = FileLocator.toFileURL(locationUrl);
		} catch (Exception e)
		{
		} 
		// Any failure, including neither lookup finding the file, is swallowed and gives null.
		return fileUrl;
	}
	public String getVendorName() {
		return vendorName;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductFolder() {
		return productFolder;
	}

	public String getReportsFolder() {
		return reportsFolder;
	}

	public String getProductPrefix() {
		return productPrefix;
	}

	public String getZosProductId() {
		return zosProductId;
	}

	public String getPrintHeader() {
		return printHeader;
	}

	public boolean showNewDirsRadio() {
		return showNewDirsRadio;
	}

	public boolean showAutoUpdates() {
		return showAutoUpdates;
	}

	public boolean showApar() {
		return showApar;
	}
	
	public String getHelpPluginId() {
		// The same id as ApaPlugin.PLUGIN_ID.
		return "com.lanvovik.apa";
	}

	public Color getObsAltRowColor() {	
		// Returns the same Color object on every call for a given instance.
		return obsAltRowColor;
	}
	
	public Image getDialogShellImage() {
		return imgDialogShell;
	}
}
