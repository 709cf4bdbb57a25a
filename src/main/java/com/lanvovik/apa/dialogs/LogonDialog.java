/*
 * Shows a logon dialog for host address, port, SSL choice, user id and password, filled in from
 * the plugin preference store. On OK the fields are checked in order and the values are copied
 * into plain fields. An Eclipse Job then hands those values to ApaConnect.logonApa off the UI
 * thread. When the job finishes, a listener returns to the UI thread, saves or clears the
 * encrypted password, and either closes the dialog with OK or shows the connection error. The
 * buttonclicked flag and the job's state together keep a second logon from starting while one is
 * pending.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.ApaEncryptDecrypt;
import com.lanvovik.apa.internal.Constants;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogonDialog extends Dialog {

	/**
	 * Logger keyed by the runtime class; logMessage and the catch blocks write to it as well as to
	 * standard output.
	 */
	private Logger log = Logger.getLogger(this.getClass());


	Constants constants = new Constants();
	ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt();
	ApaConnect apaconnect = new ApaConnect();

	Composite content;
	Group credentialcomp;
	Group logingroup;
	Group connectgroup;
	Shell shell;
	Shell dialogshell;
	Button okButton;
	public Text credentialUid;
	public Text connectionPsw;
	public Button savePsw;
	
	private Text cpuPort;
    private Text hostAddress;
    private Button sslConnection;

	String errmsg = "";
	
	private static String HOSTADDRESS_LABEL = Messages.getString("LogonDialog.Label.HostAddress");
	private static String CPUPORT_LABEL = Messages.getString("LogonDialog.Label.HostPort");
	private static String HIDECONNECT_LABEL = Messages.getString("LogonDialog.Label.HideConnect");
	private static String CONNECTIONID_LABEL = Messages.getString("LogonDialog.Label.Text.TsoId");
	private static String CONNECTIONPSW_LABEL = Messages.getString("LogonDialog.Label.Text.TsoPassword");
	private static String SAVEPSW_LABEL = Messages.getString("LogonDialog.Label.Text.SavePassword");

	/**
	 * Values read from the widgets on the UI thread in okPressed, so the background job never has
	 * to touch SWT controls.
	 */
	String shostAddress = "";
	String scpuPort = "";
	String decodedPsw = "";
	boolean sslConnect = false;
	String sslTrustStore = "";
	String sslTrustStorePsw = "";
	/**
	 * True from a validated OK press until the job's completion callback runs on the UI thread;
	 * cancelPressed also toggles it.
	 */
	boolean buttonclicked = false;
	Job jobLogon;
	String compatgui_version = "";
	String compatgui_build = "";
	String dlgui_version = "";
	String dlgui_fixpack = "";
	String zOS_dlgui = "";
	private Integer fontSize;
	private long fontDataHeight;
	/**
	 * Default pixel sizes, scaled up by setLargeFontSizes before the dialog area is built when the
	 * font is large.
	 */
	int shellw = 380;
	int shellh = 390;
	int shellx = 420;
	int shelly = 235;
	int shellhcw = 380;
	int shellhch = 200;
	int connectgroupw = 250;
	int hostAddressw = 150;
	int cpuPortw = 60;
	int credentialUidw = 80;
	int connectionPsww = 80;
	String OSenv = "";

	public LogonDialog(Shell parentShell) {
		super(parentShell);
		this.shell = parentShell; 
	}

	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("LogonDialog.ShellTitle"));
		newShell.setLocation(this.shellx, this.shelly);

		// JFace configures the shell before it creates the contents, so any scaling done here is
		// already in the sizes that createDialogArea reads.
		OSenv = System.getProperty("os.name").toLowerCase();
		if (OSenv.startsWith("windows")) {
			fontSize = newShell.getFont().getFontData()[0].getHeight();
		} else {
			fontSize = constants.FONT_LARGE;
		}

		if (fontSize > constants.FONT_NORMAL) {
			setLargeFontSizes();
		}
	}
	
	protected Control createDialogArea(Composite parent) {

		dialogshell = parent.getShell();
		content = parent;
		
	    ((GridLayout) content.getLayout()).numColumns = 2;
		
	    // Width hint derived from the possibly scaled shell width, e.g. 380 - 25 = 355 px at
	    // normal size.
	    GridData gd2 = new GridData(SWT.BEGINNING, SWT.FILL,  true,  true,  2, 1);
		gd2.widthHint = shellw -25;
		content.setLayoutData(gd2);

	    this.connectgroup = new Group(content, SWT.NONE);
		this.connectgroup.setText(Messages.getString("LogonDialog.GroupLabel.ConnectionSettings"));
		this.connectgroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		this.connectgroup.setLayout(new GridLayout(3, false));
		
		Label hostAddressLabel = new Label(connectgroup,  SWT.NONE);
		hostAddressLabel.setText(HOSTADDRESS_LABEL +  ":" + " ");
		GridData gd = new GridData( SWT.BEGINNING, SWT.TOP, false, false); 
		hostAddressLabel.setLayoutData(gd);
		
		hostAddress = new Text (connectgroup, SWT.BORDER);
		hostAddress.setText(ApaPlugin.getDefault().getPreferenceStore().getString("hostAddress"));  
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		hostAddress.setLayoutData(gd);
		
		hostAddress.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {

			}
		});
		
		hostAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
		
				hostAddress.setText(hostAddress.getText());
			}
		});

		Label cpuPortLabel =new Label(connectgroup,  SWT.NONE);
		cpuPortLabel.setText(CPUPORT_LABEL +  ":" + " "); 
		gd = new GridData( SWT.BEGINNING, SWT.TOP, false, false);  
		cpuPortLabel.setLayoutData(gd);
		
	    cpuPort = new Text (connectgroup, SWT.BORDER | SWT.SINGLE );
		cpuPort.setText(ApaPlugin.getDefault().getPreferenceStore().getString("cpuPortPreference"));
		// Five characters are enough for any TCP port number up to 65535.
		cpuPort.setTextLimit(5);

		cpuPort.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {
			}
		});

		cpuPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				
				cpuPort.setText(cpuPort.getText());
			}
		});

		// Spans two columns so the port field and its label fill the three-column connection group
		// row.
		gd = new GridData (SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		gd.widthHint = this.cpuPortw;
		cpuPort.setLayoutData(gd);
		
		sslConnection = new Button(connectgroup, SWT.CHECK);
		sslConnection.setText(Messages.getString("LogonDialog.Checkbox.SslConnection")); //$NON-NLS-1$
		sslConnection.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("sslConnection"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.horizontalIndent = 5;
		sslConnection.setLayoutData(gd);
		sslConnection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}	
		});
		
		credentialcomp = new Group(content, SWT.NONE);
		credentialcomp.setText(Messages.getString("LogonDialog.GroupLabel.CredentialSettings"));
		credentialcomp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		credentialcomp.setLayout(new GridLayout(2, false));
		
		Label credentialUidLabel = new Label(credentialcomp,  SWT.NONE);
		credentialUidLabel.setText(CONNECTIONID_LABEL +  ":" + " "); //$NON-NLS-1$ //$NON-NLS-2$ 
		gd = new GridData( SWT.BEGINNING, SWT.TOP, false, false);  
		credentialUidLabel.setLayoutData(gd);
	
		credentialUid = new Text (credentialcomp, SWT.BORDER);
		credentialUid.setText(ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid"));  
		credentialUid.setTextLimit(8);
		gd = new GridData( SWT.FILL, SWT.TOP, true, false);
		credentialUid.setLayoutData(gd);
		
		// Entering a different user id than the remembered one (trimmed and case-insensitive, so
		// "user1 " matches a stored "USER1") wipes the prefilled password and disables saving, so
		// one user's stored password is not reused for another.
		credentialUid.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				credentialUid.setText(credentialUid.getText());
				if ((ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid").length() > 0) && 
				    (!credentialUid.getText().trim().equalsIgnoreCase( ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid"))))  {
					connectionPsw.setText("");
					savePsw.setSelection(false);
					savePsw.setEnabled(false);
				} else {
					savePsw.setEnabled(true);
				}
			}
		});
			
		credentialUid.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {
			}
		});
		
		Label connectionPswLabel = new Label (credentialcomp, SWT.NONE);
		connectionPswLabel.setText(CONNECTIONPSW_LABEL +  ":" + " "); //$NON-NLS-1$ //$NON-NLS-2$
		gd = new GridData( SWT.BEGINNING, SWT.TOP, false, false);  
		connectionPswLabel.setLayoutData(gd);

		connectionPsw = new Text (credentialcomp, SWT.BORDER);		
		// With a remembered user id, focus starts in the password field.
		if (credentialUid.getText().length() > 0) {
			connectionPsw.setFocus();
		}

		// The stored password is encrypted; if decryption throws, the error is logged and the
		// field stays empty.
		try {
			if (ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw").length() > 0) {
				connectionPsw.setText(ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw")));
			}
		} catch (Exception ex) { 
			String logstr = "createDialog: Error decoding password: " + ex; 
		    System.out.println("LogonDialog - " + logstr);
		    log.error(logstr);
		    ex.printStackTrace();
		}
		connectionPsw.setEchoChar('*');
		gd = new GridData( SWT.FILL, SWT.TOP, true, false);  
		connectionPsw.setLayoutData(gd);
			
		// Saving is offered only when no user id is stored, or the typed id matches the stored
		// one, and the password is non-empty; otherwise the box is unchecked and disabled.
		connectionPsw.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {

				connectionPsw.setText(connectionPsw.getText());
				
				if (((ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid").length() <= 0) | 
				     (credentialUid.getText().trim().equalsIgnoreCase( ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid")))) & 
					     (connectionPsw.getText().length() > 0)) {
					savePsw.setEnabled(true);
				} else {
					savePsw.setSelection(false);
					savePsw.setEnabled(false);
				}
			}
		});
			
		// Same rule as on focus loss, re-evaluated on every keystroke so the save box follows the
		// password as it is typed.
		connectionPsw.addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {}

			public void keyReleased(KeyEvent e) {
				
				if (((ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid").length() <= 0) | 
					     (credentialUid.getText().trim().equalsIgnoreCase( ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid")))) & 
						 (connectionPsw.getText().length() > 0)) {
						savePsw.setEnabled(true);
					} else {
						savePsw.setSelection(false);
						savePsw.setEnabled(false);
					}
			}
		});
		
		Label spacer2 = new Label (credentialcomp, SWT.NONE);
		spacer2.setText("");
		gd2 = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1);
		gd2.heightHint =5;
		spacer2.setLayoutData(gd2);
			
		savePsw = new Button (credentialcomp, SWT.CHECK); 
		savePsw.setText(SAVEPSW_LABEL);
		// The save box starts checked only when a password is stored and the user id field matches
		// the stored id.
		if (ApaPlugin.getDefault().getPreferenceStore().getString("connectionPsw").length() > 0 & 
			credentialUid.getText().trim().equalsIgnoreCase( ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid"))) {
			savePsw.setSelection(true);
			savePsw.setEnabled(true);
		} else {
			savePsw.setSelection(false);
			savePsw.setEnabled(false);
		}
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false , 2, 1);
		gd.horizontalIndent = 5;
		savePsw.setLayoutData(gd);
			
		content.layout(false);
		
	return parent; 
	
	}

	
	/**
	 * The OK and Cancel buttons go into a two-column composite at the bottom right of the dialog
	 * area rather than into the parent composite passed in.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		
		Composite client = new Composite (content, SWT.NONE);
		GridLayout layout = new GridLayout (2, false);
		GridData gd = new GridData (SWT.TRAIL, SWT.BOTTOM, true, true, 2, 1);
		client.setLayoutData(gd);
		client.setLayout(layout);

		okButton = createButton(client, IDialogConstants.OK_ID, Messages.getString("LogonDialog.Button.Text.Ok"), true);  //$NON-NLS-1$
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("LogonDialog.Button.Text.Cancel"), false); //$NON-NLS-1$ 
		
		// Opens with no logon in progress.
		buttonclicked = false;
		content.layout(false);
	}

	@Override
	public void okPressed() {
		
		// While a logon job started here is pending, a further OK press returns without validating
		// or scheduling another job.
		if (buttonclicked || (jobLogon != null && jobLogon.getState() != Job.NONE)) {
			return;
		}
		
		// On a validation failure chkComplete has already shown the error, so nothing more is done
		// and the dialog stays open.
		if (!chkComplete()) {
			;
		} else {
			
			buttonclicked = true;
			
			// Host and port are upper-cased; the password is taken exactly as typed and the user
			// id is trimmed.
			shostAddress = hostAddress.getText().toUpperCase();
			scpuPort = cpuPort.getText().toUpperCase();
			decodedPsw = connectionPsw.getText();
			ApaPlugin.getDefault().tsoid = credentialUid.getText().trim();
			sslConnect = sslConnection.getSelection();
			// The SSL truststore path and its encrypted passphrase come from preferences, not from
			// this dialog; if decryption fails, the passphrase keeps its previous value, initially
			// empty.
			sslTrustStore = ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystore");
			try {
				sslTrustStorePsw = ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystorePass"));
			} catch (Exception ex) {
				String logstr = "okPressed: Error decoding keystore passphrase: " + ex;
				System.out.println("LogonDialog: " + logstr);
				log.error(logstr);
				ex.printStackTrace();
			}
			
			runLogonApaJob();
		}
	}

	/**
	 * While a logon is pending, the first Cancel press only clears buttonclicked and the dialog
	 * stays open. A second press cancels the job, drops the reference and closes with CANCEL.
	 * okPressed still checks the job state, so clearing the flag does not allow a second logon
	 * meanwhile.
	 */
	@Override
	public void cancelPressed() {
		if (buttonclicked)  {
			buttonclicked = false;
		} else {
			buttonclicked = true;
			setReturnCode(CANCEL);
			if (jobLogon != null) {
				jobLogon.cancel();
				jobLogon = null;
			}
			close();
		    super.cancelPressed();
		}
	}

	
	/**
	 * Scales every stored size by 1.25, or by 1.4 when the font is above FONT_LARGE or
	 * fontDataHeight is below -15. For example, shellw 380 becomes 475 or 532, with the fraction
	 * truncated by the int cast.
	 */
	private void setLargeFontSizes() {
		double lgsize = 0;
		double sizemult = 1.25;
		
		if ((fontSize > constants.FONT_LARGE)  |  (this.fontDataHeight < -15)){
			sizemult = 1.4;
		}
		
		lgsize = this.shellw * sizemult;
		this.shellw = (int) lgsize;
		lgsize = this.shellh * sizemult;
		this.shellh = (int) lgsize;
		lgsize = this.shellhcw * sizemult;
		this.shellhcw = (int) lgsize;
		lgsize = this.shellhch * sizemult;
		this.shellhch = (int) lgsize;
		lgsize = this.connectgroupw * sizemult;
		this.connectgroupw = (int) lgsize;
		lgsize = this.hostAddressw * sizemult;
		this.hostAddressw = (int) lgsize;
		lgsize = this.cpuPortw * sizemult;
		this.cpuPortw = (int) lgsize;
		lgsize = this.credentialUidw * sizemult;
		this.credentialUidw = (int) lgsize;
		lgsize = this.connectionPsww * sizemult;
		this.connectionPsww = (int) lgsize;
	}

	
	/**
	 * Runs the checks in order and stops at the first failure, so at most one error dialog is
	 * shown. errmsg is reset first, which each check relies on to start empty.
	 */
	public boolean chkComplete() {
	
		boolean isComplete = true;
		errmsg = "";
		
		if (!chkHostAddress()) {
			isComplete = false;
		} else if (!chkCpuPort()) {
			isComplete = false;
		} else if (!chkConnectionId()) {
			isComplete = false;
		} else if (!chkConnectionPsw()) {
			isComplete = false;
		}
		
		if (errmsg.length() > 0) {
			showMessage("error", Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ZosLogon"), errmsg);   //$NON-NLS-1$ //$NON-NLS-2$
		}
		return isComplete;

	}

	private boolean chkHostAddress() {

		boolean isValid = true;
		// chkMandatory returns the shared errmsg field, which is still empty here because
		// chkComplete cleared it.
		errmsg = this.chkMandatory(this.hostAddress.getText().trim(), HOSTADDRESS_LABEL);
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}

	private boolean chkCpuPort() {
		
		boolean isValid = true;
		String cpuport = this.cpuPort.getText().trim();
		// The port must be present and then parse as a positive integer.
		errmsg = this.chkMandatory(cpuport, CPUPORT_LABEL);
		if (errmsg.length() <= 0) {
			errmsg = this.chkInteger(cpuport, CPUPORT_LABEL);
		}
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}
	
	
	private boolean chkConnectionId() {

		boolean isValid = true;
		errmsg = this.chkMandatory(credentialUid.getText().trim(), CONNECTIONID_LABEL);
		
		if (errmsg.length() > 0) {
			isValid = false;
		}
		
		return isValid;
		}
	
	
	private boolean chkConnectionPsw() {

		boolean isValid = true;
		errmsg = this.chkMandatory(connectionPsw.getText(), CONNECTIONPSW_LABEL);
		
		if (errmsg.length() > 0) {
			isValid = false;
		}
		
		return isValid;
	}

	
	/**
	 * Sets the shared errmsg field when val is empty and returns that field. For a non-empty value
	 * it returns whatever errmsg already held, which callers expect to be empty.
	 */
	private String chkMandatory(String val, String varname) {
		
		if (val.length() <= 0) {
			errmsg = Messages.getString("LogonDialog.ErrorMessage.Mandatory") + varname;
		}
		
		return errmsg;
	}
	

	/**
	 * Uses a local errmsg, so the shared field is changed only through the caller's assignment.
	 * For example, "abc" gives the NotNumeric message, while "0" and "-5" give the ValueTooSmall
	 * message.
	 */
	private String chkInteger(String val, String varname) {

		Integer ival = 0;
		String errmsg = "";
		
		try {
		 ival = new Integer(val);
		} catch (NumberFormatException e) {
			errmsg = varname + Messages.getString("LogonDialog.chkInteger.NotNumeric");
			return errmsg;
		}
		
		if (ival <= 0) {
			errmsg = varname + Messages.getString("LogonDialog.chkInteger.ValueTooSmall");
			return errmsg;
		}
		
		return errmsg;
		
	}
	
	
	/**
	 * Any type other than "error", in any case, opens an information box; both use the parent
	 * shell passed to the constructor.
	 */
	private void showMessage(String msgtype, String title, String message)  {
		
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(shell, title, message); 
		} else {
		    MessageDialog.openInformation(shell, title, message); 
		}
	}
	
	
	/**
	 * A resizable, bordered shell that requests system modality.
	 */
	public int getShellStyle() {
		return SWT.SHELL_TRIM | SWT.BORDER | SWT.SYSTEM_MODAL;
	}
	

	/**
	 * Builds a new job on each call. The job copies the snapshot values into apaconnect and runs
	 * logonApa. A negative connrc makes the job report CANCEL_STATUS; zero or positive reports
	 * OK_STATUS.
	 */
	public void runLogonApaJob()  {

		jobLogon = null;
		jobLogon = new Job(Messages.getString("LogonDialog.Job.Title.ZosLogon")) { 

			int jobrc = 0;
		
		@Override
		public IStatus run(IProgressMonitor monitor) {

			LogonDialog.this.apaconnect.shostAddress = shostAddress;
			LogonDialog.this.apaconnect.scpuPort = scpuPort;
			LogonDialog.this.apaconnect.decodedPsw = decodedPsw;
			LogonDialog.this.apaconnect.sslConnect = sslConnect;
			LogonDialog.this.apaconnect.sslTrustStore = sslTrustStore;
			LogonDialog.this.apaconnect.sslTrustStorePsw = sslTrustStorePsw;
			apaconnect.logonApa();

			if (apaconnect.connrc < 0) {
				return Status.CANCEL_STATUS;
			} else {
				return Status.OK_STATUS;
			}
		}
	};

	jobLogon.addJobChangeListener(new JobChangeAdapter() {
		// Runs on the job's thread, so all widget and dialog work is posted to the display thread
		// with asyncExec.
		public void done(IJobChangeEvent event) {
			if (event.getResult().isOK()) {
				System.out.println("Logon Job completed successfully");
			} else {
				System.out.println("Logon Job cancelled");
			}
			
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					// The dialog may have been cancelled while the job ran; then nothing is left to
					// update.
					if (connectionPsw.isDisposed()) {
						return;
					}
					buttonclicked = false;

					// Only connrc 0 counts as success. A positive code yields an OK job status but
					// still reaches the error branch, which shows apaconnect.errmsg and returns
					// focus to the password field for another try.
					if (apaconnect.connrc == 0) {
						
						// The password is stored encrypted, and only after a successful logon with
						// the save box checked; without it a stored password is removed.
						if (!savePsw.getSelection()) {
							ApaPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", "");
						} else {
							try {
								String encodedPsw = new String(ApaEncryptDecrypt.apaEncrypt(connectionPsw.getText()));
								ApaPlugin.getDefault().getPreferenceStore().setValue("connectionPsw", encodedPsw);
								System.out.println("Saving Password");
								
							} catch (Exception ex) { 
								logMessage('E', "runLogonApaJob: Error encoding password - " + ex); 
								ex.printStackTrace();
							}
						}

						// The update check runs before the dialog closes with OK.
						apaconnect.chkUpdatesAvailable();
						setReturnCode(OK);
						close();
					} else {
						showMessage("error", Messages.getString("LogonDialog.MessageDialog.ErrorTitle.ConnectionFailed"), apaconnect.errmsg);  //$NON-NLS-1$ //$NON-NLS-2$
						LogonDialog.this.connectionPsw.setFocus();
					}
				}
			});
		}
	});
	// A workspace-root rule makes this job wait for, and block, other jobs whose rules conflict
	// with the workspace root.
	jobLogon.setRule(ResourcesPlugin.getWorkspace().getRoot());
	jobLogon.schedule();

	}

	/**
	 * Always echoes to standard output; 'E', 'I' and 'W' map to error, info and warn, and any
	 * other character logs at debug.
	 */
	private void logMessage(char loglevel, String logstr) {

	     System.out.println("LogonDialog - " + logstr); 
		 switch (loglevel) {
	     case 'E':
	     	log.error(logstr);
			break;
	     case 'I':
	    	log.info(logstr);
			break;
	     case 'W':
		    log.warn(logstr);
			break;
	     default:
		    log.debug(logstr);
		 	break;
		}
	}				

	/**
	 * Removes leading copies of stripchar but keeps the last character if every character is
	 * stripchar. For example, "0042" gives "42", "000" gives "0", and a string without stripchar,
	 * including the empty string, is returned as is.
	 */
	public String stripChar(String val, char stripchar) {

		String strippedval = "";
		if (val.indexOf(stripchar) < 0) {
			return val;
		}

		for (int i = 0; i < val.length(); i++) {
			if (val.charAt(i) != stripchar) {
				strippedval = val.substring(i, val.length());  
				break;
			}
		}
		if (strippedval.length() <= 0) {
			strippedval = val.substring(val.length()-1);
		}

		return strippedval;
	}
}
