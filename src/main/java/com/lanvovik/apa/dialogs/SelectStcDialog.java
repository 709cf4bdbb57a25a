/*
 * Shows a small dialog with one read-only combo listing the stcid of every child under the first
 * child of the plugin's StcModel, for choosing which STC to connect to. The combo text is written
 * to the preference key connectStc as soon as the dialog area is built and again on each
 * selection, so the preference holds the current choice even before OK is pressed. Only an OK
 * button is created, and okPressed closes the dialog with the OK return code.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.models.StcModel;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements a dialog that is displayed to allow the user to select the STC name 
 * to connect to.
 */
public class SelectStcDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());
	
	Composite content;
	Shell shell;
	Button okButton;
	public Combo connectStc;
	/**
	 * Static, so the label text is looked up once, when the class is loaded.
	 */
	private static String CONNECTSTC_LABEL = Messages.getString("SelectStcDialog.Label.StartupStc"); 
	String errmsg = "";
	String decodedPsw = "";
	boolean buttonclicked = false;
	Job jobLogon;

	/** 
	 * Constructor - takes the shell for this dialog as input.
	 *
	 * @param parentShell
	 */
	public SelectStcDialog(Shell parentShell) {
		super(parentShell);
		// Kept as the parent for the message dialogs opened by showMessage.
		shell = parentShell;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("SelectStcDialog.ShellTitle")); 
	}

	protected Control createDialogArea(Composite parent) {
		content = parent;
		((GridLayout) content.getLayout()).numColumns = 1;

		// Base unit for the combo's minimum width: 25 × 5.00 gives 125 pixels.
		final int cwidth = 25;
		
		GridData gd2 = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd2.widthHint = 250;
		content.setLayoutData(gd2);

		Label spacer = new Label(content, SWT.NONE);
		GridData gd3 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd3.minimumHeight = 10;
		spacer.setLayoutData(gd3);

		Label connectStcLabel = new Label(content, SWT.NONE);
		connectStcLabel.setText(CONNECTSTC_LABEL + ": ");
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		connectStcLabel.setLayoutData(gd);
		
		Label spacer2 = new Label(content, SWT.NONE);
		gd3 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd3.minimumHeight = 10;
		spacer2.setLayoutData(gd3);
		
		connectStc = new Combo(content, SWT.READ_ONLY);		
		StcModel stc = ApaPlugin.getDefault().getStcModel();
		if (stc != null) {
			// Requires the root model to have at least one child; the items come from that first
			// child only.
			StcModel stcitems = stc.getChildren().get(0);
			for (int i=0; i < stcitems.getChildren().size(); i++) {
				StcModel stcitem = stcitems.getChildren().get(i);
				connectStc.add(stcitem.stcid);
			}
		}
		// With no items, for example when the model is null, SWT ignores the out-of-range select
		// and getText returns an empty string.
		connectStc.select(0);
		// Stores the initial selection so the preference is set even if the user never changes the
		// combo.
		ApaPlugin.getDefault().getPreferenceStore().setValue("connectStc", connectStc.getText());
		gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		gd.minimumWidth = (int)(cwidth * 5.00);
		connectStc.setLayoutData(gd);	
		connectStc.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ApaPlugin.getDefault().getPreferenceStore().setValue("connectStc", connectStc.getText());
			}		
		});
		connectStc.setFocus();

		return parent;
	}


	protected void createButtonsForButtonBar(Composite parent) {
		// The button client is placed in the dialog area rather than the supplied button bar and
		// holds only the OK button.
		Composite client = new Composite(content, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		GridData gd = new GridData(SWT.TRAIL, SWT.CENTER, true, false, 2, 1);
		client.setLayoutData(gd);
		client.setLayout(layout);
		okButton = createButton(client, IDialogConstants.OK_ID, Messages.getString("SelectStcDialog.Button.Text.Ok"), true); 
		buttonclicked = false;
	}

	/**
	 * Closes with OK without calling the superclass; the choice is already in the preference
	 * store.
	 */
	public void okPressed() {
		setReturnCode(OK);
		close();
	}
	
	/**
	 * A type of "error", in any case, opens an error dialog; any other value opens an information
	 * dialog.
	 */
	private void showMessage(String msgtype, String title, String message) {
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(shell, title, message);
		} else {
			MessageDialog.openInformation(shell, title, message);
		}
	}

	public int getShellStyle() {
		return SWT.SHELL_TRIM | SWT.BORDER | SWT.SYSTEM_MODAL; 
	} 
	
	/**
	 * Each message goes to standard output and to the log4j logger; 'I', 'W' and 'E' pick info,
	 * warn and error, and 'D' or any other character logs at debug.
	 */
	private void logMessage(char loglevel, String logstr) {

		System.out.println("SelectStcDialog - " + logstr); //as well as to the log file
		
		switch (loglevel) {
			case 'I': //information level
				log.info(logstr);
				break;
			case 'W': //warning level
				log.warn(logstr);
				break;
			case 'E': //error level
				log.error(logstr);
				break;
			case 'D': //debug level
			default:
				log.debug(logstr);
				break;
		}
	}	
}
