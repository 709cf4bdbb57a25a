/*
 * Shows the command line string given to the constructor in a read-only, wrapping, scrollable text
 * box inside a modal JFace dialog with one OK button. The constructor stores the text, and JFace
 * later calls configureShell for the title, createDialogArea to build the text box and
 * createButtonsForButtonBar for the button, so the text is fixed before the dialog opens.
 */
package com.lanvovik.apa.dialogs.newobservation;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PreviewDialog extends Dialog {
	Composite content;
	Shell shell;
	String commandLine = "";
	
	public PreviewDialog(Shell parentShell,String cl) {
		super(parentShell);
		shell = parentShell;
		commandLine = cl;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("PreviewDialog.ShellTitle.Preview"));
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite client = new Composite(parent,SWT.FILL);
		// This one GridData, asking for 425 by 75, is set on both the client composite and the
		// text box below, so both request that size and grow with the dialog.
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		gd.widthHint = 425;
		gd.heightHint = 75;
		gd.minimumWidth = 0;
		client.setLayoutData(gd);
		client.setLayout(new GridLayout(1,false));
		
		Text preview = new Text(client,SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		preview.setText(commandLine);
		preview.setEditable(false);
		preview.setLayoutData(gd);

		return parent;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// This is the only button, and it is the default, so Enter presses it and the inherited OK
		// handling closes the dialog with OK_ID.
		Button okButton =  createButton(parent, IDialogConstants.OK_ID,
							Messages.getString("PreviewDialog.Button.Ok"),
							true);
	}

}
