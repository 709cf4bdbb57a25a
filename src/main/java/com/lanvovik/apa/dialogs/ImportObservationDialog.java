/*
 * Collects a dataset name, an optional description and a delete flag, checks them, then runs a
 * background job that sends an import command over the plugin's session and reports the request
 * number read back from the reply. okPressed copies the widget values into fields, and chkComplete
 * validates them through chkImportDsn and chkDsnDescription, which share the errmsg field. Only
 * when errmsg stays empty does it set importRunning and schedule the job. The job pings the
 * connection, sends the command, keeps the reply in bbRespBuffer and reads the request number from
 * it with byteBufToString. Its done listener then returns to the UI thread to clear importRunning,
 * show the outcome and close the dialog on success.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.StcProperties;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ImportObservationDialog extends TrayDialog {
		
	private Logger log = Logger.getLogger(this.getClass());
	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
	/**
	 * Supplies the PABENT_FLAGS3_DescReqd flag that decides whether chkDsnDescription enforces a
	 * minimum length.
	 */
	StcProperties stcproperties = ApaPlugin.getDefault().getStcProperties();
	/**
	 * The parent shell from the constructor, used as the parent of the dataset picker and of every
	 * message box.
	 */
	Shell shell;

	private Label importDsnLabel;
	private Label dsnDescriptionLabel;

	private Text importDsnText;
	private Text dsnDescriptionText;

	private Button getDatasetListButton;
	private Button deleteDsnCheckbox;
	
	Composite content;
	Composite content1;

	int reqnum;
	String sreqnum;
	/**
	 * Shared error text for the check methods: empty means no error so far, and chkComplete resets
	 * it before each validation pass.
	 */
	String errmsg = "";
	
	/**
	 * Filled from the widgets in okPressed and rewritten by the checks, so the job sends the
	 * uppercased, quote-free name and the converted description.
	 */
	String importDsn = "";
	String dsnDescription = "";
	boolean deleteDsn = false;
	String importedReqnum = "";
	/**
	 * Set just before the job is scheduled and cleared on the UI thread when it finishes, so
	 * okPressed ignores presses in between.
	 */
	boolean importRunning = false;
	
	/**
	 * Written by the job with the raw reply and read by byteBufToString; it holds the last reply
	 * received.
	 */
	ByteBuffer bbRespBuffer;

	public ImportObservationDialog(Shell parentShell) {
		super(parentShell);
		this.shell = parentShell;
	}

	@Override
	protected void configureShell(Shell newShell) {
	    super.configureShell(newShell);
	    newShell.setText(Messages
				.getString("ImportObservationDialog.ShellTitle"));
	    // The icon is this dialog's own, so it is disposed with the shell.
	    final Image icon = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/etool16/import_wiz.gif").createImage();
	    newShell.setImage(icon);
	    newShell.addDisposeListener(new DisposeListener() {
	    	public void widgetDisposed(DisposeEvent e) {
	    		icon.dispose();
	    	}
	    });

	}

	@Override
	protected Control createDialogArea(Composite parent) {

		content1 = new Composite(parent, SWT.NONE);
		
		GridLayout contentLayout = new GridLayout(1, false);
		content1.setLayout(contentLayout);
		
		// The outer single-column composite holds the instructions block above the three-column
		// field grid.
		GridData contentGridData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		content1.setLayoutData(contentGridData);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(content1, "com.lanvovik.apa.dialogs_DatasetListContext");

		Composite importContent = new Composite(content1, SWT.NONE);
		
		GridLayout importLayout = new GridLayout(1, false);
		importContent.setLayout(importLayout);
		
		contentGridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		contentGridData.widthHint = 450;
		importContent.setLayoutData(contentGridData);

		Label instructionsLabel1 = new Label(importContent, SWT.WRAP);
		instructionsLabel1.setText(Messages.getString("ImportObservationDialog.Label.Instructions"));
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gridData.horizontalIndent = 5;
		instructionsLabel1.setLayoutData(gridData);
		
		content = new Composite(content1, SWT.FILL);
		GridLayout content2Layout = new GridLayout(3, false);
		content.setLayout(content2Layout);

		contentGridData = new GridData(SWT.BEGINNING, SWT.TOP, false, true, 1, 1);
		content.setLayoutData(contentGridData);

		importDsnLabel = new Label(content, SWT.NONE);
		importDsnLabel.setText(Messages.getString("ImportObservationDialog.Label.Text.ImportDsn"));
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gridData.horizontalIndent = 5;
		importDsnLabel.setLayoutData(gridData);

		importDsnText = new Text(content, SWT.BORDER);
		importDsnText.setText("");
		// Input is capped at 44 characters; chkImportDsn adds the per-qualifier limits.
		importDsnText.setTextLimit(44);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    gridData.widthHint = 250;
		importDsnText.setLayoutData(gridData);
		//	Force to uppercase as tab over to next field
		importDsnText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				importDsnText.setText(importDsnText.getText().trim().toUpperCase());;
			}
		});

		getDatasetListButton = new Button(content, SWT.PUSH);
		getDatasetListButton.setText(Messages.getString("ImportObservationDialog.Button.Text.GetDatasetList"));
		gridData = new GridData(SWT.BEGINNING, SWT.TOP, true, false, 1, 1);
		gridData.minimumWidth = 75;
		getDatasetListButton.setLayoutData(gridData);

		getDatasetListButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The picker starts from whatever is typed; on Cancel the field keeps its text,
				// and on OK it is replaced by the chosen name.
				DatasetListDialog datasetDialog = new DatasetListDialog(shell);
				datasetDialog.searchDsn = importDsnText.getText();

				if (datasetDialog.open() == Window.OK) {
					importDsnText.setText(datasetDialog.selectedDsn);
				}

				datasetDialog = null;
			}
		});
		
		dsnDescriptionLabel = new Label(content, SWT.NONE);
		dsnDescriptionLabel.setText(Messages.getString("ImportObservationDialog.Label.Text.DsnDescription"));
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gridData.horizontalIndent = 5;
		dsnDescriptionLabel.setLayoutData(gridData);

		dsnDescriptionText = new Text(content, SWT.BORDER);
		dsnDescriptionText.setText("");
		// Capped at 48 characters; the field spans two columns so it fills the space under the
		// name field and the list button.
		dsnDescriptionText.setTextLimit(48);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		dsnDescriptionText.setLayoutData(gridData);
		//	Trim as tab over to next field
		dsnDescriptionText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				dsnDescriptionText.setText(dsnDescriptionText.getText().trim());;
			}
		});
		
		deleteDsnCheckbox = new Button(content, SWT.CHECK);
		deleteDsnCheckbox.setText(Messages.getString("ImportObservationDialog.Button.Text.DeleteImportDsn"));
		// Spans all three columns so the checkbox sits on its own row.
		gridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gridData.horizontalIndent = 5;
		gridData.heightHint = 20;
		deleteDsnCheckbox.setLayoutData(gridData);
		
		return parent;
	} 
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Composite client = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);

		GridData gridData = new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1);
		client.setLayoutData(gridData);
		client.setLayout(layout);

		Composite tbclient = new Composite(client, SWT.NONE);
		layout = new GridLayout(1, false);

		gridData = new GridData(SWT.FILL, SWT.NONE, true, false, 1, 1);
		tbclient.setLayoutData(gridData);
		tbclient.setLayout(layout);

		
		ToolBar toolBar = new ToolBar(tbclient, SWT.FLAT | SWT.NO_FOCUS);
	    ((GridLayout) parent.getLayout()).numColumns++;
		GridData toolBarGridData = new GridData(SWT.BEGINNING, SWT.NONE, true, false, 1, 1);
		toolBar.setLayoutData(toolBarGridData);

		// The hand cursor is created here and disposed with the toolbar, so it lives exactly as
		// long as the toolbar.
		final Cursor cursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		toolBar.setCursor(cursor);
		toolBar.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});

		Composite buttonclient = new Composite(client, SWT.NONE);
		layout = new GridLayout(2, false);

		gridData = new GridData(SWT.RIGHT, SWT.NONE, true, false, 1, 1);
		buttonclient.setLayoutData(gridData);
		buttonclient.setLayout(layout);

		//  Default Button Handling
		createButton(client, IDialogConstants.OK_ID, Messages.getString("ImportObservationDialog.Button.Text.Ok"), false);
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("ImportObservationDialog.Button.Text.Cancel"), false);
	}

	/**
	 * Does not call the superclass, so the dialog stays open after OK; it closes only from the
	 * job's success callback.
	 */
	public void okPressed() {

		// While the import job runs, a further OK press sends nothing.
		if (importRunning) {
			return;
		}
		// Widget values are copied into fields here because the job runs off the UI thread, where
		// SWT widgets may not be read.
		importDsn = importDsnText.getText();
		deleteDsn = deleteDsnCheckbox.getSelection();
		dsnDescription = dsnDescriptionText.getText();

		boolean isComplete = chkComplete();
		if (isComplete) {
			importRunning = true;
			runImportObservationJob();
		}
	}

	/**
	 * Closes right away with a CANCEL code and does not check importRunning, so a running job is
	 * not stopped.
	 */
	public void cancelPressed() {
		setReturnCode(InputDialog.CANCEL);
		close();
	}
	
	/**
	 * Runs the name check and then, only if it left no error, the description check, so the user
	 * sees at most one message. The checks' boolean results are ignored and only errmsg decides;
	 * for example, an empty name sets the mandatory message, the description is skipped and false
	 * is returned after the error box.
	 */
	public boolean chkComplete() {

		boolean isComplete = true;
		
		errmsg = "";

		//  Check required fields
		chkImportDsn();
		
		if (errmsg.length() <= 0) {	// No errors
			chkDsnDescription();
		}
		
		if (errmsg.length() > 0) {
			isComplete = false;
			showMessage("error", Messages.getString("ImportObservationDialog.ShellTitle"), errmsg);
		}

		return (isComplete);
	}
	
	/**
	 * Uppercases the name, requires it, rejects double quotes, a trailing dot or "..", and strips
	 * apostrophes. Each dot-separated qualifier must then be at most 8 characters and pass
	 * chkIbmName. For example, 'abc.lib1' becomes ABC.LIB1, and its tokens ABC and LIB1 both pass;
	 * A.1B fails because its second qualifier starts with a digit.
	 */
	private boolean chkImportDsn() {
		
		boolean isValid = true;

		importDsn = importDsn.toUpperCase();
					
		// chkMandatory writes errmsg itself and returns it, so on a non-empty name this returns
		// the empty text chkComplete set.
		errmsg = chkMandatory(importDsn, Messages.getString("ImportObservationDialog.Label.Text.ImportDsn"));
    	if (errmsg.length() > 0) {
    		return false;
    	}

		//	All DSNs must not contain ", end in . or include ..
		if (importDsn.indexOf("\"") >= 0) {
			errmsg = Messages.getString("ImportObservationDialog.chkDsn.InvalidDsn");
			return false;
		}
		// The trailing-dot test runs on the apostrophe-free text, so 'ABC.' is rejected just like
		// ABC.
		if ((importDsn.replace("'", "").trim().endsWith(".") | (importDsn.indexOf("..") >= 0))) {
			errmsg = Messages.getString("ImportObservationDialog.chkDsn.InvalidDsn");
			return false;
		}

   		//	Validate dsn and/or dsn mask
		importDsn = importDsn.replace("'", "").trim();     //	Remove all quotes
   		StringTokenizer st = new StringTokenizer(importDsn, ".");
    	String libext = "";
		while (st.hasMoreTokens()) {
			libext = st.nextToken();
			//	Make sure library and extension are not more than 8 bytes
			if (libext.length() > 8) {
				errmsg = Messages.getString("ImportObservationDialog.chkDsn.InvalidDsn");
				return false;
			}
			//  Validate the qualifier
			errmsg = chkIbmName(libext, Messages.getString("ImportObservationDialog.Label.Text.ImportDsn"));
			if (errmsg.length() > 0) {
				errmsg = Messages.getString("ImportObservationDialog.chkDsn.InvalidDsn");
				return false;
			}
		}
		
		if (errmsg.length() > 0) {
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * An empty description is accepted at once; the length rule below only applies to text the
	 * user entered.
	 */
	private boolean chkDsnDescription() {
    	
		boolean isValid = true;
    	
		if (dsnDescription.length() <= 0) {
    		return isValid;
	    }
		
		//	Convert all double quotes to single
		dsnDescription = dsnDescription.replaceAll("\"","'");
		
		//	Confirm minimum length if required
		if (stcproperties.PABENT_FLAGS3_DescReqd & dsnDescription.length() < 8) {
			errmsg = Messages.getString("ImportObservationDialog.chkDsnDescription.TooSmall");
			return false;
		}
 
		return isValid;
	}

	/**
	 * Accepts letters of either case, digits except in the first position, and $, # and @; it
	 * returns the error at the first other character. For example, A1B passes, while 1AB fails at
	 * index 0. The local errmsg shadows the field, so only the caller's assignment changes shared
	 * state, and an empty value returns empty text.
	 */
	private String chkIbmName(String val, String varname) {
		
		String errmsg = "";

		char[] chars = val.toCharArray();
		for (int x = 0; x < chars.length; x++)
		{
		    char c = chars[x];
		    
		    if ((c >= 'a') && (c <= 'z')) {
		    	
		    } else
			    if ((c >= 'A') && (c <= 'Z')) {
			    	
			    } else
				    if ((c >= '0') && (c <= '9')) {
				    	if (x <= 0) {
							errmsg = Messages.getString("ImportObservationDialog.chkIbmName.Invalid") + varname;
							return errmsg;
						}
				    } else
				    	//		National chars are allowed, all other chars are rejected
						if ((c ==  '$') | (c ==  '#') | (c ==  '@')) {
					    	
					   } else {
							errmsg = Messages.getString("ImportObservationDialog.chkIbmName.Invalid") + varname;
							return errmsg;
					   }
		}		

	    return errmsg;
	}

   	/**
   	 * Returns the shared errmsg, so a non-empty value yields whatever that field already holds;
   	 * callers rely on chkComplete having cleared it.
   	 */
   	private String chkMandatory(String val, String varname) {
		
   		if (val.length() <= 0) {
   			errmsg = Messages.getString("ImportObservationDialog.ErrorMessage.Mandatory") + varname;
   		}
   		
		return errmsg;
	}
   	
	private void showMessage(String msgtype, String title, String message) {
		// The type is matched ignoring case; any value other than "error" opens an information
		// box.
		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(this.shell, title, message);
		} else {
			MessageDialog.openInformation(this.shell, title, message);
		}
	}	

	public int getShellStyle() {
		return SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.TITLE | SWT.BORDER | SWT.RESIZE;
	}

	public void runImportObservationJob() {

		Job job = new Job(Messages.getString("ImportObservationDialog.Job.Title.ImportDsn"))
		{
			// Runs on a worker thread, and its status is read by the done listener below.
			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.getString("ImportObservationDialog.Job.Task.Dsn"), 100);
				
				// With the local source, nothing is sent; the cancel status leads the UI callback
				// into its connection-lost branch.
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0 ) {
					return Status.CANCEL_STATUS;
				}

				//	Verify the mainframe connection
				monitor.subTask(Messages.getString("ImportObservationDialog.Job.SubTask.Ping"));
				// A nonzero connect return code after the ping ends the job before any command is
				// sent.
				apaconnect.pingApa(monitor);
				if (apaconnect.getConnectRc() != 0) {
					return Status.CANCEL_STATUS;
				}
				
				//	Import the dataset
				monitor.subTask(Messages.getString("ImportObservationDialog.Job.SubTask.ImportDsn"));
				try {
					//	Issue the import command on the mainframe
					String delcmd = "";
					if ( deleteDsn ) {
						delcmd = "DELETE";
					}
					delcmd = delcmd + ",";
					String[] commandarr = new String[1];
					// For example, name ABC.LIB1 with delete set and description Test gives
					// "IMPORT SF,ABC.LIB1,DELETE,|Test|"; without delete, the field between the
					// commas is empty: "IMPORT SF,ABC.LIB1,,|Test|".
					commandarr[0] = "IMPORT" + " SF" + "," + importDsn + "," + delcmd + "|" + dsnDescription + "|";
					System.out.println("Running " + commandarr[0]);
		            byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		            bbRespBuffer  = ByteBuffer.wrap(bRespBuffer);  //  Save bytes for request number extraction
		    		// Exceptions from the exchange are only logged; success is still judged below
		    		// by the session's return code.
		    		ApaPlugin.getDefault().session.checkResponse();
				} catch (Exception ex) {
					String logstr = "runImportObservationJob: Exception - " + ex;
					System.out.println("ImportObservationDialog - " + logstr);
					log.error(logstr);
				}
				monitor.worked(100);
				monitor.done();
				
				//	Extract the imported request number
				if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
					try {
						// The request number is 4 bytes starting 12 (hex C) bytes past the two
						// header offsets, decoded with the platform default charset because 'A' is
						// not 'E', then trimmed.
						int offset = ApaSession.bnetHeaderOffset + ApaSession.tcpipHeaderOffset;
						importedReqnum = byteBufToString(offset + Integer.parseInt("C", 16), 4, 'A').trim();				
					} catch (Exception ex) {
						String logstr = "runImportObservationJob: Error extracting imported request number, exception - " + ex;
						System.out.println("ImportObservationDialog - " + logstr);
						log.error(logstr);
					}
					// OK is returned even if extraction failed, in which case importedReqnum keeps
					// its earlier value.
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}
		};
		// done runs off the UI thread, so all widget and dialog work is posted to the display
		// thread through asyncExec.
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Import Observation job completed successfully");
				else
					System.out.println("Import Observation job did not complete successfully");				
				
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						// Clearing the flag here lets the user press OK again after a failed
						// import.
						importRunning = false;
						System.out.println("Import Observation rc is " + apaconnect.getConnectRc());
						// Both conditions are evaluated, and either one shows the connection-lost
						// message and switches the connection to local.
						if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0 | 
								apaconnect.getConnectRc() != 0 ) {
							showMessage(
									"info", Messages.getString("ImportObservationDialog.MessageDialog.InfoTitle.ImportDsn"), 
									Messages.getString("ImportObservationDialog.MessageDialog.InfoMessage.RemoteConnectionLost") +
									Messages.getString("ImportObservationDialog.MessageDialog.InfoMessage.ReConnect")
							);
							apaconnect.setConnectLocal();
						} else {
							// On success the message's #importreq placeholder becomes the
							// extracted number and the dialog closes with OK; otherwise the
							// session's reason is shown and the dialog stays open for another try.
							if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
									String importmsg = Messages.getString("ImportObservationDialog.MessageDialog.InfoMessage.ImportSuccess");
									importmsg = importmsg.replace("#importreq", importedReqnum);
									showMessage(
											"info", Messages.getString("ImportObservationDialog.MessageDialog.InfoTitle.ImportDsn2"), 
											importmsg 
											);
								setReturnCode(InputDialog.OK);
								close();
							} else {
									showMessage(
											"error", Messages.getString("ImportObservationDialog.MessageDialog.InfoTitle.ImportDsn"), 
											ApaPlugin.getDefault().session.getReason()
											);
							}
						}
						
					}
				});
			}
		});
		job.schedule();
	}
	
	/**
	 * Resolves $nl$ to the current locale's folder under html in the plugin bundle and converts it
	 * to a file URL. It returns that file's absolute path, or an empty string after logging when
	 * lookup or conversion throws.
	 */
	private String	getHtmlUrl(String fname) {
		
		String htmlUrl = "";
		
		try {			
			Map map = new HashMap(1);
			map.put("$nl$", Platform.getNL());			
			Path path = new Path("$nl$/html/" + fname);
			URL locationUrl = FileLocator.find(ApaPlugin.getDefault().getBundle(), path, map);
			URL fileUrl = FileLocator.toFileURL(locationUrl);
			File in = new File (fileUrl.getFile());
		    htmlUrl =  in.getAbsolutePath();
			
		} catch (Exception ex) {
			String logstr = "getHtmlUrl: Error accessing file " + fname + ", Exception - " + ex;
			System.out.println("ImportObservationDialog - " + logstr);
			log.error(logstr);
		}
		return htmlUrl;
	}
	
	/**
	 * Copies length bytes from bbRespBuffer using absolute reads, so the buffer position never
	 * moves. 'E' decodes with the charset named by the codePage preference, and any other value
	 * uses the platform default. A decoding failure is logged and returns null, while an
	 * out-of-range offset throws to the caller.
	 */
	public String byteBufToString(int offset, int length, char codepage) {
        byte bytes[] = new byte[length];
        String sValue = null;
        for(int j = 0; j < length; j++) {
            bytes[j] = bbRespBuffer.get(offset + j);
        }
        
        try {
        	if (codepage == 'E') {
        		sValue = new String(bytes, ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
             } else {
            	 sValue = new String(bytes);
             }
        } catch (Exception e) {
			String logstr = "byteBufToString: offset: " + offset + ", length: " + length + ", codepage: " + codepage + " : Exception " + e;
			System.out.println("byteBufToString - " + logstr);
			log.error(logstr);
		}
         
        return sValue;
    }
}
