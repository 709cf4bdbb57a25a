/*
 * Edits the host connection, SSL keystore and credential preferences, loading every field from the
 * plug-in preference store. The two stored secrets are decrypted for display. chkComplete runs on
 * each key release in the host, port, user-id and password fields, when the user-id or password
 * field loses focus, and once when the page is built. It sets the page's valid state, so the
 * dialog's Ok button follows what the user has typed. The SSL checkbox switches the keystore
 * fields between editable and read-only. On Ok or Apply, updatePrefs writes the trimmed text
 * fields and re-encrypts both passwords. Restore Defaults resets only the widgets.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaEncryptDecrypt;

import org.apache.log4j.Logger;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for the host connection, SSL keystore and credential
 * settings. Passwords are stored encrypted in the plug-in's preference store.
 */

public class ConnectionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * The log4j logger records decrypt and encrypt failures, which are also printed to standard
	 * output.
	 */
	private Logger log = Logger.getLogger(this.getClass());
	ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt();
	/**
	 * Created in createContents from the dialog's shell, so it is null until the page's controls
	 * have been built. The keystore button uses it.
	 */
	PreferencesUtilities prefutils;
	Shell	shell;
	private Text cpuPort;
	private Text credentialUid;
	private Text connectionPsw;
	private Text hostAddress;
	private Button sslConnection;
	private Button getKeystoreButton;
	private Text sslKeystore;
	private Text sslKeystorePass;
	/**
	 * These labels are resolved once, when the class loads, and shared by every instance.
	 * CPUPORT_LABEL also starts the error text that chkInteger builds.
	 */
	private static String HOSTADDRESS_LABEL = Messages.getString("ConnectionsPreferencePage.Label.HostAddress");
	private static String CPUPORT_LABEL = Messages.getString("ConnectionsPreferencePage.Label.HostPort");
	private static String CONNECTIONID_LABEL = Messages.getString("ConnectionsPreferencePage.Label.TsoId");
	private static String CONNECTIONPSW_LABEL = Messages.getString("ConnectionsPreferencePage.Label.TsoPassword");
	private static String SSL_KEYSTORE_PASS_LABEL = Messages.getString("ConnectionsPreferencePage.Label.SslKeystorePass");
	private static String SSL_KEYSTORE_LABEL = Messages.getString("ConnectionsPreferencePage.Label.SslKeystore");


	/**
	 * createContents
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		// The page starts invalid so Ok stays disabled until the chkComplete call at the end of
		// this method has checked the loaded values.
		setValid(false);
		shell = parent.getShell();
		prefutils = new PreferencesUtilities(shell);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_NetworkContext");
		Composite connectionsComp = new Composite(parent, SWT.NONE);
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		connectionsComp.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		connectionsComp.setLayout(layout);

		Composite connectionGroup = new Group(connectionsComp, SWT.NONE);
		((Group) connectionGroup).setText(Messages.getString("ConnectionsPreferencePage.GroupLabel.ConnectionSettings"));
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Four columns per row: a label takes one column and its text field spans three, so each
		// labelled row fills the grid.
		connectionGroup.setLayout(new GridLayout(4, false));
		
		Label hostAddressLabel = new Label(connectionGroup, SWT.NONE);
		hostAddressLabel.setText(HOSTADDRESS_LABEL + ": ");
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		
		hostAddress = new Text(connectionGroup, SWT.BORDER);
		hostAddress.setText(ApaPlugin.getDefault().getPreferenceStore().getString("hostAddress"));
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		hostAddress.setLayoutData(gd);
		// Revalidating on key release, after the character has reached the field, keeps the error
		// message and the Ok button in step with each keystroke.
		hostAddress.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
			@Override
			public void keyPressed(KeyEvent e) {
			} });
		
		Label cpuPortLabel = new Label(connectionGroup, SWT.NONE);
		cpuPortLabel.setText(CPUPORT_LABEL + ": ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		
		cpuPort = new Text(connectionGroup, SWT.BORDER);
		cpuPort.setText(ApaPlugin.getDefault().getPreferenceStore().getString("cpuPortPreference"));
		// Five characters allow any port number up to 65535. Whether the value is numeric and
		// positive is checked separately by chkCpuPort.
		cpuPort.setTextLimit(5);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.widthHint = 60;
		cpuPort.setLayoutData(gd);
		cpuPort.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
			@Override
			public void keyPressed(KeyEvent e) {
			} });

		sslConnection = new Button(connectionGroup, SWT.CHECK);
		sslConnection.setText(Messages.getString("ConnectionsPreferencePage.Checkbox.SslConnection"));
		sslConnection.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("sslConnection"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 4, 1);
		sslConnection.setLayoutData(gd);
		// Read-only keystore fields stay visible and can be selected, but they can't be typed into
		// while SSL is off.
		sslConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (sslConnection.getSelection()) {
					sslKeystore.setEditable(true);
					sslKeystorePass.setEditable(true);
				} else {
					sslKeystore.setEditable(false);
					sslKeystorePass.setEditable(false);
				}
			}
		});

		Label keystoreFileLabel = new Label(connectionGroup, SWT.NONE);
		keystoreFileLabel.setText(SSL_KEYSTORE_LABEL + ": ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystoreFileLabel.setLayoutData(gd);
		
		sslKeystore = new Text(connectionGroup, SWT.BORDER);
		sslKeystore.setText(ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystore"));
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		sslKeystore.setLayoutData(gd);
		
		getKeystoreButton = new Button(connectionGroup, SWT.PUSH);
		getKeystoreButton.setText(Messages.getString("ConnectionsPreferencePage.Button.GetKeystore"));
		// Spanning two columns lets the label (1), the path field (1) and this button (2) fill the
		// four-column row.
		GridData gdb = new GridData(SWT.TRAIL, SWT.CENTER, false, false, 2, 1);
		getKeystoreButton.setLayoutData(gdb);
		getKeystoreButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The keystore chooser acts only while SSL is selected. The current path, trimmed,
				// is passed to getKeystoreFile; a cancelled chooser (null) leaves the field as it was.
				if (sslConnection.getSelection()) {
					String keystore = prefutils.getKeystoreFile(sslKeystore.getText().trim());
					if (keystore != null) {
						sslKeystore.setText(keystore);
					}
				}
			}
		});

		Label keystorePassLabel = new Label(connectionGroup, SWT.NONE);
		keystorePassLabel.setText(SSL_KEYSTORE_PASS_LABEL + ": ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		keystorePassLabel.setLayoutData(gd);
		sslKeystorePass = new Text(connectionGroup, SWT.BORDER);
		try {
			// The stored passphrase is decrypted for display. If decryption throws, the error is
			// logged, the field stays empty and the page still opens.
			sslKeystorePass.setText(ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystorePass")));
			}
		catch (Exception ex) {
			String logstr = "createContents: Error decoding keystore passphrase: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();			
		}
		// Masks the passphrase on screen; getText still returns the plain text, which updatePrefs
		// encrypts.
		sslKeystorePass.setEchoChar('*');
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		sslKeystorePass.setLayoutData(gd);


		Composite credentialGroup = new Group(connectionsComp, SWT.NONE);
		((Group) credentialGroup).setText(Messages.getString("ConnectionsPreferencePage.GroupLabel.CredentialSettings"));
		credentialGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		credentialGroup.setLayout(new GridLayout(4, false));
		
		Label credentialUidLabel = new Label(credentialGroup, SWT.NONE);
		credentialUidLabel.setText(CONNECTIONID_LABEL + ": ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		
		credentialUid = new Text(credentialGroup, SWT.BORDER);
		credentialUid.setText(ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid"));
		// The user id is limited to eight characters as it is typed.
		credentialUid.setTextLimit(8);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		credentialUid.setLayoutData(gd);
		// Revalidates when the user leaves the field, as well as on each key release.
		credentialUid.addFocusListener(new FocusAdapter() {
			  public void focusLost(FocusEvent e) {
				  chkComplete();
				  credentialUid.setText(credentialUid.getText());
				  }
			  });
		credentialUid.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				chkComplete();
				}
			@Override
			public void keyPressed(KeyEvent e) {
			} });
		
		Label connectionPswLabel = new Label(credentialGroup, SWT.NONE);
		connectionPswLabel.setText(CONNECTIONPSW_LABEL + ": ");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		connectionPsw = new Text(credentialGroup, SWT.BORDER);
		try {
			// apaDecrypt is called only when a password has been stored, so an unset password
			// leaves the field blank.
			if (ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw").length() > 0)
				connectionPsw.setText(ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw")));
			}
		catch (Exception ex) {
			String logstr = "createContents: Error decoding password: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();			
		}
		connectionPsw.setEchoChar('*');
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		connectionPsw.setLayoutData(gd);
		connectionPsw.addFocusListener(new FocusAdapter() {
			  public void focusLost(FocusEvent e) {
				  chkComplete();
				  connectionPsw.setText(connectionPsw.getText());
				 }
			  });
		connectionPsw.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) {
				chkComplete();
			}
			@Override
			public void keyPressed(KeyEvent e) {
			} });

		// Sets the starting editability from the stored SSL setting, because the selection
		// listener responds only to user clicks, not to the setSelection call above.
		if (sslConnection.getSelection()) {
			sslKeystore.setEditable(true);
			sslKeystorePass.setEditable(true);
		} else {
			sslKeystore.setEditable(false);
			sslKeystorePass.setEditable(false);
			}
		
		// First check to see if all info is available; if not, don't allow Ok
		chkComplete();		
		return connectionsComp;
		} // end createContents

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	@Override
	public void init(IWorkbench workbench) {
		// Gives the base PreferencePage the plug-in's store; the fields themselves read and write
		// that store directly through ApaPlugin.
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
//		Need to reset all fields to defaults
		hostAddress.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("hostAddress"));
		// Like the host field, these reset only the widgets; nothing is stored until Ok or Apply
		// calls updatePrefs.
		cpuPort.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("cpuPortPreference"));
		credentialUid.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("credentialUid"));
		connectionPsw.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("connectionPsw"));
		sslConnection.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("sslConnection"));
		sslKeystore.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("sslKeystore"));
		// The default string goes into the field as it is, without decryption; updatePrefs later
		// encrypts whatever the field holds.
		sslKeystorePass.setText(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("sslKeystorePass"));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Saves first; the base performOk then returns true, so the dialog closes.
		updatePrefs();
		return super.performOk();
	}

	@Override
	public void performApply() {
		updatePrefs();
	}

	/**
	 * Host, port, user id and keystore path are trimmed before storing, while both passwords are
	 * encrypted exactly as typed. Each encryption has its own try block: if one fails, the other
	 * values are still written and that key keeps its previous stored value.
	 */
	private void updatePrefs() {
	
		ApaPlugin.getDefault().getPreferenceStore().setValue("hostAddress", hostAddress.getText().trim());
		ApaPlugin.getDefault().getPreferenceStore().setValue("cpuPortPreference", cpuPort.getText().trim());
		ApaPlugin.getDefault().getPreferenceStore().setValue("credentialUid", credentialUid.getText().trim());
		try {
		String encodedPsw = new String(ApaEncryptDecrypt.apaEncrypt(connectionPsw.getText()));
		ApaPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", encodedPsw);
		}
		catch (Exception ex) {
			String logstr = "updatePrefs: Error encoding password: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();			
		}
		ApaPlugin.getDefault().getPreferenceStore().setValue("sslConnection", sslConnection.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("sslKeystore", sslKeystore.getText().trim());
		try {
			String encodedKeystorePass = new String(ApaEncryptDecrypt.apaEncrypt(sslKeystorePass.getText()));
			ApaPlugin.getDefault().getPreferenceStore().setValue("sslKeystorePass", encodedKeystorePass);
		}
		catch (Exception ex) {
			String logstr = "updatePrefs: Error encoding keystore passphrase: " + ex;
			System.out.println("ConnectionsPreferencePage: " + logstr);
			log.error(logstr);
			ex.printStackTrace();			
		}
		
	}

	/**
	 * Clears the page's state first, then runs the checks in order, stopping at the first failure
	 * because of the else-if chain. Only one error message is shown at a time, and the failing
	 * check sets it. The page becomes valid, and the result is true, only if every check passes.
	 */
	public boolean chkComplete() {
		boolean isComplete = true;
		setValid(false);
		setErrorMessage(null);
		if (!chkHostAddress()) {
			isComplete = false;
		} else if (!chkCpuPort()) {
			isComplete = false;
		} else if (!chkConnectionId()) {
			isComplete = false;
		}
		if (isComplete) {
			setValid(true);
		}
		return isComplete;
	}


	private boolean chkHostAddress() {
		boolean isValid = true;
		setErrorMessage(null);
		String errmsg = "";
		if (errmsg.length() > 0) {
			setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	private boolean chkCpuPort() {
		boolean isValid = true;
		setErrorMessage(null);
		String errmsg = "";
		String cpuport = cpuPort.getText().trim();
		// An empty port is accepted; only a non-empty value is sent to chkInteger. For example,
		// "abc" gives the not-numeric message, "0" gives the too-small message, and "8080" gives
		// "".
		errmsg = ((errmsg.length() <= 0) & (cpuport.length() > 0)) ? chkInteger(cpuport, CPUPORT_LABEL) : errmsg;
		if (errmsg.length() > 0) {
			setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	private boolean chkConnectionId() {
		boolean isValid = true;
		setErrorMessage(null);
		String errmsg = "";
		if (errmsg.length() > 0) {
			setErrorMessage(errmsg);
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Returns the "please provide" message followed by the field name when val is empty, and ""
	 * otherwise.
	 */
	private String chkMandatory(String val, String varname) {
		String errmsg = "";

		if (!(val.length() > 0)) {
			errmsg = Messages.getString("ConnectionsPreferencePage.chkMandatory.PleaseProvide") + varname;
		}
		return errmsg;
	}

	/**
	 * Returns "" for a positive integer. Text that cannot be parsed, including values outside the
	 * int range, gives the not-numeric message, and zero or a negative number gives the too-small
	 * message. Both messages start with the field name.
	 */
	private String chkInteger(String val, String varname) {
		Integer ival = 0;
		String errmsg = "";
		try {
			ival = new Integer(val);
		} catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("ConnectionsPreferencePage.chkInteger.NotNumeric");
			return errmsg;
		}
		if (!(ival > 0)) {
			errmsg = varname + Messages.getString("ConnectionsPreferencePage.chkInteger.ValueTooSmall");
			return errmsg;
		}
		errmsg = "";
		return errmsg;
	}

} // end ConnectionsPreferencePage
