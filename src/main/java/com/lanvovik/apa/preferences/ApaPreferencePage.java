package com.lanvovik.apa.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Top-level APA preference page contributed to the Preferences dialog. It
 * holds no settings of its own and only registers the help context.
 */

public class ApaPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The constructor.
	 */
	public ApaPreferencePage() {
	}

	/**
	 * Registers the help context on the parent and returns an empty composite, since this page has
	 * no fields.
	 */
	@Override
	protected Control createContents(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_ApaGuiContext");
		return new Composite(parent, SWT.NONE);
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * performDefaults
	 */
	@Override
	protected void performDefaults() {
	}

	/**
	 * performOk
	 */
	@Override
	public boolean performOk() {
		return super.performOk();
	}

	/**
	 * Empty, so Apply stores nothing for this page.
	 */
	public void performApply() {
	}

}
