package com.lanvovik.apa.preferences;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Preferences services
 * 
 */
public class PreferencesUtilities {

	Shell shell;

	/**
	 * Constructor
	 * @param shell
	 */
	public PreferencesUtilities(Shell shell) {
		this.shell = shell;
	}
	
	/**
	 * Display keystore file chooser dialog.
	 * @param sslKeystore current keystore file path
	 * @return the chosen file path, or null if cancelled
	 */
	public String getKeystoreFile(String sslKeystore) {
		String filename = "";
		FileDialog dialog = null;
		dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setFilterNames(new String[] { "All Files (*.*)" }); //$NON-NLS-1$
		dialog.setFilterExtensions(new String[] { "*.*" }); //$NON-NLS-1$		
		// sslKeystore must not be null, because new File(null) throws NullPointerException. An
		// empty or nonexistent path opens the dialog with no preset file or folder.
		File file = new File(sslKeystore);
		if (file.exists()) {
			dialog.setFileName(file.getName());
			dialog.setFilterPath(file.getAbsoluteFile().getParent());
		}
		dialog.setText(Messages.getString("ConnectionsPreferencePage.Dialog.Text.GetKeystoreFile"));  //$NON-NLS-1$
		// Returns null when the user cancels, which replaces the empty initial value.
		filename = dialog.open();
		dialog = null;
		return filename;
	}
	
}
