/*
 * Shows the detail the host sent for one report line, kept on disk, in a read-only resizable
 * dialog. The constructor fixes the path from the apaDataPath preference, STC, request number,
 * platform locale and report id. createDialogArea runs that file through pvmlReader and shows the
 * reader's PVMLPrint text; when processing fails, it logs the exception and shows the exception
 * text instead.
 */
package com.lanvovik.apa.dialogs.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.pvmlReader;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.NullProgressMonitor;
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
 * Shows the report detail the host sent for one line of a report (<rptid>-detail.txt).
 */
public class ReportDetailDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());
	private String title;
	private String detailFile;

	public ReportDetailDialog(Shell parentShell, String stcid, String rptid, Integer reqnum, String title, String lcmdopt, boolean isJavaReport) {
		super(parentShell);
		this.title = title;
		// The preference value is joined without a separator, so the file is
		// apaReports/<stcid>/<reqnum>/<locale>/<rptid>-detail.txt directly under it.
		this.detailFile = ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") + "apaReports" + File.separator + stcid
				+ File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-detail.txt";
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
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
		pvmlReader reader = new pvmlReader();
		// The reader is given a monitor that reports nowhere, since no progress job surrounds this
		// call.
		reader.monitor = new NullProgressMonitor();
		try {
			reader.processReport(detailFile, title, true);
			// PVMLPrint is read only after processReport returns, so a failure leaves the
			// exception text in the widget instead.
			text.setText(reader.PVMLPrint.toString());
		} catch (Exception e) {
			log.error("createDialogArea: " + detailFile + " " + e);
			text.setText(e.toString());
		}
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("ReportDetailDialog.Button.Close"), true);
	}

	public int getShellStyle() {
		return SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE;
	}
}
