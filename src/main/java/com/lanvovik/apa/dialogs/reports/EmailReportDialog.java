/*
 * Composes and sends an email for a report as a modal dialog. The caller sets the public report
 * fields before opening, because configureShell reads them to find the sticky-notes file, seed the
 * attachment lists and pick the SMTP property keys. createDialogArea builds the form. Send
 * validates it, builds the HTML body, subject and recipient arrays into fields on the UI thread,
 * disables itself and schedules a background Job that calls sendMail. The job hands failure back
 * through errmsg. A UI-thread callback then either re-enables Send and shows the error, or reports
 * success and closes the dialog with OK.
 */
package com.lanvovik.apa.dialogs.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.ApaEncryptDecrypt;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.preferences.PreferencesConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The button bar is replaced by null, so there are no OK or Cancel buttons;
 * setReturnCode(Dialog.OK) is called only after a successful send.
 */
public class EmailReportDialog extends Dialog {
	private Logger log = Logger.getLogger(this.getClass());    
	Constants constants = new Constants();
    PreferencesConstants pconstants = new PreferencesConstants();
    ApaEncryptDecrypt encryptdecrypt = new ApaEncryptDecrypt(); 
    Shell shell;
    private Text toEmail;
    private Text ccEmail;
    private Text fromEmail;
    private Text attachFileLabel;
    private Text emailComments;
    private Button sendButton;
    private Button attachStickyNotesCheckbox;
    private Button attachButton;
    Composite content;
    Composite content1;

    String errmsg = "";
    String reportTitle = "";
    /**
     * These preference values are read once, when the dialog object is constructed, so preference
     * changes made while it is open are not seen by this send.
     */
    String server = ApaPlugin.getDefault().getPreferenceStore().getString("smtpAddress");
    String port = ApaPlugin.getDefault().getPreferenceStore().getString("smtpPort");
    String from = ApaPlugin.getDefault().getPreferenceStore().getString("senderEmail");
    /**
     * A null array means no recipients of that kind; sendMail skips null arrays.
     */
    String[] tos = null;
    String[] ccs = null;
    String toEmails = "";
    String ccEmails = "";
    String subject = "";
    /**
     * Decides both which property keys configureShell selects and whether sendMail connects the
     * transport itself.
     */
    boolean smtpSsl = ApaPlugin.getDefault().getPreferenceStore().getBoolean("smtpSsl");    
    boolean smtpAuth = ApaPlugin.getDefault().getPreferenceStore().getBoolean("smtpAuth");    
    String[] filenames = {"APA_SST_C01_6196.txt"};
    String message = "";
    String msgfooter = "";	
    String[] files = {"c:\\APA_SST_C01_6196.txt"};
    File notesFile;
    /**
     * A copy of the checkbox state, taken on the UI thread when Send is pressed, because the job
     * thread reads it and cannot touch widgets.
     */
    boolean attachStickyNotes;
    String attachfiles = "";
    String attachfnames = "";
	/**
	 * These public fields must be set before open(), since configureShell reads them while the
	 * shell is created. reportPath is joined by plain concatenation, so it needs its trailing
	 * separator: "/rpts/" plus rptid "r1" gives notes file "/rpts/r1-stickyNotes.txt".
	 */
	public String reportPath = "";   //report directory minus the report filename
	public String rptprefix = "";    //prefix for attachment names
	public String rptid = "";        //used for file names
	public String rpttitle = "";     //friendly name of the rpt
	public String reportText = "";   //report text
	public String rptfname = "";     //file name of the report
	/**
	 * The defaults are the plain "smtp" keys. configureShell swaps in the "smtps" keys when SSL is
	 * on, and sendMail writes the host, port, submitter and auth values under whichever set is
	 * current.
	 */
	String propkeyHost = "mail.smtp.host";
	String propkeyPort = "mail.smtp.port";
	String propkeySubmitter = "mail.smtp.submitter";
	String propkeyAuth = "mail.smtp.auth";

