/*
 * Builds a resizable, system-modal dialog whose body is an SpmRepository panel, with the panel's
 * directory and library lists and its own OK and Cancel row. Cancel closes the dialog. OK also
 * just closes it when the panel reports no change to any of its three lists. Otherwise OK starts a
 * background job that checks the connection, closes open observation reports and asks the panel to
 * write its lists. The job's completion then decides on the UI thread whether to close with OK,
 * report a lost connection, or show the session's error reason. The constructor also reads saved
 * dataset entries from preferences and appends sample entries.
 */
package com.lanvovik.apa.dialogs.spm;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.preferences.PreferencesConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * This is a dialog for updating the Supervisor Personal Member Map File <em>(SpmRepositoryDialog)</em>. 
 * 
 *
 */
public class SpmRepositoryDialog extends Dialog {

	// Handle to logger
    private Logger log = Logger.getLogger(this.getClass());
    
    PreferencesConstants pconstants = new PreferencesConstants();
    Constants            constants  = new Constants();
    
	/**
	 * The panel is created in createDialogArea, and okPressed reads its update flags, so OK can
	 * only be handled once the dialog area has been built.
	 */
	SpmRepository spr;
	
	/**
	 * Both threads share this connection: the job pings through it, and the UI callback later
	 * reads its return code and may switch it to local.
	 */
	ApaConnect apaconnect = new ApaConnect();

	// our container
	Composite  content;
	/**
	 * This is the parent shell given to the constructor, and it is used as the owner of every
	 * message box.
	 */
	Shell      shell;
	
	Button okButton;
	Button settingsButton;

	TableViewer tableviewer;
	Table table;
	TableViewer dirsViewer;
	Table dirsTable;

	/**
	 * "L" and "O" equal the listing file type and the other-repository codes in SpmConstants.
	 */
	private String fileTypeDefault = "L";
	private String repositoryDefault = "O";
	private String fileType = "";
	private String repository = "";
	public String member = "";

	String errmsg = "";

	boolean buttonclicked = false;
	
	// Property file entry for saving last settings (A05 list of datasets)
	private List<String> datasetsList = new ArrayList<String>();

	// Property file entry for saving last settings (A03 list of Dirs)
    private List<String> dirsList = new ArrayList<String>();
	
	// Property delimiter used to separate dataset entries 
	String styleDelimiter1 = "[|]"; //Delimiter - a regular expression

	/**
	 * The pattern is the character class [|], so the pipe is matched literally rather than as
	 * alternation.
	 */
	Pattern styleDelimiterPattern =  Pattern.compile(styleDelimiter1);
	
    /**
     * Constructor used to initialize the dialog.
     * 
     */
    public SpmRepositoryDialog(Shell parentShell) {
        super(parentShell);
        // shell handle
        this.shell = parentShell;
        this.fileType = fileTypeDefault;
        this.repository = repositoryDefault;


	       // Saved entries are pipe-separated. For example, "L,O,A|S,O,B" yields the two entries
	       // "L,O,A" and "S,O,B".
	       String spmDatasets = ApaPlugin.getDefault().getPreferenceStore().getString("spmDatasets");
	                   
	   	   // An empty preference is skipped, because splitting an empty string still yields one
	   	   // empty entry.
	   	   if (spmDatasets.length() > 0 ) {
	   	       // A limit of -1 keeps trailing empty fields, so "A|" gives two entries, "A" and "".
	   	       String[] spmDatasetsArr =  styleDelimiterPattern.split(spmDatasets, -1);

	   	       for (int i = 0; i < spmDatasetsArr.length; i++) {
	   	           this.datasetsList.add(spmDatasetsArr[i]);
	   	           }
	   	       } // endif

	   	   // Sample entries are appended after any stored ones each time a dialog is constructed.
	   	   datasetsList.add("S,O,USR1.IDILANGX");
	       datasetsList.add("L,O,USR1.COBOL.LISTING");
	       datasetsList.add("D,O,USR1.TST.COBOL.DEBUG");
	       datasetsList.add("A,O,USR1.ADATA");
	       
	       // Directory entries carry four comma-separated fields, unlike the three-field dataset
	       // entries.
	       dirsList.add("SST,7544,01,/u/java/src");
	       dirsList.add("SST,7544,02,/u/jtest/pathOne");
	       dirsList.add("SST,7537,01,/u/jtest/pathThree/security/Section/src");
	       dirsList.add("SST,7537,02,/u/java/src");
	       dirsList.add("SST,7537,03,/u/jtest/pathFive/development/source");
	       dirsList.add("SST,7537,04,/u/jtest/pathFour");
	       dirsList.add("SST,7537,05,/u/jtest/pathTwo/alphaAlpha/bravoBravo/charlieCharli");
	       
    } 


