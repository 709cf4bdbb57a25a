/*
 * A modal SWT dialog that collects one new entry for an SPM mapping list. When the list type is
 * A03 the entry is an HFS directory; otherwise it is a dataset name with a file type and
 * repository for the A04 or A05 library lists. createDialogArea builds both input groups and shows
 * only the one that matches the list type. okPressed copies the widget values into the public add
 * fields and calls chkComplete, which runs syntax and duplicate checks against the supplied list.
 * When those pass, a command and its data go into shared fields and runValidateDirsLibsJob sends
 * them through the plugin session in a background Job, and the dialog closes with OK only from
 * that job's completion listener.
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
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Callers set the public default fields after construction and before open, then read the add
 * fields once open returns OK. Each spmList entry must be a comma-separated string with at least
 * three fields, because the duplicate checks read field 2.
 */
public class AddMapFileDialog extends Dialog {
	private Logger log = Logger.getLogger(this.getClass());
	
	Constants constants = new Constants();
	SpmConstants spmconstants = new SpmConstants();
	ApaConnect apaconnect = new ApaConnect();

	Composite content;
	Shell shell;
	
	Button okButton;
	Button settingsButton;
	
	TableViewer tableviewer;
	Table table;
	
	TableViewer dirsViewer;
	Table dirsTable;
	
	private Composite dirslibsRadios;
	private Composite mappingComp;

	private Group dirsGroup;
	private Group libsGroup;

	private Button measurementDirsRadio;
	private Button globalDirsRadio;
	private Button listSource;
	private Text dirText;
	private Text charCount;
	private Combo fileTypeList;
	private Combo repositoryList;
	private Text datasetText;
	private Text memberText;
	private Button a04LibsRadio;
	private Button a05LibsRadio;

	//These will contain addmapfile information to be passed back to the invoking class.
	public String addFileType;
	public String addRepository;
	public String addDataset;
	public String addMember;
	public boolean addPersonalList;
	public boolean addGlobalDirs;
	public String addDir;
	
	/**
	 * These defaults come from SpmConstants and may be overwritten by the caller before open.
	 * createDialogArea copies them into fileType and repository, which decide the initial combo
	 * selections.
	 */
	public String defaultFileType = spmconstants.FILETYPE_LISTING;
	public String defaultRepository = spmconstants.REPOSITORY_OTHER;
	public String defaultDataset = "";
	
	private String fileType= "";
	private String repository = "";

	public String member = "";
	
	/**
	 * Both fields are written by chkA03 or chkA04A05 just before runValidateDirsLibsJob and are
	 * read on the job's thread. The job joins them as the command, then ",|", then the data, then
	 * "|".
	 */
	public String dirsLibsCommand = ""; //validate command sent to the apa
	public String dirsLibsData = ""; //parms to pass to the apa
	
	String errmsg = "";
    boolean buttonclicked = false;

    private List<String> datasetsList = new ArrayList<String>();
    private List<String> dirsList = new ArrayList<String>();
    
	String styleDelimiter1 = "[|]";
	Pattern stylePattern = Pattern.compile(styleDelimiter1);

	String spmListType = "";
	
	/**
	 * Read only while createDirsGroup runs, so it must be set before open. A value ending in 0000
	 * preselects the global directories radio; any other value, including the empty default,
	 * preselects the measurement radio. defaultDir likewise seeds dirText.
	 */
	public String defaultIdReqnum = "";
	public String defaultDir = "";
	
	private List<String> spmList = new ArrayList<String>();
	
