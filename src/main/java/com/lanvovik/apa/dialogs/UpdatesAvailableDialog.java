package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/*	dialog called after logon when the z/OS listener offers a newer level of this program.
	The level is stored in the dlGui preference, so the dialog shows once per level.
 */

public class UpdatesAvailableDialog extends MessageDialog {

	String dlgui;

	/**
	 * The level comes as "VVVRRRMMM" and "FFFFF" and is shown as V.R.M.F.
	 */
	public UpdatesAvailableDialog(Shell parentShell, String dlguiVersion, String dlguiFixpack) {
		super(parentShell, Messages.getString("UpdatesAvailableDialog.ShellTitle"), null,
				Messages.getString("UpdatesAvailableDialog.Message").replace("#version", formatLevel(dlguiVersion, dlguiFixpack)),
				INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
		dlgui = dlguiVersion + "." + dlguiFixpack;
	}

	private static String formatLevel(String version, String fixpack) {
		ApaConnect apaconnect = new ApaConnect();
		return apaconnect.stripChar(version.substring(0, 3), '0') + "." + apaconnect.stripChar(version.substring(3, 6), '0') + "."
				+ apaconnect.stripChar(version.substring(6, 9), '0') + "." + apaconnect.stripChar(fixpack, '0');
	}

	public int open() {
		ApaPlugin.getDefault().getPreferenceStore().setValue("dlGui", dlgui);
		return super.open();
	}
}
