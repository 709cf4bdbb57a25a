package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Defaults of the program's preferences; a key not set here defaults to "" or false.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		IPreferenceStore store = ApaPlugin.getDefault().getPreferenceStore();
		PreferencesConstants pconstants = new PreferencesConstants();
		// replies and reports are kept in a folder of the workspace; the path ends with a separator
		String dataPath = Platform.getLocation().append("apa").toOSString() + File.separator;
		store.setDefault("apaSource", "local");
		store.setDefault("apaDataPath", dataPath);
		store.setDefault("workspaceLocations", dataPath);
		store.setDefault("codePage", pconstants.CODEPAGE_PREFS.split(",")[0]);
		store.setDefault("autoUpdates", true);
		store.setDefault("statusLineOpts", "credentialUid|true,hostAddress|true,cpuPort|true");
		store.setDefault("sortSeq", pconstants.SORTSEQ_REQNUM);
		store.setDefault("filterOwnedby", "*");
		store.setDefault("filterJobname", "*");
		store.setDefault("confirmDelete", true);
		store.setDefault("confirmNotesDelete", true);
		store.setDefault("newConfirm", true);
		store.setDefault("newCancel", true);
		store.setDefault("cicsTranUcase", true);
		store.setDefault("smtpPort", "25");
		store.setDefault("mailReportFormat", pconstants.MAILRPTFORMAT_ATTACH);
		// SETIVAR records of an SPM request: panel, kind, variable, type, value
		store.setDefault("spmSettings", "P01,NUM,P01LN01,N,3|P01,SW,P01SW01,C,/|P01,SW,P01SW02,C, |P01,SW,P01SW03,C,/"
				+ "|P01,SW,P01SW04,C,/|P01,SW,P01SW05,C, |P01,SW,P01SW06,C, ");
	}
}
