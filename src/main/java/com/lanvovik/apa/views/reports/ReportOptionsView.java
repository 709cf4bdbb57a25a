/*
 * Shows the name and value options of the report held in the "reportsViewSel" preference as a
 * two-column table, lets the user edit them, and downloads that report for the selected
 * observation. A preference listener on the plugin's instance node reloads the table whenever that
 * key changes to a non-empty value. The reload, loadOptionPreferences, sets the shared fields
 * rptid, report, reportCategory and optionprefs, which the menus, the editor and the downloads
 * then read. Edits go through OptionEditorDialog and are written back into the report model.
 * Downloads send a "reqnum,rptid" request to ObservationReports, and for XML and PDF they first
 * ask for a target file.
 */
package com.lanvovik.apa.views.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.dialogs.reports.OptionEditorDialog;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.VersionCompatibility;
import com.lanvovik.apa.models.ObservationsModel;
import com.lanvovik.apa.models.ReportsModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ReportOptionsView extends ViewPart implements ISelectionListener {

	//Logging variables
	private Logger log = Logger.getLogger(getClass());

	public static final String ID =
		"com.lanvovik.apa.ReportOptionsView";

	private Constants constants = new Constants();
	private VersionCompatibility compat = new VersionCompatibility();

	private TableViewer table;

	/**
	 * Comma-separated "id=value" pairs copied from the selected report's optionprefs. The table
	 * shows them with labels in place of ids.
	 */
	public String optionprefs="";
	String rptid = "";
	String reportCategory = "";
	ReportsModel report;

	/**
	 * The regex "[|]" matches a literal pipe, so each label entry is read as "value|label".
	 */
	String styleDelimiter1 = "[|]";
	Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);
	
	private Action editOptionAction;
	private Action downloadReportAction;
	private Action downloadXmlAction;
	private Action downloadPdfAction;

	
	/**
	 * Preference events can arrive off the UI thread, so the reload is posted with asyncExec. A
	 * change to an empty selection leaves the table as it is.
	 */
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener= new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (event.getKey().equals("reportsViewSel") && ApaPlugin.getDefault().getPreferenceStore().getString("reportsViewSel").length()>0){
			// call option report table on UI thread
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					loadOptionPreferences();
				}					
			});
		}
	}
};
	/**
	 * The listener is added to the same instance node that dispose removes it from, so it stays
	 * registered for the life of the view.
	 */
	public ReportOptionsView() {

		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");		
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
	}
	
	public void init(IViewSite site) throws PartInitException
	{
		super.init(site);
		// The connection listener is created before any controls exist. createPartControl later
		// sets the connection indicator through the same extension.
		ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		table = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		
		table.getTable().setHeaderVisible(true);
		table.getTable().setLinesVisible(true);
		
		//Set the table layout data
		table.getTable().setLayoutData(gd);
		// A click on empty space clears the selection. A double click edits the first selected
		// row. The table shows labels, so the row's label is converted back to its option id, and
		// for "sequence" the shown sort label is converted back to its stored value.
		table.getTable().addMouseListener(new MouseAdapter() 
		{
			public void mouseDown(MouseEvent e) 
			{
				// Clear selected rows on Control - left button click on white space
				if (table.getTable().getItem(new Point(e.x, e.y)) == null)
				{
					table.getTable().deselectAll();
				}
			}
			public void mouseDoubleClick(MouseEvent e) {
				// Reports in categories "V" and "X" are not editable from this view.
				if (!(reportCategory.equals("V") | reportCategory.equals("X"))){ 
					TableItem[] items = table.getTable().getSelection();		
					if (items.length>0){
						//translate the label names for the option name and the option value
						String opt = getOptionLabel("getvalue",items[0].getText(0));
						String val = items[0].getText(1);
						if (opt.equalsIgnoreCase("sequence")) val = getSortLabel("getvalue",val);
						editOption(opt,val);
					}
				}
			}
		});
		//set up the columns in the report output table
		TableColumn column = new TableColumn(table.getTable(), SWT.LEFT);
		column.setWidth(100);
		column.setToolTipText(Messages.getString(
		"ReportOptionsView.OptionsColumn.Tooltip.Option"));
		column.setText(Messages.getString(
		"ReportOptionsView.OptionsColumn.Option"));

		column = new TableColumn(table.getTable(), SWT.LEFT);
		column.setWidth(170);
		column.setToolTipText(Messages.getString(
			"ReportOptionsView.OptionsColumn.Tooltip.Value"));
		column.setText(Messages.getString(
			"ReportOptionsView.OptionsColumn.Value"));

		
		// Options are loaded only when a report is selected. Any exception during loading is taken
		// to mean no usable report: the user is told so, and the view disposes itself and hides
		// from the active page.
		try{
			if (ApaPlugin.getDefault().getPreferenceStore().getString("reportsViewSel").length()>0) loadOptionPreferences();
		}catch (Exception e1){
			showMessage(Platform.getResourceString(ApaPlugin.getDefault().getBundle(), "%view.name.ReportOptionsView"),
				Messages.getString("ReportOptionsView.MessageDialog.InfoMessage.NoReportSelected"));
			dispose();
			IWorkbenchWindow workbenchWindow = 
				PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = workbenchWindow.getActivePage();

			page.hideView(this);
		}
		makeActions();
		hookContextMenu();
		//set the APA connection indicator on the view
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus(getViewSite());
	}

	/**
	 * The connection extension can answer some part property keys. An empty string means it has no
	 * value, and the default lookup is used.
	 */
	@Override
	public String getPartProperty(String key) {
		String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
		if (partkey.length()>0) return partkey;
		return super.getPartProperty(key);
	}
	
	/**
	 * All three download actions need the "apaSource" preference to sort at or after "remote",
	 * ignoring case; for example "local" sorts before it and only gets the message. XML and PDF
	 * also need the compatibility check to pass, otherwise its message text is shown. The report
	 * action requests the "PVML" format.
	 */
	private void makeActions() {

		editOptionAction = new Action() {
			public void run() {
				TableItem[] items = table.getTable().getSelection();
				if (items.length>0){
					String opt = getOptionLabel("getvalue",items[0].getText(0));
					String val = items[0].getText(1);
					if (opt.equalsIgnoreCase("sequence")) val = getSortLabel("getvalue",val);
					editOption(opt,val);
				}
				
			}
		};
		editOptionAction.setText(Messages.getString(
		"ReportOptionsView.Action.EditOption"));
		editOptionAction.setToolTipText(Messages.getString(
		"ReportOptionsView.Tooltip.EditOption"));
			editOptionAction.setEnabled(true);

		downloadReportAction = new Action() {
			public void run() {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					showMessage(Messages.getString("ReportOptionsView.Action.DownloadXml"),
					Messages.getString("ReportOptionsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
				} else {
					runReportsDownload("PVML");
				}
			}
		};
		downloadReportAction.setText(Messages.getString(
		"ReportOptionsView.Action.DownloadReport"));
		downloadReportAction.setToolTipText(Messages.getString(
			"ReportOptionsView.Tooltip.DownloadReport"));
		downloadReportAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa",
				"icons/msGreen.gif"));

		downloadXmlAction = new Action() {
			public void run() {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					showMessage(Messages.getString("ReportOptionsView.Action.DownloadXml"),
					Messages.getString("ReportOptionsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
				} else if (!(compat.chkFeatureV11_1_0_2())) {
					showMessage(Messages.getString("ReportOptionsView.Action.DownloadXml"),
					compat.getMessageText());
				} else {
					runReportsDownload("XML");
				}
			}
		};
		downloadXmlAction.setText(Messages.getString(
		"ReportOptionsView.Action.DownloadXml"));
		downloadXmlAction.setToolTipText(Messages.getString(
			"ReportOptionsView.Action.DownloadXml"));
		downloadXmlAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa",
				"icons/DownloadXml.gif"));

		downloadPdfAction = new Action() {
			public void run() {
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) {
					showMessage(Messages.getString("ReportOptionsView.Action.DownloadPdf"),
					Messages.getString("ReportOptionsView.MessageDialog.InfoMessage.RemoteConnectionReqd"));
				} else if (!(compat.chkFeatureV11_1_0_2())) {
					showMessage(Messages.getString("ReportOptionsView.Action.DownloadPdf"),
					compat.getMessageText());
				} else {
					runReportsDownload("PDF");
				}
			}
		};
		downloadPdfAction.setText(Messages.getString(
		"ReportOptionsView.Action.DownloadPdf"));
		downloadPdfAction.setToolTipText(Messages.getString(
		"ReportOptionsView.Action.DownloadPdf"));
		downloadPdfAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa",
				"icons/DownloadPdf.gif"));
		
		}

	/**
	 * Because of setRemoveAllWhenShown, the menu is emptied and rebuilt by fillContextMenu each
	 * time it opens, so its entries follow the current report and observation. Registering it with
	 * the site lets other contributions attach to it.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(table.getControl());
		table.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, table);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		if (!(reportCategory.equals("V") | reportCategory.equals("X"))){ 
			//Only add download actions if an observation is selected.
			if (ApaPlugin.getDefault().selobs.dsname.length()>0) {
				manager.add(downloadReportAction);
				manager.add(downloadXmlAction);
				manager.add(downloadPdfAction);
			}
		}
	}

	/**
	 * Edit is offered only when the report has options. Downloads are offered only when an
	 * observation is selected (non-empty dsname). Their labels embed rptid between the "Download"
	 * prefix and the format suffix.
	 */
	private void fillContextMenu(IMenuManager manager) {
		// Without a selected report there is nothing to edit or download.
		if (report != null && !(reportCategory.equals("V") | reportCategory.equals("X"))){ 
			if (report.optionprefs.length()>0)manager.add(editOptionAction);
			if (ApaPlugin.getDefault().selobs.dsname.length()>0) {
				manager.add(new Separator());
				manager.add(downloadReportAction);
				downloadReportAction.setText(
				Messages.getString(
				"ReportOptionsView.Action.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Action.Report"));
				downloadReportAction.setToolTipText(
				Messages.getString(
				"ReportOptionsView.Tooltip.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Tooltip.Report"));
				manager.add(downloadXmlAction);
				downloadXmlAction.setText(
				Messages.getString(
				"ReportOptionsView.Action.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Action.Xml"));
				downloadXmlAction.setToolTipText(
				Messages.getString(
				"ReportOptionsView.Tooltip.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Action.Xml"));
				manager.add(downloadPdfAction);
				downloadPdfAction.setText(
				Messages.getString(
				"ReportOptionsView.Action.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Action.Pdf"));
				downloadPdfAction.setToolTipText(
				Messages.getString(
				"ReportOptionsView.Tooltip.Download")
				+ rptid
				+ Messages.getString(
				"ReportOptionsView.Action.Pdf"));
		}
		}
		// "additions" is the standard slot where contributions registered through
		// registerContextMenu are placed.
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
	}