	/**
	 * Set the title
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell
				.setText(Messages.getString("SpmRepositoryDialog.ShellTitle")); //$NON-NLS-1$
	}

	/**
	 * The dialog reuses the parent composite and its GridLayout instead of building a separate
	 * area, and forces a single column. The cast only holds if the parent is laid out with a
	 * GridLayout.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create a composite with standard margins and spacing
		this.content = parent;
		// get our GridLayout instance
		GridLayout layout = (GridLayout) this.content.getLayout(); 
		// setup columns
		layout.numColumns = 1;
		

		// add a grid to the shell
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		this.content.setLayoutData(gd2);
	

		
		//
		//   Page Content  
		//
		this.spr = new SpmRepository();
		// The panel builds its widgets directly into the dialog's composite.
		this.spr.createContents(this.content);

		return parent;
	}


	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// The button row goes into content rather than the bar composite passed in, so it sits
		// below the panel in the same single-column grid.
		Composite client = new Composite(this.content, SWT.NONE);
		
		GridLayout layout = new GridLayout(2, false);

		// add a grid to the shell
		GridData gd = new GridData(SWT.END, SWT.CENTER, true, false, 2, 1);
		// END alignment pushes the OK and Cancel buttons to the right edge.
		client.setLayoutData(gd);
		client.setLayout(layout);
		this.okButton = createButton(client, IDialogConstants.OK_ID,
				Messages.getString("SpmRepositoryDialog.Button.Text.Ok"), true);
		createButton(client, IDialogConstants.CANCEL_ID,
				Messages.getString("SpmRepositoryDialog.Button.Text.Cancel"), false);
		this.buttonclicked = false;
	}

	
	/**
	 * Ok button pressed.
	 * 
	 */
	@Override
	public void okPressed() {
		// The non-short-circuit | simply ORs the three change flags. If any list changed, the
		// dialog stays open until the job's callback closes it.
		if (this.spr.updA03 | this.spr.updA04 | this.spr.updA05) {
		   runUpdSpmList();
		}
		else {
		   setReturnCode(OK);
		   close();
		}
	}
	
	
	
	/**
	 * Cancel button pressed.  Return to calling dialog
	 * 
	 */
	@Override
	public void cancelPressed() {
		setReturnCode(CANCEL);
		close();
	}
	
	
	/**
	 * Display an information or error message.
	 * 
	 * @param message
	 */
	private void showMessage(String msgtype, String title, String message) {
		// Only "error", in any letter case, opens an error box; every other type opens an
		// information box.
		if ( msgtype.equalsIgnoreCase("error") ) {
		   MessageDialog.openError(this.shell, title, message);
		}
		else {   
		   MessageDialog.openInformation(this.shell, title, message);
		}   
	}
	
	
	
    
    /**
     * Override method from Window, setting the
     * style of the dialog shell
     * @return int - combination of SWT style bits
     */
    @Override
	public int getShellStyle() {

        // SYSTEM_MODAL blocks input to the rest of the application while the dialog is open.
        return SWT.DIALOG_TRIM | SWT.RESIZE | SWT.SYSTEM_MODAL
                | SWT.MAX | SWT.MIN;
    }
    
	/**
	 * Each message goes to standard output and to the logger. The letters D, I, W and E pick the
	 * log level, and any other letter falls back to debug.
	 */
	private void logMessage(char loglevel, String logstr) {
		System.out.println("SpmRepositoryDialog - " + logstr);
		switch (loglevel) {

			case 'D':
				log.debug(logstr);
				break;

			case 'I':
				log.info(logstr);
				break;

			case 'W':
				log.warn(logstr);
				break;

			case 'E':
				log.error(logstr);
				break;

			default:
				log.debug(logstr);
				break;
		}
	}
	
