/*
 * Lets the user build To and Cc address strings by selecting rows in an EmailAddressList table and
 * pressing the To or Cc button, or by double-clicking, which always appends to To; both fields can
 * also be typed into. The constructor works out the address file path from the apaDataPath
 * preference. createDialogArea builds the list and fields, and createButtonsForButtonBar then
 * places OK and Cancel inside the same content1 grid, so it depends on content1 already existing.
 * On OK the address list is saved, the trimmed field texts go into the public toEmail and ccEmail
 * fields, and the dialog closes with OK_ID for the caller to read after open returns.
 */
package com.lanvovik.apa.dialogs.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.dialogs.EmailAddressList;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class EmailAddressDialog extends Dialog { 
	private Logger log = Logger.getLogger(this.getClass());

	EmailAddressList addr;

	Shell shell;
	private Text toEmailText;
	private Text ccEmailText;
	Composite content;
	Composite content1;

	private Action doubleClickAction;
	
	String errmsg = "";
	public String toEmail = "";
	public String ccEmail = "";

	File addressFile;


	public EmailAddressDialog(Shell parentShell) {
		super(parentShell);
		shell = parentShell;
		IPreferenceStore preferenceStore = ApaPlugin.getDefault().getPreferenceStore();
		// The path is apaDataPath joined with apaData and emailAddresses.txt, so a preference
		// value of /data gives /data/apaData/emailAddresses.txt.
		addressFile = new File(preferenceStore.getString("apaDataPath"),"apaData" + File.separator + "emailAddresses.txt");
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("EmailAddressDialog.ShellTitle"));
		// The icon is this dialog's own, so it is disposed with the shell.
		final Image icon = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/email.gif").createImage();
		newShell.setImage(icon);
		newShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				icon.dispose();
			}
		});
	}

	protected Control createDialogArea(final Composite parent) {
		GridData gd;

		content1 = new Composite(parent,SWT.NONE);
		// Two columns let each To or Cc button share a row with its text field, and the button
		// composite added later spans both columns.
		GridLayout layout1 = new GridLayout(2,false);
		content1.setLayout(layout1);
		GridData gd3 = new GridData(SWT.BEGINNING,SWT.TOP,false,false,1,1);
		content1.setLayoutData(gd3);

        // address list composite
		addr = new EmailAddressList(shell);
		addr.createContents(content1);
		
        // to button
		Button toButton = new Button(content1,SWT.NONE);
        toButton.setText(Messages.getString("EmailAddressDialog.Button.Text.To"));
        GridData gd1 = new GridData(SWT.FILL,SWT.TOP,false,false,1,1);
		gd1.minimumWidth = 55;
		toButton.setLayoutData(gd1);
        toButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		// Trimming first means a field holding only spaces counts as empty in
        		// appendEmails, so no leading ';' is added to it.
        		toEmailText.setText(appendEmails(toEmailText.getText().trim()));
        	}
        });

        toEmailText = new Text(content1,SWT.BORDER);
		toEmailText.setText("");
        gd = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		toEmailText.setLayoutData(gd);
		toEmailText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				return;
			}
		});
		
        // CC button
		Button ccButton = new Button(content1,SWT.NONE);
        ccButton.setText(Messages.getString("EmailAddressDialog.Button.Text.Cc"));
        gd1 = new GridData(SWT.FILL,SWT.TOP,false,false,1,1);
		gd1.minimumWidth = 55;
		ccButton.setLayoutData(gd1);
		ccButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		ccEmailText.setText(appendEmails(ccEmailText.getText().trim()));
        	}
        });

        ccEmailText = new Text(content1,SWT.BORDER);
		ccEmailText.setText("");
        gd = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		ccEmailText.setLayoutData(gd);
		ccEmailText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				return;
			}
		});

		// The action must exist before the mouse hook is attached, because the double-click
		// handler calls its run method.
		makeActions();
		hookDoubleClickAction();

		return parent;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		GridData gd;
		GridLayout layout;

		// OK and Cancel go into a composite inside content1, aligned right and spanning both
		// columns, rather than into the standard button bar; the parent passed in receives
		// nothing.
		Composite client = new Composite(content1,SWT.NONE);
		layout = new GridLayout(2,false);
		gd = new GridData(SWT.RIGHT,SWT.BOTTOM,true,false,2,1);
		client.setLayoutData(gd);
		client.setLayout(layout);

		Button okButton =  createButton(client, IDialogConstants.OK_ID,
				Messages.getString("EmailAddressDialog.Button.Text.Ok"),
				false);

		Button cancelButton =  createButton(client, IDialogConstants.CANCEL_ID,
				Messages.getString("EmailAddressDialog.Button.Text.Cancel"),
				false);

		// content1 is laid out again because this composite was added to it after createDialogArea
		// had finished.
		content1.layout(false);
    	}
	
	public void okPressed() {
		// The address list is saved only on OK; cancelPressed closes without saving it.
		addr.saveAddressList(); 
		// Callers read toEmail and ccEmail after open returns; on cancel they keep their initial
		// empty strings.
		toEmail = toEmailText.getText().trim();
		ccEmail = ccEmailText.getText().trim();
		setReturnCode(IDialogConstants.OK_ID);
		close();
	}
	public void cancelPressed() {
		setReturnCode(IDialogConstants.CANCEL_ID);
		close();
	}

	private void makeActions() {
		doubleClickAction = new Action() {
			public void run() {
	    		toEmailText.setText(appendEmails(toEmailText.getText().trim()));
			}
		};
	}
	private void hookDoubleClickAction() {
		// Only double-click does anything; the other mouse events are ignored.
		addr.addressTable.addMouseListener(new MouseListener() {
			public void mouseDown(MouseEvent e) {
			}
			public void mouseUp(MouseEvent e) {
			}
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click appends the table selection to the To field, never to Cc.
				doubleClickAction.run();
			}
			public void mouseClick(MouseEvent e) {
			}
		});
	}

	private void showMessage(String msgtype,String title,String message) {
		// Any msgtype other than "error", in any letter case, opens an information box instead.
		if (msgtype.equalsIgnoreCase("error")) 
			MessageDialog.openError(shell,title,message);
		else 
			MessageDialog.openInformation(shell,title,message);
	}

	// Override to include maximize button on dialog box
	public int getShellStyle() { 
		  // RESIZE, MIN and MAX make the dialog resizable with minimize and maximize buttons,
		  // while SYSTEM_MODAL requests that it block other windows while open.
		  return SWT.DIALOG_TRIM|SWT.MIN|SWT.MAX|SWT.RESIZE|SWT.SYSTEM_MODAL;
		}
	
	/**
	 * Joins the text of each selected, non-empty table row onto addresses with ';' separators. For
	 * example, addresses "a" with rows "b" and "c" selected gives "a;b;c"; with addresses empty
	 * the leading ';' is dropped, giving "b;c".
	 */
	private String appendEmails(String addresses) {
		String appendAddresses = "";
		String selection = "";
		TableItem[] selections = addr.addressTable.getSelection();
		for (int i=0;i<selections.length;i++) {
			// TableItem.getText() reads the text of the row's first column.
			selection = selections[i].getText();
			if (selection.length()>0)
				appendAddresses += ";" + selection;
		}
		
		// drop first ";" char if to-address field empty
		if (appendAddresses.length()>0 & addresses.length() <= 0) 
			appendAddresses = appendAddresses.substring(1,appendAddresses.length());

		addresses += appendAddresses;

		return addresses;
	}

}
