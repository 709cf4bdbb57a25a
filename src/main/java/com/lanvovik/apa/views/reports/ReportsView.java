/*
 * Shows, as a tree, the reports available for the observation currently selected in the
 * observations views. The tree is built from the plug-in's shared reports XML document, and a
 * report is kept only when its base text file exists on disk. The view reacts to three things:
 * workbench selections from the observations views, perspective activation, and preference-change
 * events on the plug-in's instance node, where keys such as obsReports, focusReport, activeLink,
 * reportObs, reportsRefresh and obsLoaded act as messages. getReportsModel rebuilds the tree and
 * replaces the plug-in's shared reports and reportId lists, which are filled in lockstep so that
 * reportId.indexOf(id) gives the index of the matching ReportsModel in reports. Selecting a report
 * opens or raises a text view whose title carries the report id, name, request number and job
 * name, and other handlers parse those titles back.
 */
package com.lanvovik.apa.views.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.actions.DisposeReportsAction;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.dialogs.StickyNotesDialog;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.Utilities;
import com.lanvovik.apa.internal.VersionCompatibility;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.models.ReportsModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementing ISelectionListener lets the window's selection service call selectionChanged;
 * createPartControl registers the view and dispose unregisters it.
 */
public class ReportsView extends ViewPart implements ISelectionListener {

	private Logger log = Logger.getLogger(getClass());
	/**
	 * decfmt2 formats request numbers for part names, text view titles and download keys, so every
	 * place that compares titles must use it the same way.
	 */
	Constants constants = new Constants();
	Utilities  util = new Utilities();
	/**
	 * The XML and PDF downloads are gated on chkFeatureV11_1_0_2; when it fails, getMessageText
	 * supplies the text of the information dialog.
	 */
	private VersionCompatibility compat = new VersionCompatibility();
	
	/**
	 * Root of the tree handed to the viewer in createPartControl; it stays null, leaving the tree
	 * empty, when no observation is selected at creation time.
	 */
	private ReportsModel reportsmodel = null;
	
	
	private TreeViewer viewer;
	public static final String ID = "com.lanvovik.apa.ReportsView";
	/**
	 * Running id given to each ReportsModel that getReportNodes creates; getReportsModel does not
	 * reset it, so ids keep rising across rebuilds of the tree.
	 */
	private int nodecnt = 0;
	
	private DrillDownAdapter drillDownAdapter;
	private Action expandAllAction;
	private Action collapseAllAction;
	private Action webBrowserAction;
	private Action birtViewerAction;
	private Action exportPdfAction;
	private Action exportDocAction;
	private Action exportPptAction;
	private Action doubleClickAction;
	private Action downloadReportsAction;
	private Action downloadAllReportsAction;
	private Action downloadXmlAction;
	private Action downloadPdfAction;
	private Action stickyNotesAction;
	
    /**
     * Set to this in the constructor; the obsReports runnable and selectionObservationsView reach
     * the workbench page through it.
     */
    public ReportsView reportsview;
	/**
	 * Request number, as received in obsReports, whose reports turned out to be unavailable; it is
	 * cleared at the start of every obsReports run.
	 */
	public String rptreqnum="";
	/**
	 * Last request number handled by selectionChanged; selecting the same observation again does
	 * not rebuild the tree. It starts at 0.
	 */
	private int curreqnum;
	/**
	 * Format passed to ObservationReports by the download-all action, which always sets it to
	 * PVML.
	 */
	String rptformat="";
	
	
	/**
	 * The constructor.
	 */
	public ReportsView() {

		// Registration happens in order, and any exception is only logged, so a failure at any
		// step leaves the later steps undone, including the reportsview assignment.
		try {
			// Other views post requests to this view by writing keys to this node; dispose removes
			// the same listener instance.
			IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");	
			preferencesI.addPreferenceChangeListener(preferenceChangeListener);
			IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            workbenchWindow.addPerspectiveListener(perspectiveListener);

			reportsview = this;
	
		}
		catch (Exception ex) {
		    String logstr = "class constructor:  Exception. "+ex;  
			System.out.println("ReportsView "+logstr);
	        log.debug(logstr);

		}
		
	}


	/**
	 * super.init runs first so that the site is available; the connection extension then creates
	 * its listener, and the same extension later answers getPartProperty and sets the connection
	 * status.
	 */
	public void init(IViewSite site) throws PartInitException {
	    super.init(site);
	    ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
	}