	/**
	 * The parent shell is kept as the owner of the message dialogs. spmListType picks the mode:
	 * A03 means directories, and any other value takes the library path.
	 */
	public AddMapFileDialog(Shell parentShell, String spmListType, List spmList ) {
		super(parentShell);
		shell = parentShell;
		this.spmListType = spmListType;
		this.spmList = spmList;
        fileType = defaultFileType;
        repository = defaultRepository;
	}

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.getString("AddMapFileDialog.ShellTitle"));
    }

    @Override
    /**
     * setup central composite for spm list dialog
     */
    protected Control createDialogArea(Composite parent) {
        content = parent;
        ((GridLayout) content.getLayout()).numColumns = 1;
        GridData contentData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        content.setLayoutData(contentData);
        
		// Repeated here because callers may change defaultFileType or defaultRepository between
		// construction and open; setFileTypeSelect and setRepositorySelect read these copies.
		fileType = defaultFileType;
	    repository = defaultRepository;

		// Both groups are children of mappingComp, so showDirsGroup can swap them by toggling
		// GridData.exclude and laying out only this composite.
		mappingComp = new Composite(content, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, true);
		mappingComp.setLayoutData(gd);
		mappingComp.setLayout(new GridLayout(1, false));

		createLibsGroup();
		createDirsGroup();

		// createDirsGroup starts the directory group excluded, so only A03 needs the swap. Other
		// types keep the library group and put the cursor in the dataset field.
		if (spmListType.equals("A03")) {
			showDirsGroup();
		} else {
			datasetText.setFocus();
		}
        return parent;
    }

    /**
     * exclude removes a group's space from the grid and setVisible hides its widgets, so each
     * group gets both for a clean swap. layout(false) then repositions the children without
     * flushing cached sizes.
     */
    private void showDirsGroup() {
		GridData dirsData = (GridData) dirsGroup.getLayoutData();
        dirsData.exclude = false;
        dirsGroup.setVisible(true);
        
        dirsData = (GridData) libsGroup.getLayoutData();
        dirsData.exclude = true;
        libsGroup.setVisible(false);
        
        mappingComp.layout(false);    	
	}

	/**
     * Create radio button group for libs
     */
	private void createLibsGroup() {
		String libsGroupText = Messages.getString("AddMapFileDialog.GroupLabel.Libs");
		// The group title carries a #stc placeholder, which is replaced with the plugin's
		// activeStc value.
		libsGroupText = libsGroupText.replace("#stc", ApaPlugin.getDefault().activeStc);
		libsGroup = new Group(mappingComp, SWT.NONE);
		libsGroup.setText(libsGroupText);
		
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		libsGroup.setLayoutData(gd);
		libsGroup.setLayout(new GridLayout(5, false));
        
		Label spmInstructionsLabel = new Label(libsGroup, SWT.WRAP);
		spmInstructionsLabel.setText(Messages.getString("AddMapFileDialog.Label.LibsInstructions"));
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 5, 1);
		gd.minimumHeight = 5;
		gd.minimumWidth = 250;
		spmInstructionsLabel.setLayoutData(gd);
		
		Label listSourceLabel = new Label(libsGroup, SWT.WRAP);
		listSourceLabel.setText(Messages.getString("AddMapFileDialog.Label.LibsListSource"));
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1);
		listSourceLabel.setLayoutData(gd);
		
		a04LibsRadio = new Button(libsGroup, SWT.RADIO);
		a04LibsRadio.setText(Messages.getString("AddMapFileDialog.Radio.PersonalLibs"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd.horizontalIndent = 10;
		a04LibsRadio.setLayoutData(gd);
		a04LibsRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		// Only the radio that matches the list type is enabled and selected, so the user cannot
		// switch lists here; for A03 both radios stay disabled. okPressed reads a04LibsRadio to
		// fill addPersonalList.
		if (spmListType.equals("A04")) {
			a04LibsRadio.setSelection(true);
		} else {
			a04LibsRadio.setEnabled(false);
		}
		a05LibsRadio = new Button(libsGroup, SWT.RADIO);
		a05LibsRadio.setText(Messages.getString("AddMapFileDialog.Radio.CommonLibs"));
		a05LibsRadio.setSelection(false);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.horizontalIndent = 10;
		a05LibsRadio.setLayoutData(gd);
		a05LibsRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		if (spmListType.equals("A05")) {
			a05LibsRadio.setSelection(true);
		} else {
			a05LibsRadio.setEnabled(false);
		}

		Label fileTypeLabel = new Label(libsGroup, SWT.NONE);
		fileTypeLabel.setText(Messages.getString("AddMapFileDialog.Label.FileType"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		fileTypeLabel.setLayoutData(gd);

		fileTypeList = new Combo(libsGroup, SWT.READ_ONLY);
		// Each item's index, as a string key, maps through setData to the internal value, while
		// the visible text is the label; okPressed reverses this through the selection index.
		// FILETYPELABELS must be at least as long as FILETYPES.
		for (int i = 0; i< spmconstants.FILETYPES.length; i++) {
			fileTypeList.setData(String.valueOf(i), spmconstants.FILETYPES[i]);
			fileTypeList.add(spmconstants.FILETYPELABELS[i]);
		}

		// This must follow the item loop, because setFileTypeSelect searches the data keys that
		// the loop has just added.
		setFileTypeSelect();
		
        gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		fileTypeList.setLayoutData(gd);

		Label repositoryLabel = new Label(libsGroup, SWT.NONE);
		repositoryLabel.setText(Messages.getString("AddMapFileDialog.Label.Repository"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 10;
		repositoryLabel.setLayoutData(gd);

		repositoryList = new Combo(libsGroup, SWT.READ_ONLY);
		for (int i = 0; i< spmconstants.REPOSITORIES.length; i++) {
			repositoryList.setData(String.valueOf(i), spmconstants.REPOSITORIES[i]);
			repositoryList.add(spmconstants.REPOSITORYLABELS[i]);
		}

		setRepositorySelect();
		
        gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		repositoryList.setLayoutData(gd);

		Label datasetLabel = new Label(libsGroup, SWT.NONE);
		datasetLabel.setText(Messages.getString("AddMapFileDialog.Label.DatasetName") + ":");
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		datasetLabel.setLayoutData(gd);

		datasetText = new Text(libsGroup, SWT.BORDER);
		datasetText.setText(defaultDataset);
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 4, 1);
		gd.widthHint = 350;
		datasetText.setLayoutData(gd);

		datasetText.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		// Normalises the text on focus loss so the user sees the form that will be checked, e.g. "
		// my.lib" becomes "MY.LIB". chkA04A05 still uppercases and trims its own copy.
		datasetText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				datasetText.setText(datasetText.getText().trim().toUpperCase());
			}
		});
	}	
	
    /**
     * Create view of Dirs
     */
	private void createDirsGroup() {
		
		String dirsGroupText = Messages.getString("AddMapFileDialog.GroupLabel.Dirs");
		dirsGroupText = dirsGroupText.replace("#stc", ApaPlugin.getDefault().activeStc);
		dirsGroup = new Group(mappingComp, SWT.NONE);
		dirsGroup.setText(dirsGroupText);
		
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		// Excluded by default; showDirsGroup includes it only for A03.
		gd.exclude = true;
		dirsGroup.setLayoutData(gd);
		dirsGroup.setLayout(new GridLayout(5, false));

		Label pathInstructionsLabel = new Label(dirsGroup, SWT.WRAP);
		pathInstructionsLabel.setText(Messages.getString("AddMapFileDialog.Label.DirsInstructions"));
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 5, 1);
		gd.minimumHeight = 2;
		pathInstructionsLabel.setLayoutData(gd);

		Label listSourceLabel = new Label(dirsGroup, SWT.WRAP);
		listSourceLabel.setText(Messages.getString("AddMapFileDialog.Label.DirsListSource"));
		gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1);
		listSourceLabel.setLayoutData(gd);
		
		measurementDirsRadio = new Button(dirsGroup, SWT.RADIO);
		measurementDirsRadio.setText(Messages.getString("AddMapFileDialog.Radio.MeasurementDirs"));
		// The two conditions are exact opposites, so exactly one radio of the pair starts
		// selected.
		if (!defaultIdReqnum.endsWith("0000")) {
			measurementDirsRadio.setSelection(true);
		}
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		gd.horizontalIndent = 10;
		measurementDirsRadio.setLayoutData(gd);
		measurementDirsRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});
		
		globalDirsRadio = new Button(dirsGroup, SWT.RADIO);
		globalDirsRadio.setText(Messages.getString("AddMapFileDialog.Radio.GlobalDirs"));
		if (defaultIdReqnum.endsWith("0000")) {
			globalDirsRadio.setSelection(true);
		}
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
		gd.horizontalIndent = 10;
		globalDirsRadio.setLayoutData(gd);
		globalDirsRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
			}
		});

		dirText = new Text(dirsGroup, SWT.BORDER | SWT.WRAP);
		dirText.setText(defaultDir);
		// The path is capped at 150 characters, and the keyReleased listener mirrors the current
		// length into charCount.
		dirText.setTextLimit(150);
		dirText.setFocus();
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1);
		// computeTrim adds the border size to a 25-pixel-high client area, which gives a height
		// hint for one line of text plus its trim.
		Rectangle trim = dirText.computeTrim(0,0,0,25);
		gd.heightHint = trim.height;
		dirText.setLayoutData(gd);

		dirText.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// Runs on key release, after the keystroke has changed the text. Only typing
				// updates it, so the counter stays empty until the first key and never counts the
				// defaultDir set in code.
				charCount.setText(Integer.toString(dirText.getCharCount()));
			}
		});

		dirText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}
		});

		Label charCountLabel = new Label(dirsGroup, SWT.NONE);
		charCountLabel.setText(Messages.getString("AddMapFileDialog.Label.Chars"));
		gd = new GridData(SWT.END, SWT.CENTER, true, false, 4, 1);
		charCountLabel.setLayoutData(gd);
		charCount = new Text(dirsGroup, SWT.BORDER);
		charCount.setText("");
		charCount.setEditable(false);
		gd = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 25;
		charCount.setLayoutData(gd);
	}	

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// The buttons go into a new right-aligned composite under content rather than the supplied
		// button-bar parent, so they sit below mappingComp in the single-column layout.
		Composite client = new Composite(content, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1);
		client.setLayoutData(gd);
		client.setLayout(layout);

		// Passing true makes OK the default button, so pressing Enter triggers okPressed.
		okButton = createButton(client, IDialogConstants.OK_ID, Messages.getString("AddMapFileDialog.Button.Text.Ok"), true);
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("AddMapFileDialog.Button.Text.Cancel"), false);

		buttonclicked = false;

	}

	@Override
	public void okPressed() {

		addPersonalList= a04LibsRadio.getSelection();
		addFileType = (String) fileTypeList.getData(String.valueOf(fileTypeList.getSelectionIndex()));
		addRepository = (String) repositoryList.getData(String.valueOf(repositoryList.getSelectionIndex()));
		addDataset = datasetText.getText();
		addGlobalDirs = globalDirsRadio.getSelection();
		addDir = dirText.getText();
		
		//Check for entry error and prompt user for correction.  If none pass back selected variable types.
		chkComplete();
		
	}

	@Override
	public void cancelPressed() {

		setReturnCode(CANCEL);
		close();
		
	}
	
	/**
	 * Ensure that data entered are valid.
	 */
	public boolean chkComplete() {
		// The boolean covers only the checks done here; the remote result arrives later through
		// the job listener, and okPressed ignores this return value.
		boolean isComplete = true;
		
		// Cleared first because chkMandatory returns the field rather than a new string, so a
		// stale message would otherwise fail the next attempt.
		errmsg = "";
	   
		if (spmListType.equals("A03")) {
			if (!chkA03()){
				isComplete = false;
			}
		} else {
			if (!chkA04A05()){
				isComplete = false;
			}			
		}
	    
		// Only errors found here are shown; the job listener shows remote errors.
		if (errmsg.length() > 0) {
			showMessage("error", Messages.getString("AddMapFileDialog.ShellTitle"), errmsg);
		}			
			
		return isComplete;
		
   }

	private boolean chkA03() {
    	boolean isValid = true;
    	
		// Strips carriage returns, newlines and single quotes and trims the rest, e.g. "'/a/b'"
		// followed by a newline becomes /a/b.
		addDir = addDir.replace("\r", "").trim();
		addDir = addDir.replace("\n", "").trim();
		addDir = addDir.replace("'", "").trim();
		errmsg = chkMandatory(addDir, Messages.getString("AddMapFileDialog.Label.Directory"));
		if (errmsg.length() > 0) {
			return false;
		}
		
		//unique taken against ID Reqnum
    	// chkDir to make sure it doesnt already exist	
		ObservationsModel obs = ApaPlugin.getDefault().selobs;
    	// The key has the form activeStc, then "-", then a suffix. The suffix is 0000 for the
    	// global list, or otherwise the selected observation's reqnum formatted by decfmt2. The
    	// key is compared with field 0 of each entry, and the directory with field 2.
    	String idReqNum = ApaPlugin.getDefault().activeStc + "-";
    	
    	if (addGlobalDirs) {
    		idReqNum += "0000";
    	} else {
        	idReqNum += constants.decfmt2.format(obs.getReqnum());
    	}
    	
        for (int i = 0; i < spmList.size(); i++ ) {
        	String[] spmitem = spmList.get(i).split(",");
        	String spmidReqNum = spmitem[0];
        	String spmdir = spmitem[2];
        	
        	// & evaluates both comparisons. An entry is a duplicate only when both the key and the
        	// directory match, and the loop stops at the first one.
        	if (idReqNum.equals(spmidReqNum) & addDir.equals(spmdir)) {
        		errmsg = Messages.getString("AddMapFileDialog.ErrorMessage.DuplicateDirectory");
        		break;
        	}
        }			

        if (errmsg.length() > 0) {
			return false;
		}

		//validate the directory with the APA
        dirsLibsData = addDir; 
    	dirsLibsCommand = "VALIDATE HFSDIRS";
    	runValidateDirsLibsJob();
		
    	// Returns true whenever the job was started; the job may still reject the directory.
    	return isValid;
		
	}

	private boolean chkA04A05() {
    	boolean isValid = true;

		// Uppercasing first means the duplicate comparison and the character test in chkIbmName
		// both see a single case.
		addDataset = addDataset.toUpperCase();
		addDataset = addDataset.replace("\r", "").trim();
		addDataset = addDataset.replace("\n", "").trim();
		errmsg = chkMandatory(addDataset, Messages.getString("AddMapFileDialog.Label.DatasetName"));
		if (errmsg.length() > 0) {
			return false;
		}
		
		// Double quotes are refused outright, while single quotes may wrap the name and are
		// removed further down.
		if (addDataset.indexOf("\"") >= 0) {
	        errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn");  
	        return false;
		}

		// A name ending in a dot (inside quotes too), or with two dots in a row, is refused.
		if (addDataset.replace("'", "").trim().endsWith(".") | addDataset.indexOf("..") >= 0) {
	        errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn");  
	        return false;
		}	
		
		// Quotes are removed only after the dot checks, which already looked through them.
		addDataset = addDataset.replace("'", "").trim();

		// Validate each qualifier
		StringTokenizer st = new StringTokenizer(addDataset, ".");
		String libext = "";
		while (st.hasMoreTokens()) {
		   libext = st.nextToken();
			if (libext.length() > 8) {
		        errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn");  
		        return false;
			} else {
				
			    errmsg = chkIbmName(libext, Messages.getString("AddMapFileDialog.Label.DatasetName"));
				if (errmsg.length() > 0) {
			        // chkIbmName's message is replaced by the single invalid-name message used for
			        // all dataset errors.
			        errmsg = Messages.getString("AddMapFileDialog.chkLib.InvalidDsn");  
			        return false;
				}
			}
		}		
				
        // chkLib to make sure it doesnt already exist
        for (int i = 0; i < spmList.size(); i++ ) {
        	// Entries here hold file type, repository and dataset in fields 0 to 2, and these
        	// locals shadow the fields of the same names. All three must match for a duplicate, so
        	// the same dataset under another type or repository is accepted.
        	String[] spmitem = spmList.get(i).split(",");
        	String fileType = spmitem[0];
        	String repository = spmitem[1];
        	String dataset = spmitem[2];
        	
        	if (addFileType.equals(fileType) & addRepository.equals(repository) & addDataset.equals(dataset)) {
        		errmsg = Messages.getString("AddMapFileDialog.ErrorMessage.DuplicateDataset");
        		return false;
        	}
        }			     
		
        dirsLibsData = addDataset;
        // The name is wrapped as D='...' with a space on each side, e.g. MY.LIB becomes "
        // D='MY.LIB' ", and the job sends VALIDATE SPM,| D='MY.LIB' |.
        dirsLibsData = " D='" + dirsLibsData + "' ";
    	dirsLibsCommand = "VALIDATE SPM";
        runValidateDirsLibsJob();

		// The job does not write errmsg; the listener handles its outcome.
		if (errmsg.length() > 0) {
			isValid = false;
		}
		
		return isValid;
	}

	/**
	 * Walks each character. Letters of either case and $, # and @ pass anywhere, and digits pass
	 * at any position except index 0. Any other character returns the invalid message with varname
	 * appended, and an empty value returns "". Example: $A1 passes, 9AB fails at index 0, and A-B
	 * fails on the hyphen.
	 */
	private String chkIbmName(String val, String varname) {
		String errmsg = "";
		char[] chars = val.toCharArray();
		
		for(int x = 0; x < chars.length; x++) {
		    char c = chars[x];
		    if( ((c < 'a') || (c > 'z')) 
		    		&& ((c < 'A') || (c > 'Z')) ) {
		    	// digits are allowed, but not as the first character
		    	if ((c >= '0') && (c <= '9')) {
		    		if (x <= 0) {
		    			errmsg = Messages.getString("AddMapFileDialog.chkIbmName.Invalid") + varname;
		    			return errmsg;
		    		}
		    	} else if ((c != '$') 
		    			&& (c != '#') 
		    			&& (c != '@')) {
		    		errmsg = Messages.getString("AddMapFileDialog.chkIbmName.Invalid") + varname;
		    		return errmsg;
		    	}
		    }
		}     
		return errmsg;
	}
	
	/**
	 * Writes the message into the errmsg field when val is empty, then returns that field. A
	 * non-empty val therefore returns whatever the field already held, which chkComplete has
	 * cleared.
	 */
	private String chkMandatory(String val, String varname) {

		if (val.length() <= 0) {
			errmsg =  Messages.getString("AddMapFileDialog.ErrorMessage.Mandatory") + varname;
		}
		return errmsg;
	}
    
	/**
	 * Any msgtype other than "error", compared ignoring case, opens an information dialog. Both
	 * kinds are owned by the shell passed to the constructor.
	 */
	private void showMessage(String msgtype, String title, String message) {

		if (msgtype.equalsIgnoreCase("error")) {
			MessageDialog.openError(shell, title, message);
		} else {
			MessageDialog.openInformation(shell, title, message);
		}
		
	}

    @Override
	public int getShellStyle() {
		// SYSTEM_MODAL blocks input to other windows while the dialog is open, and RESIZE, MAX and
		// MIN let the user size it.
		return SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN | SWT.SYSTEM_MODAL;
	}

	/**
	 * Echoes the text to stdout, then logs it at info for I, error for E, warn for W, and debug
	 * for any other character.
	 */
	private void logMessage(char loglevel, String logstr) {
		System.out.println("AddMapFileDialog - " + logstr);
		switch (loglevel) {
		case 'I':
			log.info(logstr);
			break;
		case 'E':
			log.error(logstr);
			break;
		case 'W':
			log.warn(logstr);
			break;
		default:
			log.debug(logstr);
			break;
		}
	}

	/**
	 * Scans every item and selects each one whose data equals fileType, so with duplicate values
	 * the last one wins. With no match the combo stays unselected.
	 */
	private void setFileTypeSelect() {
		for (int i = 0; i < fileTypeList.getItemCount(); i++) {
			if (fileType.equals(fileTypeList.getData(String.valueOf(i)))) {
				fileTypeList.select(i);
			}
		}
	}
	
	/**
	 * Same scan as setFileTypeSelect, matched against repository.
	 */
	private void setRepositorySelect() {
		for (int i = 0; i < repositoryList.getItemCount(); i++) {
			if (repository.equals(repositoryList.getData(String.valueOf(i)))) {
				repositoryList.select(i);
			}
		}
	}

	public void runValidateDirsLibsJob() {
		// The Job runs off the UI thread, so run touches no widgets and uses only the shared
		// command fields, apaconnect and the plugin session.
		Job job = new Job(Messages.getString("AddMapFileDialog.Job.Title.ValidateDirsLibs")) {
			
            @SuppressWarnings("deprecation")
			@Override
            public IStatus run(final IProgressMonitor monitor) {
                monitor.beginTask(Messages.getString("AddMapFileDialog.Job.Task.DirsLIbs"), 100);

        		// A local apaSource means there is no remote host, so the job cancels before any
        		// ping; the listener then shows the connection notice.
        		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0) {
        			return Status.CANCEL_STATUS;
        		}

    			monitor.subTask(Messages.getString("AddMapFileDialog.Job.SubTask.Ping"));
    			// The ping's outcome is read from apaconnect's connect rc, and a nonzero value
    			// cancels before any command is sent.
    			apaconnect.pingApa(monitor);
    			if (apaconnect.getConnectRc() != 0) {
    				return Status.CANCEL_STATUS;
    			}

            	monitor.subTask(Messages.getString("AddMapFileDialog.Job.SubTask.ValidateDirsLibs"));

    			try {
    				String[] commandarr = new String[1];
    				commandarr[0] = dirsLibsCommand + ",|" + dirsLibsData + "|";
    				System.out.println("Running " + commandarr[0]);
    				
    				byte[] bRespBuffer =
    						ApaPlugin.getDefault().session.doCmdResp(commandarr[0],ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
    				
    				ByteBuffer bb = ByteBuffer.wrap(bRespBuffer);
    				
    				ApaPlugin.getDefault().session.checkResponse();
    			} catch (Exception ex) {
    				// Exceptions are printed and swallowed, so the result below comes from
    				// session.getReturnCode whatever happened here.
    				System.out.println("Directories/Libraries Validate Exception: " + ex);
    				
    			}
    			
                monitor.worked(100);
                monitor.done();

            	// OK only when the session return code is zero.
            	if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
            		return Status.OK_STATUS;
            	}
        		return Status.CANCEL_STATUS;
            }
		};

		// Job listener to handle job completion:
		//  close the dialog if rc=0 otherwise display a connect or error message
		job.addJobChangeListener(new JobChangeAdapter() {
		    public void done(IJobChangeEvent event) {
		        // Runs on the job's thread, and the job result is only printed; the decision below
		        // reads the preference, the connection state and the session state again.
		        if(event.getResult().isOK()){
		        	System.out.println("Job completed successfully");
		        } else {
		        	System.out.println("Job did not complete successfully");
		        }

            	// asyncExec moves this work onto the display thread, because showMessage and close
            	// touch SWT widgets.
            	Display.getDefault().asyncExec(new Runnable() {
    				public void run() {
						System.out.println("SPM Validate rc is " + apaconnect.getConnectRc());
						
			    		// Local mode or a failed ping shows a reconnect notice and switches the
			    		// connection to local, and the dialog stays open for another try.
			    		if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0
			    				| apaconnect.getConnectRc() != 0) {
							showMessage("info", Messages.getString("AddMapFileDialog.MessageDialog.InfoTitle.AddMapFile"), Messages.getString("SpmRepository.MessageDialog.InfoMessage.RemoteConnectionLost") 
																			+ Messages.getString("SpmRepository.MessageDialog.InfoMessage.ReConnect"));
							apaconnect.setConnectLocal();
			    		} else {
							
			    			if (ApaPlugin.getDefault().session.getReturnCode() == 0) {
			    		        // The only path that closes with OK; the add fields then hold the
			    		        // values cleaned by the checks.
			    		        setReturnCode(OK);
			    		        close();
			    			} else {
			    				String msgstr = ApaPlugin.getDefault().session.getReason();
			    				// Only the first line of the reason is shown, e.g. "BAD DIR"
			    				// followed by a newline and detail shows just BAD DIR. A newline
			    				// at index 0 fails the > 0 test and leaves the whole text.
			    				int linebrkidx = ApaPlugin.getDefault().session.getReason().indexOf('\n');
			    				if (linebrkidx > 0) {
			    					msgstr = msgstr.substring(0, linebrkidx);
			    				}
			    				showMessage("error", Messages.getString("AddMapFileDialog.MessageDialog.InfoTitle.AddMapFile"), msgstr);
			    			}
			    		}						
						
    				}
    			});
		    	
		    }
		});

		// schedule the validation job
		job.schedule();
	}
	
}
