/*
 * Drives the plug-in's connection to a z/OS APA server through the ApaSession that ApaPlugin
 * shares. logonApa opens the session and runs HANDSHAKE, a COMPATGUI level check, START and SIGNON
 * in that order. It stops at the first failing return code and records it through setConnectError.
 * downloadApaDataJob then runs the host-property, STC-model, connect and download steps in a
 * background job. Its completion listener either falls back to local mode or starts a keep-alive
 * ping job that reschedules itself. The preference keys apaSource and apaConnected are shared
 * state that switch each step between remote and local behaviour.
 */
package com.lanvovik.apa.connection;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.dialogs.LogonDialog;
import com.lanvovik.apa.dialogs.SelectStcDialog;
import com.lanvovik.apa.dialogs.UpdatesAvailableDialog;
import com.lanvovik.apa.internal.ApaSession;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.Utilities;
import com.lanvovik.apa.models.StcModel;

import java.io.File;
import java.io.FileFilter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ApaConnect {
	private Logger log = Logger.getLogger(this.getClass());
	Constants constants = new Constants();
	Utilities utilities = new Utilities();

	/**
	 * Return code of the latest pingApa call, read back through getConnectRc by the keep-alive job
	 * and its listener. doConnect declares a local variable of the same name, so it never changes
	 * this field.
	 */
	public Integer connectrc = 0;
	/**
	 * Set by doConnect and doDownloads when a step cannot go on. A non-empty value makes the
	 * download job's listener switch to local mode and clear it again.
	 */
	public String localReason = "";
	public String shostAddress = "";
	public String scpuPort = "";
	public String decodedPsw = "";
	public boolean sslConnect = false;
	public String sslTrustStore = "";
	public String sslTrustStorePsw = "";
	
	/**
	 * Raw COMPATGUI version and build tokens filled by setCompatGui. setConnectError slices them
	 * by fixed positions to build the 1008 message.
	 */
	public String compatgui_version = "";
	public String compatgui_build = "";
	String dlgui_version = "";
	String dlgui_fixpack = "";
	String zOS_dlgui = "";
	String ZOS_compatgui = "";
	String zOS_compatgui = "";
	String dlgui = "";
	/**
	 * Outcome of the last logonApa call. connrc and connrsn come from the session, and errmsg is
	 * the text prepared by setConnectError.
	 */
	public int connrc = 0;
	public String connrsn = "";
	public String errmsg = "";
	
	/**
	 * Written from inside the UI runnable in selectStc and by chkUpdatesAvailable, so it must be a
	 * field rather than a local.
	 */
	Shell shell = null;

	/**
	 * Sends PING and leaves the response code in connectrc. A positive code ends the session
	 * through disconnectApa, so the next keep-alive run sees the failure through getConnectRc.
	 */
	public void pingApa(IProgressMonitor monitor) {
			// Reset first so a code left by an earlier ping is not mistaken for this one.
			connectrc  = 0;
			monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.Ping"));
			byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(
					"PING", ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
			ByteBuffer.wrap(bRespBuffer);
			connectrc = ApaPlugin.getDefault().session.getDoCmdRespRc();
			if (connectrc > 0) {
				disconnectApa();
				monitor.worked(20); 				
			}

	}

	/**
	 * The lexicographic test is true for "remote" and false for "local", so only a remote source
	 * shows the logon dialog.
	 */
	public void connectApa() {
		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
					.getShell();
			LogonDialog dialog = new LogonDialog(shell.getShell());
			int logonrc = dialog.open();
			// The dialog result 1 is the cancel case here.
			if (logonrc == 1) {
				// cancel logon
				forceApa();
				// After this the source is "local", so the download job scheduled below skips the
				// remote branches of doConnect and doDownloads.
				setConnectLocal();
			}
			dialog = null;
			downloadApaDataJob();
		}
		else {
			downloadApaDataJob();
		}
	}
	
	/**
	 * Runs the logon sequence on the shared session. Each step checks the session return code and
	 * exits through setConnectError on failure, leaving connrc, connrsn and errmsg set. The host,
	 * port and user preferences are saved only when SIGNON succeeds. scpuPort must hold a decimal
	 * integer, or the Integer conversion throws NumberFormatException.
	 */
	public void logonApa() {
		connrc = 0;
		connrsn = "";
		errmsg = "";
		// apaSource is set to "remote" before any step, so later calls see remote mode even when
		// logon fails.
		ApaPlugin.getDefault().getPreferenceStore().setValue("apaSource",
				"remote");
			logMessage('D',"**********");
			logMessage('D',"logonApa:  Logging on to z/os started "+ constants.yyyymmddhhmmss.format(new Date()));     			
			if (ApaPlugin.getDefault().session == null) {
				ApaPlugin.getDefault().session = new ApaSession();
			}

			int iPortNum = new Integer(scpuPort).intValue();
			logMessage('D',"logonApa:  SSL Connection: " + sslConnect);
			logMessage('D',"logonApa:  SSL Keystore:   " + sslTrustStore);
			logMessage('D',"logonApa:  SSL Passkey:    ********");

			ApaPlugin.getDefault().session.setSsl(sslConnect, sslTrustStore,
					sslTrustStorePsw);

			logMessage('D',"logonApa:  Start APA Session, " + shostAddress + ", "
					+ iPortNum);
			int rc = ApaPlugin.getDefault().session.startSession(shostAddress,
					iPortNum);
			ApaPlugin.getDefault().session.checkResponse();
			rc = ApaPlugin.getDefault().session.getReturnCode();
			if (rc != 0) {
				setConnectError();
				return;
			}
			// These connection details are recorded on the plug-in once the session start returns
			// code 0.
			ApaPlugin.getDefault().firstTake = 1;
			ApaPlugin.getDefault().connaddr = shostAddress;
			ApaPlugin.getDefault().connport = scpuPort;

			logMessage('I',"logonApa:  Sending z/OS Listener version: "
					+ ApaPlugin.getDefault().formatted_apaGUI_version + ","
					+ ApaPlugin.getDefault().formatted_apaGUI_fixpack);

			String command = "HANDSHAKE" 
					+ " "
					+ ApaPlugin.getDefault().formatted_apaGUI_version
					+ "," 
					+ ApaPlugin.getDefault().formatted_apaGUI_fixpack;
			logMessage('D',"logonApa:  Running SENDHANDSHAKE: "+command);
			rc = ApaPlugin.getDefault().session.sendSystemMessage(
					command, 'A');
			
			ApaPlugin.getDefault().session.checkResponse();
			// Here the code returned by sendSystemMessage is tested directly, and only values
			// above 1000 count as failure.
			if (rc > 1000) { 
				setConnectError();
								return;
			}

			// chkCOMPATGUI can set doCmdResp_rc to 1008, which setConnectError then reads to build
			// the unsupported-release message.
			chkCOMPATGUI();
			ApaPlugin.getDefault().session.checkResponse();
			rc = ApaPlugin.getDefault().session.getReturnCode();
			if (rc != 0) {
				setConnectError();
				return;
			}

			// Start z/OS APA ServerSubTask
			command = "START 0001,WS_FE_ServerSubTask"
					+ "," 
					+ ApaPlugin.getDefault().tsoid + "," 
					+ decodedPsw;
			// The substring stops before the last comma, which drops decodedPsw from the printed
			// and logged command.
			System.out.println("Running "+command.substring(0, command.lastIndexOf(",")));
			logMessage('D',"logonApa:  Running START: "+command.substring(0, command.lastIndexOf(",")));

			rc = ApaPlugin.getDefault().session.sendSystemMessage(command, 'E');
			// After START, only the send code 1006 aborts at once. Other send codes fall through
			// to the response check below.
			if (rc == 1006) {
				setConnectError();
				return;
			}

			ApaPlugin.getDefault().session.checkResponse();
			rc = ApaPlugin.getDefault().session.getReturnCode();
			if (rc != 0) {
				setConnectError();
				return;
			}
			command = "SIGNON" + " " + ApaPlugin.getDefault().tsoid;
			logMessage('D',"logonApa:  Running SIGNON: "+command);
			ApaPlugin.getDefault().session.doCmdResp(command, ApaPlugin
					.getDefault().getPreferenceStore().getString("apaSource"));
			ApaPlugin.getDefault().session.checkResponse();
			rc = ApaPlugin.getDefault().session.getReturnCode();
		if (rc > 0) {
				setConnectError();
				return;
			}

			System.out.println("logging on to z/os completed");
			
					// we are connected, save the properties
			ApaPlugin.getDefault().getPreferenceStore().setValue("hostAddress",
					shostAddress);
			ApaPlugin.getDefault().getPreferenceStore().setValue(
					"cpuPortPreference", scpuPort);

			ApaPlugin.getDefault().getPreferenceStore().setValue("credentialUid",ApaPlugin.getDefault().tsoid);
		
	}


	/**
	 * Copies the session's code and reason into connrc and connrsn. For the 1008 case it replaces
	 * the <version> placeholder in the reason text. compatgui_version needs at least 9 characters
	 * and compatgui_build at least 5, or substring throws.
	 */
	private void setConnectError() {
		connrc = ApaPlugin.getDefault().session.getReturnCode();
		connrsn = ApaPlugin.getDefault().session.getReason();
		logMessage('E',"connect:  error RC "+connrc+" - "+connrsn);
		String message = ApaPlugin.getDefault().session.getReason();
		if (ApaPlugin.getDefault().session.doCmdResp_rc == 1008) {
			// 1008 is unsupported release
			String version = stripChar(compatgui_version.substring(0,3),'0');
			String release = stripChar(compatgui_version.substring(3,6),'0');
		    String modlevel = stripChar(compatgui_version.substring(6,9),'0');
		    String fixpack = stripChar(compatgui_build.substring(0,5),'0');
		    String formatted_version = String.format("%s.%s.%s.%s", version, release, modlevel, fixpack);
			message = message.replace("<version>", formatted_version);						
		} 
		errmsg = message;

	}

	/**
	 * syncExec blocks the calling job thread until the UI thread has closed the SelectStcDialog.
	 * The method returns true on every path, and the dialog is shown only when an STC model
	 * exists.
	 */
	public boolean selectStc() {
		boolean isValid = true;
		StcModel stc = ApaPlugin.getDefault().getStcModel();
		if (stc != null) {

			Display.getDefault().syncExec(new Runnable() {
				public void run() {

					shell = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell();
					SelectStcDialog dialog = new SelectStcDialog(shell
							.getShell());

					dialog.open();

				}
			});

			return isValid;
		}
		return isValid;

	}

	/**
	 * The levels are compared as strings with compareToIgnoreCase, so the order is lexicographic,
	 * not numeric. If setCompatGui failed and zOS_compatgui is still "", it sorts below any
	 * non-empty GUI level and takes the middle branch. The middle branch only logs, and the last
	 * branch marks the session with 1008.
	 */
	public void chkCOMPATGUI() {
		// compatibility checking of the z/OS COMPATGUI and DLGUI levels against this GUI
		try {
			setCompatGui();
			
			if (zOS_compatgui.compareToIgnoreCase(ApaPlugin.getDefault().formatted_apaGUI_versionfixpack) == 0) {
				logMessage('D',"chkCOMPATGUI:  zOS COMPATGUI ("+zOS_compatgui+") = APAGUI ("+ApaPlugin.getDefault().formatted_apaGUI_versionfixpack+")  :  versions match");
			}
			else if (zOS_compatgui.compareToIgnoreCase(ApaPlugin.getDefault().formatted_apaGUI_versionfixpack) < 0) {
				if (zOS_dlgui.compareToIgnoreCase(ApaPlugin.getDefault().formatted_apaGUI_versionfixpack) < 0) {
					logMessage('E',"chkCOMPATGUI:  zOS COMPATGUI ("+zOS_compatgui+") AND DLGUI ("+ zOS_dlgui +") < APAGUI ("+ApaPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  APAGUI is newer version than z/OS." ); 
				}
				else {
					logMessage('D',"chkCOMPATGUI:  zOS COMPATGUI ("+zOS_compatgui+") < APAGUI ("+ApaPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  COMPATGUI is older version ... compatible release, download is not required");
				}
			}
			else {
				// 1008 is the code that setConnectError later treats as an unsupported release.
				ApaPlugin.getDefault().session.doCmdResp_rc = 1008;
				logMessage('E',"chkCOMPATGUI:  zOS COMPATGUI ("+zOS_compatgui+") > APAGUI ("+ApaPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  1008 - COMPATGUI is newer version ... ERROR, unsupported APA Release, download new product");
			}		
		} catch (Exception e) {
			// ignored, the comparison is skipped
		}
	}

	/**
	 * Each session value loses its first and last characters and is then split on commas. The
	 * first token is the version and the second the build or fixpack, joined with a dot. Any
	 * exception, such as a null value or a missing second token, is swallowed, and fields already
	 * assigned keep their values.
	 */
	private void setCompatGui() {
		
		try {
			// strip the first and last character of the value
			String compatgui = ApaPlugin.getDefault().session.COMPATGUI.substring(1,ApaPlugin.getDefault().session.COMPATGUI.length()-1);
			
			StringTokenizer st = new StringTokenizer(
			compatgui, ",");			

			compatgui_version= st.nextToken();

			compatgui_build = st.nextToken();
			zOS_compatgui = compatgui_version +"."+ compatgui_build;

			// get z/OS GUI dl version
			dlgui = ApaPlugin.getDefault().session.DLGUI.substring(1,ApaPlugin.getDefault().session.DLGUI.length()-1);
			st = new StringTokenizer(
			dlgui, ",");

			dlgui_version = st.nextToken();
			dlgui_fixpack = st.nextToken();
			zOS_dlgui = dlgui_version +"."+ dlgui_fixpack;
		} catch (Exception e) {
		}
	}

	/**
	 * setCompatGui runs even when auto updates are off, so the level fields are refreshed either
	 * way. The dialog opens only when DLGUI sorts above this GUI's level and differs from the
	 * level stored under the dlGui preference.
	 */
	public void chkUpdatesAvailable() {
		setCompatGui();
		if (!ApaPlugin.getDefault().getPreferenceStore().getBoolean("autoUpdates")) {
			return;
		}
		if (zOS_dlgui.compareToIgnoreCase(ApaPlugin.getDefault().formatted_apaGUI_versionfixpack) > 0) {							
			logMessage('D',"checkUpdatesAvailable:  DLGUI ("+zOS_dlgui+") > APAGUI ("+ApaPlugin.getDefault().formatted_apaGUI_versionfixpack+") :  DLGUI is newer version ... INFO, APA updates available.");
			if (zOS_dlgui.compareToIgnoreCase(ApaPlugin.getDefault().getPreferenceStore().getString("dlGui")) == 0) {
				// this DLGUI level is already stored in the preferences, no dialog
				return;
			}
				// This uses the display's active shell, which is available only when called on the
				// UI thread.
				shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				UpdatesAvailableDialog dialog = new UpdatesAvailableDialog(shell.getShell(), dlgui_version, dlgui_fixpack);
				dialog.open();
		}
	}
	
  /**
  * Gets host properties, stc model items and starts observation downloads
  */
  public void downloadApaDataJob() {

    // Progress is counted out of 100. This job reports 10 after host properties and 20 after the
    // STC model, and doDownloads adds 20 and 10. Any step whose code is positive ends the job with
    // CANCEL_STATUS, and the listener below then decides what to do.
    Job job = new Job(Messages.getString("ApaConnect.Job.Title.ConnectingZos")) {
 		 int jobrc = 0;

          public IStatus run(final IProgressMonitor monitor) {

        	String logstr = "downloadApaDataJob:  connecting to z/os started ";
      		System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());  			
      		log.debug(logstr);     			

              monitor.beginTask(Messages.getString("ApaConnect.Job.SubTask.ApaConnection"), 100);

              if (ApaPlugin.getDefault().session == null) {
      				ApaPlugin.getDefault().session = new ApaSession();
      		  }
            	monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.GetHostProperties"));
          		ApaPlugin.getDefault().getHostProperties(monitor);
                int rc = ApaPlugin.getDefault().session.getDoCmdRespRc();
                if ( rc > 0 ) {
               	    return Status.CANCEL_STATUS;
                 } 
            	monitor.worked(10);
             // get StcModel items
               	monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.GetStcModel"));
           	    ApaPlugin.getDefault().getStcModel(monitor);
          		rc  = ApaPlugin.getDefault().session.getDoCmdRespRc();
              if ( rc > 0 ) {
          	    return Status.CANCEL_STATUS;
                
                }
            	monitor.worked(20);

                // The single & evaluates both preference reads. The STC chooser is offered only
                // when no connectStc is saved but a user id is.
                if (ApaPlugin.getDefault().getPreferenceStore().getString(
        				"connectStc").length() <= 0
        				& ApaPlugin.getDefault().getPreferenceStore().getString("credentialUid").length() > 0) { 
                	// does not have a connectStc defined
          			// get list of connectStc for selection
          			selectStc();
                }
          	  rc  = doConnect(monitor);
              if ( rc > 0 ) {
            	return Status.CANCEL_STATUS;
                } 
      		  rc  = doDownloads(monitor);
              if ( rc > 0 ) { 
            	return Status.CANCEL_STATUS;
                }
      		  
              logstr = "downloadApaDataJob:  connecting to z/os completed ";
        		System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());         		
        		log.debug(logstr);     			
        		
              return Status.OK_STATUS;
          }
    };
    // done runs on the job's thread, so the work that can open dialogs or start jobs is passed to
    // the UI thread with asyncExec.
    job.addJobChangeListener(new JobChangeAdapter() {

    	@Override
    	public void done(IJobChangeEvent event) {
    		 
    		 if(event.getResult().isOK()){
    		System.out.println("Job completed successfully"); 
    		 }
    		 else
    		System.out.println("Job cancelled"); 
    	
    		// update on the UI thread
    		Display.getDefault().asyncExec(new Runnable(){
    		
    			public void run() {
    		 		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") !=0 ) {
    				// A reason recorded by doConnect or doDownloads means the remote attempt could
    				// not finish. The session is cancelled and the plug-in is put into local mode.
    				if (localReason.length() > 0) {
    		  			// apply default setting, work locally
    		  			localReason = "";
    		  			forceApa();
    		  			setConnectLocal();
    		        } 
    				else {
    					// The keep-alive starts only after a clean session return code and only
    					// when the server gave a positive interval.
    					if (ApaPlugin.getDefault().session.getReturnCode() == 0 && ApaPlugin.getDefault().session.keepAliveSecs > 0) {
    					runKeepAlive();
    					}
    				}   	
        		}
    			}
    		});

    	}
    });
    
    // Using the workspace root as the rule makes this job wait for, and block, any other job
    // holding a conflicting workspace rule.
    job.setRule(ResourcesPlugin.getWorkspace().getRoot());
    job.schedule();
  }
  
	/**
	 * Connects the session to the chosen STC. It returns 30 when no STC is available, 10 when the
	 * response code is nonzero, or the session's command code. A code from 4 up stops the download
	 * job, while 0 to 3 lets it continue. In local mode it returns 0 without doing anything.
	 */
	public int doConnect(IProgressMonitor monitor)  {
		int connectrc = 0;
		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {

			monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.ConnectingToStc"));
							
			String connectedStc = getConnectedStc();
			
			if (connectedStc.length() > 0) {
				ApaPlugin.getDefault().activeStc = connectedStc;
			} 
			else {
				// no stc available to connect to
				localReason = Messages.getString("ApaConnect.MessageDialog.InfoMessage.NoActiveStcs");
				return 30;
			}
			
			 // The active STC picked above is sent as the argument of CONNSTC.
			 String cmd = "CONNSTC" + " " + ApaPlugin.getDefault().activeStc; // Connect to set the STC for the Observation Download
			String logstr = "doConnect:  Running " + cmd;
			System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());  			
			log.debug(logstr);     			
		    byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(cmd, ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
		    ByteBuffer.wrap(bRespBuffer);
			ApaPlugin.getDefault().session.checkResponse();
		    if (ApaPlugin.getDefault().session.getReturnCode() != 0)  {
		    		// The source is switched to local only when a model exists and the store does
		    		// not yet mark a connection.
		    		if (ApaPlugin.getDefault().getStcModel() != null && !ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) setConnectLocal();
		    		ApaPlugin.getDefault().activeStc = "";  
		    		return 10;
		        	} 
		    else {
		        		connectrc = ApaPlugin.getDefault().session.getDoCmdRespRc();
		        		if (connectrc >= 4  )
		        		{		        			
		        			return connectrc;
		      	    	}
		        	}
		}
		return connectrc;
	}

	/**
	 * The first listed STC is the default. A match with the connectStc preference replaces it, and
	 * a match with a non-empty activeStc overrides both. Under a remote source, local STCs are
	 * skipped for the two matches, but the default is taken before that filter. The model's root
	 * must have at least one child, or get(0) throws.
	 */
	public String getConnectedStc() {
		String stcid = "";
		String activestc = "";
		StcModel stc = ApaPlugin.getDefault().getStcModel();
		if ( stc != null) {
			// the root has one child node, which holds the stc items
			StcModel stcitems = stc.getChildren().get(0);
			for (int i=0; i<stcitems.getChildren().size(); i++) { 
				StcModel stcitem = stcitems.getChildren().get(i);
				if (i ==0) {
				
					stcid = stcitem.stcid; // default to the first stc in the list
				}
				boolean  isRemote = stcitem.isRemoteStc;
				boolean localStc = !isRemote;
				boolean remoteSource = ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0;
				// local stcs are skipped while the source is remote
				if (!((localStc) & (remoteSource))) {		
					if (stcitem.stcid.equalsIgnoreCase(ApaPlugin.getDefault().getPreferenceStore().getString("connectStc"))) {
						stcid = stcitem.stcid;  // this is the connectStc stc chosen from list						
					}
					if (stcitem.stcid.equalsIgnoreCase(ApaPlugin.getDefault().activeStc) & ApaPlugin.getDefault().activeStc.length() >0) {
						activestc = stcitem.stcid;  // this is the active stc						
					}
				}
			}
 		}		
		if (activestc.length()>0) {
			stcid = activestc;
		}
		return stcid;
	}
	
	/**
	 * In remote mode it reloads the STC list and properties and marks the store connected. In
	 * local mode it works from the session's chkFile results, chooses an active STC, and then
	 * forces the store back to local and stops the keep-alive. It returns 40 only when chkFile("")
	 * fails, and 0 otherwise.
	 */
	public int doDownloads(IProgressMonitor monitor)  {
		int connectrc = 0;
		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
		// get StcModel items
        monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.GetStcList"));
      	ApaPlugin.getDefault().getStcModel(monitor);
       	monitor.worked(20);
       // get stc properties
        monitor.subTask(Messages.getString("ApaConnect.Job.SubTask.GetStcProperties"));
        ApaPlugin.getDefault().getStcProperties(monitor);
        monitor.worked(10);
        ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", true);
		}
		else {
				
				if(!ApaPlugin.getDefault().session.chkFile("")) {
					connectrc = 40;
					// The reason text names the active STC before it is cleared on the next line.
					localReason = Messages.getString("ApaConnect.MessageDialog.ErrorMessage.StcFile")+ApaPlugin.getDefault().activeStc+Messages.getString("ApaConnect.MessageDialog.ErrorMessage.NotFound");		    	
					ApaPlugin.getDefault().activeStc = "";		        			        			           
				}
				else if(ApaPlugin.getDefault().session.chkFile("GETSTCLIST") & ApaPlugin.getDefault().session.chkFile("GETHOSTPROPERTIES")) {
					ApaPlugin.getDefault().getHostProperties(monitor);
					ApaPlugin.getDefault().getStcModel(monitor);					
				}
		        // Falls back first to getConnectedStc and then to the saved connectStc preference,
		        // so STC properties load whenever either gives a name.
		        if(ApaPlugin.getDefault().activeStc.length() <= 0) {
					String connectedStc = getConnectedStc();
					if (connectedStc.length() <= 0) {
						ApaPlugin.getDefault().activeStc =  ApaPlugin.getDefault().getPreferenceStore().getString("connectStc");
		    		}
					else {
					ApaPlugin.getDefault().activeStc = connectedStc;
					}
		        }
		        if (ApaPlugin.getDefault().activeStc.length() > 0 ) {
			        ApaPlugin.getDefault().getStcProperties(monitor);
		        }
		        else {
		        		connectrc = 0;	
		        		localReason = "";		        			        			           					
	        	}
		        ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", true);
		        ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", false);
		        ApaPlugin.getDefault().getPreferenceStore().setValue("apaSource", "local");		        		
		        cancelKeepAlive();
		}	    			    		
		String logstr = "doConnect:  Started observations download";
		System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());  			
		log.debug(logstr);     			
	    
		return connectrc;
	}

	// run the Keep Alive ping job
	  public void runKeepAlive() {
		  ApaPlugin.getDefault().jobKeepAlive = null;
		  ApaPlugin.getDefault().jobKeepAlive = new Job(Messages.getString("ApaConnect.Job.Title.KeepAlivePing")) {
	  		 
			  public IStatus run(final IProgressMonitor monitor) {
				  String logstr = "runKeepAlive:  "+constants.yyyymmddhhmmss.format(new Date())+" " +getName();
				  System.out.println(new StringBuilder("ApaConnect - ").append(logstr).toString());
				  log.debug(logstr);     			

  				  if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
					  monitor.beginTask(Messages.getString("ApaConnect.Job.Task.Ping"), 100);
					  pingApa(monitor); 
					  monitor.done();
					  if (getConnectRc() != 0) {
					    	return Status.CANCEL_STATUS;
				    		} 
					  // keepAliveSecs is in seconds, and schedule takes milliseconds. For example,
					  // 300 seconds becomes a 300000 ms delay.
					  int keepAlive = ApaPlugin.getDefault().session.keepAliveSecs * 1000;
					  schedule(keepAlive);  
					  return Status.OK_STATUS; 
  				  }
				  else {
				    	return Status.CANCEL_STATUS;
				    }  
			  } 
	     };

	     ApaPlugin.getDefault().jobKeepAlive.addJobChangeListener(new JobChangeAdapter() {

	        	@Override
	        	public void done(IJobChangeEvent event) {
	        		// done fires after every run, including the ones that rescheduled. The
	        		// lost-connection message depends only on getConnectRc, not on this result.
	        		if(!event.getResult().isOK()){
			    	    String logstr = "runKeepAlive:  "+constants.yyyymmddhhmmss.format(new Date())+" Local Connection -  Keep Alive Ping Cancelled.";
					    System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());  			
					    log.debug(logstr);	        			
	        		}
	        		Display.getDefault().asyncExec(new Runnable() {
	        			
	        			public void run() {
	        				if (getConnectRc() != 0) {
	        					showMessage("info",Messages.getString("ApaConnect.MessageDialog.InfoTitle.Zos") +ApaPlugin.getDefault().getApapocProperties().getString("productName") + Messages.getString("ApaConnect.MessageDialog.InfoMessage.ConnectionLost"),Messages.getString("ApaConnect.MessageDialog.InfoMessage.RemoteConnectionLost")+ Messages.getString("ApaConnect.MessageDialog.InfoMessage.ReConnect"));
	        					setConnectLocal();
	        				}
	        			}
	        			});
	        	}
	      });
	    
	     ApaPlugin.getDefault().jobKeepAlive.setRule(ResourcesPlugin.getWorkspace().getRoot());
	     ApaPlugin.getDefault().jobKeepAlive.schedule();
	  }

	  /**
	   * Cancels the keep-alive job and drops the reference held by the plug-in. After that,
	   * runKeepAlive builds a fresh job when it is called again.
	   */
	  private void cancelKeepAlive () {
		  if (ApaPlugin.getDefault().jobKeepAlive != null) {
			    ApaPlugin.getDefault().jobKeepAlive.cancel();
			    ApaPlugin.getDefault().jobKeepAlive = null;
			    System.out.println( new StringBuilder("ApaConnect - ").append("cancelKeepAlive:  Cancelling KeepAlive Job").toString());  			    	
		   }  		  
	  }
	
	/**
	 * SHUTDOWN is sent only in remote mode. endSession is always tried, with its exceptions
	 * ignored, so apaConnected is reset to false even if the session cannot close.
	 */
	public void disconnectApa() {
        if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
	    	ApaPlugin.getDefault().session.doCmdResp("SHUTDOWN", ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
	    }
	    try {
	    	ApaPlugin.getDefault().session.endSession(); // disconnect logoff
	    } catch (Exception e) {
    	}
	    	ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", false);
	    	
		}	
	
	/**
	 * Besides switching the source to local, this stops the keep-alive chain so no further pings
	 * are sent.
	 */
	public void setConnectLocal() {
	    	ApaPlugin.getDefault().getPreferenceStore().setValue("apaSource", "local");		
			ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", true);
   			ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", false);
	 		cancelKeepAlive();
	}
	
	/**
	 * The cancel runs in its own job with no scheduling rule, so it is not held back by the rule
	 * of the download or keep-alive jobs.
	 */
	public void forceApa() {
       	Job jobA = new Job(Messages.getString("ApaConnect.Job.Title.Force")) {	    		    			  
			  public IStatus run(final IProgressMonitor monitor) {
			    	monitor.beginTask(Messages.getString("ApaConnect.Job.Task.CancelReq"), 100);
		 			String logstr = "forceApa:  Cancelling Session";			 					 			
		    		System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());  			
		    		log.debug(logstr);     			

					try  
			    	{
				    	ApaPlugin.getDefault().session.cancelSession();
			     	} catch (Exception e) {
			    	}
					monitor.done();    	
			        ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected", false); 
				  return Status.OK_STATUS;		    			  
			  } 
	     };
	     jobA.schedule();	
   }

	/**
	 * Only "warning" (case-insensitive) opens a warning dialog, and any other type opens an
	 * information dialog. Display.getCurrent() has a display only on the UI thread, so callers run
	 * this through asyncExec.
	 */
	private void showMessage(String msgtype,String title,String message){

		if(msgtype.equalsIgnoreCase("warning")){
			ApaPlugin.getDefault().getWorkbench().getDisplay();
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), title, message);
		}else{
			ApaPlugin.getDefault().getWorkbench().getDisplay();
			MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, message);
		}
	}

	/**
	 * Each folder's modification time is formatted as yyyyMMddHHmmss and parsed as a Long. Numeric
	 * order then matches time order to the second, for example 20240102030405 > 20240101235959. On
	 * equal times the earlier listed folder wins. If listFiles returns null, the resulting
	 * exception is caught and "" is returned.
	 */
	public String getStcDir() {
		// name of the most recently modified folder under apaData
		 String stcdir = "";

		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

		 File dir = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") , "apaData"+File.separator);
		 File[] files = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") , "apaData"+File.separator).listFiles();
		 FileFilter dirFilter = new FileFilter() {
	        public boolean accept(File dir) { return dir.isDirectory(); }
	      };
		 files = dir.listFiles(dirFilter);
		  Long recentdt = null;
		  Long dirdt = null;

		  try {
		    for(int i=0; i < files.length; i++){
		    	dirdt = new Long (dateFormat.format( new java.util.Date(files[i].lastModified())));
			    	if (recentdt == null) { 
		    			recentdt = dirdt;
		      			stcdir = files[i].getName();
		      		}
		    		if (dirdt > recentdt) {		      			
		    			recentdt = dirdt;
		    			stcdir = files[i].getName();
		    		}	
		     }
		  } 
		  catch (Exception ex) { 	  ex.printStackTrace();	  }
		  
		return stcdir;
	}
	
	public Integer getConnectRc() {
		return connectrc;
	}

	/**
	 * Writes the message to stdout and to the log4j logger at the given level.
	 */
	private void logMessage(char loglevel, String logstr) {
		System.out.println( new StringBuilder("ApaConnect - ").append(logstr).toString());
			switch (loglevel) {
				case 'D': 
					log.debug(logstr);
					break;
				case 'E': 
					log.error(logstr);
					break;
				case 'W':
					log.warn(logstr);
					break;
				case 'I':
					log.info(logstr);
					break;
				default:
					log.debug(logstr);
					break;
			}
	}
	
	/**
	 * With "012" and '0' it returns "12", with "000" it returns "0", and a value without the
	 * character comes back unchanged.
	 */
	public String stripChar(String val, char stripchar) {
		// strip leading occurrences of stripchar, keeping at least the last character
		String strippedval = "";
		if (val.indexOf(stripchar) < 0) { return val; }
		for (int i=0; i < val.length(); i++) {
			if (val.charAt(i) != stripchar) {
				strippedval = val.substring(i,val.length());
				break;
			}
		}
		if (strippedval.length() <= 0) { strippedval = val.substring(val.length()-1); }
		
		return strippedval;
	}

}
