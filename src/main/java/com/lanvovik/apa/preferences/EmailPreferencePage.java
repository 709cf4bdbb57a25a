/*
 * Builds and runs a preference page for outgoing mail settings: the sender address, SMTP host,
 * port, SSL, an authentication account and password, and a content option for attaching sticky
 * notes. createContents fills each widget from the plugin preference store. performOk and
 * performApply run chkComplete, and only if it passes does updatePrefs write the trimmed values
 * back. The check methods share the errmsg field: chkComplete clears it, each check writes into
 * it, and the first non-empty message stops the chain and is shown in an error dialog. The
 * password is kept encrypted in the store and as plain text only in the widget, using
 * ApaEncryptDecrypt.apaDecrypt on load and apaEncrypt on save.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaEncryptDecrypt;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

/**
 * Handle E-mail Preferences
 */

public class EmailPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Logger log = Logger.getLogger(getClass());	
	PreferencesConstants pconstants = new PreferencesConstants();
	ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt();

	private static Document doc;
	/**
	 * Label texts are resolved once when the class loads. Each is used as a widget caption with a
	 * colon appended, and again as the field name inside validation messages.
	 */
	private static String SENDEREMAIL_LABEL = Messages.getString("EmailPreferencePage.Label.SenderEmail"); //$NON-NLS-1$
	private static String SMTPADDRESS_LABEL = Messages.getString("EmailPreferencePage.Label.SmtpAddress"); //$NON-NLS-1$
	private static String SMTPPORT_LABEL = Messages.getString("EmailPreferencePage.Label.SmtpPort"); //$NON-NLS-1$
	private static String SMTPACCOUNT_LABEL = Messages.getString("EmailPreferencePage.Label.SmtpAccount"); //$NON-NLS-1$
	private static String SMTPPASSWORD_LABEL = Messages.getString("EmailPreferencePage.Label.SmtpPassword"); //$NON-NLS-1$
	
	
	private Text senderEmail;
	private Text stickyNotesFolder;
	private Text smtpAddress;
	private Text smtpPort;
	private Button smtpSsl;
	private Button smtpAuth;
	private Text smtpAccount;
	private Text smtpPassword;
	private Button attachStickyNotes;
	
	String decodedPsw = ""; //$NON-NLS-1$
	String encodedPsw = ""; //$NON-NLS-1$
	/**
	 * Holds the current validation message. chkComplete resets it to empty, and a non-empty value
	 * after any check means that check failed.
	 */
	String errmsg = ""; //$NON-NLS-1$

	
	/**
	 * The workbench calls this before createContents, so the page and the widget code below read
	 * from and write to the same plugin preference store.
	 */
	public void init(IWorkbench workbench) {
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());
		doc =  ApaPlugin.getDefault().reportsdoc;
	}

	/**
	 * Stacks three groups in a one-column grid. Each group uses three columns: a label takes one
	 * cell and its text field spans the other two, while each checkbox spans all three so it sits
	 * on its own row.
	 */
	protected Control createContents(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_EmailContext"); //$NON-NLS-1$
		Composite reportComp = new Composite(parent, SWT.NONE);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		reportComp.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		reportComp.setLayout(layout);

		Composite grpt = new Composite(reportComp, SWT.NONE);
		grpt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		grpt.setLayout(new GridLayout(2, false));		

		Composite mailServerGroup = new Group(reportComp, SWT.NONE);
		((Group) mailServerGroup).setText(Messages.getString("EmailPreferencePage.GroupLabel.ConnectionDetails"));  //$NON-NLS-1$
		mailServerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		mailServerGroup.setLayout(new GridLayout(3, false));

		Label senderEmailLabel = new Label(mailServerGroup, SWT.NONE);
		senderEmailLabel.setText(SENDEREMAIL_LABEL+":"); //$NON-NLS-1$
		GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		gd.minimumWidth = 50;
		senderEmailLabel.setLayoutData(gd);

		senderEmail = new Text(mailServerGroup, SWT.BORDER);
		senderEmail.setText(ApaPlugin.getDefault().getPreferenceStore().getString("senderEmail")); //$NON-NLS-1$
		// Spanning two columns lets the text field fill the rest of the three-column row after its
		// label.
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		senderEmail.setLayoutData(gd);		
		senderEmail.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {							
			}

			public void keyReleased(KeyEvent e) {	
			}
		});

		senderEmail.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
			}
		});
		
		Label smtpAddressLabel = new Label(mailServerGroup, SWT.NONE);
		smtpAddressLabel.setText(SMTPADDRESS_LABEL+":"); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		smtpAddressLabel.setLayoutData(gd);

		smtpAddress = new Text(mailServerGroup, SWT.BORDER);
		smtpAddress.setText(ApaPlugin.getDefault().getPreferenceStore().getString("smtpAddress")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		smtpAddress.setLayoutData(gd);		
		smtpAddress.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {							
			}

			public void keyReleased(KeyEvent e) {	
			}
		});

		smtpAddress.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
			}
		});

		Label smtpPortLabel = new Label(mailServerGroup, SWT.NONE);
		smtpPortLabel.setText(SMTPPORT_LABEL+":"); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		smtpPortLabel.setLayoutData(gd);
		
		smtpPort = new Text(mailServerGroup, SWT.BORDER);
		smtpPort.setText(ApaPlugin.getDefault().getPreferenceStore().getString("smtpPort")); //$NON-NLS-1$
		// At most five characters can be typed, so the largest entry is 99999. chkSmtpPort still
		// checks that the text is numeric and above zero.
		smtpPort.setTextLimit(5);
		gd = new GridData(SWT.BEGINNING, SWT.TOP, true, false, 2, 1);
		gd.widthHint = 60;
		smtpPort.setLayoutData(gd);		
		smtpPort.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {							
			}

			public void keyReleased(KeyEvent e) {	
			}
		});

		smtpPort.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
			}
		});

		smtpSsl = new Button(mailServerGroup, SWT.CHECK);
		smtpSsl.setText(Messages.getString("EmailPreferencePage.Checkbox.SmtpSsl")); //$NON-NLS-1$
		smtpSsl.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("smtpSsl")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, true, 3, 1);
		smtpSsl.setLayoutData(gd);
		
		Composite secureServerGroup = new Group(reportComp, SWT.NONE);
		((Group) secureServerGroup).setText(Messages.getString("EmailPreferencePage.GroupLabel.SecureServerDetails"));  //$NON-NLS-1$
		secureServerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		secureServerGroup.setLayout(new GridLayout(3, false));
		
		// Whether authentication is on decides if the account and password fields accept typing,
		// and whether chkSmtpAccount requires an account.
		smtpAuth = new Button(secureServerGroup, SWT.CHECK);
		smtpAuth.setText(Messages.getString("EmailPreferencePage.Checkbox.SmtpAuth")); //$NON-NLS-1$
		smtpAuth.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("smtpAuth")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, true, 3, 1);
		gd.minimumHeight = 30;
		smtpAuth.setLayoutData(gd);
		// The listener reads smtpAccount and smtpPassword only on a user click, after
		// createContents has assigned both fields, so it can refer to them before they are created
		// below.
		smtpAuth.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (smtpAuth.getSelection()) {
					smtpAccount.setEditable(true);
					smtpPassword.setEditable(true);
				} else {
					smtpAccount.setEditable(false);
					smtpPassword.setEditable(false);
				}
			}
		});
		
		Label smtpAccountLabel = new Label(secureServerGroup, SWT.NONE);
		smtpAccountLabel.setText(SMTPACCOUNT_LABEL+":"); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		smtpAccountLabel.setLayoutData(gd);
		
		smtpAccount = new Text(secureServerGroup, SWT.BORDER);
		smtpAccount.setText(ApaPlugin.getDefault().getPreferenceStore().getString("smtpAccount")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.horizontalIndent = 10;
		smtpAccount.setLayoutData(gd);		
		smtpAccount.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {							
			}

			public void keyReleased(KeyEvent e) {	
			}
		});

		smtpAccount.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
			}
		});

		Label smtpPasswordLabel = new Label(secureServerGroup, SWT.NONE);
		smtpPasswordLabel.setText(SMTPPASSWORD_LABEL+":"); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		smtpPasswordLabel.setLayoutData(gd);
		
		smtpPassword = new Text(secureServerGroup, SWT.BORDER);
		// The echo character hides the decrypted password on screen while the widget holds it as
		// plain text.
		smtpPassword.setEchoChar('*');
		// Decryption runs only when a password has been stored; with an empty preference the field
		// stays empty.
		if (ApaPlugin.getDefault().getPreferenceStore().getString("smtpPassword").length() > 0) { //$NON-NLS-1$
			smtpPassword.setText(ApaEncryptDecrypt.apaDecrypt(
					ApaPlugin.getDefault().getPreferenceStore().getString("smtpPassword"))); //$NON-NLS-1$
		}
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.horizontalIndent = 10;
		smtpPassword.setLayoutData(gd);		
		smtpPassword.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {							
			}

			public void keyReleased(KeyEvent e) {	
			}
		});

		smtpPassword.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
			}
		});

		// A selection listener fires only on user clicks, so the editable state must be set once
		// here to match the checkbox value loaded from the store.
		if (smtpAuth.getSelection()) {
			smtpAccount.setEditable(true);
			smtpPassword.setEditable(true);
		} else {
			smtpAccount.setEditable(false);
			smtpPassword.setEditable(false);
		}
		
		
		Composite contentGroup = new Group(reportComp, SWT.NONE);
		((Group) contentGroup).setText(Messages.getString("EmailPreferencePage.GroupLabel.ContentOptions")); //$NON-NLS-1$
		contentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		contentGroup.setLayout(new GridLayout(3, false));

		// Stored as a boolean and, unlike the connection fields, never checked by chkComplete.
		attachStickyNotes = new Button(contentGroup, SWT.CHECK);
		attachStickyNotes.setText(Messages.getString("EmailPreferencePage.Label.AttachStickyNotes")); //$NON-NLS-1$
		attachStickyNotes.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("attachStickyNotes")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, true, 3, 1);
		gd.minimumHeight = 30;
		attachStickyNotes.setLayoutData(gd);
		
		return reportComp;
	}

	/**
	 * Resets each widget to the store's default value without saving anything. Nothing is
	 * persisted until performOk or performApply passes validation.
	 */
	protected void performDefaults() {
		senderEmail.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("senderEmail")); //$NON-NLS-1$
		smtpAddress.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("smtpAddress")); //$NON-NLS-1$
		smtpPort.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("smtpPort")); //$NON-NLS-1$
		smtpSsl.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("smtpSsl")); //$NON-NLS-1$
		smtpAuth.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("smtpAuth")); //$NON-NLS-1$
		smtpAccount.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("smtpAccount")); //$NON-NLS-1$
		smtpPassword.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("smtpPassword")); //$NON-NLS-1$
		attachStickyNotes.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("attachStickyNotes")); //$NON-NLS-1$

	}

	/**
	 * Returning false on failed validation keeps the preference dialog open, so the user can
	 * correct the field named in the error message.
	 */
	@Override
	public boolean performOk() {
		if (chkComplete()) {
			updatePrefs();

			return super.performOk();
		}
		// Don't hide
		return false;
	}

	/**
	 * When validation fails nothing is written, and the error dialog raised inside chkComplete is
	 * the only feedback.
	 */
	public void performApply() {
		if (chkComplete()) {
			updatePrefs();
		}
	}

	/**
	 * Writes every field to the store, trimming text values, so a port typed as " 25 " is saved as
	 * "25".
	 */
	private void updatePrefs() {
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("senderEmail", senderEmail.getText().trim()); //$NON-NLS-1$
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("smtpAddress", smtpAddress.getText().trim()); //$NON-NLS-1$
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("smtpPort", smtpPort.getText().trim()); //$NON-NLS-1$
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("smtpSsl", smtpSsl.getSelection()); //$NON-NLS-1$
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("smtpAuth", smtpAuth.getSelection()); //$NON-NLS-1$
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("smtpAccount", smtpAccount.getText().trim()); //$NON-NLS-1$
		// An empty password is saved as an empty string rather than encrypted, which matches the
		// load step that skips decryption for an empty value.
		try {
			encodedPsw = ""; //$NON-NLS-1$
			if (smtpPassword.getText().trim().length() > 0) {
				encodedPsw = new String(ApaEncryptDecrypt.apaEncrypt(smtpPassword.getText().trim()));
			}
			// If apaEncrypt throws, this setValue is skipped and the previously stored password
			// remains. The error is printed and logged, and the preference after the catch block
			// is still saved.
			ApaPlugin.getDefault().getPreferenceStore()
					.setValue("smtpPassword", encodedPsw); //$NON-NLS-1$
				
		} catch (Exception ex) {
			ex.printStackTrace();
			String logstr = "updatePrefs: Error encoding password - " + ex; //$NON-NLS-1$
			System.out.println("EmailPreferencePage - " + logstr); //$NON-NLS-1$
			log.error(logstr);
		}
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("attachStickyNotes", attachStickyNotes.getSelection()); //$NON-NLS-1$
		
	}

	
	/**
	 * Runs the checks in a fixed order and stops at the first failure, because each later check
	 * runs only when the earlier ones left errmsg empty. For example, with a filled sender email
	 * but no SMTP address, chkSmtpAddress fails and the port, account and password are never
	 * checked.
	 */
	public boolean chkComplete() {
		boolean isComplete = true;
		errmsg = ""; //$NON-NLS-1$

		if (!chkSmtpAddress()) {
			isComplete = false;
		} else if (!chkSmtpPort()) {
			isComplete = false;
		} else if (!chkSmtpAccount()) {
			isComplete = false;
		} else if (!chkSmtpPassword()) {
			isComplete = false;
		}
		
		// Only the message from the first failing check is shown, since the chain stops there.
		if (errmsg.length() > 0)
			showMessage("error", Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ZosLogon"), errmsg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		return isComplete;
	}
	
	/**
	 * The SMTP address is required only when a sender email is given. With an empty sender email
	 * the check passes as long as errmsg was empty on entry.
	 */
	private boolean chkSmtpAddress() {
		boolean isValid = true;
		
		if (senderEmail.getText().trim().length() > 0) {
			errmsg = chkMandatory(smtpAddress.getText().trim(), SMTPADDRESS_LABEL);
		}	

		if (errmsg.length() > 0) {
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * Requires the port and then requires it to parse as a positive integer. chkInteger returns an
	 * empty string on success, which clears errmsg again. For example, "0" gives the too-small
	 * message, "2x" gives the not-numeric message, and "587" passes.
	 */
	private boolean chkSmtpPort() {
		boolean isValid = true;
		String smtpport = smtpPort.getText().trim();
		errmsg = chkMandatory(smtpport, SMTPPORT_LABEL);
		
		if (errmsg.length() <= 0) {
			errmsg = chkInteger(smtpport, SMTPPORT_LABEL);
		}

		if (errmsg.length() > 0) {
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * With authentication off the account is not checked, and the result depends only on errmsg as
	 * earlier checks left it.
	 */
	private boolean chkSmtpAccount() {
		boolean isValid = true;
		
		if (smtpAuth.getSelection())
			errmsg = chkMandatory(smtpAccount.getText().trim(), SMTPACCOUNT_LABEL);

		if (errmsg.length() > 0) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * The password is required whenever account text is present, whatever smtpAuth says; an empty
	 * account skips the check.
	 */
	private boolean chkSmtpPassword() {
		boolean isValid = true;
		
		if (smtpAccount.getText().trim().length() > 0) {
			errmsg = chkMandatory(smtpPassword.getText().trim(), SMTPPASSWORD_LABEL);
		}

		if (errmsg.length() > 0) {
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * When val is empty, writes the please-provide message into the shared errmsg field and
	 * returns that field. For a non-empty val it returns errmsg unchanged, so callers rely on it
	 * having been cleared beforehand.
	 */
	private String chkMandatory(String val, String varname) {
		if (val.length() <= 0) {
			errmsg = Messages.getString("EmailPreferencePage.chkMandatory.PleaseProvide") + varname; //$NON-NLS-1$
		}
		return errmsg;
	}
	
	/**
	 * Uses a local message separate from the errmsg field, and returns an empty string only when
	 * val parses to an integer greater than zero.
	 */
	private String chkInteger(String val, String varname) {
		Integer ival = 0;
		String errmsg = ""; //$NON-NLS-1$

		try {
			// Parsing throws NumberFormatException for empty text, non-digits or values beyond the
			// int range. A negative value such as "-1" parses and is caught by the next check
			// instead.
			ival = new Integer(val);
		} catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("EmailPreferencePage.chkInteger.NotNumeric"); //$NON-NLS-1$
			return errmsg;
		}
		if (ival <= 0) {
			errmsg = varname + Messages.getString("EmailPreferencePage.chkInteger.ValueTooSmall"); //$NON-NLS-1$
			return errmsg;
		}
		return errmsg;
	}
	
	/**
	 * A msgtype equal to "error", ignoring case, opens an error dialog; any other value opens an
	 * information dialog. Both are parented to the page's shell.
	 */
	private void showMessage(String msgtype, String title, String message) {
		if (msgtype.equalsIgnoreCase("error")) //$NON-NLS-1$
			MessageDialog.openError(this.getShell(), title, message);
		else
			MessageDialog.openInformation(this.getShell(), title, message);
	}
}
