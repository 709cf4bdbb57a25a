/*
 * chkLevel re-reads the session's level on every call and, when it is too low, stores a message
 * naming the required level for getMessageText.
 */
package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;

/**
 * Compares the z/OS listener's GUI level (session.DLGUI, "(VVVRRRMMM,FFFFF)") with the levels that
 * brought a feature. Levels are compared as "VVVRRRMMM.FFFFF" strings, which sort in version order.
 */
public class VersionCompatibility {

	public String zOS_dlgui = "";
	public String guiVersion_11_1_0_2 = "011001000.00002";
	public String guiVersion_11_1_0_3 = "011001000.00003";
	private String messageText = "";

	public void setZosDlgGui() {
		String dlgui = ApaPlugin.getDefault().session.DLGUI;
		// Drops the first and last characters and turns the comma into a dot: "(011001000,00003)"
		// becomes "011001000.00003"; a value of two characters or fewer gives "", which sorts
		// below every level.
		zOS_dlgui = dlgui.length() > 2 ? dlgui.substring(1, dlgui.length() - 1).replace(',', '.') : "";
	}

	private boolean chkLevel(String level) {
		setZosDlgGui();
		if (zOS_dlgui.compareToIgnoreCase(level) >= 0) {
			return true;
		}
		// Only a failed check sets this, so after a later passing check getMessageText still
		// returns the old text.
		messageText = Messages.getString("VersionCompatibility.Message.LevelRequired") + level;
		return false;
	}

	public boolean chkFeatureV11_1_0_2() {
		return chkLevel(guiVersion_11_1_0_2);
	}

	public boolean chkDownloadReports() {
		return chkLevel(guiVersion_11_1_0_2);
	}

	public boolean chkDdfEnabled() {
		return chkLevel(guiVersion_11_1_0_3);
	}

	public boolean chkWasEnabled() {
		return ApaPlugin.getDefault().getStcProperties().wasEnabled;
	}

	public boolean chkReportControlCards(String rptid) {
		return true;
	}

	public boolean chkReportOptions(String rptid, String option) {
		return true;
	}

	public String getMessageText() {
		return messageText;
	}
}
