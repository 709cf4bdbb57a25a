package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.core.CorePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Logging Preferences
 * 
 */
public class LoggingPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	
	PreferencesConstants pconstants = new PreferencesConstants();
	private Combo logLevel;
	private Button saveZosDataspace;
	Button console;
	
	IExtensionRegistry registry;
	IExtensionPoint extensionPoint;

	PreferenceStore preferences = new PreferenceStore();		// Holds the logger preferences (log4j.properties) as separate file from other preferences
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());		// Load preference store with other preferences
		// save() in performOk writes to this path, so the file name must be set first. The file
		// lives in the plug-in state area, not in the jar.
		preferences.setFilename(ApaPlugin.getDefault().getStateLocation().append("log4j.properties").toOSString());		// Set the preferences file name
		
		// Defaults come from the copy in the bundle, and then the state file is loaded over them.
		// Any failure, including a missing bundled resource, is only logged, and whatever was read
		// up to that point stays in the store.
		try {
			// Initialize the defaults from the log4j.properties embedded in jar
			URL url = ApaPlugin.getDefault().getBundle().getResource("log4j.properties");		// Get the user-friendly resource location
			Properties properties = new Properties();
			try (InputStream in = url.openStream()) {
				properties.load(in);
			}
			Iterator iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				preferences.setDefault(key, (String)properties.get(key));
			}

			// Load existing preferences
			File file = ApaPlugin.getDefault().getStateLocation().append("log4j.properties").toFile();		//$NON-NLS-1$
			if (file.exists()) {
				// Loaded after the defaults so that stored values override them; keys absent from
				// the file fall back to the bundled defaults.
				try (InputStream in = new FileInputStream(file)) {
					preferences.load(in);		// Load previous preferences
				}
			}
		} catch (Exception e) {
			ApaPlugin.getDefault().logException(e);
		}
	
	}	

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_LoggingContext");  //$NON-NLS-1$
		
		Composite loggingComp = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		loggingComp.setLayoutData(data);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		loggingComp.setLayout(layout);
		
		Composite g_logging = new Group(loggingComp, SWT.NULL);
		((Group)g_logging).setText(Messages.getString("LoggingPreferencePage.GroupLabel.Logging")); //$NON-NLS-1$
		g_logging.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		g_logging.setLayout(new GridLayout(2, false));

		Label loglevelLabel = new Label(g_logging, SWT.NONE);
		loglevelLabel.setText(Messages.getString("LoggingPreferencePage.Label.Level")); //$NON-NLS-1$
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		loglevelLabel.setLayoutData(gd);
		logLevel = new Combo(g_logging, SWT.READ_ONLY);
		// Same scheme as the sort combo: data is keyed by the item count before each add, so key
		// "i" holds the level word of item i.
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_OFF);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Off")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_FATAL);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Fatal")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_ERROR);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Error")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_WARN);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Warn")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_INFO);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Info")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_DEBUG);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.Debug")); //$NON-NLS-1$
		logLevel.setData(String.valueOf(logLevel.getItemCount()), pconstants.LOGLEVEL_ALL);
		logLevel.add(Messages.getString("LoggingPreferencePage.LogLevel.All")); //$NON-NLS-1$
		// Depends on init having filled the store. The combo stays unselected when the root logger
		// value names none of the levels.
		setLevelSelect();
		
		saveZosDataspace = new Button(loggingComp, SWT.CHECK);
		saveZosDataspace.setText(Messages.getString("LoggingPreferencePage.Checkbox.SaveZosDataspace")); //$NON-NLS-1$
		saveZosDataspace.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("saveZosDataspace"));
		gd = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		gd.heightHint = 20;
		saveZosDataspace.setLayoutData(gd);
		
		return loggingComp;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// This fixed default is held in memory only; the file changes when OK saves it.
		preferences.setValue("log4j.rootLogger", "info, stdout, file");
		setLevelSelect();
		saveZosDataspace.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("saveZosDataspace"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Need to save Logging Preferences
		String root = (String)logLevel.getData(String.valueOf(logLevel.getSelectionIndex()));
		// OK and Apply both reach this method, because the inherited performApply calls performOk.
		// Only the level and the file appender are kept, so choosing Warn saves "warn, file" and
		// the stdout appender from the default is dropped.
		// the program's logging is configured from the core plug-in's logLevel
		CorePlugin.getDefault().getPreferenceStore().setValue("logLevel", root);
		root = root + ", file";		// currently not writing to console
		preferences.setValue("log4j.rootLogger", root);
		try {
			// A failed save is only logged and OK carries on, so saveZosDataspace is stored either
			// way.
			preferences.save();
		} catch (Exception e) {
			ApaPlugin.getDefault().logException(e);
		}
		ApaPlugin.getDefault().configureLog4j2();
		
		ApaPlugin.getDefault().getPreferenceStore().setValue("saveZosDataspace", saveZosDataspace.getSelection());
		
		return super.performOk();
	}
	
	/**
	 * Sets the combo selection box based on the user's preferences.
	 */
	private void setLevelSelect() {
		// Substring match on the whole root logger value, in any case: "INFO, stdout, file" selects
		// Info. The loop does not stop at a match, so the last matching level wins.
		String level = preferences.getString("log4j.rootLogger").toLowerCase();
		if (level != null) {
			for (int i = 0; i<logLevel.getItemCount(); i++) {
				if (level.indexOf((String)logLevel.getData(String.valueOf(i))) != -1){
					logLevel.select(i);
				}
			}
		}
	}
	
}  // End