    /**
     *  runUpdSpmList - Update the Supervisor Personal Member Map  
     */
    public void runUpdSpmList() {
		   // The job runs off the UI thread, so its run method touches no widgets; all dialog
		   // changes happen in the completion callback.
		   Job job = new Job(Messages.getString("SpmRepository.Job.Title.UpdSpmList")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {

				monitor.beginTask(Messages.getString("SpmRepository.Job.Task.UpdSpmList"), 100);

           	    // A local source has no remote host, so the job returns cancel before any remote
           	    // step. The callback then treats that as a lost connection.
           	    if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local")==0) {
            	   return Status.CANCEL_STATUS;
      	        } // endif local source
               
           	    monitor.subTask(Messages.getString("SpmRepository.Job.SubTask.Ping"));
           	    // The ping sets the connection's return code; any nonzero code cancels the job
           	    // before the reports are closed or the lists are written.
           	    apaconnect.pingApa(monitor);
           	    if (apaconnect.getConnectRc() != 0) {
           	       return Status.CANCEL_STATUS;
           	    } //endif
           	    
           	    // Close any open observation reports before updating the map.
           		monitor.subTask(Messages.getString("SpmRepository.Job.SubTask.CloseObsReports"));
                ObservationReports obsrpts = new ObservationReports();
                // The "*" argument asks for all open observation reports to be closed before the
                // map is written.
                obsrpts.runCloseObsReports("*",monitor);
                obsrpts = null;
           	    
           	    monitor.subTask(Messages.getString("SpmRepository.Job.SubTask.UpdSpmList"));
           	    spr.updSpmList(monitor);
           	    
				monitor.done();
				return Status.OK_STATUS;
			}
		   };
		   // The done callback runs on the job's thread, so asyncExec hands the message boxes and
		   // close to the display thread.
		   job.addJobChangeListener(new JobChangeAdapter() {
			    public void done(IJobChangeEvent event) {
			    	if (event.getResult().isOK())
			    		System.out.println("Update SpmRepository List Job completed successfully");
			    	else 
			    		System.out.println("Update SpmRepository List Job did not complete successfully");
			        
			    	
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							boolean rc = false;
							// These checks repeat the job's two early exits, so a cancel from
							// either one shows the reconnect message and switches the connection
							// to local.
							rc = rc | (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local")==0);
							rc = rc | apaconnect.getConnectRc() != 0;

						    if (rc==true) {
						    	//  Remote connection lost
						    	showMessage("info",Messages.getString("SpmRepository.MessageDialog.InfoTitle.SPM"),
									  Messages.getString("SpmRepository.MessageDialog.InfoMessage.RemoteConnectionLost") +
									  Messages.getString("SpmRepository.MessageDialog.InfoMessage.ReConnect"));
			    	     apaconnect.setConnectLocal();
						    } 
						    else {

    			            // A session code of 0 closes the dialog with OK. A code above 1000
    			            // counts as a lost connection. Any other nonzero code is logged and
    			            // its reason shown, so for example 8 produces the update-failed error
    			            // box.
    			            if (ApaPlugin.getDefault().session.getReturnCode() == 0) {

    	                      setReturnCode(OK);
    	                      close();

    	                   } else {
    	                   	   if (ApaPlugin.getDefault().session.getReturnCode() > 1000) {
    	                	       showMessage("info",Messages.getString("SpmRepository.MessageDialog.InfoTitle.SPM"),
    	                				  Messages.getString("SpmRepository.MessageDialog.InfoMessage.RemoteConnectionLost") +
    								      Messages.getString("SpmRepository.MessageDialog.InfoMessage.ReConnect"));
    	                           apaconnect.setConnectLocal();
    	                   	   } else {

    	                         logMessage('E',"runUpdSpmList:  error RC " + ApaPlugin.getDefault().session.getReason());
    	         				 showMessage("error",Messages.getString("SpmRepository.MessageDialog.InfoTitle.SPM"),
    	         						Messages.getString("SpmRepository.MessageDialog.ErrorMessage.LibsDirsUpdateFailed")
    	         						+ ApaPlugin.getDefault().session.getReason());

    	                       }
    	                   }


    		          } // endelse rc==false
						
						}
					});
			    	

			      }
			    });

		   // The workspace-root rule keeps this job from running at the same time as other jobs
		   // that hold a conflicting scheduling rule.
		   job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		   job.schedule();

		   
	}


	
}