	/**
	 * On each perspective activation, either hides the report views when no observations are
	 * loaded, or brings the observations view forward in perspectives whose id contains apa.
	 */
	private final PerspectiveAdapter perspectiveListener = new PerspectiveAdapter() {
   
         public void perspectiveActivated(IWorkbenchPage page,
                   IPerspectiveDescriptor perspectiveDescriptor) {
               IWorkbenchWindow win=PlatformUI.getWorkbench().getActiveWorkbenchWindow();
               // The page itself holds the activated perspective's view references.
               IWorkbenchPage worbenchPage=getSite().getPage();
               IWorkbenchPage p= worbenchPage;
               if(p != null) {
                   
                   // A false obsLoaded means no observation set is loaded, so every report text
                   // view and the report options view are hidden, the layout is saved without
                   // them, and the method returns early.
                   if (!ApaPlugin.getDefault().getPreferenceStore().getBoolean("obsLoaded")) {
                       // The loop walks from the last reference to the first and re-reads
                       // getViewReferences on each pass, because hideView shrinks the array; going
                       // backwards keeps the remaining indexes valid.
                       for(int i = p.getViewReferences().length-1; i >= 0; i--){
                           try {
                               // Ids are lowercased and matched with endsWith, so
                               // com.lanvovik.apa.ReportTextView matches reporttextview. A failure
                               // on one reference is swallowed and the loop goes on.
                               String vid = p.getViewReferences()[i].getId().toLowerCase();    
                               if (vid.endsWith("reporttextview")) {
                                   p.hideView(p.getViewReferences()[i]);
                               }
                               else {
                                 if (vid.endsWith("reportoptionsview"))
                                   p.hideView(p.getViewReferences()[i]);
                               }                 
                           }
                           catch (Exception ex) {}
                        }
                       worbenchPage.savePerspective();
                       return;
                   }
                   
                   String perspectiveid=perspectiveDescriptor.getId().toLowerCase();
                   // The test is greater than 0, so apa must appear after the first character; in
                   // an id such as com.lanvovik.apa.x it is found at index 13.
                   if(perspectiveid.indexOf("apa")>0){
                        page.activate(getSite().getPage().findView("com.lanvovik.apa.ObservationsView")); 
                        String logstr = "perspectiveActivated:  Heap Size "+ Runtime.getRuntime().totalMemory();
                        System.out.println("ReportsView "+logstr);
                        log.info(logstr);
                    } 
               }

         }       
       }; 
        
	
		/**
		 * Dispatches on the changed key. Most handlers reset their key to an empty string after
		 * acting; that reset arrives here as a second event, which the length checks ignore, and
		 * it leaves the key empty for the next request.
		 */
		private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener(){
	    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
            if (event.getKey().equals("activeLink")) {
                // activeLink holds a report id. Its position in reportId indexes the same
                // ReportsModel in reports, so the id must be present in the current tree.
                String activelink = ApaPlugin.getDefault().getPreferenceStore().getString("activeLink");
                if (activelink.length() > 0) {
                    ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(activelink));
                    viewer.setSelection(new StructuredSelection(report),true);
                    ApaPlugin.getDefault().getPreferenceStore().setValue("activeLink","");
                }     
            }
            else {
                if (event.getKey().equals("focusReport")) {
                    String focuspage = ApaPlugin.getDefault().getPreferenceStore().getString("focusReport");
                    if (focuspage.length() > 0) {
                        if (focuspage.indexOf("(") >= 0) {
                            // focusReport uses the text view title format: the request number lies
                            // between the first ( and the next /. For A1:  Name (0042/JOB) the
                            // substring is 0042, which parses to 42.
                            int focusreqnum = new Integer((focuspage.substring(focuspage.indexOf("(") + 1,focuspage.indexOf("/",focuspage.indexOf("(")))));
                            // A report is selected only when it belongs to the observation shown
                            // now; otherwise the options view is hidden, because it would describe
                            // another request's report.
                            if (focusreqnum == ApaPlugin.getDefault().selobs.reqnum.intValue()) {
                                // The text before the first colon is the report id, A1 in the
                                // example above.
                                String focusreport = focuspage.substring(0, focuspage.indexOf(":"));
                                ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(focusreport));
                                viewer.setSelection(new StructuredSelection(report),true);
                                ApaPlugin.getDefault().getPreferenceStore().setValue("focusReport","");
                            }
                            else {
                                getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ReportOptionsView"));
                            }
                        }
                    }
                }
                else {
                    // obsReports carries reqnum or reqnum,rptnum. asyncExec queues the work on the
                    // display thread, where the tree and the workbench page may be touched.
                    if (event.getKey().equals("obsReports")) {
                        // Run asynchronously. Run in UI thread.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                rptreqnum = "";
                                // Splitting 42,A1 gives reqnum 42 and rptnum A1, and 42 alone
                                // leaves rptnum empty; an empty reqnum skips the rebuild, but the
                                // part name and reportsViewSel are still reset.
                                String[] obsreport = ApaPlugin.getDefault().getPreferenceStore().getString("obsReports").split(",");
                                String reqnum = obsreport[0];
                                String rptnum = "";
                                if (obsreport.length > 1)
                                    rptnum = obsreport[1];
                                if (reqnum.length() > 0) {
                                    // observationId holds Integer request numbers aligned with
                                    // observations, so the parsed Integer finds the observation's
                                    // index; 0042 and 42 both parse to 42.
                                    ObservationsModel obs = ApaPlugin.getDefault().observations.get(ApaPlugin.getDefault().observationId.indexOf(new Integer(reqnum)));
                                    // No reports exist for this observation: its open text views
                                    // are closed, the tree is emptied and the options view is
                                    // hidden.
                                    if (!obs.reportsAvail) {
                                        rptreqnum = reqnum;
                                        IWorkbenchPage page = reportsview.getSite().getPage(); 
                                        int length = page.getViewReferences().length;
                                        for(int i = page.getViewReferences().length-1; i >= 0; i--){
                                            try {
                                                String vid = page.getViewReferences()[i].getId().toLowerCase();                              
                                                IViewPart prt = page.findView(page.getViewReferences()[i].getId());
                                                // Each reporttextview reference leads to the whole
                                                // stack that holds it, and every part in that stack
                                                // is checked by title.
                                                IViewPart[] viewStack = page.getViewStack(prt);
                                                if (vid.endsWith("reporttextview")) {
                                                    for (int j = 0; j < viewStack.length; j++) {
                                                        IViewPart prt2 = viewStack[j]; 
                                                        String title = prt2.getTitle();
                                                        // Greater than 0 rather than at least 0, because
                                                        // titles begin with the report id and the request
                                                        // number appears only later, as " (0042/".
                                                        if (title.indexOf(" (" + constants.decfmt2.format(new Integer(rptreqnum)) + "/") > 0) {
                                                            page.hideView(prt2);
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {}
                                         }
                                    
                                        viewer.setInput(null);
                                        getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ReportOptionsView"));                            
                                    }
                                    else {
                                        // The tree is rebuilt, the default selection is applied,
                                        // and then an explicit report number, if one was sent,
                                        // overrides that default.
                                        viewer.setInput(getReportsModel());
                                        setDefaultSelected();
                                        if (rptnum.length() > 0) {
                                            ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(rptnum));
                                            viewer.setSelection(new StructuredSelection(report),true);
                                        }
                                    }
                                } 
                                // The part name uses selobs rather than the reqnum from the event,
                                // so it reflects the observation the plug-in currently holds as
                                // selected.
                                setPartName(Messages.getString("ReportsView.View.Name.Reports") + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + ")");
                                // Clears the stored report selection, since the tree it referred
                                // to has just been replaced or emptied.
                                ApaPlugin.getDefault().getPreferenceStore().setValue("reportsViewSel","");
                            }
                        });
                    }  
                    else  {
                        // A newly loaded observation set makes every open report view stale, so
                        // all of them are disposed and the heap figures are logged.
                        if (event.getKey().equals("obsLoaded")) {
                            // Run asynchronously. Run in UI thread.
                            Display.getDefault().asyncExec(new Runnable() {
                                public void run() {
                                        disposeAllReports(); 
                                        String logstr = "obsloaded:  Heap Size "+ Runtime.getRuntime().totalMemory();
                                        System.out.println("ReportsView "+logstr);
                                        log.info(logstr);
                                        logstr = "obsloaded:  Heap Max Size "+ Runtime.getRuntime().maxMemory();
                                        System.out.println("ReportsView "+logstr);
                                        log.info(logstr);
                                }            
                            });
                         }
                        else {    
                            // reportObs holds a report id. The tree is rebuilt and collapsed, and
                            // then that report is selected and revealed, which expands only its
                            // own branch.
                            if (event.getKey().equals("reportObs")) {
                                if (ApaPlugin.getDefault().getPreferenceStore().getString("reportObs").length() > 0) {
                                    String reportobs = ApaPlugin.getDefault().getPreferenceStore().getString("reportObs");
                                    viewer.setInput(getReportsModel());
                                    viewer.collapseAll();
                                    ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(reportobs));
                                    viewer.setSelection(new StructuredSelection(report),true);
                                    setPartName(Messages.getString("ReportsView.View.Name.Reports") + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + ")");
                                    ApaPlugin.getDefault().getPreferenceStore().setValue("reportObs","");
                                }
                            }
                            else {    
                                // reportsRefresh is a boolean flag. refresh relabels the existing
                                // elements without rebuilding the model, and the flag is then set
                                // back to false.
                                if (event.getKey().equals("reportsRefresh")) {
                                  viewer.refresh();
                                  ApaPlugin.getDefault().getPreferenceStore().setValue("reportsRefresh",false);
                                }
                            }
                        }
                    }
                }
            }
          }
	};

	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		// A one-column grid holds the tree; the composite grabs horizontal space only, while the
		// tree inside it fills both directions.
		Composite composite = new Composite(parent, SWT.FILL);
		
		// define general grid containing the tree viewer
		GridLayout layout = new GridLayout(1, false);
		GridData gd4 = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		
		composite.setLayout(layout);
		composite.setLayoutData(gd4);
		
		Tree tree = new Tree(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		
		
		   GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		   tree.setLayoutData(gd);
		   
	       	   // define layout for the viewer
		TableLayout tableLayout = new TableLayout();
 		// The single column gets weight 100 and a minimum width of 750 pixels, and it needs the
 		// single TreeColumn created further down.
 		tableLayout.addColumnData(new ColumnWeightData(100,750));
 		tree.setLayout(tableLayout);
		// bind a tree viewer to the tree
		
		viewer = new TreeViewer(tree);
		// The model is built only when an observation is selected, because getReportsModel and the
		// file lookups it triggers read selobs.reqnum.
		if (ApaPlugin.getDefault().selobs != null) {
	 		reportsmodel = getReportsModel();
		} 
		// Level 2 expands the top-level category items and their children when input is set;
		// setDefaultSelected then collapses all but one.
		viewer.setAutoExpandLevel(2);

		new TreeColumn(tree, SWT.NONE);
		
		// Selecting an element records report selections, brings an already open text view for it
		// to the front or opens a new one, and shows the options view once a text view exists.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
	       	public void selectionChanged(SelectionChangedEvent event) {
	       		try {
	       		  boolean addreport = true;
	         	  // An empty selection yields null here; the resulting exception is caught at the
	         	  // end, and the event is ignored.
	         	  Object obj = ((IStructuredSelection) event.getSelection()).getFirstElement();
	        	  if (((ReportsModel)obj).getElementtype().equals("report"))
	        	    ApaPlugin.getDefault().getPreferenceStore().setValue("reportsViewSel",((ReportsModel)obj).reportid);
	        	  for (int i=0; i<getSite().getPage().getViewReferences().length;i++) {
	        		 // The expected title is report id, colon, two spaces, name, then the
	        		 // formatted request number and job name in parentheses; the comparison is
	        		 // exact, so this format must match the titles of the text views.
	        		 String reportTitle = ((ReportsModel) obj).reportid + ":  " + ((ReportsModel) obj).reportname + 
	        		                      " (" + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + "/" + ApaPlugin.getDefault().selobs.jobname + ")";
	        		 if (getSite().getPage().getViewReferences()[i].getTitle().equals(reportTitle)) {
		        	   IWorkbenchWindow win=PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		        	   IWorkbenchPage page = win.getActivePage();
		        	   page.bringToTop(getSite().getPage().getViewReferences()[i].getPart(false));
		        	   // A view with this title is already open, so it is only brought to the top
		        	   // and showTextReport is skipped.
		        	   addreport = false;
		        	   page = null;
		        	   break;
	                 }
	             }
	             if (((ReportsModel) obj).getElementtype().equals("report")) { 
	            	// The options view is opened later on the display thread, after showTextReport
	            	// below has run, so the check inside finds the text view it just opened.
	            	if (getSite().getPage().findView("com.lanvovik.apa.ReportOptionsView") == null ) {
	            	   // Run asynchronously. Run in UI thread.
	            	   	Display.getDefault().asyncExec(new Runnable() {
		            	  public void run() {
		            	      try {
		                  		   if (getSite().getPage().findView("com.lanvovik.apa.ReportTextView") != null) {
  	 									getSite().getPage().showView("com.lanvovik.apa.ReportOptionsView");
		                  		   }
		                  		 }
		           		    catch (Exception ex) {};
		            	  }
	            	   	});
	            	}
	            	if (addreport) {
	            	  showTextReport((ReportsModel)obj); 
	            	}
	        	   
	             }
	        	 obj = null;
	       		}
	       		catch (Exception ex) {}
	       	}
		});
		
		// listen to selections in other views
		drillDownAdapter = new DrillDownAdapter(viewer);
		// Selections in other views, such as the observations views, now reach selectionChanged.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().addSelectionListener(this);
		viewer.setContentProvider(new ReportsViewContentProvider());
		viewer.setLabelProvider(new ReportsViewLabelProvider());
		// A null model gives an empty tree; the content and label providers must be set before
		// this call.
		viewer.setInput(reportsmodel);
		
	    // setDefaultSelected reads the tree items, so it must run after setInput; makeActions must
	    // run before the menu and toolbar are filled, because those read the action fields.
	    setDefaultSelected();
		makeActions();
		hookContextMenu();                                        
		hookDoubleClickAction();
		contributeToActionBars();
		if (ApaPlugin.getDefault().selobs != null) {
 		  setPartName(Messages.getString("ReportsView.View.Name.Reports") + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + ")");
		}
		
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus(getViewSite());

	}
	
	/**
	 * A non-empty key from the connection extension takes precedence over the part's own property
	 * value.
	 */
	public String getPartProperty(String key) {
	    String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
	    if (partkey.length() > 0)
	        return partkey;
	    return super.getPartProperty(key);
	}
	
	/**
	 * Selects the top-level item whose text starts with the expandReport preference followed by a
	 * space and a dash, and collapses every other item. With expandReport B, an item reading B -
	 * Something is selected, and the last such match wins. When nothing matches, the first item is
	 * selected and expanded.
	 */
	private void setDefaultSelected() {
		boolean foundReport = false;
		TreeItem[] tvitems = viewer.getTree().getItems();
		for (int i = 0; i < tvitems.length; i++) {
			if (tvitems[i].getText().startsWith(ApaPlugin.getDefault().getPreferenceStore().getString("expandReport")+" -")) {
	    		viewer.setSelection(new StructuredSelection(tvitems[i].getData()));
	    		foundReport = true;
			}
			else {
				tvitems[i].setExpanded(false);
			}
		}
		if (tvitems.length > 0 & !foundReport) {
			viewer.setSelection(new StructuredSelection(tvitems[0].getData()));
			tvitems[0].setExpanded(true);
		}
		// Clears any pending focus request, since the default selection has replaced it.
		ApaPlugin.getDefault().getPreferenceStore().setValue("focusReport","");
	}
	
	private void hookContextMenu() {
		// setRemoveAllWhenShown rebuilds the menu each time it opens, so the download labels
		// always name the report selected at that moment.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ReportsView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other plug-ins add entries at the additions
		// separator.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(downloadAllReportsAction);
	}

	/**
	 * Download entries appear only for report elements under categories other than V and X, and
	 * only when the observation has a data set name; the category check reads the parent's
	 * reportid.
	 */
	private void fillContextMenu(IMenuManager manager) {
		ISelection selection = viewer.getSelection();
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		String reportCategory = ((ReportsModel)obj).parent.reportid;
		if (!((reportCategory.equals("V")) | reportCategory.equals("X"))) {
		   if ((ApaPlugin.getDefault().selobs.dsname.length() > 0) & ((ReportsModel)obj).elementtype.equals("report")) {          
               manager.add(downloadReportsAction);
               // Each label is the download message followed by the report id and a format suffix.
               downloadReportsAction.setText(Messages.getString("ReportsView.Action.Download") + 
                                             ((ReportsModel)obj).reportid + Messages.getString("ReportsView.Action.Report"));
               manager.add(downloadXmlAction);
   	           downloadXmlAction.setText(Messages.getString("ReportsView.Action.Download") + 
                                         ((ReportsModel)obj).reportid + Messages.getString("ReportsView.Action.Xml"));
               manager.add(downloadPdfAction);
   	           downloadPdfAction.setText(Messages.getString("ReportsView.Action.Download") + 
                                         ((ReportsModel)obj).reportid + Messages.getString("ReportsView.Action.Pdf"));
		   }
		}
		
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}
	
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(downloadAllReportsAction);
		manager.add(new Separator());
		manager.add(expandAllAction);
		manager.add(collapseAllAction);
		drillDownAdapter.addNavigationActions(manager);
	}

	/**
	 * A double-click runs the sticky notes action, which does nothing unless the clicked element
	 * is a report.
	 */
	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				stickyNotesAction.run();  
			}
		});
	}
	
	private void makeActions() {

		// The expand and collapse actions disable themselves and enable each other;
		// selectionChanged resets them to expand enabled and collapse disabled.
		expandAllAction = new Action() {
			public void run() {
				viewer.expandAll();
				collapseAllAction.setEnabled(true);
				expandAllAction.setEnabled(false);
			}
		};
	    expandAllAction.setText(Messages.getString("ReportsView.Action.ExpandAll"));
	    expandAllAction.setToolTipText(Messages.getString("ReportsView.Tooltip.ExpandAll"));
		expandAllAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/elcl16/expandall.gif"));
		expandAllAction.setDisabledImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/dlcl16/expandall.gif"));
		expandAllAction.setEnabled(true);

		collapseAllAction = new Action() {
			public void run() {
				viewer.collapseAll();
				expandAllAction.setEnabled(true);
				collapseAllAction.setEnabled(false);
			}
		};
	    collapseAllAction.setText(Messages.getString("ReportsView.Action.CollapseAll"));
	    collapseAllAction.setToolTipText(Messages.getString("ReportsView.Tooltip.CollapseAll"));
		collapseAllAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/elcl16/collapseall.gif"));
		collapseAllAction.setDisabledImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/dlcl16/collapseall.gif"));
		collapseAllAction.setEnabled(false);
	   
		   downloadReportsAction = new Action() {
				public void run() {
					// Any apaSource value that sorts before remote, ignoring case, only gets a
					// message that a remote connection is required; local, for example, sorts
					// before it, and remote itself passes.
					if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					    showMessage(Messages.getString("ReportsView.Action.DownloadXml"),
                                    Messages.getString("ReportsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
					}
					else {
						// The per-report download uses the PVML format and opens no save dialog.
						runReportsDownload("PVML");
					}
				}
			};
		   downloadReportsAction.setText(Messages.getString("ReportsView.Action.DownloadReports"));
		   downloadReportsAction.setToolTipText(Messages.getString("ReportsView.Action.DownloadReports"));
		   downloadReportsAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/msGreen.gif"));
		   
		   // Passing only the formatted request number, with no report id, asks ObservationReports
		   // for every report of the observation. The action stays disabled until selectionChanged
		   // enables it for an observation with a data set name.
		   downloadAllReportsAction = new Action() {
			    public void run() {
			    	ObservationsModel obs = ApaPlugin.getDefault().selobs;
			    	if  (obs.dsname.length() > 0) {
					   rptformat = "PVML";
   				       List<String> selreqnums = new ArrayList<String>();
				       selreqnums.add(constants.decfmt2.format(obs.reqnum));
				       ObservationReports obsrpts = new ObservationReports();
				       obsrpts.getObsReports(rptformat,selreqnums);
				       obsrpts = null;
			    	}
			    }
		   };
		   downloadAllReportsAction.setText(Messages.getString("ReportsView.Action.DownloadReports"));
		   downloadAllReportsAction.setToolTipText(Messages.getString("ReportsView.Action.DownloadReports"));
		   downloadAllReportsAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/msBlue.gif"));
		   downloadAllReportsAction.setEnabled(false);
		   
		   downloadXmlAction = new Action() {
			   public void run() {
					if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					    showMessage(Messages.getString("ReportsView.Action.DownloadXml"),
                        			Messages.getString("ReportsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
					}
                    else {
                        // XML and PDF downloads also need the feature check to pass; otherwise the
                        // compatibility message is shown instead.
                        if (!compat.chkFeatureV11_1_0_2( ))
               			    showMessage(Messages.getString("ReportsView.Action.DownloadXml"),compat.getMessageText());
					    else
					      runReportsDownload("XML");
                    }
			   }
		   };
		   downloadXmlAction.setText(Messages.getString("ReportsView.Action.DownloadXml"));
		   downloadXmlAction.setToolTipText(Messages.getString("ReportsView.Action.DownloadXml"));
		   downloadXmlAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/DownloadXml.gif"));
		   
		   downloadPdfAction = new Action() {
			   public void run() {
					if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					    showMessage(Messages.getString("ReportsView.Action.DownloadPdf"),
		        			        Messages.getString("ReportsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
					}
		            else { 
		                if (!compat.chkFeatureV11_1_0_2( ) )
		                    showMessage(Messages.getString("ReportsView.Action.DownloadPdf"),compat.getMessageText());
					    else    
					        runReportsDownload("PDF");
		            }
			   }
		   };
		   downloadPdfAction.setText(Messages.getString("ReportsView.Action.DownloadPdf"));
		   downloadPdfAction.setToolTipText(Messages.getString("ReportsView.Action.DownloadPdf"));
		   downloadPdfAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/DownloadPdf.gif"));
       
	   // Opens the notes dialog for the selected report. The dialog title uses the active stc
	   // value and the unformatted request number, unlike the text view titles.
	   stickyNotesAction = new Action() {
		   public void run() {
				ISelection selection = viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				if (((ReportsModel)obj).getElementtype().equals("report")) { 
				   ObservationsModel obs = ApaPlugin.getDefault().selobs;
				   String reqnumStr = constants.decfmt2.format(obs.reqnum);
				   String notesTitle = ((ReportsModel) obj).reportid + ": " + ((ReportsModel) obj).reportname + " (" + ApaPlugin.getDefault().activeStc + 
	     		                       "/" + obs.reqnum + "/" + obs.jobname + ")";
				   
				   // This is the folder in which getReportNodes looks for stickyNotes files.
				   // apaDataPath is joined to apaReports with no separator, so the path comes out
				   // right only when the stored value ends in one.
				   String reportPath = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath")+"apaReports" + File.separator + 
	   		                                    ApaPlugin.getDefault().activeStc+File.separator+obs.reqnum+File.separator+Platform.getNL()+ File.separator).getAbsolutePath()+File.separator;
				   StickyNotesDialog snd = new StickyNotesDialog(viewer.getControl().getShell());
				   snd.notesPath = reportPath;
				   snd.rpttitle = notesTitle;
				   snd.rptid = ((ReportsModel)obj).reportid;
				   snd.open();
				   snd = null;
				}
		   }
       };
	   stickyNotesAction.setText(Messages.getString("ReportTextView.Action.StickyNotes"));
	   stickyNotesAction.setToolTipText(Messages.getString("ReportTextView.Tooltip.StickyNotes"));
	   stickyNotesAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa","icons/stickyNote.gif"));
	   stickyNotesAction.setEnabled(true);
	}
	

	/**
	 * Acts only on selections from other parts. Because the bitwise | binds tighter than &&, the
	 * test reads non-empty and (ObservationsView or ObservationsSearchView).
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part != this)
		{
			if (!selection.isEmpty() && part.getSite().getId().endsWith("ObservationsView") | part.getSite().getId().endsWith("ObservationsSearchView")) { 
				// Only the observations view updates selobs here; for the search view, the selobs
				// that is already set is used.
				if (part.getSite().getId().endsWith("ObservationsView")) { 
					ApaPlugin.getDefault().selobs = (ObservationsModel)((IStructuredSelection) selection).getFirstElement();
				}
				int selreqnum = ApaPlugin.getDefault().selobs.reqnum;     
				// The tree is rebuilt only when the request number changes, so re-selecting the
				// same observation keeps the current tree and selection.
				if (curreqnum != selreqnum) {   
					curreqnum = selreqnum; 
					ObservationsModel obs = ApaPlugin.getDefault().selobs;
					selectionObservationsView(ApaPlugin.getDefault().selobs);
	                // reset button actions 
				    expandAllAction.setEnabled(true);
			        collapseAllAction.setEnabled(false);
			        downloadAllReportsAction.setEnabled(false);
			        if ((obs.dsname.length() > 0))
			            downloadAllReportsAction.setEnabled(true);
				}	
			}	
		}
		else {
		   selection.isEmpty();
		}
	}
	
	/**
	 * Rebuilds the tree for obs when it has reports, and prefers to select a report whose text
	 * view is already open for this request; otherwise it applies the default selection. Without
	 * reports, the tree is emptied and the options view is hidden.
	 */
	private void selectionObservationsView(ObservationsModel obs) {
		boolean rptfound = false;
		if (obs.reportsAvail) {
		    viewer.setInput(getReportsModel());
	        // Determine if any report views have focus. If found, skip setDefaultSelected
		    IWorkbenchPage page = reportsview.getSite().getPage(); 
	  	    int length = page.getViewReferences().length;
		    for(int i = page.getViewReferences().length-1; i >= 0; i--){
		        try {
			        String vid = page.getViewReferences()[i].getId().toLowerCase();              
	                IViewPart prt = page.findView(page.getViewReferences()[i].getId());
	                IViewPart[] viewStack = page.getViewStack(prt);
	                if (vid.endsWith("reporttextview")) {
	                   for (int j = 0; j < viewStack.length; j++) {
	                      IViewPart prt2 = viewStack[j]; 
	                      String title = prt2.getTitle();
	                      // Title A1:  Name (0042/JOB) yields 42. A title without this pattern
	                      // throws, and the catch below skips the rest of that reference.
	                      int focusreqnum = new Integer((title.substring(title.indexOf("(") + 1,title.indexOf("/",title.indexOf("(")))));
	                      if (focusreqnum != ApaPlugin.getDefault().selobs.reqnum.intValue())
	                    	  continue;
	                      else {
	                    	  String focusreport = title.substring(0, title.indexOf(":"));
	                    	  ReportsModel report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(focusreport));
	                    	  viewer.setSelection(new StructuredSelection(report),true);
                   	          // Selecting the report is followed by expanding its category and
                   	          // collapsing the others.
                   	          setExpandedSelection(focusreport);
	                    	  rptfound = true;
	                    	  break;
	                      }
	                   }
	                   // Leaves the outer loop too, so only the first matching text view decides
	                   // the selection.
	                   if (rptfound)
	                	   break;
                   }
		        } catch (Exception ex) {}
             }
		    if (!rptfound)
    	        setDefaultSelected();
	    }
	    else {
		  viewer.setInput(null);
		  getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ReportOptionsView"));
	    }
		setPartName(Messages.getString("ReportsView.View.Name.Reports") + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + ")");
		ApaPlugin.getDefault().getPreferenceStore().setValue("reportsViewSel","");

	}
	
	/**
	 * Expands each top-level item whose text starts with the report id's first character and
	 * collapses the rest; report B12 expands items beginning with B, and every category with that
	 * letter opens.
	 */
	private void setExpandedSelection(String focusreport) {
		TreeItem[] tvitems = viewer.getTree().getItems();
		for (int i = 0; i < tvitems.length; i++) {
			if (tvitems[i].getText().startsWith(focusreport.substring(0, 1))) { 
	    		tvitems[i].setExpanded(true);
			}
			else {
				tvitems[i].setExpanded(false);
			}
		}		
	}
	
	
	public void dispose() {
	      // Listeners are removed before the reports are disposed and super.dispose runs; the
	      // later hideView call may throw, and that exception is only printed.
	      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().removeSelectionListener(this);
	      IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");	
	      preferencesI.removePreferenceChangeListener(preferenceChangeListener);
	      IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	      workbenchWindow.removePerspectiveListener(perspectiveListener);
	      disposeAllReports();
	      super.dispose(); 
	      try {
		      getSite().getPage().hideView(this);
	      } catch (Exception ex) {
	    	  System.out.println("ReportsView dispose ex "+ex);
	      }
	       
	}
	
	public void disposeAllReports() {
	      // All report disposal is delegated to DisposeReportsAction, which is given this view.
	      DisposeReportsAction rpts = new DisposeReportsAction(this);
	      rpts.run();
	}
	
	
	/**
	 * Stores the report id and name on the plug-in instance, then opens a text view. The first one
	 * is the primary instance; after that, each report gets a secondary id of raw request number
	 * plus report id, such as 42A1, so showing the same report again reactivates its view.
	 * Exceptions are swallowed.
	 */
	private void showTextReport(ReportsModel obj) {
		        
		    	    String logstr = "showTextReport:  select item is "+ApaPlugin.getDefault().selobs.reqnum + " : " + obj.reportid + " - " + obj.reportname;
	                System.out.println("ReportsView "+logstr);
                    log.debug(logstr);
                    ApaPlugin.getDefault().rptid = obj.reportid;
		    	    ApaPlugin.getDefault().rptname = obj.reportname;
		            IWorkbenchWindow win=PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		            IWorkbenchPage page = win.getActivePage();
		            try {
		               if (getSite().getPage().findView("com.lanvovik.apa.ReportTextView") == null) {
		                page.showView("com.lanvovik.apa.ReportTextView");
		               } else {
		      	      	   String rptid = ApaPlugin.getDefault().selobs.reqnum+obj.reportid;
		      	           page.showView("com.lanvovik.apa.ReportTextView", rptid, IWorkbenchPage.VIEW_ACTIVATE);
		               }
		            }
		            catch (Exception ex) {
				         
		            }
	}
	
	private void showMessage(String message) {
		MessageDialog.openInformation(
				viewer.getControl().getShell(),
				"Sample View",
				message);
	}
	
	/**
	 * Information dialog parented on the tree's shell, used for the remote-connection and
	 * feature-check messages.
	 */
	private void showMessage(String title,String message) {
		MessageDialog.openInformation(
				viewer.getControl().getShell(),
				title,
				message);
	}
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	  
    private ReportsModel getReportsModel() {
	 	 // The root has a null parent and is never shown itself; its children are the category
	 	 // elements.
	 	 ReportsModel root = new ReportsModel(0,"","","","","","","",false, null);  
	 	 root.counter = 0;
	  	 // Both shared lists are replaced before the walk, and getReportNodes appends to them in
	  	 // lockstep; reports is wrapped as a synchronized list.
	  	 ApaPlugin.getDefault().reports = Collections.synchronizedList(new ArrayList<ReportsModel>());

		 ApaPlugin.getDefault().reportId = new ArrayList<String>();
		 // reportsdoc must already be loaded. Its first child is expected to be the element that
		 // holds the category elements.
		 Node firstNode = ApaPlugin.getDefault().reportsdoc.getFirstChild();
		 getCategoryNodes(firstNode, root);
		 ApaPlugin.getDefault().getPreferenceStore().setValue("reportsViewSel","");
		 try { 
		   // The options view is hidden because it refers to a report from the tree being
		   // replaced; a failure is logged and the rebuild continues.
		   getSite().getPage().hideView(getSite().getPage().findView("com.lanvovik.apa.ReportOptionsView"));
		 }
		 catch (Exception ex) {
			String logstr = "getReportsModel:  hide ReportOption View exception. "+ex;
       		System.out.println("ReportsView "+logstr);
       		log.error(logstr);
		 }
		 // The new root is published on the plug-in before being returned to the viewer.
		 ApaPlugin.getDefault().setReportsModel(root);
	     return root;
   }
    
    // Gets the top level or category nodes 
    private void getCategoryNodes(Node node, ReportsModel root) {
    	ReportsModel parent = root;
		// Make child node list collection
	    NodeList childNodes = node.getChildNodes();
	    for (int i = 0; i < childNodes.getLength(); i++) {
	    	Node item = childNodes.item(i);
	    	String nodeName = item.getNodeName();
	    	String nodeValue = item.getNodeValue();
	    	if (nodeName.equals("category")) {
		    	getReportNodes(item, parent); 
	    	}
	    }
    	
    }
        
    // Gets the report specific attributes/child elements
     private void getReportNodes(Node node, ReportsModel root) {
     	ReportsModel parent = root;
     	ReportsModel mother;
     	boolean addparent = true;
     	// Make child node list collection
 	    NodeList childNodes = node.getChildNodes();
 	    for (int ii = 0; ii < childNodes.getLength(); ii++) {
 	    	Node item = childNodes.item(ii);
 	    	String nodeName = item.getNodeName();
 	    	if (nodeName.equals("report")) {
	            NamedNodeMap atrs = item.getAttributes();
	            String rptid=atrs.item(0).getNodeValue();
	            String rptname = atrs.item(1).getNodeValue();	
	            // Report option values come from the options file when it exists, and otherwise
	            // from the preference store keyed by report id.
	            String optionprefs = getOptionPrefs(rptid);        // Get report option values	            
	            String lcoptionprefs = optionprefs.toLowerCase();  // Lower case for checks
	            String sortoptions = "";
	            String sortlabels = "";
	            String optionslabels = getReportOptions(item,"optionslabels");     // Get option values and labels from XML
	            // Drops the trailing comma that getReportOptions leaves after each value|label
	            // pair.
	            if (optionslabels.length() > 0)
	               optionslabels = optionslabels.substring(0,optionslabels.length()-1); // remove trailing comma
                // Sort options and labels are read only when the saved option values mention
                // sequence, in any case.
                if (lcoptionprefs.indexOf("sequence") >= 0) {
	               sortoptions = getReportOptions(item,"sortoptions");            
	               sortlabels = getReportOptions(item,"sortlabels");
                }

	            boolean stickyNotes = false;
	            File notesFile = new File(new StringBuilder(
	            							String.valueOf(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath")))
	            							.append("apaReports").append(File.separator).append(ApaPlugin.getDefault().activeStc)
	            							.append(File.separator).append(ApaPlugin.getDefault().selobs.reqnum)
	            							.append(File.separator).append(Platform.getNL()).append(File.separator)
	            							.append(rptid).append("-stickyNotes.txt")
	            							.toString());
	   		    if (notesFile.exists()) 
		           stickyNotes = true;
	            
	            File file = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), 
	            		new StringBuilder("apaReports").append(File.separator).append(ApaPlugin.getDefault().activeStc)
	            		.append(File.separator).append(ApaPlugin.getDefault().selobs.reqnum)
	            		.append(File.separator).append(Platform.getNL()).append(File.separator)
	            		.append(rptid).append("-base.txt")
	            		.toString());

	 	   	    if (file.exists()) { 
	 	   	    	if (addparent) {
		                atrs = node.getAttributes();
	                    String parentrptid=atrs.item(1).getNodeValue();
	                    // A category's option values come only from the preference store, keyed by
	                    // its id; unlike reports, no options file is read.
	                    String parentoptionprefs = ApaPlugin.getDefault().getPreferenceStore().getString(parentrptid);        // Get report option values
	            		mother = new ReportsModel(nodecnt,node.getNodeName(),atrs.item(1).getNodeValue(),atrs.item(0).getNodeValue(),parentoptionprefs,"","","",stickyNotes,parent); 
	            	    parent.child.add(mother);
	            	    // From here on, the remaining reports of this category nest under the new
	            	    // category element rather than under the root.
	            	    parent = mother;
	            	    nodecnt++;
	            	    addparent = false;
	       	            // Every element goes into reports and its id into reportId at the same
	       	            // position, which the reportId.indexOf lookups throughout the view rely
	       	            // on.
	       	            ApaPlugin.getDefault().reports.add(mother);
	    	            ApaPlugin.getDefault().reportId.add(parentrptid);
					}
	 	   	    	mother = new ReportsModel(nodecnt, nodeName, rptid, rptname, optionprefs, 
	 	                                          optionslabels, sortoptions, sortlabels, stickyNotes, parent); 
	 	   	        parent.child.add(mother);
	            	nodecnt++;
	 	            ApaPlugin.getDefault().reports.add(mother);
	 	            ApaPlugin.getDefault().reportId.add(rptid);

		            // A category is marked as having notes when any of its shown reports has a
		            // stickyNotes file.
		            if (stickyNotes) 
			           parent.stickyNotes = true;
	            }
 	    	} 
	    }
     	
     }
	 
	 /**
	  * For optionslabels, every reportOption child contributes value|label followed by a comma, so
	  * options sequence/Sort and detail/Detail give sequence|Sort,detail|Detail, and the caller
	  * trims the comma. For sortoptions, the option valued sequence must carry a sort attribute;
	  * for sortlabels it need not. In both cases getOptionValue supplies the result, and with
	  * several sequence options the last one wins.
	  */
	 private String getReportOptions(Node node, String req) {
		 String options = "";
		 String nodeName;
		 String val = "";
		 NodeList childNodes = node.getChildNodes();
		 for (int ii = 0; ii < childNodes.getLength(); ii++) {
		    // Reassigning node does not disturb the loop, because childNodes was taken from the
		    // original node before the loop began.
		    node = childNodes.item(ii);
 	        nodeName = node.getNodeName();
		    
		    if (nodeName.equals("reportOption")) {
			     NamedNodeMap atrs = node.getAttributes();
			     Node valatr = atrs.getNamedItem("value");
			     Node labelatr = atrs.getNamedItem("label");
			     Node sortatr = atrs.getNamedItem("sort");
			     if (req.equalsIgnoreCase("optionslabels")) {
   		           val += valatr.getNodeValue()+"|"+labelatr.getNodeValue()+",";
			     }
			     else {
			       if (valatr.getNodeValue().equalsIgnoreCase("sequence")) {
			    	    if (req.equalsIgnoreCase("sortoptions")& sortatr != null) {
			    	    	val = getOptionValue(node,req);
			    	        options += val+",";
			    	    }
			    	    else {
			    	        if (req.equalsIgnoreCase("sortlabels")) {
			    	    	   val = getOptionValue(node,req);
			    	    	   options += val+",";
			    	    	   
			    	    	}
			    	    }
			       }
			     }
		    }
		 }
		 return val;
		 
	 }
	 
	 /**
	  * Returns the first line of rptid-options.txt, read as UTF-8, when the file exists; an empty
	  * file or an IOException yields an empty string. When there is no file, it falls back to the
	  * preference keyed by the report id.
	  */
	 private String getOptionPrefs(String rptid) {
		 String optionprefs = "";

		 File optionsFile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), 
        		   new StringBuilder("apaReports").append(File.separator).append(ApaPlugin.getDefault().activeStc)
        		   .append(File.separator).append(ApaPlugin.getDefault().selobs.reqnum)
        		   .append(File.separator).append(Platform.getNL()).append(File.separator)
        		   .append(rptid).append("-options.txt")
        		   .toString());    

	 	   	 if (optionsFile.exists()) {
        		     BufferedReader rdoptions = null;
 			         try {
 			    		 rdoptions = new BufferedReader(new InputStreamReader(new FileInputStream(optionsFile.getAbsolutePath()), "UTF-8"));
 			    		 optionprefs = rdoptions.readLine();   // should be only one line - the prefs
 			    		 if (optionprefs == null)
 			    			optionprefs="";  
 			    		 rdoptions.close();
 			    		 optionsFile = null;
 			        } catch (IOException e) {}
	 	   	    }
	 	   	else {        		 
	          optionprefs = ApaPlugin.getDefault().getPreferenceStore().getString(rptid);
            }
	 	   	  
	 	   	 return optionprefs;

	 }
	 
	 /**
	  * Joins the optionValue children of one option, separated by commas. For sortoptions, each
	  * child gives value|label|default|sorthdrpi|sortbodypi, and each of these attributes must be
	  * present; otherwise each child gives value|label, as in date|Date,name|Name.
	  */
	 private String getOptionValue(Node node, String req) {
		 String vals = "";
		 NodeList childNodes = node.getChildNodes();
		 for (int ii = 0; ii < childNodes.getLength(); ii++) {
		    node = childNodes.item(ii);
 	        String nodeName = node.getNodeName();
		    
		    if (nodeName.equals("optionValue")) {
			     NamedNodeMap atrs = node.getAttributes();
			     Node valatr = atrs.getNamedItem("value");
			     Node labelatr = atrs.getNamedItem("label");
			     if (req.equalsIgnoreCase("sortoptions")) {
			    	 Node dfltatr = atrs.getNamedItem("default");
   			         Node hdrcolatr = atrs.getNamedItem("sorthdrpi");
				     Node bodycolatr = atrs.getNamedItem("sortbodypi");
				     vals+=valatr.getNodeValue()+"|"+labelatr.getNodeValue()+"|"+dfltatr.getNodeValue()+"|"+
			               hdrcolatr.getNodeValue()+"|"+bodycolatr.getNodeValue()+",";
				 }
			     else {
		             vals+=valatr.getNodeValue()+"|"+labelatr.getNodeValue()+",";
			     }
		    }
		 }
		 if (vals.length() > 0)
		     vals = vals.substring(0,vals.length()-1); // remove trailing comma
		 
		 return vals;

	 }
	 
	 
	 // True when reports are not available and the observation has a data set name
	 private boolean chkDownloadReports(ObservationsModel obs) {
		 boolean downloadreports = false;
		 
		 if (!obs.getReportsAvail() & obs.dsname.length() > 0)
			 downloadreports = true;
		 return downloadreports;
	 }
	 
	 
	 
	 /**
	  * Downloads the first selected report of the current observation under the key reqnum,rptid,
	  * for example 0042,A1. XML and PDF first ask where to save the file and stop if the user
	  * cancels; PVML passes an empty list of file names.
	  */
	 private void runReportsDownload(String rptformat) {
	     ObservationsModel obs = ApaPlugin.getDefault().selobs;
	     if (obs.dsname.length() > 0) {
		  	 List<String> selreqnums = new ArrayList<String>();
	  		 List<String> saveReportFnames = new ArrayList<String>();
	  		 File fname = null;
	  		 String rptid = "";
	  		 // A report must be selected; the context menu offers these actions only while a
	  		 // report element is selected.
	  		 TreeItem[] selections = viewer.getTree().getSelection();
	     	 ReportsModel rpt = (ReportsModel)selections[0].getData();
	     	 rptid = rpt.reportid;
	  		      String sreqnum = constants.decfmt2.format(obs.reqnum);
	        	      if (rptformat.equals("XML") | rptformat.equals("PDF")) {
	        		      fname = getSaveReportFile(sreqnum,rptid,rptformat);
	        		      if (fname != null) {
	        		    	 saveReportFnames.add(fname.getPath());
	        		    	 selreqnums.add(sreqnum+","+rptid);
	        		         ObservationReports obsrpts = new ObservationReports();
	        		         obsrpts.saveReportFnames = saveReportFnames;
	        		         obsrpts.getObsReports(rptformat,selreqnums);
	        		         obsrpts = null;
	        		      }
	        	      } else {
	        		      selreqnums.add(sreqnum+","+rptid);
	        		      ObservationReports obsrpts = new ObservationReports();
	        		      obsrpts.saveReportFnames = saveReportFnames;
	        		      obsrpts.getObsReports(rptformat,selreqnums);
	        		      obsrpts = null;
	        	      }
	      }
	 }
	 
	 /**
	  * Asks for a save location until the user picks a new file, confirms replacing an existing
	  * one, or cancels, and returns null on cancel. The suggested name is
	  * APA_stc_reqnum_rptid.format, such as APA_S1_0042_A1.PDF, and #rptformat in the dialog title
	  * is replaced by the upper-case format.
	  */
	 private File getSaveReportFile(String sreqnum, String rptid, String rptformat) {

		 Shell shell = viewer.getControl().getShell();
         boolean runSaveDialog = true;
         String titleText = Messages.getString("ReportsView.Dialog.Text.SaveReport");
		  titleText = titleText.replace("#rptformat",rptformat.toUpperCase());
		  String filename = new StringBuilder("APA_")
		     .append(ApaPlugin.getDefault().activeStc).append("_")
		     .append(sreqnum).append("_")
		     .append(rptid).append(".")
		     .append(rptformat).toString();
		  File file = null;
		  FileDialog dialog = null;
		  while (runSaveDialog) {
		      // create a new FileDialog to get the file location from the user
		      dialog = new FileDialog(shell, SWT.SAVE);
		
		      // add 2 filter names and extensions to the FileDialog
		      dialog.setFilterNames(new String[] {
		    		  new StringBuilder(String.valueOf(rptformat.toUpperCase()))
		    		  .append(" Documents (*.").append(rptformat)
		    		  .append(")").toString(), "All Files (*.*)" });  
		      dialog.setFilterExtensions(new String[] {
		    		  new StringBuilder("*.")
		    		  .append(rptformat).toString(), "*.*" });
		
		      dialog.setFilterPath(ApaPlugin.getDefault().getPreferenceStore().getString("saveReportPath"));
		      dialog.setFileName(filename);
		
		      dialog.setText(titleText);
		
		      // open returns null when cancelled. Otherwise the chosen path becomes the suggested
		      // name if the user refuses to replace it and is prompted again.
		      filename = dialog.open();
		
		      if (filename != null) {
		           file = new File(filename);
		           if (file.exists()) {
		                if (MessageDialog.openConfirm(shell, Messages.getString("ReportsView.ConfirmDialog.ConfirmTitle.ReplaceFile"), Messages.getString("ReportsView.ConfirmDialog.ConfirmMessage.Replace") + filename + "?")) {
		                     // Replace file
		                     runSaveDialog = false;
		               } else {
		                     // Reprompt for file
		                     file = null;
		                     dialog = null;
		               }
		          } else {
		                runSaveDialog = false;
		          }
		     } else {
		          // Cancelled report
		          runSaveDialog = false;
		     }
		      
		 }
		 // dialog is non-null here, because every exit from the loop follows an iteration that
		 // created it. The folder is remembered for the next save, even after a cancel.
		 ApaPlugin.getDefault().getPreferenceStore().setValue("saveReportPath", dialog.getFilterPath());
		 dialog = null;
		 return file;
	   
	}

}
