/*
 * Shows, in a read-only resizable dialog, the Db2 explain text kept on disk for one report of one
 * request. The constructor fixes the file path from the apaDataPath preference, the STC, request
 * number, platform locale and report id. createDialogArea reads that file as UTF-8 into a
 * fixed-pitch text widget; a read failure is logged and its exception text is shown in the widget
 * instead, so the dialog still opens.
 */
package com.lanvovik.apa.dialogs.reports;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the Db2 explain the host sent for an SQL statement of a Db2 report (<rptid>-db2.txt).
 */
public class Db2ExplainDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());
	private String title;
	private String db2File;

	public Db2ExplainDialog(Shell parentShell, String stcid, Integer reqnum, String rptid, String title) {
		super(parentShell);
		this.title = title;
		// No separator is added after the preference value, so it must end with one; for stcid S1,
		// reqnum 7, locale en_US and rptid R02 the file is apaReports/S1/7/en_US/R02-db2.txt under
		// that path.
		this.db2File = ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator + stcid
				+ File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-db2.txt";
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("Db2ExplainDialog.ShellTitle") + title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		StyledText text = new StyledText(content, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		text.setEditable(false);
		text.setFont(JFaceResources.getTextFont());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 700;
		gd.heightHint = 400;
		text.setLayoutData(gd);
		try {
			text.setText(new String(Files.readAllBytes(Paths.get(db2File)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			log.error("createDialogArea: " + db2File + " " + e);
			// The exception text takes the place of the explain, for example a NoSuchFileException
			// naming the path when no file was kept.
			text.setText(e.toString());
		}
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("Db2ExplainDialog.Button.Close"), true);
	}

	public int getShellStyle() {
		return SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE;
	}
}
