/*
 * Lets the user review pasted SPM entries before they are added. Each line of pasteList is checked
 * locally, then checked on the server if the local checks pass, and shown in a table; a failing
 * entry gets a red light and its error text. The list type "A03" fills the directories table, and
 * any other value fills the libraries table. createDialogArea builds both groups and lets
 * initLibsDirs rebuild dirsList or libsList, appending each entry's error after a comma. It then
 * starts runValidateDirsLibsJob, which adds server errors in the background and reloads the
 * visible table on the UI thread.
 */
package com.lanvovik.apa.dialogs.spm;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ObservationsModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class PasteMapFilesDialog extends Dialog{
	private Logger log = Logger.getLogger(this.getClass());

	Constants constants = new Constants();
	SpmConstants spmconstants = new SpmConstants();
	ApaConnect apaconnect = new ApaConnect();
	
	Composite content;
	Shell shell;
	Button okButton;
	Button settingsButton;
	
	TableViewer libsViewer;
	Table libsTable;
	
	TableViewer dirsViewer;
	Table dirsTable;
	

	
	private Composite dirslibsRadios;
	private Composite mappingComp;
	private Group dirsGroup;
	private Group libsGroup;
	public TableViewer filesViewer;
	public Table filesTable;
	
	private Button measurementDirsRadio;
	private Button globalDirsRadio;
	private Button a04LibsRadio;
	private Button a05LibsRadio;

	
	public String addFileType;
	public String addRepository;
	public String addDataset;
	public String addMember;
	
	public boolean addPersonalList;
	
	public boolean addGlobalDirs;
	public String addDir;

	public String dirsLibsCommand = "";
	public String dirsLibsData = "";
	
	/**
	 * Error text of the entry being checked, shared by chkDir, chkFileType, chkRepository, chkLib
	 * and chkMandatory; initLibsDirs clears it before each entry and appends it afterwards, so
	 * empty means the entry passed.
	 */
	String errmsg = "";
	boolean buttonclicked = false;
	
	/**
	 * libsList entries read type,repository,dataset and dirsList entries read idReqNum,00,path;
	 * either may carry a fourth comma field holding the error text shown in the table.
	 */
	public List<String> libsList = new ArrayList<String>();
	public List<String> dirsList = new ArrayList<String>();
	
	String styleDelimiter1 = "[|]"; 
	Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);
	
	String spmListType = "";
	
	/**
	 * Stop lights for the first table column: transparent for a row without error, red for a row
	 * with one.
	 */
	Image imgstoplighttransparent = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightRed.gif").createImage();
	/**
	 * Read by createDirsGroup to pick the initial directory radio, so it only has effect when set
	 * before the dialog area is created; with the empty default the measurement radio is selected.
	 */
	public String defaultIdReqnum = "";
	public String defaultDir = "";
	
	/**
	 * selReqnum is formatted once in the constructor; idReqNum is the prefix built by initLibsDirs
	 * and also read by chkDir.
	 */
	String selReqnum = "";
	String idReqNum = "";


	/**
	 * spmList holds the entries already present and is used only for duplicate checks; pasteList
	 * holds the pasted lines that become table rows. Both keep the caller's list references.
	 */
	private List<String> spmList = new ArrayList<String>();
	private List<String> pasteList = new ArrayList<String>();
	
	/**
	 * The selected observation is read from the plugin here, so it must exist before the dialog is
	 * built; its formatted request number later prefixes measurement directories.
	 */
	public PasteMapFilesDialog(Shell parentShell, String spmListType, List<String> spmList, List<String> pasteList) {
		super(parentShell);
		this.shell = parentShell;
		this.spmListType = spmListType;
		this.spmList = spmList;
		this.pasteList = pasteList;
		ObservationsModel obs = ApaPlugin.getDefault().selobs;
		this.selReqnum = constants.decfmt2.format(obs.getReqnum());

	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("PasteMapFilesDialog.ShellTitle"));
		// The lights are this dialog's own images, so they are disposed with the shell.
		newShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imgstoplighttransparent.dispose();
				imgstoplightred.dispose();
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The groups are built before initLibsDirs because it reads globalDirsRadio even for
		// library lists, and the job starts last so it sees the rebuilt lists.
		content = parent;
		
		((GridLayout)content.getLayout()).numColumns = 1;
		GridData contentGridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL);
		contentGridData.grabExcessHorizontalSpace = true;
		contentGridData.grabExcessVerticalSpace = false;
		contentGridData.horizontalSpan = 1;
		contentGridData.verticalSpan = 1;
		content.setLayoutData(contentGridData);
		
		
		
		mappingComp = new Composite(content, SWT.NONE);
		
		GridData mappingGridData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		mappingGridData.grabExcessHorizontalSpace = false;
		mappingGridData.grabExcessVerticalSpace = true;
		mappingComp.setLayoutData(mappingGridData);
		mappingComp.setLayout(new GridLayout(1, false));

		createLibsGroup();
		createDirsGroup();
		
		initLibsDirs();		
		
		// "A03" is the directories list type
		if ( this.spmListType.equals("A03")) { this.showDirsGroup(); }
		
		runValidateDirsLibsJob();
		return parent;
	}
	/**
	 * exclude makes GridLayout skip a control, so hiding a group without it would leave an empty
	 * gap; the libraries group is swapped out the same way and the composite is laid out again.
	 */
	private void showDirsGroup() {
		GridData dirsGridData = (GridData) dirsGroup.getLayoutData();
		dirsGridData.exclude = false;
		dirsGroup.setVisible(true);

		dirsGridData = (GridData) libsGroup.getLayoutData();
		dirsGridData.exclude = true;
		libsGroup.setVisible(false);
		mappingComp.layout(false);
	}
	
	
	/**
	 * Builds the libraries group, shown unless the list type is A03, with instructions, two source
	 * radios and a five-column table; the #stc placeholder in the label becomes the plugin's
	 * activeStc.
	 */
	private void createLibsGroup() {
		
		String libsGroupText = Messages.getString("AddMapFileDialog.GroupLabel.Libs");
		libsGroupText = libsGroupText.replace("#stc", ApaPlugin.getDefault().activeStc);
		
		libsGroup = new Group(mappingComp, SWT.NONE);
		libsGroup.setText(libsGroupText);
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		libsGroup.setLayoutData(gd);
		
		libsGroup.setLayout(new GridLayout(5, false));
		
		Label spmInstructionsLabel = new Label(libsGroup, SWT.WRAP);
		spmInstructionsLabel.setText(Messages.getString("PasteMapFilesDialog.Label.LibsInstructions"));
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 5;
		gd.minimumHeight = 5;
		gd.minimumWidth = 250;
		spmInstructionsLabel.setLayoutData(gd);
		
		Label listSourceLabel = new Label(libsGroup, SWT.WRAP);
		listSourceLabel.setText(Messages.getString("AddMapFileDialog.Label.LibsListSource"));
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		listSourceLabel.setLayoutData(gd);
		
		
		a04LibsRadio = new Button(libsGroup,  SWT.RADIO);
		a04LibsRadio.setText(Messages.getString("AddMapFileDialog.Radio.PersonalLibs"));
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.horizontalIndent = 10;
		a04LibsRadio.setLayoutData(gd);
		// Only the radio of the current list type is selected and the other is disabled; neither
		// has a listener, so they show the source without changing it.
		if ( this.spmListType.equals("A04") ) {
			a04LibsRadio.setSelection(true);
		}
		else {
			a04LibsRadio.setEnabled(false);
		}
		
		a05LibsRadio = new Button(libsGroup, SWT.RADIO);
		a05LibsRadio.setText(Messages.getString("AddMapFileDialog.Radio.CommonLibs"));
		a05LibsRadio.setSelection(false);
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 3;
		gd.horizontalIndent = 10;
		a05LibsRadio.setLayoutData(gd);	
		if ( this.spmListType.equals("A05") )  {
			a05LibsRadio.setSelection(true);
		}
		else {
			a05LibsRadio.setEnabled(false);
		}
		
		libsTable =  new Table(libsGroup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		libsTable.setHeaderVisible(true);
		libsTable.setLinesVisible(false);
		libsTable.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		((GridData) libsTable.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) libsTable.getLayoutData()).grabExcessVerticalSpace = true;
		((GridData) libsTable.getLayoutData()).horizontalSpan = 5;
		((GridData) libsTable.getLayoutData()).heightHint = 100;
		((GridData) libsTable.getLayoutData()).widthHint = 450;
		libsViewer = new TableViewer(libsTable);
		
		// Column 0 holds the row number and stop light; columns 1 to 3 hold the file type,
		// repository and dataset, and column 4 holds the error text, in the order loadLibs fills
		// them.
		TableColumn column = new TableColumn(libsTable, SWT.NONE);
		column.setText("");
		column = new TableColumn(libsTable, SWT.LEFT);
		column.setText(Messages.getString("PasteMapFilesDialog.DatasetColumn.FileType"));
		column.setWidth(30);
		column = new TableColumn(libsTable, SWT.LEFT);
		column.setText(Messages.getString("PasteMapFilesDialog.DatasetColumn.Repository"));
		column = new TableColumn(libsTable, SWT.LEFT);
		column.setText(Messages.getString("PasteMapFilesDialog.DatasetColumn.DatasetName"));
		column = new TableColumn(libsTable, SWT.LEFT | SWT.WRAP);
		column.setResizable(true);
		column.setWidth(300);
		column.setText(Messages.getString("PasteMapFilesDialog.DatasetColumn.Errors"));
		
		// The fixed height hint of 100 is replaced by five item heights plus the table trim
		// computed by SWT, so about five entries show before scrolling.
		int listHeight = libsViewer.getTable().getItemHeight() * 5;
		Rectangle trim = libsViewer.getTable().computeTrim(0, 0, 0, listHeight);
		GridData libsTableGridData = (GridData) libsViewer.getTable().getLayoutData();
		libsTableGridData.heightHint = trim.height;
		libsViewer.getTable().setLayoutData(libsTableGridData);
		
		libsGroup.layout(false);
		
	
	}
	
	/**
	 * Built for every list type but excluded from the layout until showDirsGroup runs;
	 * initLibsDirs relies on its global radio existing.
	 */
	private void createDirsGroup() {
		String dirsGroupText = Messages.getString("AddMapFileDialog.GroupLabel.Dirs");
		dirsGroupText = dirsGroupText.replace("#stc", ApaPlugin.getDefault().activeStc);
		dirsGroup = new Group(mappingComp, SWT.NONE);
		dirsGroup.setText(dirsGroupText);
		GridData gd = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = false;
		gd.exclude = true;
		dirsGroup.setLayoutData(gd);
		
		dirsGroup.setLayout(new GridLayout(5, false));
		
		Label pathInstructionsLabel = new Label(dirsGroup, SWT.WRAP);
		pathInstructionsLabel.setText(Messages.getString("AddMapFileDialog.Label.DirsInstructions"));
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 5;
		gd.minimumHeight = 2;
		pathInstructionsLabel.setLayoutData(gd);
		
		Label listSourceLabel = new Label(dirsGroup, SWT.WRAP);
		listSourceLabel.setText(Messages.getString("AddMapFileDialog.Label.DirsListSource"));
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		listSourceLabel.setLayoutData(gd);

		
		measurementDirsRadio = new Button (dirsGroup, SWT.RADIO);
		measurementDirsRadio.setText(Messages.getString("AddMapFileDialog.Radio.MeasurementDirs"));
		// With the empty default, defaultIdReqnum does not end with 0000, so the measurement radio
		// is selected; a value such as S1-0000 selects the global radio instead, so exactly one
		// starts selected.
		if ( !(defaultIdReqnum.endsWith("0000")) ) {
			measurementDirsRadio.setSelection(true);
		}
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.horizontalIndent = 10;
		measurementDirsRadio.setLayoutData(gd);
		// The source decides the idReqnum prefix, so every entry is rebuilt and revalidated. SWT
		// sends selection events to both the deselected and the selected radio, so only the
		// listener of the radio now selected does it.
		measurementDirsRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (measurementDirsRadio.getSelection()) {
					PasteMapFilesDialog.this.initLibsDirs();
					PasteMapFilesDialog.this.runValidateDirsLibsJob();
				}
			}
		});
		
		globalDirsRadio = new Button (dirsGroup, SWT.RADIO);
		globalDirsRadio.setText(Messages.getString("AddMapFileDialog.Radio.GlobalDirs"));
		if ( (defaultIdReqnum.endsWith("0000")) ) {
			globalDirsRadio.setSelection(true);
		}
		gd =  new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 3;
		gd.horizontalIndent = 10;
		globalDirsRadio.setLayoutData(gd);
		globalDirsRadio.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (globalDirsRadio.getSelection()) {
					PasteMapFilesDialog.this.initLibsDirs();
					PasteMapFilesDialog.this.runValidateDirsLibsJob();
				}
			}
		});		

		
		// Unlike the libraries table, this one is created through its viewer and scrolls in both
		// directions.
		dirsViewer = new TableViewer(dirsGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		dirsTable = dirsViewer.getTable();
		dirsTable.setHeaderVisible(true);
		dirsTable.setLinesVisible(false);
		dirsTable.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		((GridData) dirsTable.getLayoutData()).grabExcessHorizontalSpace = true;
		((GridData) dirsTable.getLayoutData()).grabExcessVerticalSpace = true;
		((GridData) dirsTable.getLayoutData()).horizontalSpan = 5;
		((GridData) dirsTable.getLayoutData()).heightHint = 100;
		((GridData) dirsTable.getLayoutData()).widthHint = 450;
		
		TableColumn column = new TableColumn(dirsTable, SWT.NONE);
		column.setText("");
		column.setWidth(30);
		column = new TableColumn(dirsTable, SWT.LEFT);
		column.setText(Messages.getString("SpmRepositoryDialog.DatasetColumn.IdReqnum"));
		column = new TableColumn(dirsTable, SWT.LEFT);
		column.setText(Messages.getString("SpmRepositoryDialog.DatasetColumn.SrchSeq"));
		column = new TableColumn(dirsTable, SWT.LEFT);
		column.setText(Messages.getString("SpmRepositoryDialog.DatasetColumn.Path"));
		column = new TableColumn(dirsTable, SWT.LEFT | SWT.WRAP);
		column.setResizable(true);
		column.setWidth(300);
		column.setText(Messages.getString("PasteMapFilesDialog.DatasetColumn.Errors"));
		
		// Sized like the libraries table, but for seven rows.
		int dirsListHeight = dirsViewer.getTable().getItemHeight() * 7;
		Rectangle dirsTrim = dirsViewer.getTable().computeTrim(0, 0, 0, dirsListHeight);
		GridData dirsTableGridData = (GridData) dirsViewer.getTable().getLayoutData();
		dirsTableGridData.heightHint = dirsTrim.height;
		dirsViewer.getTable().setLayoutData(dirsTableGridData);

		dirsGroup.layout(false);
	}
	
	/**
	 * OK and Cancel go into a new composite under the dialog area, not into the parent the
	 * framework passes; createButton still wires them to okPressed and cancelPressed, and OK is
	 * the default button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Composite client = new Composite(content, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL);
		gd.grabExcessHorizontalSpace  = true;
		gd.grabExcessVerticalSpace = false;
		gd.horizontalSpan = 2;
		client.setLayoutData(gd);
		client.setLayout(layout);
		
		okButton = createButton(client, IDialogConstants.OK_ID, Messages.getString("AddMapFileDialog.Button.Text.Ok"), true);
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("AddMapFileDialog.Button.Text.Cancel"), false);
		
		buttonclicked = false;

	
	}
	
	
	
	@Override
	public void okPressed() {
		setReturnCode(OK);
		close();
	}

	@Override
	public void cancelPressed() {
		setReturnCode(CANCEL);
		close();
	}
	
	/**
	 * Rebuilds the libraries table from libsList. String.split drops trailing empty strings, so an
	 * entry such as T,R,A.B, gives three fields and a transparent light, while T,R,A.B,msg gives
	 * four and shows msg beside a red light.
	 */
	private void loadLibs() {
		String fileTypeLabel = "";
		String repositoryLabel = "";
		
		Integer cnt = 0;
		String itemerrmsg = "";
		
		// Redraw is off while rows are removed and added, so the table repaints once at the end.
		libsTable.setRedraw(false);
		libsTable.removeAll();
		for (int i=0; i<libsList.size();i++) {
			cnt = cnt + 1;
			String[] libArr = libsList.get(i).split(",");
			
			fileTypeLabel = libArr[0];
			// Codes are looked up in the parallel code and label arrays of SpmConstants, matched
			// case-sensitively; a code that is not found is shown as it is.
			for (int j=0;j<spmconstants.FILETYPES.length;j++) { if ( libArr[0].equals(spmconstants.FILETYPES[j])) { fileTypeLabel = spmconstants.FILETYPELABELS[j]; break; } }
			repositoryLabel = libArr[1];
			for (int j=0;j<spmconstants.REPOSITORIES.length;j++) { if ( libArr[1].equals(spmconstants.REPOSITORIES[j])) { repositoryLabel = spmconstants.REPOSITORYLABELS[j]; break; } }
			
			TableItem libsTableItem = new TableItem(libsTable, SWT.NONE);
			libsTableItem.setText(0, cnt.toString());

			if ( libArr.length <= 3 ) { libsTableItem.setImage(0,imgstoplighttransparent); itemerrmsg = ""; } else { libsTableItem.setImage(0,imgstoplightred); itemerrmsg = libArr[3].trim();}
			libsTableItem.setText(1, fileTypeLabel);
			libsTableItem.setText(2, repositoryLabel);
			libsTableItem.setText(3, libArr[2]);
			libsTableItem.setText(4, itemerrmsg);
		}
	    libsTable.setRedraw(true);	
		
	    // Columns from 1 on are packed to their new content, including the error column set to 300
	    // earlier; column 0 keeps its width.
	    for (int i = 1; i < libsTable.getColumnCount(); i++) { libsTable.getColumn(i).pack();}
			
	}
	
	/**
	 * Same as loadLibs for dirsList, but its three fields are shown without lookup: request id,
	 * the fixed sequence 00 and the path.
	 */
	private void loadDirs() {
		Integer cnt = 0;
		String itemerrmsg = "";
		dirsTable.setRedraw(false);
		dirsTable.removeAll();
		for (int i=0; i<dirsList.size();i++) {
			cnt = cnt + 1;
			String[] dirsArr = dirsList.get(i).split(",");
	
			TableItem dirsTableItem = new TableItem(dirsTable, SWT.NONE);
			dirsTableItem.setText(0, cnt.toString());

			if ( dirsArr.length <= 3 ) { dirsTableItem.setImage(0,imgstoplighttransparent); itemerrmsg = ""; } else { dirsTableItem.setImage(0,imgstoplightred); itemerrmsg = dirsArr[3].trim();}
			dirsTableItem.setText(1, dirsArr[0]);
			dirsTableItem.setText(2, dirsArr[1]);
			dirsTableItem.setText(3, dirsArr[2]);
			dirsTableItem.setText(4, itemerrmsg);
		}
	    dirsTable.setRedraw(true);

	    for (int i = 1; i < dirsTable.getColumnCount(); i++) { dirsTable.getColumn(i).pack();}
	}

	/**
	 * Sets errmsg for one pasted directory: carriage returns, line feeds and single quotes are
	 * removed first, then the path must be non-empty, at most 150 characters long, and absent from
	 * spmList.
	 */
	private void chkDir(String addDir) {
		addDir=addDir.replace("\r", "").trim();
		addDir=addDir.replace("\n", "").trim();
		addDir=addDir.replace("'", "").trim();

        errmsg=chkMandatory(addDir,Messages.getString("PasteMapFilesDialog.Label.Directory"));
		if (errmsg.length()>0) { return; }

        if (addDir.length()>150) {
			errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.DirectoryTooLong");
			return;
        }

		// A path counts as a duplicate only under the same idReqNum, so S1-0000 and a measurement
		// prefix may each hold the same path; idReqNum must already be set by initLibsDirs.
		for (int i=0; i<this.spmList.size();i++) {
			String spmitem[] = spmList.get(i).split(","); 
			String spmidReqNum = spmitem[0]; String spmdir = spmitem[2];
			if (idReqNum.equals(spmidReqNum) & addDir.equals(spmdir)) { errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.DuplicateDirectory"); break; }
		}
		

	}
	
	/**
	 * Leaves errmsg untouched when fileType equals one of SpmConstants.FILETYPES exactly;
	 * otherwise it sets the unknown file type error.
	 */
	private void chkFileType(String fileType) {
		String label = "";
		for (int j=0;j<spmconstants.FILETYPES.length;j++) { if ( fileType.equals(spmconstants.FILETYPES[j])) { label = spmconstants.FILETYPELABELS[j]; return; } }
		errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.UnknownFileType");
	}
	
	/**
	 * Same rule for repositories against SpmConstants.REPOSITORIES.
	 */
	private void chkRepository(String repository) {
		String label = "";
		for (int j=0;j<spmconstants.REPOSITORIES.length;j++) { if ( repository.equals(spmconstants.REPOSITORIES[j])) { label = spmconstants.REPOSITORYLABELS[j]; return; } }
		errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.UnknownRepository");
	}
	
	/**
	 * Checks a dataset name and then its uniqueness, stopping at the first error. The name must be
	 * non-empty and hold no double quote, and after quotes are removed it must neither end with a
	 * dot nor contain an empty qualifier.
	 */
	private void chkLib(String addDataset, String addFileType, String addRepository) {
		errmsg = "";
		String fileType = "";
		String repository = "";
		String dataset = "";
		
		errmsg = chkMandatory(addDataset, Messages.getString("AddMapFileDialog.Label.DatasetName"));
		if ( errmsg.length() > 0 ) { return; }
		
		if ( addDataset.indexOf("\"") >=0) { errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn"); return; }
		if ( addDataset.replace("'", "").trim().endsWith(".") | addDataset.indexOf("..") >= 0)  { errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn"); return; }
		
		addDataset=addDataset.replace("'", "").trim();
		
		// Each dot-separated qualifier may have at most eight characters and must pass chkIbmName;
		// A1.LIB passes, 1A.LIB fails on the leading digit and ABCDEFGHI.X fails on nine
		// characters.
		StringTokenizer st = new StringTokenizer(addDataset,".");
		String libext = "";
		while (st.hasMoreTokens()) {
			libext = st.nextToken();
			if (libext.length() >8) { errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn"); return; }
			
			errmsg = chkIbmName(libext, Messages.getString("AddMapFileDialog.Label.DatasetName"));
			if (errmsg.length() > 0 ) { errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn"); return; }
			
		}
		
		//CHECK FOR DUPLICATE
		int cnt = 0;
		// pasteList still contains the entry under test, so one match is the entry itself; pasting
		// T,R,A.B twice gives cnt 2 for both rows and both get the duplicate error.
		for (int i=0; i<this.pasteList.size();i++) {
			String spmitem[] = pasteList.get(i).split(","); 
			fileType = spmitem[0]; repository = spmitem[1]; dataset = spmitem[2];
			if (addFileType.equals(fileType) & addRepository.equals(repository) & addDataset.equals(dataset)) { cnt = cnt + 1; }
		}
		if (cnt > 1) {			
			errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.DuplicateDataset");
			return;
		}
		
		//CHECK FOR DUPLICATE
		for (int i=0; i<this.spmList.size();i++) {
			// The entry must also not exist in spmList with the same file type, repository and
			// dataset.
			String spmitem[] = spmList.get(i).split(","); 
			fileType = spmitem[0]; repository = spmitem[1]; dataset = spmitem[2];
			if (addFileType.equals(fileType) & addRepository.equals(repository) & addDataset.equals(dataset)) { errmsg=Messages.getString("PasteMapFilesDialog.ErrorMessage.DuplicateDataset"); break;}
		}
		

		
	}
	

	
	/**
	 * Returns an error naming varname at the first character that is not a letter, a digit after
	 * the first position, or one of $, # and @. A1$ passes, 9AB fails at the digit and A-B at the
	 * hyphen; the local errmsg leaves the shared field alone.
	 */
	private String chkIbmName (String val, String varname) {
        String errmsg="";
        char[] chars = val.toCharArray();
        for(int x=0; x<chars.length; x++) {
           char c = chars[x];
           if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {continue;} //accept
           if (c >= '0' && c <= '9' )
            {
               if (x>0) continue;
               errmsg=Messages.getString("AddMapFileDialog.chkIbmName.Invalid")+varname;
               break;
            }

           boolean bSpec = ((c == '$')|(c == '#')|(c == '@'));

           if (!bSpec )
           {
               errmsg=Messages.getString("AddMapFileDialog.chkIbmName.Invalid")+varname;
               break;
           }
        }

        return errmsg;

    }
	
	/**
	 * Sets the mandatory error only for an empty val, then returns the shared errmsg field rather
	 * than a fresh result, so an earlier uncleared error would come back; chkLib and initLibsDirs
	 * clear the field first.
	 */
	private String chkMandatory(String val, String varname ) {
		if (val.length() <=0 ) { 
			errmsg = Messages.getString("AddMapFileDialog.ErrorMessage.Mandatory") + varname;
		}
		return errmsg;
	}
	
	/**
	 * Opens an error box when msgtype is error in any case, and an information box for any other
	 * type, both over the parent shell.
	 */
	private void showMessage(String msgtype, String title, String message) {
		if ( msgtype.equalsIgnoreCase("error") ) {
			MessageDialog.openError(shell, title, message);
		}
		else {
			MessageDialog.openInformation(shell, title, message);

		}
	}
	
@Override
	public int getShellStyle() {
		return SWT.CLOSE | SWT.TITLE | SWT.SYSTEM_MODAL | SWT.RESIZE | SWT.MAX | SWT.MIN | SWT.BORDER;
	}


	private void logMessage (char loglevel,String logstr) {
		

		
		System.out.println("PasteMapFilesDialog - " + logstr);
		switch (loglevel) {
			case 'E': this.log.error(logstr); break;
			case 'W': this.log.warn(logstr); break;
			case 'I': this.log.info(logstr); break;
			default: this.log.debug(logstr); break;
		};
		
	}
	


	/**
	 * Sends each entry without a local error to the server in a background Job, so the UI thread
	 * stays free, then reloads the visible table once the job ends.
	 */
	public void runValidateDirsLibsJob() {
		// The job works on the lists of its start; a switch of source builds new ones meanwhile.
		final List<String> dirs = dirsList;
		final List<String> libs = libsList;
		Job job0 = new Job(Messages.getString("PasteMapFilesDialog.Job.Title.ValidateDirsLibs"))
        {
          public IStatus run(IProgressMonitor monitor)
          {
 
          monitor.beginTask(Messages.getString("PasteMapFilesDialog.Job.Task.DirsLIbs"), 100);
          try
          {
          	String[] commandarr = new String[1];

            monitor.subTask(Messages.getString("PasteMapFilesDialog.Job.SubTask.ValidateDirsLibs"));
            if (	 spmListType.equals("A03")) {
            	for (int i=0; i<dirs.size(); i++) {
            		String itemArr[] = dirs.get(i).split(",");
            		
            		// entries that already carry an error are not sent to the server
            		if ( itemArr.length <= 3)  {
            	    	PasteMapFilesDialog.this.dirsLibsData = itemArr[2];
            	    	PasteMapFilesDialog.this.dirsLibsCommand = "VALIDATE HFSDIRS";

            	    	// The command reads VALIDATE HFSDIRS, then the path between bars, one
            	    	// request per directory.
            	    	commandarr[0] = PasteMapFilesDialog.this.dirsLibsCommand + ",|" + PasteMapFilesDialog.this.dirsLibsData + "|";

            	    	System.out.println("Running " + commandarr[0]);

            	    	// The command goes through the plugin session with the apaSource
            	    	// preference; the return code and reason used below are read from the
            	    	// session after checkResponse.
            	    	byte responseBuffer[] = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
            	        ByteBuffer bb1 = ByteBuffer.wrap(responseBuffer);
            	    	
            	        ApaPlugin.getDefault().session.checkResponse();
            	    	// A non-zero return code rewrites the entry as its three fields plus the
            	    	// first line of the reason, which loadDirs later shows with a red light.
            	    	if ( ApaPlugin.getDefault().session.getReturnCode() !=0 ) { dirs.set(i, itemArr[0] + "," + itemArr[1] + "," +  itemArr[2] + "," + ApaPlugin.getDefault().session.getReason().substring(0,ApaPlugin.getDefault().session.getReason().indexOf("\n")));  }
            		} 
            	}
            }
            else {
            	for (int i=0;i<libs.size();i++) {
            		String itemArr[] = libs.get(i).split(",");
            		
            		if ( itemArr.length <= 3)  {
            	    	PasteMapFilesDialog.this.dirsLibsCommand = "VALIDATE SPM";
            	    	// For libraries, the dataset name is sent quoted as D='name' between the
            	    	// bars.
            	    	PasteMapFilesDialog.this.dirsLibsData = " D='" + itemArr[2] + "' ";
            	    	commandarr[0] = PasteMapFilesDialog.this.dirsLibsCommand + ",|" + PasteMapFilesDialog.this.dirsLibsData + "|";

            	    	System.out.println("Running " + commandarr[0]);

            	    	byte responseBuffer[] = ApaPlugin.getDefault().session.doCmdResp(commandarr[0], ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
            	        ByteBuffer bb1 = ByteBuffer.wrap(responseBuffer);

            	        ApaPlugin.getDefault().session.checkResponse();
            	    	// A server error on a library is stored in the same way, as the fourth
            	    	// field read by loadLibs.
            	    	if ( ApaPlugin.getDefault().session.getReturnCode() !=0 ) { libs.set(i, itemArr[0] + "," + itemArr[1] + "," +  itemArr[2] + "," + ApaPlugin.getDefault().session.getReason().substring(0,ApaPlugin.getDefault().session.getReason().indexOf("\n")));  }
            		} 
            	}
            }
          }
    	  catch (Exception ex) {
    		  System.out.println("Directories/Libraries Validate Exception: " + ex );
    	  }    
          monitor.worked(100);
          monitor.done();
          return Status.OK_STATUS;
          }
        };
        job0.addJobChangeListener(new JobChangeAdapter() {
        // done runs outside the UI thread, so the table refresh is posted to the display with
        // asyncExec.
        public void done(IJobChangeEvent event) {
       	 
        if (event.getResult().isOK())
          System.out.println("Job completed successfully");
        else
          System.out.println("Job did not complete successfully");

        Display.getDefault().asyncExec(new Runnable()
        {
        public void run()
              {
                System.out.println("SPM Validate rc is " + apaconnect.getConnectRc());
                // The dialog may have been closed before the job ended; its tables are gone then.
                if (libsTable.isDisposed()) { return; }
                // The reload reads the dirsList and libsList fields; if a radio switch has
                // replaced them meanwhile, the job started by that switch reloads again when it
                // ends.
                if ( spmListType.equals("A03") ) { loadDirs(); } else { loadLibs(); }      
                
        }
        });
        }
        });
        // One job at a time uses the session, so one job's reply is not read as another's.
        job0.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job0.schedule();
	}
	
	/**
	 * Rebuilds dirsList or libsList with one entry per pasted line, each ending in a comma and the
	 * text of the first local check that failed, empty when all pass.
	 */
	private void initLibsDirs() {
		
		// New lists are created instead of clearing the old ones, so a job started earlier keeps
		// working on the lists it took.
		dirsList = null;
		libsList = null;
		dirsList = new ArrayList<String>();
		libsList = new ArrayList<String>();
		
		if ( this.spmListType.equals("A03") )  {
			// The prefix is activeStc and a dash, followed by the selected request number for
			// measurement directories; with activeStc S1 the global prefix is S1-0000.
			String idReqNum = ApaPlugin.getDefault().activeStc + "-";
			
			// global directories use request number 0000
			if (globalDirsRadio.getSelection()) { this.idReqNum=idReqNum + "0000"; } else {this.idReqNum=idReqNum + selReqnum; }
		}
			
		
		for (int i=0; i< this.pasteList.size(); i++) {
			this.errmsg = "";
			if ( this.spmListType.equals("A03") )  {
				String dirArr[] = this.pasteList.get(i).split(",");
				chkDir(dirArr[2]);
				// The sequence is always 00; with no error the entry ends in a comma, which the
				// later split drops.
				this.dirsList.add( this.idReqNum + "," + "00" + "," + dirArr[2] +"," + this.errmsg );
			}
			else { 
				String libArr[] = this.pasteList.get(i).split(",");
				
				// File type, repository and dataset are checked in that order, each only if the
				// earlier passed, so an entry carries at most one local error.
				chkFileType(libArr[0]);
				if ( this.errmsg.length() <=0)	{ chkRepository(libArr[1]); }
				if ( this.errmsg.length() <=0)	{ chkLib(libArr[2],libArr[0],libArr[1]); }
				// The pasted line is stored upper-cased, with the error text appended after it.
				this.libsList.add( this.pasteList.get(i).toUpperCase() + "," + this.errmsg );
			}
			
		}

	}

	
}