/**
 * The editor reopens in a loop. OK writes the working options into the report model, reloads the
 * table and reselects the edited option by its label. Cancel ends without writing. Any other
 * return code means the user moved to another option: the working options are carried over, the
 * row for nextoptid is selected, and the dialog reopens on nextoptid and nextoptval, with nothing
 * written to the model until OK. The local optionprefs hides the field of the same name.
 */
private void editOption(String optid, String optval){

	boolean exitedit = false;
	String selrptid = rptid;
	String seloptid = optid;
	String seloptval = optval;
	String optionprefs = "";
		optionprefs = this.optionprefs;
	OptionEditorDialog editopt;
	// keep reopening the editor while the user navigates between options
	while (!(exitedit)){
		editopt = new OptionEditorDialog(table.getTable().getShell());
		// doc is a static field of the dialog, so it is assigned again before every open.
		OptionEditorDialog.doc = ApaPlugin.getDefault().reportsdoc;
		editopt.rptid = selrptid;
		editopt.optid = seloptid;
		editopt.optval = seloptval;
		editopt.options = optionprefs;
		editopt.optionslabels = report.optionslabels;
		
		int editoptrc = editopt.open();

		if (editoptrc==Dialog.OK){
			optionprefs = editopt.options;
			report.optionprefs = optionprefs;
			loadOptionPreferences();
			setOptionSelected(getOptionLabel("getlabel",editopt.optid));
			exitedit = true;
		}else if (editoptrc==Dialog.CANCEL){
			exitedit = true;
		}else{
			optionprefs = editopt.options;
			seloptid = editopt.nextoptid;
			seloptval = editopt.nextoptval;
			setOptionSelected(getOptionLabel("getlabel",seloptid));
			editopt = null;
		}
	}
	editopt = null;
}

	public void setFocus() {
	}

	/**
	 * Removes both listeners this view registered: the selection listener, and the preference
	 * listener on the same node the constructor used.
	 */
	public void dispose() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow()
		.getSelectionService().removeSelectionListener(this);
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");		
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);
		super.dispose();
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part != this) {if (selection.isEmpty()){}}
	}
	
	/**
	 * Column 0 holds display labels, so callers convert an option id with
	 * getOptionLabel("getlabel", ...) first. Only the first matching row is selected; if no row
	 * matches, the selection is left unchanged.
	 */
	private void setOptionSelected(String optid){
		TableItem[] items = table.getTable().getItems();
		for (int i=0; i<items.length;i++) {
			if (items[i].getText(0).equals(optid)){
				table.getTable().setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the table from the selected report. For example, "sequence=A,title=X" gives two
	 * rows. Each entry is split at its first "=", the id is turned into its label, and a
	 * "sequence" value is turned into its sort label. Empty entries, such as the one from an empty
	 * optionprefs, add no row.
	 */
	private void loadOptionPreferences(){
		String enopt = "";
		String opt = "";
		String val = "";
		
		rptid = ApaPlugin.getDefault().getPreferenceStore().getString("reportsViewSel");
		if (rptid.length()>0){
			// reportId and reports are used as parallel lists: the position of rptid in one picks
			// the model from the other.
			report = ApaPlugin.getDefault().reports.get(ApaPlugin.getDefault().reportId.indexOf(rptid));
			reportCategory = report.parent.reportid;
			optionprefs = report.optionprefs;
		}
		String[] options = optionprefs.split(",");
		try{
			if (!(table.getTable().isDisposed())){
				// Redraw is turned off while rows are removed and re-added, so the table is not
				// repainted once per row.
				table.getTable().setRedraw(false);
				table.getTable().removeAll();
				if (options.length > 0){
					for (int i=0; i< options.length; i++){
						if(options[i].length()>0) {
							enopt = options[i].substring(0,options[i].indexOf("="));
							opt = getOptionLabel("getlabel",enopt);
							val = options[i].substring(options[i].indexOf("=")+1,options[i].length());
							if (enopt.equalsIgnoreCase("sequence")) val = getSortLabel("getlabel",val);
							TableItem tableItem = new TableItem(table.getTable(), SWT.NONE);
								tableItem.setText(0,opt);
								tableItem.setText(1,val);
						}
					}
				}else {
					table = null;
				}
				table.getTable().setRedraw(true);
			}

		}catch (Exception e){
		}
		// The view title becomes the report id followed by the localized "options" suffix.
		setPartName(rptid + Messages.getString("ReportOptionsView.View.Name.Options"));
	}
	
	/**
	 * optionslabels is a comma list of "id|label" pairs. "getlabel" maps an id to its label, and
	 * any other request maps a label back to its id. With no match, the input is returned
	 * unchanged. For example, with "sort|Sort order", getlabel("sort") gives "Sort order", and the
	 * reverse gives "sort". Splitting with limit -1 keeps an empty label, as in "id|".
	 */
	private String getOptionLabel(String req, String val){
		
		String optionlabel = val;
		String[] optionslabels = report.optionslabels.split(",");
		for (int i=0; i<optionslabels.length; i++){
			String[] optionslabel = styleDelimiterPattern.split(optionslabels[i],-1);

			if (req.equals("getlabel")){
				if (val.equals(optionslabel[0])) return optionslabel[1];
			}else{
				if (val.equals(optionslabel[1])) return optionslabel[0];
			}
		}
		return optionlabel;
	}
	/**
	 * Same two-way lookup as getOptionLabel, but over the report's sortlabels. It is used only for
	 * the value of the "sequence" option.
	 */
	private String getSortLabel(String req, String val){
		
		String sortlabel = val;
		String[] sorts = report.sortlabels.split(",");
		for (int i=0; i<sorts.length; i++){
			String[] sortoptions = styleDelimiterPattern.split(sorts[i],-1);

			if (req.equals("getlabel")){
				if (val.equals(sortoptions[0])) return sortoptions[1];
			}else{
				if (val.equals(sortoptions[1])) return sortoptions[0];
			}
		}
		return sortlabel;
	}
	
	private void showMessage(String title, String message) {
		MessageDialog.openInformation(table.getTable().getShell(), title,
			message);
	}

	/**
	 * Does nothing when no observation is selected. The request number is formatted with decfmt2
	 * and sent as "reqnum,rptid". XML and PDF need a chosen file, and a cancelled save dialog
	 * skips the download. PVML is requested with an empty file name list.
	 */
	private void runReportsDownload(String rptformat) {

		ObservationsModel obs = ApaPlugin.getDefault().selobs; 
			if (obs.dsname.length()>0) {
	    		List<String> selreqnums = new ArrayList<String>();
	    		List<String> saveReportFnames = new ArrayList<String>();
				File fname = null;
	    		String sreqnum = constants.decfmt2.format(obs.reqnum);
		    	if (rptformat.equals("XML") | rptformat.equals("PDF")) {					
					fname = getSaveReportFile(sreqnum, rptid, rptformat);

					if (fname != null) {
						saveReportFnames.add(fname.getPath());
						selreqnums.add(sreqnum + "," + rptid);
						ObservationReports obsrpts = new ObservationReports();
						obsrpts.saveReportFnames = saveReportFnames;
						obsrpts.getObsReports(rptformat, selreqnums);   
						obsrpts=null;
					}
				} else {
					selreqnums.add(sreqnum + "," + rptid);
					ObservationReports obsrpts = new ObservationReports();
					obsrpts.saveReportFnames = saveReportFnames;
					obsrpts.getObsReports(rptformat, selreqnums);
					obsrpts=null;
				}
			}
	}
	/**
	 * The default name is "APA_", activeStc, reqnum and rptid joined by "_", with the format as
	 * the extension. For "PDF" the extension is ".PDF" and the filter is "*.PDF". The dialog
	 * repeats until the user cancels (null is returned), picks a file that does not exist, or
	 * confirms replacing an existing one.
	 */
	private File getSaveReportFile(String sreqnum, String rptid, String rptformat) {

		Shell shell = table.getTable().getShell();
		boolean runSaveDialog = true;
		
		String titleText = Messages.getString(
		"ReportOptionsView.Dialog.Text.SaveReport");
		titleText = titleText.replace("#rptformat", rptformat.toUpperCase());
		
		String filename = "APA_" + ApaPlugin.getDefault().activeStc + "_" +sreqnum + "_" + rptid  + "." + rptformat;
		File file = null;
		FileDialog dialog = null;
		
		while (runSaveDialog) {
			
			dialog = new FileDialog(shell, SWT.SAVE);
			dialog.setFilterNames(new String[] {rptformat.toUpperCase() + " Documents (*."+ rptformat +")", "All Files (*.*)"});
			dialog.setFilterExtensions(new String[] {"*."+ rptformat, "*.*"}); //Windows wild cards            
			dialog.setFilterPath(ApaPlugin.getDefault().getPreferenceStore().getString("saveReportPath"));
			dialog.setFileName(filename);
			dialog.setText(titleText);
			
			// filename is reused, so if the user declines to replace, the next dialog opens
			// prefilled with the path they just chose.
			filename = dialog.open();
			
			if (filename != null) {
				file = new File(filename);
				if (file.exists()) { //File already exists.
					boolean answer = MessageDialog.openConfirm(shell,
						Messages.getString(
						"ReportOptionsView.ConfirmDialog.ConfirmTitle.ReplaceFile"),
						Messages.getString(
						"ReportOptionsView.ConfirmDialog.ConfirmMessage.Replace")
						+ filename + "?");
					if (answer == true) { //Replace the file
						runSaveDialog = false;
					} else { //Select another file
						file = null;
						dialog = null;
					}
				} else {//file does not exist
					runSaveDialog = false;
				}
			} else {//filename is null i.e. Cancel button pressed
				runSaveDialog = false;
			}
		}//end loop
		
		// Each way out of the loop leaves the last dialog assigned, so its folder is saved as
		// "saveReportPath" and becomes the starting folder next time, even after a cancel.
		ApaPlugin.getDefault().getPreferenceStore().setValue("saveReportPath", dialog.getFilterPath());  
		//set dialog to null to allow garbage collection
		dialog = null;
		return file;
	}
}
