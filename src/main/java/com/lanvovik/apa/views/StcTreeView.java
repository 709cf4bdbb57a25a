/*
 * Provides an Eclipse view that shows the host system as a root entry with its STCs, all as
 * StcModel objects, beneath it, and drives background jobs that download host properties, the STC
 * list and STC properties through ApaPlugin. createPartControl builds the viewer and starts
 * runStcJob. Selecting an STC stores its id in newapaStc and starts runStcPing, whose completion
 * handler starts runChangeStcJob, which in turn starts runStcPropertiesJob on success. Every job
 * uses the workspace root as its scheduling rule, so no two of them run at the same time, and each
 * posts its UI work through Display.asyncExec. A preference listener reacts to connection, refresh
 * and data path changes for the whole life of the view.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.dialogs.spm.SpmRepositoryDialog;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.StcModel;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Tree view of the host system and its STCs. Selecting an STC connects to it
 * and downloads its properties.
 */

public class StcTreeView extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.lanvovik.apa.StcTreeView";

	/**
	 * Logger keyed on the runtime class; errors go here and are also echoed to standard output.
	 */
	private Logger log = Logger.getLogger(this.getClass());  
	
	/**
	 * Shared by the preference listener and runStcPing; its connect return code is read in the
	 * ping job's completion handler on the UI thread.
	 */
	ApaConnect apaconnect = new ApaConnect();
    Constants constants = new Constants();

	public TreeViewer tviewer;
	private DrillDownAdapter drillDownAdapter;
	private Action action1;
	private Action action2;
	private Action doubleClickAction;
	/**
	 * Id of the STC the user last picked. It is set by the selection listener before runStcPing,
	 * and read by runChangeStcJob both in its background run and in its completion handler. It
	 * stays empty until a non-host entry is selected.
	 */
	private String newapaStc = "";
	private Action defaultStcAction;
	private Action spmAction;
	
	// This listener listens for changes to the plug-in preferences
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {

	   // The second branch runs for any key other than apaConnected while the stcRefresh
	   // preference is true, or when the key is showInactiveStcs. The non-short-circuit |
	   // evaluates both operands either way.
	   public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
		   
	      if (event.getKey().equals("apaConnected")) { 
	    	  	if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
	    		 
	    			  // Viewer calls must run on the UI thread, and preference events may arrive
	    			  // on any thread, so the update is posted asynchronously.
	    			  Display.getDefault().asyncExec(new Runnable() {
	    				  public void run() {
	    					  tviewer.setInput(ApaPlugin.getDefault().getStcModel());
	    					  tviewer.getTree().getColumn(0).pack();
	    					  setDefaultSelected();
	    				  }
	    			  } );
	    	  
	    	  	} 
	    	  	
	      } else
	    	  if (ApaPlugin.getDefault().getPreferenceStore().getBoolean("stcRefresh")
	    	       | event.getKey().equals("showInactiveStcs")) {
	    		  
	    		  // Both jobs hold the workspace root rule, so the refresh job's viewer update
	    		  // never overlaps the STC download started here.
	    		  runStcJob();
	    		  runRefreshViewerJob();
	    		  
	      } else
	    	  if (event.getKey().equals("apaDataPath")) {
	    		  
	    			  // A new data path means reconnecting; the connect is posted to the UI thread
	    			  // rather than run inside the listener.
	    			  Display.getDefault().asyncExec(new Runnable() {
	    				  public void run() {
	    					  apaconnect.connectApa();
	    				  }
	    			  } );
	    		  
	      }
	   }

	};
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		// The listener is added before super.init and is removed again in dispose, so preference
		// events reach only a live view.
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
		super.init(site);
		
		// Register the listener for the connection to an APA instance
		ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
		
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		tviewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		tviewer.getTree().setLayoutData(new GridData(
				SWT.FILL, SWT.FILL, true, true));

		// Wraps the tree label provider so each cell can be drawn with styled text.
		DelegatingStyledCellLabelProvider styledCellSTC = new DelegatingStyledCellLabelProvider(new StcTreeViewLabelProvider());

		TreeViewerColumn column;
		column = new TreeViewerColumn(tviewer, SWT.NONE);
		column.getColumn().setWidth(300);
		column.getColumn().setText(Messages.getString("StcTreeView.StcColumn.StcId"));
		column.setLabelProvider(styledCellSTC);
		
		// cause selection messages to be sent to other parts when the selection in the tree view changes
		getViewSite().setSelectionProvider(tviewer);
		
		drillDownAdapter = new DrillDownAdapter(tviewer);
        
        // Expanding two levels makes the host entry's STC children exist as TreeItems right after
        // setInput, which setDefaultSelected relies on when it walks them.
        tviewer.setAutoExpandLevel(2);
        // Hash lookup maps elements to items through equals and hashCode, so StcModel elements
        // must not change those while shown.
        tviewer.setUseHashlookup(true);

		tviewer.setContentProvider(new StcTreeViewContentProvider());
		
		tviewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
            	String logstr = "";
            	try {
            		
            		// Clear out the status line
            		getViewSite().getActionBars().getStatusLineManager().setMessage("");
            		
                	IWorkbenchPage page1 = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            		
    				// An empty selection makes obj null, and the field read throws; the catch at
    				// the end of this method swallows it with no message.
    				Object obj = ( (IStructuredSelection) event.getSelection() ).getFirstElement();
    				String selstc = ( (StcModel) obj).stcid;
    				String selsys = ( (StcModel) obj).systemname;
    		    	
    				// compareToIgnoreCase >= 0 is true for "remote" and for any value sorting at
    				// or after it. In that mode a non-remote STC cannot be chosen: the selection
    				// is moved back to the active STC.
    				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0
    						& !( (StcModel) obj).isRemoteStc ) {
    					
    					// Set selection to default STC
    					setDefaultSelected();
    					
    				} else {
    					
    					// The host entry is the one whose stcid equals its systemname; any other
    					// entry is treated as an STC.
    					if ( !selstc.equals(selsys) ) 
    					{
    						// Hide the HostProperties view
    						try {
        						page1.hideView( getSite().getPage().findView("com.lanvovik.apa.HostPropertiesView") );
        						
    						} catch (Throwable t) {
    							logstr = "selectionChanged:  HostPropertiesView showView exception.  " + t;
		            			System.out.println("StcTreeView " + logstr);
		            			log.error(logstr);
    						}
    						
    						// Must be stored before runStcPing, because the jobs it starts read
    						// this field rather than the selection.
    						newapaStc = ( (StcModel) obj).stcid;

    						runStcPing();
    				
    					} else {
    						
            				// Hide the StcProperties view to show the HostProperties view
            				try {    						
        						// For the host entry, the STC properties view is hidden and the
        						// host properties view is shown in its place.
        						page1.hideView( getSite().getPage().findView("com.lanvovik.apa.StcPropertiesView") );
        						
        							page1.showView("com.lanvovik.apa.HostPropertiesView");
            					
            				} catch (Throwable t) {
            					logstr = "selectionChanged:  HostPropertiesView showView exception.  " + t;
		            			System.out.println("StcTreeView " + logstr);
		            			log.error(logstr);            					
            				}
						
    				    }
    				
    				}
            		
            	} catch (Exception e) {}
            }
		});

		// Download the STC list
		runStcJob();

		// Actions are created before the hooks that reference them, so the context menu and
		// double-click listener never see null actions.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();

		// Set the connection status
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus( getViewSite() );

	}
	
	@Override
	public String getPartProperty(String key) {
	   // A non-empty key from the connection extension overrides the part property; an empty
	   // string falls back to the default lookup.
	   String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
	   if (partkey.length() > 0)
	      return partkey;
	   else  
	      return super.getPartProperty(key);
	}
	
	private void activateStcView() {
		// Makes this view the active part in the active workbench page.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		//Activate the view ... 
		page.activate(this);
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing and refilled by fillContextMenu, so its entries
		// follow the selection at that moment.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				StcTreeView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(tviewer.getControl());
		tviewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins contribute to the "additions" group added in
		// fillContextMenu.
		getSite().registerContextMenu(menuMgr, tviewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	/**
	 * Expects a selection of StcModel elements; with none, only the navigation actions are
	 * offered. Unlike the selection listener, this method has no catch.
	 */
	private void fillContextMenu(IMenuManager manager) {
		ISelection selection = tviewer.getSelection();
		Object obj = ( (IStructuredSelection) selection).getFirstElement();
		// With no selection both ids become "", which are equal, so the STC-only actions are left
		// out.
		String selstc = obj == null ? "" : ( (StcModel) obj).stcid;
		String selsys = obj == null ? "" : ( (StcModel) obj).systemname;
			
		// STC actions are not offered for the host system entry nor without a selection
		if ( !selstc.equals(selsys) ) 
		{
			manager.add(defaultStcAction);
			manager.add(new Separator());
		    manager.add(spmAction);
		}
		
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
	}

	private void makeActions() {
		
		// Saves the selected STC as the connectStc preference, then refreshes the tree so labels
		// are recomputed. The selection is assumed non-empty because the menu offers this action
		// only for a selected STC.
		defaultStcAction = new Action() {
			public void run() {
				ISelection selection = tviewer.getSelection();
				Object obj = ( (IStructuredSelection) selection).getFirstElement();
				ApaPlugin.getDefault().getPreferenceStore().setValue("connectStc", ( (StcModel) obj).stcid );
				tviewer.refresh();
				showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.StcDefaultSet") + ( (StcModel) obj).stcid);
			}
		};
		defaultStcAction.setText(Messages.getString("StcTreeView.Action.DefaultStc"));
		defaultStcAction.setToolTipText(Messages.getString("StcTreeView.Tooltip.DefaultStc"));

		doubleClickAction = new Action() {
			public void run() {
				ISelection selection = tviewer.getSelection();
				Object obj = ( (IStructuredSelection) selection).getFirstElement();
			}
		};
		
		spmAction = new Action() {
			public void run() {
				// Any source that sorts before "remote", for example "local", gives a negative
				// result, and the repository dialog is not opened.
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					showMessage(Messages.getString("ObservationsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
				} else {
					SpmRepositoryDialog spm = new SpmRepositoryDialog(tviewer.getControl().getShell());
					spm.open();
					spm = null;
				}
			}
		};
		spmAction.setText(Messages.getString("StcTreeView.Action.SPM"));
		spmAction.setToolTipText(Messages.getString("StcTreeView.Tooltip.SPM"));
		spmAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/eview16/history_view.gif"));
		
	}

	private void hookDoubleClickAction() {
		tviewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	private void showMessage(String message) {
		MessageDialog.openInformation(
				tviewer.getControl().getShell(),
		        Messages.getString("StcTreeView.View.Title"),
				message);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		tviewer.getControl().setFocus();
	}
	
	/**
	 * Removes the listener added in init. It then hides the STC properties view, ignoring any
	 * exception the page lookup or hide throws during shutdown.
	 */
	public void dispose() {
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);
		
		try {
			getSite().getPage().hideView( getSite().getPage().findView("com.lanvovik.apa.StcPropertiesView") );
		} catch (Exception e) { }

	   super.dispose();
	}
	
	/**
	 * Blocks the calling thread for waitTime milliseconds. A null argument throws inside the try
	 * and is reported as an interruption.
	 */
	public void mysleep(Integer waitTime) {
		try {
			System.out.println("Waiting " + waitTime.toString());
			Thread.sleep(waitTime);
		}
		catch(Throwable e)  {
			System.out.println("Wait time interrupted");
		}	
	}
	
	/**
	 * Looks only among the children of the first root item and matches activeStc ignoring case. A
	 * null activeStc matches nothing. setSelection fires the selection listener, so a match starts
	 * the ping and connect chain for that STC.
	 */
	private void setDefaultSelected() {
		TreeItem[] stcitems = tviewer.getTree().getItems();
		
		if (stcitems.length > 0) 
		{
			TreeItem[] stcitem = stcitems[0].getItems();

			for (int i = 0; i < stcitem.length; i++) {
				String treestc = ( (StcModel) stcitem[i].getData()).stcid;

				if (treestc.equalsIgnoreCase(ApaPlugin.getDefault().activeStc)) {
					tviewer.setSelection(new StructuredSelection(stcitem[i].getData()));
					break;
				} 
				
			}
		}
	}
	
	/**
	 * Downloads host properties, then the STC model, then STC properties, in that order on a
	 * worker thread. The completion handler resets the viewer input whatever the job result.
	 */
	private void runStcJob() {
		Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcList")) {
			public IStatus run(IProgressMonitor monitor) {
       	      	String logstr = "runStcJob:  Started STC download";
       	      	System.out.println("StcTreeView " + logstr);
       	      	log.debug(logstr);
       	      	
				// The budget is 100 units but only 20 are reported; monitor.done marks the task
				// complete regardless.
				monitor.beginTask("Long running thing...", 100);
				monitor.subTask("I'm doing something here 0");
				monitor.worked(0);
				
                // Collect host properties
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetHostProperties"));
				ApaPlugin.getDefault().getHostProperties(monitor);
				monitor.worked(10);
				
				// Collect STC list
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcModel"));
				ApaPlugin.getDefault().getStcModel(monitor);
				
 				// Collect STC properties
		        monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcProperties"));
				ApaPlugin.getDefault().getStcProperties(monitor);
				monitor.worked(10);
				
				monitor.done();
				
       	      	logstr = "runStcJob:  Completed STC download";
       	      	System.out.println("StcTreeView " + logstr);
       	      	log.debug(logstr);

				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");
				
				// Job completion runs on a worker thread, so viewer and page updates are posted to
				// the display thread.
				Display.getDefault().asyncExec(new Runnable() {
				  public void run() {
					  tviewer.setInput(ApaPlugin.getDefault().getStcModel());
					  setDefaultSelected();
					  
					  // Bring up the STC properties view and then the observations view
					  IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					  try {
						  page.showView("com.lanvovik.apa.StcPropertiesView");
      					  getSite().getPage().showView("com.lanvovik.apa.ObservationsView");
      				  } catch (Throwable t) {
      					  String logstr = "runStcJob:  showView exception.  " + t;
      					  System.out.println("StcTreeView " + logstr);
      					  log.error(logstr);
      				  }
				  }
			    } );
								
			}
		});

		// The workspace root rule conflicts with itself, so this job waits for any other job in
		// the view that holds it.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}
	
	/**
	 * In remote mode it pings the APA system and cancels when the connect return code is non-zero.
	 * Other modes skip the ping and succeed. The completion handler, not the job result, decides
	 * whether to change STC.
	 */
	public void runStcPing() {
		Job pingJob = new Job(Messages.getString("StcTreeView.Job.Title.Ping")) {
			public IStatus run(IProgressMonitor monitor) {
 				// Check to make sure the remote system is still there
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
					monitor.beginTask(Messages.getString("StcTreeView.Job.Task.Ping"), 100);
					apaconnect.pingApa(monitor);
					monitor.done();
					if (apaconnect.getConnectRc().intValue() != 0) {                                                          
						return Status.CANCEL_STATUS;
					}
				}
				   
				return Status.OK_STATUS;
			}
		};
		pingJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");
				
				Display.getDefault().asyncExec(new Runnable() {
				  public void run() {
					  System.out.println("STC ping rc is " + apaconnect.getConnectRc());
					  
					  // If running locally, run the job to change the STC
					  if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0) {
						  runChangeStcJob();
				 	  } else {
				 		  // If running with remote connectivity to an APA system and the ping was successful, run the job to change the STC
				 		  if (apaconnect.getConnectRc().intValue() == 0) {
				 			  runChangeStcJob();
				 		  } else {
				 			 // Connection is lost with the current STC, so inform the user
				 			 showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.RemoteConnectionLost") + Messages.getString("StcTreeView.MessageDialog.InfoMessage.ReConnect"));

				 			 // Fall back to the local connection
							 apaconnect.setConnectLocal();
				 		  }
					  }
					}
			    } );
								
			}
		});

		pingJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
		pingJob.schedule();
	}
	
	/**
	 * Switches the session to newapaStc and reloads host properties and the STC list. It stops
	 * with CANCEL_STATUS at the first step whose session return code is non-zero. The completion
	 * handler checks that same return code, not the job status.
	 */
	private void runChangeStcJob() {
		Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcList")) {
			public IStatus run(IProgressMonitor monitor) {
       	      	String logstr = "runChangeStcJob:  Started STC download";
       	      	System.out.println("StcTreeView " + logstr);
       	      	log.debug(logstr);
       	      						
				monitor.beginTask("Long running thing...", 100);
				monitor.subTask("I'm doing something here 0");
				monitor.worked(0);
				
 				// Send a connect stc command if using a remote connection to an APA system
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
			    	// For example, newapaStc "ABC" gives the command "CONNSTC ABC".
			    	String cmd = "CONNSTC" + " " + newapaStc;
			    	System.out.println("running " + cmd);

			    	byte[] bRespBuffer = ApaPlugin.getDefault().session.doCmdResp(cmd, ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
			    	ByteBuffer byteBuffer = ByteBuffer.wrap(bRespBuffer);
			    	// The session return code is read only after checkResponse has examined the
			    	// reply to the command.
			    	ApaPlugin.getDefault().session.checkResponse();
			    	
			    	// Stop if the connection to the STC failed
			    	if (ApaPlugin.getDefault().session.getReturnCode() != 0) 
			    		return Status.CANCEL_STATUS;
				}
				
                // Collect host properties
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetHostProperties"));
				ApaPlugin.getDefault().getHostProperties(monitor);
				
				// Stop if the request failed
		    	if (ApaPlugin.getDefault().session.getReturnCode() != 0) 
		    		return Status.CANCEL_STATUS;
				
				monitor.worked(10);
				
				// Collect STC list
				monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcModel"));
				ApaPlugin.getDefault().getStcModel(monitor);
				
				// Stop if the request failed
		    	if (ApaPlugin.getDefault().session.getReturnCode() != 0) 
		    		return Status.CANCEL_STATUS;
				
				monitor.done();
				
       	      	logstr = "runChangeStcJob:  Completed STC download";
       	      	System.out.println("StcTreeView " + logstr);
       	      	log.debug(logstr);
				
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");
				
				Display.getDefault().asyncExec(new Runnable() {
				  public void run() {
					  
					  // Connection to an STC was successfully made
					  if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
					  
						  // Check to see if the STC is actually up
						  StcModel obj = ApaPlugin.getDefault().tasks.get( ApaPlugin.getDefault().taskId.indexOf(newapaStc) );
				  
						  if (obj != null) {
				  
							  // Nothing more to do if the selection is the host system itself
							  if (newapaStc.equalsIgnoreCase(ApaPlugin.getDefault().hostproperties.sSystemName))
								  return;
				  
							  // Set the connected stc
							  ApaPlugin.getDefault().activeStc = obj.stcid;
							  // The active STC and its group name are set before the properties
							  // job starts, so that job runs for the new STC.
							  ApaPlugin.getDefault().activeSpxgname = obj.spxgname; 
							  
							  // Run the job to get the STC properties
							  runStcPropertiesJob();

							  // Set selection to view stc information
							  ApaPlugin.getDefault().getPreferenceStore().setValue("stcViewSel", obj.stcid);
				  
						  } else {  

							  showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.StcNotUp"));
						  }
				  
					  } else {

						  // If the active STC is the default one and a different STC was selected, re-build the list 
						  if (ApaPlugin.getDefault().activeStc.equalsIgnoreCase(ApaPlugin.getDefault().getPreferenceStore().getString("connectStc"))) {
							  if (!newapaStc.equalsIgnoreCase(ApaPlugin.getDefault().getPreferenceStore().getString("connectStc"))) {
								  runStcJob();
							  }
						  // If the active STC is not the default one and a different STC was selected, re-build the list
						  } else if (!newapaStc.equalsIgnoreCase(ApaPlugin.getDefault().activeStc)) { 
							  runStcJob();
						  }

						  // Did not connect to the new STC
						  showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.JobFailedDownloadingObservations") + ApaPlugin.getDefault().session.getReason());
   				          String logstr = "runChangeStcJob:  Job failed, RC -  " + ApaPlugin.getDefault().session.getReason();
       				      System.out.println("StcTreeView " + logstr);
       				      log.error(logstr);
					  }
				  
				  } 
			    } );
								
			}
		});

		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	/**
	 * Downloads properties of the active STC. On success its completion handler arranges the
	 * property and observation views, and on failure it shows the session's reason.
	 */
	private void runStcPropertiesJob() {
        Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcProperties")) {
           public IStatus run(IProgressMonitor monitor) {
        	   
              System.out.println("started stc properties download");
                 monitor.worked(0);
                 
 				 // Collect STC properties
 		         monitor.subTask(Messages.getString("StcTreeView.Job.SubTask.GetStcProperties"));
 				 ApaPlugin.getDefault().getStcProperties(monitor);
 		         
 		    	 // Stop if the request failed
 		    	 if (ApaPlugin.getDefault().session.getReturnCode() != 0) 
 		    		 return Status.CANCEL_STATUS;
 				
 		         monitor.worked(10);

              monitor.done();
              System.out.println("completed stc download");
              return Status.OK_STATUS;
           }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");
				
				   Display.getDefault().asyncExec(new Runnable() {
					   public void run() {
						   
						   if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
							  
							  // Bring up the STC properties view
							  try {
								  
								  IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

								  // If the active part's id contains "com.ibm", hide the observation and report views
								  if ( page.getActivePart().getSite().getId().contains("com.ibm") ) {
									  // The observations view is opened and brought to the top
									  // before it and the other two views are hidden by their
									  // found references.
									  getSite().getPage().bringToTop( getSite().getPage().showView("com.lanvovik.apa.ObservationsView") );
									  getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ObservationsView"));
									  getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ObservationView"));
									  getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ReportsView"));
								  } else {
									  page.showView("com.lanvovik.apa.StcPropertiesView");
									  // The view was shown on the active page; if this view's own
									  // page still lacks it, it is shown there too, since the two
									  // pages can differ.
									  if (getSite().getPage().findView("com.lanvovik.apa.StcPropertiesView") == null) {
										  getSite().getPage().showView("com.lanvovik.apa.StcPropertiesView");
									  }
									  
									  // The tree is brought forward first and the observations
									  // view last, so the observations view ends up on top.
									  getSite().getPage().bringToTop( getSite().getPage().findView("com.lanvovik.apa.StcTreeView") );
									  getSite().getPage().bringToTop( getSite().getPage().showView("com.lanvovik.apa.ObservationsView") );
								  }
								  
							  } catch (Throwable t) {
								  String logstr = "propertyChangeListener:  APACONNECTED showView exception.  " + t;
		            			  System.out.println("StcTreeView " + logstr);
		            			  log.error(logstr);
							  }
   						      
						   } else {           

								 showMessage(Messages.getString("StcTreeView.MessageDialog.InfoMessage.JobFailedDownloadingStcProp") + ApaPlugin.getDefault().session.getReason());
   	       				         String logstr = "runStcPropertiesJob:  Job failed, RC -  " + ApaPlugin.getDefault().session.getReason();
   	       				         System.out.println("StcTreeView " + logstr);
   	       				         log.error(logstr);
						   }
				   }
				   } );
								
			}
		});
        job.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job.schedule();
     }
   
	private void runRefreshViewerJob() {
        // The job does no work itself. Holding the workspace root rule delays its completion
        // handler until jobs scheduled earlier with that rule, such as runStcJob from the
        // preference listener, have finished.
        Job job = new Job(Messages.getString("StcTreeView.Job.Title.DownloadingStcProperties")) {
           public IStatus run(IProgressMonitor monitor) {
              return Status.OK_STATUS;
           }
        };
        job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					System.out.println("Job completed successfully");
				else
					System.out.println("Job did not complete successfully");
				
			    Display.getDefault().asyncExec(new Runnable() {
			    	
				    public void run() {
				    	
				    	// Without a model nothing is updated and stcRefresh stays set.
				    	if (ApaPlugin.getDefault().getStcModel() != null) {
				    		tviewer.setInput(ApaPlugin.getDefault().getStcModel());
				    		tviewer.getTree().getColumn(0).pack();
				    		setDefaultSelected();
				    		
				    		// Refresh the viewer
				    		tviewer.refresh();
				    		
				    		// Bring the tree view and then the observations view to the top
				    		getSite().getPage().bringToTop( getSite().getPage().findView("com.lanvovik.apa.StcTreeView") );
						    getSite().getPage().bringToTop( getSite().getPage().findView("com.lanvovik.apa.ObservationsView") );
				    		
				    		// Clearing stcRefresh stops the preference listener's refresh branch
				    		// from firing on later unrelated key changes.
				    		ApaPlugin.getDefault().getPreferenceStore().setValue("stcRefresh", false);
				    	}
				    }
			    } );
								
			}
		});

        job.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job.schedule();
     }
	
}
