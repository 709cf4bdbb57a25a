/*
 * Runs host requests as Eclipse background jobs through the plugin's shared session. The caller
 * sets the public fields first, such as the request, parameters, title, request number, owner and
 * system, then calls runApaRequestJob or runObsExportJob. Each job builds a command, sends it, and
 * records the return code and reason in this object. A delete also walks the observation tree and
 * deletes each owned descendant and its reports. When a job finishes, a listener moves to the UI
 * thread and shows an error dialog, or for a successful export opens the export dialog with the
 * dataset name read from the response.
 */
package com.lanvovik.apa.internal;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.dialogs.ExportObservationDialog;
import com.lanvovik.apa.models.ObservationsModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ApaRequestJob {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * These public fields are read when the job runs, not when it is scheduled, so they must not
	 * be changed until the job is done.
	 */
	public String apaRequest, apaParms, apaRequestTitle;
	public Integer reqnum;
	private String sreqnum = "";
	public String ownedby, dsname, exportedDsn = "", validateSystem;
	int modelsize = 0;
	/**
	 * Holds the export response so byteBufToString can read fields from it by absolute offset.
	 */
	public ByteBuffer bbRespBuffer;
	public Shell shell;
	public TreeViewer v;	
	// this job's own result: the shared session's is overwritten by the next job before the UI reads it
	private int returnCode;
	private String reason = "";
    
	public ApaRequestJob(TreeViewer tv) {
		v = tv;
		shell = v.getControl().getShell();
	}

	public ApaRequestJob(Shell shell) {
		this.shell = shell;	}
	
	public void runApaRequestJob() {
		// A null request number leaves sreqnum empty, so the job title and subtasks carry no
		// number.
		if (reqnum != null) {
			sreqnum = " " + Integer.toString(reqnum);
		}
		Job job = new Job(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.Title.ActionRequest")) { 
			public IStatus run(IProgressMonitor monitor) {
				monitor.subTask(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.SubTask.RequestInProgress")); 
				try {
					// execCommand's result becomes the last comma-separated part of the REQUEST
					// command.
					String commandLine = ApaPlugin.getDefault().session.execCommand(apaRequest, apaParms);
					String command = "REQUEST" + " "
							+ ownedby + "," + validateSystem + "," + apaRequest 
							+ "," + commandLine;
					String logstr = "runApaRequestJob:  Running " + command;           
					System.out.println("ApaRequestJob - " + logstr);
					log.debug(logstr);                                
					ApaPlugin.getDefault().session.doCmdResp(command,
							ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
					ApaPlugin.getDefault().session.checkResponse();
					returnCode = ApaPlugin.getDefault().session.getReturnCode();
					reason = ApaPlugin.getDefault().session.getReason();
					// A nonzero host return code ends the job here, before any children are
					// deleted. An exception is only logged and falls through to the steps below.
					if (returnCode != 0) {	
						return Status.CANCEL_STATUS;
					}						
				} catch (Exception ex) {
					String logstr = "runApaRequestJob:  Job exception. " + ex;
					System.out.println("ApaRequestJob - " + logstr);
					log.error(logstr);
				}
				// A delete reports 25 work units after each of its three stages. Any other request
				// reports 100 at once.
				if (apaRequest.equalsIgnoreCase("delete")) {
				    monitor.worked(25);
					monitor.subTask(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.SubTask.DeleteChildrenInProgress")); 
					delChildren(reqnum);
					monitor.worked(25);
					monitor.subTask(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.SubTask.DeleteReportsInProgress")); 
					delReports(reqnum); 							
					monitor.worked(25);						
				} else {
					monitor.worked(100);	
				}
				monitor.done();
				// a delete's children are deleted by this job too
				returnCode = ApaPlugin.getDefault().session.getReturnCode();
				reason = ApaPlugin.getDefault().session.getReason();
				// This status reflects the session's latest return code, which after a delete
				// comes from the last child request sent.
				if (returnCode == 0) {
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}				
		};			
		job.addJobChangeListener(new JobChangeAdapter (){    
			public void done(IJobChangeEvent event) {            	                                            	
				if (event.getResult().isOK()) {
					System.out.println(apaRequest + " request completed successfully");
				} else {
					System.out.println(apaRequest + " request failed");
				}					
				// The listener runs on the job's thread, so the dialog is posted with asyncExec to
				// the SWT UI thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						String reqactionmsg = apaRequestTitle + Messages.getString("ApaRequestJob.MessageDialog.ErrorTitle.Action"); 
						String msg = apaRequestTitle + Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.Action"); 
						if (reqnum != null) {
							msg += Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.For") + reqnum; 
						}
						// A successful request shows nothing. Only a nonzero return code opens an
						// error dialog with the host reason.
						if (returnCode != 0) {
							showMessage("error", reqactionmsg, msg + Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.Failed") + reason); 
							String logstr = "runApaRequest: job failed, error RC - " + returnCode;
							System.out.println("ApaRequestJob - " + logstr);
							log.error(logstr);
						}
					}
				});  
			}
		});               	
		// The workspace-root rule stops these jobs from running at the same time as other jobs
		// whose rules conflict with the root, which includes each other.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	public void runObsExportJob() {
		// Unlike runApaRequestJob, this needs a non-null reqnum, because unboxing null throws
		// here, before the job is created.
		sreqnum = " " + Integer.toString(reqnum);
		Job job = new Job(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.Title.ActionRequest")) { 
			public IStatus run(IProgressMonitor monitor) {
				monitor.subTask(apaRequestTitle + sreqnum + Messages.getString("ApaRequestJob.Job.SubTask.RequestInProgress")); 
				try {
					ApaPlugin.getDefault().session.execCommand(apaRequest, apaParms);
					String command = "EXPORT" + " "
							+ dsname + "," + reqnum;
					String logstr = "runObsExportJob:  Running " + command;           
					System.out.println("ApaRequestJob - " + logstr);
					log.debug(logstr);                                
					byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(command,
							ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
					ApaPlugin.getDefault().session.checkResponse();
					returnCode = ApaPlugin.getDefault().session.getReturnCode();
					reason = ApaPlugin.getDefault().session.getReason();
					if (returnCode != 0) {	
						return Status.CANCEL_STATUS;
					} else {
						bbRespBuffer = ByteBuffer.wrap(bRespBuffer);
						// clear only resets position and limit. byteBufToString uses absolute
						// gets, so the data is unchanged.
						bbRespBuffer.clear();
						// The field starts 0xC (12) bytes after both headers. For example, if the
						// header offsets sum to 20, bytes 32 through 75 are read and then trimmed.
						int offset = ApaPlugin.getDefault().session.bnetHeaderOffset + ApaPlugin.getDefault().session.tcpipHeaderOffset;
						exportedDsn = byteBufToString(offset + 
								Integer.parseInt("C", 16), 44, 'A').trim();
					}
				} catch (Exception ex) {
					String logstr = "runObsExportJob:  Job exception. " + ex;
					System.out.println("ApaRequestJob - " + logstr);
					log.error(logstr);
				}
				monitor.worked(100);
				monitor.done();
				if (returnCode == 0) {
					return Status.OK_STATUS;
				} else {
					return Status.CANCEL_STATUS;
				}
			}				
		};			
		job.addJobChangeListener(new JobChangeAdapter (){    
			public void done(IJobChangeEvent event) {            	                                            	
				if (event.getResult().isOK()) {
					System.out.println(apaRequest + " request completed successfully");
				} else {
					System.out.println(apaRequest + " request failed");
				}					
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						String reqactionmsg = apaRequestTitle + Messages.getString("ApaRequestJob.MessageDialog.ErrorTitle.Action"); 
						String msg = apaRequestTitle + Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.Action"); 
						// sreqnum already starts with a space, so the number is appended with one
						// space before it.
						msg += Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.For") + sreqnum; 
						if (returnCode == 0) {
							ExportObservationDialog expdlg =
									new ExportObservationDialog(shell, reqnum, exportedDsn);
							expdlg.open();
						} else {
							showMessage("error", reqactionmsg, msg + Messages.getString("ApaRequestJob.MessageDialog.ErrorMessage.Failed") + reason); 
							String logstr = "runObsExportJob: job failed, error RC - " + returnCode;
							System.out.println("ApaRequestJob - " + logstr);
							log.error(logstr);
						}
					}
				});  
			}
		});               	
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	private void showMessage(String msgtyp, String title, String message) {
		if (msgtyp.equalsIgnoreCase("error")) {
			MessageDialog.openError(shell, title, message);
		} else {
			MessageDialog.openInformation(shell, title, message);
		}		
	}
	
	/**
	 * Wraps the single request number in a list because ObservationReports deletes reports for a
	 * list of numbers.
	 */
	private void delReports(Integer ireqnum) {
		List<String> selreqnums = new ArrayList<String>();
		selreqnums.add(ireqnum.toString());		
		ObservationReports obsrpts = new ObservationReports();
		obsrpts.reqnums = selreqnums;
		obsrpts.runDeleteObsReports();
		obsrpts = null;
		selreqnums = null;
	}

	/**
	 * Visits descendants in pre-order, deleting each node before its own children. Together with
	 * childLoop through child5Loop, this reaches six levels below the root. Deeper nodes are not
	 * visited. modelsize starts with the direct child count and adds each visited node's child
	 * count. For example, 2 children with 3 children each give 2 + 3 + 3 = 8.
	 */
	private void delChildren(int ireqnum) {
		ObservationsModel observation = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(ireqnum));
		modelsize = observation.getChildren().size();
		for (int i=0; i < observation.getChildren().size(); i++) {
			ObservationsModel child = observation.getChildren().get(i);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
			if (child.getChildren().size() > 0) {
				childLoop(child);
			}
		}
	}

	private void childLoop(ObservationsModel tree) {
		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
			if (child.getChildren().size() > 0) {
				child2Loop(child);
			}
		}
	}

	private void child2Loop(ObservationsModel tree) {
		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
			if (child.getChildren().size() > 0) {
				child3Loop(child);
			}
		}
	}

	private void child3Loop(ObservationsModel tree) {
		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
			if (child.getChildren().size() > 0) {
				child4Loop(child);
			}
		}
	}

	private void child4Loop(ObservationsModel tree) {
		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
			if (child.getChildren().size() > 0) {
				child5Loop(child);
			}
		}
	}

	private void child5Loop(ObservationsModel tree) {
		for (int j=0; j < tree.getChildren().size(); j++) {
			ObservationsModel child = tree.getChildren().get(j);
			modelsize += (child.getChildren()).size();
			deleteNode(child);
		}
	}

	/**
	 * Sends a delete only for nodes owned by this job's owner and skips the rest. It overwrites
	 * apaParms with the node's number. The response is parsed with parseStructuredErrorResponse
	 * rather than checkResponse, so this job's returnCode field is not updated. Exceptions are
	 * logged, and the session's current return code is returned either way.
	 */
	private int deleteNode(ObservationsModel node) {
		try {
			if (node.ownedby.equals(ownedby)) {
				apaParms = "REQNUM=" + node.reqnum;
				String commandLine = ApaPlugin.getDefault().session.execCommand(apaRequest, apaParms);						    									
				String command = "REQUEST" + " "
						+ ownedby + "," + validateSystem + "," + apaRequest 
						+ "," + commandLine;
				String logstr = "deleteNode: Running " + command;           
				System.out.println("ApaRequestJob - " + logstr);
				log.debug(logstr);                                
				ApaPlugin.getDefault().session.doCmdResp(command,
						ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
				ApaPlugin.getDefault().session.parseStructuredErrorResponse();
				delReports(node.reqnum);							
			}
		} catch(Exception e) {
			String logstr = "deleteNode: job failed, error RC - " + ApaPlugin.getDefault().session.getReturnCode();
			System.out.println("ApaRequestJob - " + logstr);
			log.error(logstr);
		}
		return ApaPlugin.getDefault().session.getReturnCode();
	}

	/**
	 * 'E' decodes with the preference code page. Any other value uses the platform default
	 * charset. A read past the buffer's end throws, because the reads happen outside the try. A
	 * failed decode is logged and returns null.
	 */
	public String byteBufToString(int offset, int length, char codepage) {
		byte[] ba = new byte[length];
		String sValue = null;
		for (int j = 0; j < length; j++ ) {
			ba[j] = bbRespBuffer.get(offset + j);
		}
		try {
			if (codepage == 'E') {
				sValue = new String(ba, ApaPlugin.getDefault().getPreferenceStore().getString("codePage"));
			} else {
				sValue = new String(ba);
			}
		} catch (Exception e) {
			String logstr = "byteBufToString: offset: " + offset + ", length: " + length + ", codepage: " + codepage + " : Exception " + e;
			System.out.println("byteBufToString - " + logstr);
			log.error(logstr);
		}
		return sValue;
	}
}
