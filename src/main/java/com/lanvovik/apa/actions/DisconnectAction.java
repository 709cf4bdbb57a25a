/*
 * Workbench-window action that disconnects and then reconnects in local mode, keeping its enabled
 * state in step with the apaConnected preference flag. As in the connect action, run either
 * refreshes enablement or acts: senabled, set by selectionChanged and by the listener before they
 * call run, marks a refresh, while an unmarked call made while connected starts the disconnect.
 * runDisconnectApa closes all observation reports and disconnects in a background job, then on the
 * UI thread logs the session return code and connects again locally.
 */
package com.lanvovik.apa.actions;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.reports.ObservationReports;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DisconnectAction implements IWorkbenchWindowActionDelegate {


	private Logger log = Logger.getLogger(this.getClass());

	private Shell shell;
	private IWorkbenchWindow window;
	private ApaConnect apaconnect = new ApaConnect();
	private String senabled="";
	private IAction thisaction;
	private boolean frominit;

	public DisconnectAction() {
		
	}
	
	@Override
	public void dispose() {
		new InstanceScope().getNode("com.lanvovik.apa").removePreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	public void init(IWorkbenchWindow window) {
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected",false);
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
		frominit=true;
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		
		// The first call after init only disables the action and clears the flag.
		if(frominit) {
			action.setEnabled(false);
			frominit=false;
		} else {
			if(ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
				// A marked call while connected is a refresh, so the action is enabled without
				// acting.
				if (senabled.length()>0) {
					action.setEnabled(true);
				} else {
					// An unmarked call while connected is a click: the job is scheduled and the
					// action disabled until a later apaConnected change refreshes it with the flag
					// true.
					runDisconnectApa();
					action.setEnabled(false);
				}
			} else {
				action.setEnabled(false);
			}
		}
		senabled = "";
		thisaction = action;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		senabled = "true";
		run(action);
	}

	// This listens for any change to preferences
	private final IPreferenceChangeListener preferenceChangeListener = new IPreferenceChangeListener() {
		@Override
		public void preferenceChange(PreferenceChangeEvent event) {
			// Only changes to apaConnected trigger a refresh here, re-evaluating the action stored
			// by the last run.
			if(event.getKey().equals("apaConnected")) {
				senabled = "true";
				run(thisaction); 
			}
		}
	};
	
	public void runDisconnectApa() {
		Job job = new Job(Messages.getString("DisconnectAction.Job.Title.DisconnectApa")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				// The monitor is given 100 units and handed to the report closing, which runs
				// before the disconnect call.
				monitor.beginTask(Messages.getString("DisconnectAction.Job.Monitor.DisconnectApa"), 100);
				ObservationReports obsrpts = new ObservationReports();
				obsrpts.runCloseObsReports("*",monitor);
				obsrpts = null;
				apaconnect.disconnectApa();
				monitor.done();
				return Status.OK_STATUS;
			}	
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				// Both outcomes are only logged; the job body always returns OK_STATUS, so the
				// reconnect below is queued either way.
				if (event.getResult().isOK()) {
					System.out.println("runDisconnectApa, Disconnect Apa job completed successfully"); 
					log.debug("runDisconnectApa, Disconnect Apa job completed successfully");
				} else {
					System.out.println("runDisconnectApa, Disconnect Apa job did not complete successfully"); 
					log.debug("runDisconnectApa, Disconnect Apa job did not complete successfully");
				}
				// asyncExec moves the return-code check and the reconnect onto the UI thread,
				// since done is not guaranteed to run there.
				Display.getDefault().asyncExec(new Runnable() {
				     @Override
				     public void run() {
				    	System.out.println("runDisconnectApa, Disconnect Apa return code is "+ApaPlugin.getDefault().session.getDoCmdRespRc()); 
						log.debug("runDisconnectApa, Disconnect Apa return code is "+ApaPlugin.getDefault().session.getDoCmdRespRc());
						// call connect
						apaconnect.setConnectLocal();
						apaconnect.connectApa();  
				     }
				});
				
				
			}

		});
		job.schedule();
	}
	
	/**
	 * Schedules the same report-closing job under the same title as runDisconnectApa, but with no
	 * disconnect or reconnect; completion is only logged.
	 */
	public void runCloseObsReports() {
		Job job = new Job(Messages.getString("DisconnectAction.Job.Title.DisconnectApa")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.getString("DisconnectAction.Job.Monitor.DisconnectApa"), 100);
				ObservationReports obsrpts = new ObservationReports();
				obsrpts.runCloseObsReports("*",monitor);
				obsrpts = null;
				monitor.done();
				return Status.OK_STATUS;
			}	
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					System.out.println("runCloseObsReports, Disconnect Apa job completed successfully"); 
					log.debug("runCloseObsReports, Disconnect Apa job completed successfully");
				} else {
					System.out.println("runCloseObsReports, Disconnect Apa job did not complete successfully"); 
					log.debug("runCloseObsReports, Disconnect Apa job did not complete successfully");
				}
			}

		});
		job.schedule();
	}
}
