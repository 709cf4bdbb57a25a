/*
 * Preference page that hosts the SpmSettings controls and writes their state into the
 * "spmSettings" preference. That value is a "|"-separated list of comma-separated records, and
 * updateSpmSettings keeps the first four fields of each record while replacing the fifth with the
 * matching control's state. performOk saves only when pms.chkComplete() passes and then drops pms.
 * performApply saves without dropping it, and performDefaults resets both the controls and the
 * stored string.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.dialogs.spm.SpmSettings;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class SpmPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private Log log = LogFactory.getLog(this.getClass());
	
	PreferencesConstants pconstants = new PreferencesConstants();
	SpmSettings pms;
	Shell shell;
	String styleDelimiter = "[|]";
	/**
	 * The pipe is a character class so the split treats it literally.
	 */
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);

	@Override
	protected Control createContents(Composite parent) {
		shell = getShell();
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_SpmContext");
		// The controls are built straight into parent, which is also returned as the page's
		// content.
		pms = new SpmSettings(shell);
		pms.createContents(parent);
		
		return parent;
		
	}

	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected void performDefaults() {
		pms.restoreDefaults();
		// Resets the stored string as well, so the defaults are in the store even before OK or
		// Apply.
		ApaPlugin.getDefault().getPreferenceStore()
		   .setValue("spmSettings", ApaPlugin
				.getDefault().getPreferenceStore().getDefaultString("spmSettings"));
	}

	@Override
	public boolean performOk(){
		// pms is released once its settings are saved; a later OK, after another page refused
		// the first, has nothing left to save here.
		if ( pms == null ) return super.performOk();
		if ( pms.chkComplete() ){
			updateSpmSettings();
			pms = null;
			return super.performOk();
		}
		// Don't hide
		return false;
	}

	public void performApply(){
		// pms is null after a successful OK, so Apply then does nothing.
		if ( pms != null && pms.chkComplete() ){
			updateSpmSettings();
		}
	}
	
	private void updateSpmSettings(){
		
		// The -1 limit keeps empty trailing records, so record positions stay aligned with the
		// control indices below.
		String[] spmSettings = delimiterPattern.split(
				ApaPlugin.getDefault().getPreferenceStore().getString("spmSettings"),-1);

		String spmSettingsParms = "";
		String spmSettingParm = "";

		for ( int i=0 ; i < spmSettings.length ; i++){
			String[] spmSetting = spmSettings[i].split(",");
            // Each record needs at least five comma fields; any fields after the fifth are dropped
            // when the record is rebuilt.
            spmSettingParm = spmSetting[0] + "," + spmSetting[1] + "," + spmSetting[2] + "," + spmSetting[3] + ",";

			if ( i == 0 ) {
				// Record 0 holds the adjacent-line count as trimmed text; records 1 to 6 hold "/"
				// for checked and " " for unchecked, so "a,b,c,d, " becomes "a,b,c,d,/" when its
				// box is checked.
				spmSetting[4] = pms.numAdjacentLines.getText().trim();
			}
			else if ( i == 1 ) {
				spmSetting[4] = pms.displayAllStmts.getSelection() ? "/" : " ";
			}
			else if ( i == 2 ) {
				spmSetting[4] = pms.includeAsmObjCode.getSelection() ? "/" : " ";
			}
			else if ( i == 3 ) {
				spmSetting[4] = pms.showStmtCntGraph.getSelection() ? "/" : " ";
			}
			else if ( i == 4 ) {
				spmSetting[4] = pms.showHeadingDetailInfo.getSelection() ? "/" : " ";
			}
			else if ( i == 5 ) {
				spmSetting[4] = pms.showCPseudo.getSelection() ? "/" : " ";
			}
			else if ( i == 6 ) {
				spmSetting[4] = pms.displayValuesPct.getSelection() ? "/" : " ";
			}

			// Records past index 6 keep their existing fifth field.
			if ( i == 0 ) spmSettingsParms = spmSettingParm + spmSetting[4];
			else spmSettingsParms += "|" + spmSettingParm + spmSetting[4];
		}
		ApaPlugin.getDefault().getPreferenceStore().setValue("spmSettings", spmSettingsParms );

	}
}
