/*
 * Hosts an EmailAddressList inside the preference dialog and passes the page's actions on to it.
 * createContents builds the list's controls in a two-column composite under the dialog shell.
 * Restore Defaults calls the list's restoreDefaults, and Ok and Apply call saveAddressList. The
 * list therefore holds the addresses and does its own loading and saving; this page stores nothing
 * itself.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.dialogs.EmailAddressList;

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class EmailAddressPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {


	private Log log = LogFactory.getLog(this.getClass());
	PreferencesConstants pconstants = new PreferencesConstants();
	EmailAddressList addr;
	Shell shell;
	String styleDelimiter = "[|]";
	/**
	 * A character class is used because a bare "|" is regex alternation; "[|]" matches only the
	 * literal pipe.
	 */
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	public boolean updComplete = false;

	/**
	 * createContents for EmailAddressPreferencePage
	 * 
	 */
	@Override
	protected Control createContents(Composite parent) {
		shell = getShell();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_EmailAddressContext");
		Composite content1 = new Composite(parent, SWT.NONE);
		GridLayout layout1 = new GridLayout(2, false);
		content1.setLayout(layout1);
		GridData gd3 = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		content1.setLayoutData(gd3);

		// The list is created only here, so performDefaults and updatePrefs need createContents to
		// have run first.
		addr = new EmailAddressList(shell);
		addr.createContents(content1);
		
		return parent;



	} // end createContents
	
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void performDefaults() {
		addr.restoreDefaults();
	}

	@Override
	public boolean performOk() {
		updatePrefs();
		return super.performOk();
	}

	@Override
	public void performApply() {
		updatePrefs();
	}

	private void updatePrefs() {
		// Saving is entirely up to the list; Ok and Apply both go through this one call.
		addr.saveAddressList();
	}
	
	 private void showMessage(String title, String message) {
		 // Opens an information dialog with the given title and message, parented to the shell
		 // stored in createContents.
		 MessageDialog.openInformation(
			shell,
			title,
			message);
	 }	

} // end EmailAddressPreferencePage