	public EmailReportDialog(Shell parentShell) {
		super(parentShell);
		// Kept as the parent for the address picker, the file chooser and the message boxes.
		this.shell = parentShell;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
        // The localized title carries a "#reportname" placeholder that is replaced by rpttitle.
        this.reportTitle = Messages.getString("EmailReportDialog.ShellTitle");
        this.reportTitle = reportTitle.replace("#reportname",  this.rpttitle);

		//if sticky notes exist then offer to attach them
		this.notesFile = new File(this.reportPath + this.rptid + "-stickyNotes.txt");

		//determine if the email message is the report (imbedded) or attached If attached:
		if(ApaPlugin.getDefault().getPreferenceStore().getString("mailReportFormat").equals(pconstants.MAILRPTFORMAT_ATTACH)) {
			// attachfiles and attachfnames are parallel ";"-separated lists. Entry i of one is the
			// file for entry i of the other, and every entry ends with ";", so a picked file is
			// appended as it is. For example, "/rpts/r.html;" becomes "/rpts/r.html;/tmp/x.txt;".
			this.attachfiles = this.reportPath + this.rptfname + ";";
			// In embed mode both lists stay empty until the user picks a file, so only picked
			// files are attached.
			this.attachfnames = this.rptprefix + this.rptfname + ";";
		}
		//set smtp properties based on whether or not SSL is enabled.
		if(this.smtpSsl) {
			// These keys take effect together with mail.transport.protocol=smtps, which sendMail
			// sets in the same SSL case.
			this.propkeyHost = "mail.smtps.host";
			this.propkeyPort = "mail.smtps.port";
			this.propkeySubmitter = "mail.smtps.submitter";
			this.propkeyAuth = "mail.smtps.auth";
		}

		newShell.setText(this.reportTitle);
        // The icon, which the Send button shows too, is this dialog's own and goes with the shell.
        final Image icon = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/email.gif").createImage();
        newShell.setImage(icon);
        newShell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                icon.dispose();
            }
        });
        // Fixed pixel size and screen position, not computed from the contents.
        newShell.setSize(500,300);
        newShell.setLocation(385,150);
	}

    protected Control createDialogArea(final Composite parent) {
        // The grid has four columns. Send spans three rows in column 1, beside the From, To and Cc
        // rows. Below them come the attachments row and the sticky-notes checkbox, and the
        // comments box spans all four columns.
        content1 = new Composite(parent, SWT.FILL);
        GridLayout layout1 = new GridLayout(4, false);
        content1.setLayout(layout1);
        GridData gd3 = new GridData(SWT.FILL, SWT.FILL, true, true,1,1);
        content1.setLayoutData(gd3);
        
        //send button
        this.sendButton = new Button(content1, SWT.PUSH);
        // JFace configures the shell before it creates the contents, so the icon set in
        // configureShell is already available here.
        this.sendButton.setImage(getShell().getImage());
        this.sendButton.setText(Messages.getString("EmailReportDialog.Button.Text.Send"));
        gd3 = new GridData(SWT.BEGINNING, SWT.FILL, false, false,1,3);
        gd3.minimumWidth = 55;
        this.sendButton.setLayoutData(gd3); 
        sendButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// chkComplete shows its own error box when validation fails, so nothing else
            	// happens in that case.
            	if(chkComplete() == true) {
            		message = "<p><font style='font-family:verdana,geneva,sans-serif; font-size:12px; color:#333399;'>" + emailComments.getText().trim() + "</font></p>";
                	// Only the platform line separator is replaced: "a" + separator + "b" becomes
                	// "a<br />b".
                	message = message.replace(System.getProperty("line.separator"), "<br />");

            		msgfooter = "<br /><p><font style='font-family:verdana,geneva,sans-serif; font-size:11px; color:#333333;'>" + Messages.getString("EmailReportDialog.MessageFooter.ApaGenerated") + "</font></p>";
            		// An embedded report goes between the comments and the footer.
            		if(ApaPlugin.getDefault().getPreferenceStore().getString("mailReportFormat").equals(pconstants.MAILRPTFORMAT_IMBED))
            			message = message + loadReportHtml();
            		// The body order is the comments paragraph, then the report HTML when
            		// embedding, then the footer.
            		message = message + msgfooter;

            		subject = Messages.getString("EmailReportDialog.Text.Subject.Report");
            		subject = subject.replace("#reportname", rpttitle);

            		toEmails = toEmail.getText().trim();
            		ccEmails = ccEmail.getText().trim();
            		// These are reset so that recipients from an earlier Send do not remain when a
            		// field has since been emptied.
            		tos = null;
            		ccs = null;
                	// split drops trailing empty strings, so "new@x;old@y;" gives
                	// ["new@x","old@y"].
                	if(toEmails.length() > 0)
                		tos = toEmails.split(";");
                	if(ccEmails.length() > 0)
                		ccs = ccEmails.split(";");
                	// sendMail attaches the notes file, so a second Send does not add it again.
                	attachStickyNotes = attachStickyNotesCheckbox.getSelection();
                	// Sending runs in a background job. The dialog stays open until the job
                	// reports back; Send waits for it.
                	sendButton.setEnabled(false);
                	// Every value the job needs is now held in a field, because the job runs off
                	// the UI thread.
                	runEmailReportJob();
                	
            	}}
          });        
        
        //from row
        Label fromLabel = new Label(content1, SWT.NONE);
        fromLabel.setText(Messages.getString("EmailReportDialog.Label.From"));
        GridData gd1 = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
        fromLabel.setLayoutData(gd1);
        this.fromEmail = new Text(content1, SWT.NONE);
		// This field is for display only; sending uses the from field read from the same
		// preference at construction.
		this.fromEmail.setText(ApaPlugin.getDefault().getPreferenceStore().getString("senderEmail"));
		this.fromEmail.setEditable(false);
        GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false,2,1);
        this.fromEmail.setLayoutData(gd);    
        
        //addresses box row
        final Button toButton = new Button(content1, SWT.PUSH);
        toButton.setText(Messages.getString("EmailReportDialog.Label.To"));
        gd1 = new GridData(SWT.FILL, SWT.TOP, false, false,1,1);
        gd1.minimumWidth = 55;
        toButton.setLayoutData(gd1);
        toButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// Each non-empty address the picker returns is put in front of the existing text
            	// with ";". Picking "a@x" when the field holds "b@y" gives "a@x;b@y". An empty
            	// field gives "a@x;", whose trailing ";" is dropped by split on Send.
            	EmailAddressDialog ead = new EmailAddressDialog(shell);
            	if(ead.open() == Dialog.OK) {
            		if(ead.toEmail.length() > 0)
            			toEmail.setText(ead.toEmail + ";" + toEmail.getText().trim());
            		if(ead.ccEmail.length() > 0)
            			ccEmail.setText(ead.ccEmail + ";" + ccEmail.getText().trim());
            	}
            	ead = null;
            }
          });        
        toEmail = new Text(content1, SWT.BORDER);
        toEmail.setText("");
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false,2,1);
        toEmail.setLayoutData(gd);   
        toEmail.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                }
          	public void keyReleased(KeyEvent e) {
            }
        });    
        
        toEmail.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
            }
          });        
        
        //cc email address box row
        final Button ccButton = new Button(content1, SWT.PUSH);
        ccButton.setText(Messages.getString("EmailReportDialog.Label.Cc"));
        gd1 = new GridData(SWT.FILL, SWT.TOP, false, false,1,1);
        gd1.minimumWidth = 55;
        ccButton.setLayoutData(gd1);
        // Behaves exactly like the To button: the picker can fill both the To and the Cc field.
        ccButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	EmailAddressDialog ead = new EmailAddressDialog(shell);
            	if(ead.open() == Dialog.OK) {
            		if(ead.toEmail.length() > 0)
            			toEmail.setText(ead.toEmail + ";" +  toEmail.getText().trim());
            		if(ead.ccEmail.length() > 0)
            			ccEmail.setText(ead.ccEmail + ";" + ccEmail.getText().trim());
            	}
            	ead = null;
            }
          });        
        ccEmail = new Text(content1, SWT.BORDER);
        ccEmail.setText("");
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false,2,1);
        ccEmail.setLayoutData(gd);   
        ccEmail.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                }
          	public void keyReleased(KeyEvent e) {
            }
        });   

        //Select attachments row
        Label spacer = new Label(content1, SWT.NONE);
        gd1 = new GridData(SWT.BEGINNING, SWT.TOP, false, false,1,1);
        // An excluded control takes no grid cell, so the rest of the row moves left. The spacer
        // and the file label are hidden only when the report is embedded and there is no notes
        // file. Both sides of the single & are always evaluated.
        if(ApaPlugin.getDefault().getPreferenceStore().getString("mailReportFormat").equals(pconstants.MAILRPTFORMAT_IMBED) & notesFile.exists() == false) {
        	gd1.exclude = true;
        }
        spacer.setLayoutData(gd1);
 
        
        final Button attachButton = new Button(content1, SWT.PUSH);
        attachButton.setText(Messages.getString("EmailReportDialog.Label.Attachments"));
        gd1 = new GridData(SWT.FILL, SWT.TOP, false, false,1,1);
        gd1.minimumWidth = 55;
        attachButton.setLayoutData(gd1);
        attachButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	getAttachFile();
            	// getAttachFile appends to attachfnames, and the label shows the whole list.
            	attachFileLabel.setText(attachfnames);
            }
          });      
        this.attachFileLabel = new Text(content1, SWT.NONE);
		// Shows the report's attachment name in attach mode and nothing in embed mode.
		this.attachFileLabel.setText(attachfnames);
        gd1 = new GridData(SWT.FILL, SWT.CENTER, true, false,1,1);
        if(ApaPlugin.getDefault().getPreferenceStore().getString("mailReportFormat").equals(pconstants.MAILRPTFORMAT_IMBED) & notesFile.exists() == false) {
        	gd1.exclude = true;
        }
        this.attachFileLabel.setLayoutData(gd1);

        //Attach Sticky Notes row
        this.attachStickyNotesCheckbox = new Button(content1, SWT.CHECK);
        if(notesFile.exists()) {
	        // The checkbox is preselected from the "attachStickyNotes" preference, and only when
	        // the notes file exists.
	        this.attachStickyNotesCheckbox.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("attachStickyNotes"));
	        this.attachStickyNotesCheckbox.setText(notesFile.getName());
        }
        if(ApaPlugin.getDefault().getPreferenceStore().getString("mailReportFormat").equals(pconstants.MAILRPTFORMAT_IMBED)) {
        	gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false,2,1);
        } else {
        	gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false,1,1);
        }
        // When there is no notes file, the checkbox is hidden and keeps SWT's default unselected
        // state, so Send records attachStickyNotes as false.
        if(notesFile.exists() == false) {
        	gd.exclude = true;
        }
        this.attachStickyNotesCheckbox.setLayoutData(gd);
        
        //Comments row
        this.emailComments = new Text(content1, SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
        this.emailComments.setText("");
        GridData gdxx = new GridData(SWT.FILL, SWT.FILL, true, true,4,1 );
        this.emailComments.setLayoutData(gdxx);   
        this.toEmail.setFocus();
      return parent;
     }
		
	@Override
	protected Composite createButtonBar(Composite parent) {
		// Returning null creates no OK or Cancel buttons; the dialog closes through a successful
		// send or the window's close control.
		return null;
	}
	
	/**
	 * Reads reportPath + rptfname as UTF-8, line by line, and joins the lines with "\n", so line
	 * endings are normalized. It returns "" when the file is missing or empty, or when reading
	 * throws.
	 */
	private String loadReportHtml() {
		String reporthtml = "";
		StringBuilder html = new StringBuilder();
		String htmlLine = "";
		BufferedReader htmlrdr = null;
		File htmlFile = new File(this.reportPath + this.rptfname);
		if(htmlFile.exists()) {
			try {
		        htmlrdr = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile.getAbsolutePath()), "UTF-8"));
		        while ((htmlLine = htmlrdr.readLine()) != null) {
					html.append(htmlLine);
					html.append("\n");
				}
		        htmlrdr.close();
				if(html.length() > 0)
					reporthtml = html.toString();
			} catch (IOException e) {}
		}
		return reporthtml;
	}
	
	//validations
	public boolean chkComplete() {
		boolean isComplete = true;
		// errmsg is cleared first because chkMandatory returns errmsg unchanged when the value is
		// present. A leftover message from an earlier attempt would otherwise fail a valid form.
		this.errmsg = "";
		
		//validate the To email address
		chkToEmail();
		
		// chkToEmail leaves its result in errmsg; any non-empty text means failure.
		if(this.errmsg.length() > 0) {
			isComplete = false;
            showMessage("error", Messages.getString("EmailReportDialog.ShellTitle"), errmsg);
		}
		return isComplete;
	}
	
	private boolean chkToEmail() {
		boolean isValid = true;
		
		//mandatory
		this.errmsg = chkMandatory(toEmail.getText().trim(), Messages.getString("EmailReportDialog.Label.To"));
		// The only check here is that the To field is non-empty. Address syntax is checked later
		// by InternetAddress in sendMail, and that failure comes back through the job's errmsg.
		if (this.errmsg.length() > 0) return false;
		
		if (this.errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}
	
	//common validations
	private String chkMandatory(String val, String varname) {
		// Given an empty value, it sets errmsg to the mandatory message followed by the field
		// label; otherwise it returns errmsg as it stands, which is "" after chkComplete's reset.
		if(val.length() <= 0)
			errmsg = Messages.getString("EmailReportDialog.ErrorMessage.Mandatory")+varname;
		return errmsg;
	}
	
	//shows an error or information message
	private void showMessage(String msgtype, String title, String message){
		// Any msgtype other than "error", compared case-insensitively, gives an information box.
		if (msgtype.equalsIgnoreCase("error")) {
		    MessageDialog.openError(this.shell, title, message);
		} else {
		    MessageDialog.openInformation(this.shell, title, message);
		}
	}
	/**
	 * SYSTEM_MODAL blocks input to other windows while the dialog is open.
	 */
	public int getShellStyle() {
		return SWT.SHELL_TRIM | SWT.BORDER | SWT.SYSTEM_MODAL;
	}

	
	private String getAttachFile() {
		String filename = "";
	    FileDialog dialog = null;
    	dialog = new FileDialog(this.shell, SWT.OPEN);
	    dialog.setFilterNames(new String [] {"All Files (*.*)"});
	    dialog.setFilterExtensions(new String [] {"*.*"});
	    dialog.setFilterPath("c:\\");
	    dialog.setText(Messages.getString("EmailReportDialog.Label.GetAttachFile"));
	    // open returns the chosen path, or null when the dialog was cancelled.
	    filename = dialog.open();
	    //null when the dialog was cancelled
	    if(filename != null) {
		    File file = new File(filename);
		    // Paths that do not exist are ignored. Both lists grow together, so they stay
		    // parallel: picking "/tmp/x.txt" appends "/tmp/x.txt;" to one list and "x.txt;" to the
		    // other.
		    if(file.exists()) {
		    	this.attachfiles = this.attachfiles + file.getAbsolutePath() + ";";
		    	this.attachfnames = this.attachfnames + file.getName() + ";";
		    }
	    }
	    dialog = null;

	    return filename;
	}
	
    public void runEmailReportJob() {
        // The job body runs on a worker thread and reads only fields that the Send handler filled
        // in.
        Job job0 = new Job(Messages.getString("EmailReportDialog.Job.Title.EmailReport")) {
            @Override
            public IStatus run(IProgressMonitor monitor) {
	            monitor.beginTask(Messages.getString("EmailReportDialog.Job.Task.SendingEmail"),100);
	            monitor.subTask(Messages.getString("EmailReportDialog.Job.Task.SendingEmail"));
   	            try {
            		// Any exception from building or sending, including a malformed address,
            		// becomes errmsg plus CANCEL_STATUS rather than escaping the job.
            		sendMail(server, port, from, tos, ccs, subject, message, smtpAuth, files, filenames);
	            } catch(Exception e) {
	            	String logstr = "runEmailReportJob Exception: " + e;
            		System.out.println("EmailReportDialog - " + logstr);
    	           	log.error(logstr);
	            	// errmsg is set before the job returns, so the done listener's UI callback
	            	// sees it.
	            	errmsg = Messages.getString("EmailReportDialog.MessageDialog.ErrorMessage.EmailError") + "\n" + e.getLocalizedMessage();
	            	return Status.CANCEL_STATUS;
	            }
            	monitor.worked(100);
	            monitor.done();	            
	            return Status.OK_STATUS;
	            }
        };
        job0.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (event.getResult().isOK())
                    System.out.println("Email Report job completed successfully");
                else
                    System.out.println("Email Report job did not complete successfully");

           	// done runs on the job's thread, so all widget and dialog work is posted to the UI
           	// thread.
           	Display.getDefault().asyncExec(new Runnable(){
                    @Override
                    public void run(){
                		String logstr = "runEmailReportJob Send Email ... SUBJECT: " + subject + " FROM: " + from + " TO: " + toEmails + " ATTACHMENTS: " + attachfnames + " SSL: " + smtpSsl + " Auth: " + smtpAuth;
                		System.out.println("EmailReportDialog - " + logstr);
               	        log.info(logstr);

	                	// A non-empty errmsg marks failure. Send is re-enabled for a retry, if the
	                	// dialog still exists, and the error is shown. On success, the dialog
	                	// confirms the send and closes with OK.
	                	if((errmsg.length() > 0)) {
	                		if (!sendButton.isDisposed()) sendButton.setEnabled(true);
	                		String msg = errmsg;
	                		// In the error text, "#reportname" becomes the subject; in the success
	                		// text, it becomes rptprefix + rptid.
	                		msg = msg.replace("#reportname", subject);
	                    	MessageDialog.openError(shell, Messages.getString("EmailReportDialog.MessageDialog.Title"), msg);		
	                	} else {
	                		String msg = Messages.getString("EmailReportDialog.MessageDialog.InfoMessage.EmailSent");
	                		msg = msg.replace("#reportname", rptprefix + rptid);
	                    	MessageDialog.openInformation(shell, Messages.getString("EmailReportDialog.MessageDialog.Title"), msg);
	    					setReturnCode(Dialog.OK);
	    					close(); 
	                	}
                    }
                  });	            }
        });
        // With the workspace root as its rule, the job waits until no other job holds a
        // conflicting workspace rule, and then runs alone with respect to them.
        job0.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job0.schedule();
    }    
    
    public void sendMail(String mailServer, String mailPort, String from, String[] tos, String[] ccs, String subject, String messageBody, boolean smtpAuth, String[] attachments, String[] attachmentNames) throws MessagingException, AddressException {
    	Authenticator authenticator = null;

		// set ssl trust store if ssl enabled
		if(ApaPlugin.getDefault().getPreferenceStore().getBoolean("sslConnection")) {
			// JVM system properties are global. The trust store is set only when none is set yet
			// and the preference is non-empty, so once set it stays for the life of the JVM,
			// whatever the preference says later.
			if((System.getProperty("javax.net.ssl.trustStore")==null)&(ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystore").length() > 0)) {
				String sslTrustStore = ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystore");
				String sslTrustStorePsw = "";
				try {
					// If decryption fails, the error is logged, the password stays "" and the
					// trust store is still set.
					sslTrustStorePsw = ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("sslKeystorePass"));
				} catch(Exception ex) {
            		String logstr = "sendMail -  Error decoding keystore passphrase: " + ex;
            		System.out.println("EmailReportDialog: " + logstr);
            		this.log.error(logstr);
				    ex.printStackTrace();
				}	

				System.setProperty("javax.net.ssl.trustStore",sslTrustStore);
				System.setProperty("javax.net.ssl.trustStorePassword", sslTrustStorePsw);
			}
        	// Logged on every SSL-enabled send, including when an existing trust store was kept.
        	String logstr = "sendMail -  SSL trustStore: " + System.getProperty("javax.net.ssl.trustStore");
    		System.out.println("EmailReportDialog: " + logstr);
            log.info(logstr);
		}	
		// A copy of the JVM's system properties, so the mail keys put here hold for this send only.
		Properties props = new Properties(System.getProperties());
		if(this.smtpSsl) {
			props.put("mail.transport.protocol", "smtps");
			// With quitwait false, closing the transport does not wait for the server's reply to
			// QUIT.
			props.put("mail.smtps.quitwait", "false");
		}
		props.put(propkeyHost, mailServer);
		props.put(propkeyPort, mailPort);
		Session session = null;
		if(smtpAuth) {
    		authenticator = new Authenticator();
			props.put(propkeySubmitter, authenticator.getPasswordAuthentication());		
			// With the auth key set to "true", JavaMail logs in, asking the session's
			// authenticator for credentials.
			props.put(propkeyAuth, "true");
			// A new session per send, so it has this send's settings and credentials.
			session = Session.getInstance(props, authenticator);
		} else {
			// Without an authenticator, the session connects without logging in.
			session = Session.getInstance(props, null );
		}
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		if(tos != null) {
			for (int i = 0; i <= tos.length - 1; i++){
				// Each entry is parsed into an InternetAddress. A malformed entry throws
				// AddressException, which stops the send and becomes the job's error.
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(tos[i]));
			}
		}
		if(ccs != null) {
			for (int i = 0; i <= ccs.length - 1; i++){
				message.addRecipient(Message.RecipientType.CC, new InternetAddress(ccs[i]));
			}
		}
		message.setSubject(subject);

		// Create the message body part
		BodyPart messageBodyPart = new MimeBodyPart();
		// Now set the actual message
		messageBodyPart.setContent(messageBody,"text/html; charset=utf-8");
		// The transfer-encoding header is set after the content, declaring quoted-printable for
		// the HTML body.
		messageBodyPart.setHeader( "Content-Transfer-Encoding", "quoted-printable" );
		
		// Create a multipart message
		Multipart multipart = new MimeMultipart();
		// Set text message part
		multipart.addBodyPart(messageBodyPart);
		// Part two is attachment
		if(attachfiles.length() > 0) {
			// The two lists are split the same way, so index i still pairs a path with its name:
			// "a;b;" gives ["a","b"].
			this.addAttachments(this.attachfiles.split(";"), this.attachfnames.split(";"), multipart);
		}
		if(attachStickyNotes) {
			// The notes file is attached on its own, not added to the lists, so each Send attaches
			// it at most once, under rptprefix plus its file name.
			this.addAttachment(notesFile.getAbsolutePath(), rptprefix + notesFile.getName(), multipart);
		}
		// Send the complete message parts
		message.setContent(multipart);
		// Send message
		if(this.smtpSsl) {
			// The session's transport is the smtps protocol set above. It is connected, sends to
			// all TO and CC recipients, and is closed explicitly. The plain path relies on
			// Transport.send to do all three.
			Transport tr = session.getTransport();
            tr.connect();
            tr.sendMessage(message, message.getAllRecipients());
            tr.close();
		} else {
			Transport.send(message);
		}
	}
    
    /**
     * FileDataSource reads the file only when the message is written out during sending, so a file
     * that has gone missing by then fails the send.
     */
    protected void addAttachment(String attachment, String attachmentName, Multipart multipart) throws MessagingException, AddressException {
    	MimeBodyPart attachmentBodyPart = new MimeBodyPart();
    	DataSource source = new FileDataSource(attachment);
    	attachmentBodyPart.setDataHandler(new DataHandler(source)); 
    	attachmentBodyPart.setFileName(attachmentName);
    	multipart.addBodyPart(attachmentBodyPart);   
	}

    /**
     * attachmentNames must have an entry for every index of attachments, which the paired appends
     * in configureShell and getAttachFile keep true.
     */
    protected void addAttachments(String[] attachments, String[] attachmentNames, Multipart multipart) throws MessagingException, AddressException {
		for (int i = 0; i <= attachments.length - 1; i++){
			String filename = attachments[i];
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(filename);
			attachmentBodyPart.setDataHandler(new DataHandler(source)); 
			attachmentBodyPart.setFileName(attachmentNames[i]);
			multipart.addBodyPart(attachmentBodyPart);   
		}
	}
    
	/**
	 * Reads the account and decrypts the stored password once, when constructed. JavaMail calls
	 * getPasswordAuthentication whenever the session needs credentials, and gets the same pair
	 * each time.
	 */
	private class Authenticator extends javax.mail.Authenticator {
		private PasswordAuthentication authentication;
	 
		private Authenticator() {
			String smtpAccount = "";
			String smtpPassword = "";
			smtpAccount = ApaPlugin.getDefault().getPreferenceStore().getString("smtpAccount");    
			smtpPassword = ApaEncryptDecrypt.apaDecrypt(ApaPlugin.getDefault().getPreferenceStore().getString("smtpPassword"));    
			authentication = new PasswordAuthentication(smtpAccount, smtpPassword);
		}
	 
		protected PasswordAuthentication getPasswordAuthentication() {
			return authentication;
		}
	}
	
}
