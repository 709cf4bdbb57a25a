/*
 * Builds a tabbed observation request form from an ObservationDetail. On OK it validates the
 * fields, copies them back into that detail, has the detail build a command line and sends it in a
 * background job. The constructor's reqaction and apaRequest set the title and choose threshold
 * mode, which adds threshold fields and drops the WAS and schedule tabs. They also decide whether
 * the command names the request's own number or a triggering one. The pickers for active jobs, IMS
 * regions and sysplex systems run as jobs whose results reach the widgets on the UI thread through
 * runListJob. The dialog stays open after OK until the request job ends with return code 0.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.data.ActiveJobsList;
import com.lanvovik.apa.data.ExtractorsList;
import com.lanvovik.apa.data.ImsActiveJobsList;
import com.lanvovik.apa.data.ObservationDetail;
import com.lanvovik.apa.data.ScheduleList;
import com.lanvovik.apa.data.StcProperties;
import com.lanvovik.apa.data.SysplexList;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.VersionCompatibility;
import com.lanvovik.apa.models.ActiveJobsItem;
import com.lanvovik.apa.models.CicsTermModel;
import com.lanvovik.apa.models.CicsTranModel;
import com.lanvovik.apa.models.ExtractorItem;
import com.lanvovik.apa.models.ImsActiveJobsItem;
import com.lanvovik.apa.models.LibsModel;
import com.lanvovik.apa.models.PmexType2Item;
import com.lanvovik.apa.models.ScheduleItem;
import com.lanvovik.apa.models.StepsModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * The observation request form for NEW, TNEW, MODIFY, TMODIFY, TRIGMODIFY and TRIGGER (a copy
 * arrives as NEW or TNEW). It shows the fields of the ObservationDetail the view loaded, and OK
 * validates them, writes them back, builds the command line with buildMessage and sends the
 * request (apaRequest) itself; the dialog closes when the listener accepts it.
 */
public class NewObservationDialog extends TrayDialog {

	private Logger log = Logger.getLogger(getClass());

	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
	VersionCompatibility compat = new VersionCompatibility();
	/**
	 * Read once when the dialog is built; its flags decide which optional fields exist and which
	 * defaults a new request gets.
	 */
	StcProperties stcproperties = ApaPlugin.getDefault().getStcProperties();

	Shell shell;
	String reqaction;
	/**
	 * The verb sent to the listener. It also decides isModify, and a value of ACTION_TNEW turns on
	 * threshold mode.
	 */
	String apaRequest;
	ObservationDetail obsdetail;
	boolean threshold;
	/**
	 * Set by buildCommandLine; Preview displays it and runRequestJob sends it.
	 */
	String commandLine = "";
	/**
	 * Holds only the first error of a validation run, because every check writes it only while it
	 * is still empty.
	 */
	String errmsg = "";

	private static final int PREVIEW_ID = IDialogConstants.CLIENT_ID + 1;

	// general
	Text jobnameText;
	Combo systemsCombo;
	/**
	 * System names parallel to the combo items: combo index i stands for sysplexarr[i]. It starts
	 * with the single initial system so selectedSystem works before the sysplex list arrives.
	 */
	String[] sysplexarr = new String[0];
	Text descText;
	Text samplesText;
	Text durationText;
	Button eosCheckbox;
	Text delayText;
	Text notifyText;
	Text expdaysText;
	Text ussmaxobsText;
	Button activeJobCheckbox;
	Text tmCpuText;
	Text tmElapsedText;
	Text tmExcpText;

	// active jobs and IMS regions
	ActiveJobsList activejobslist = new ActiveJobsList();
	CheckboxTableViewer activeJobsViewer;
	ImsActiveJobsList imsactivejobslist = new ImsActiveJobsList();
	TableViewer imsJobsViewer;
	Text imsSubsysText;
	Text imsTranText;

	// extractors
	ExtractorsList extractorslist;
	CheckboxTableViewer extractorsViewer;
	Text db2imaxText;
	Text imsimaxText;

	// steps, libraries, CICS
	List<StepsModel> steps = new ArrayList<StepsModel>();
	TableViewer stepsViewer;
	Text stepnoText;
	Text programText;
	Text stepnameText;
	Text procstepText;
	List<LibsModel> libs = new ArrayList<LibsModel>();
	TableViewer libsViewer;
	Text libText;
	Button dirsCheckbox;
	List<CicsTranModel> cicstrans = new ArrayList<CicsTranModel>();
	TableViewer cicstranViewer;
	Text cicstranText;
	List<CicsTermModel> cicsterms = new ArrayList<CicsTermModel>();
	TableViewer cicstermViewer;
	Text cicstermText;
	Button sysctranCheckbox;
	Button nonctermCheckbox;

	// IMS, DB2, DDF
	Text itranText;
	Text iprogText;
	Text iuserText;
	Text ssprTypeText;
	Text ssprSubsysText;
	Text ssprSchemaText;
	Text ssprNameText;
	Button ddfCheckbox;
	Text corridText;
	Text euseridText;
	Text wkstnidText;
	Button corridNullCheckbox;
	Button euseridNullCheckbox;
	Button wkstnidNullCheckbox;

	// WAS filter
	PmexType2Item wasfilter = new PmexType2Item();
	/**
	 * Origin type codes in combo order; the combo's selection index maps back into this array.
	 */
	String[] wasOrigTypes = { "J", "H", "I" };
	Button wasFilterCheckbox;
	Text wasReqText;
	Text wasAppText;
	Combo wasOrigTypeCombo;
	Text wasOrigText;
	Text wasFexText;
	Button wasImgCheckbox;

	// schedule
	ScheduleList schedulelist = new ScheduleList();
	TableViewer scheduleViewer;
	DateTime schedDate;
	DateTime schedTime;
	Text repeatTimesText;
	Text repeatIntervalText;
	Combo intervalTypeCombo;
	Text schdspanText;
	Text runagainminsText;
	Text runagainforText;
	Text retryafterText;
	Text retrytimesText;

	public NewObservationDialog(Shell parentShell, String reqaction, String apaRequest, ObservationDetail obsdetail) {
		super(parentShell);
		this.shell = parentShell;
		this.reqaction = reqaction;
		this.apaRequest = apaRequest;
		this.obsdetail = obsdetail;
		// Threshold mode holds for reqaction TNEW or TMODIFY, or for apaRequest TNEW. E.g. a copy
		// that arrives as reqaction NEW with apaRequest TNEW is still a threshold request.
		threshold = reqaction.equals(constants.ACTION_TNEW) | reqaction.equals(constants.ACTION_TMODIFY)
				| apaRequest.equals(constants.ACTION_TNEW);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		String title = Messages.getString("NewObservationDialog.ShellTitle." + reqaction);
		if (!isNew()) {
			// Only a request that already exists shows its number, formatted by decfmt2.
			title += " " + constants.decfmt2.format(obsdetail.getReqnum());
		}
		newShell.setText(title);
	}

	/**
	 * APPLICATION_MODAL blocks input to every window of the application while the form is open,
	 * not just to the parent.
	 */
	public int getShellStyle() {
		return SWT.CLOSE | SWT.MAX | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL;
	}

	protected Point getInitialSize() {
		return new Point(860, 700);
	}

	/** NEW and TNEW create a request from nothing or from a copy. */
	private boolean isNew() {
		return reqaction.equals(constants.ACTION_NEW) | reqaction.equals(constants.ACTION_TNEW);
	}

	/** MODIFY, TMODIFY and TRIGMODIFY change the request itself. */
	private boolean isModify() {
		// Decided by apaRequest, not reqaction: true only when the verb sent is ACTION_MODIFY.
		// That makes buildCommandLine add REQNUM and makes runRequestJob keep the stored owner.
		return apaRequest.equals(constants.ACTION_MODIFY);
	}

	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		TabFolder tabs = new TabFolder(content, SWT.TOP);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createGeneralTab(tabs);
		createActiveJobsTab(tabs);
		createExtractorsTab(tabs);
		createStepsLibsTab(tabs);
		createCicsTab(tabs);
		createImsDb2Tab(tabs);
		// Without these tabs the WAS and schedule widgets stay null. buildCommandLine checks
		// wasFilterCheckbox for null and reads the schedule fields only outside threshold mode,
		// and intValue reads a null field as 0.
		if (!threshold) {
			createWasTab(tabs);
			createScheduleTab(tabs);
		}

		// Started after all tabs exist, because its result handler reads and replaces the systems
		// combo that createGeneralTab built.
		runSysplexListJob();
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, PREVIEW_ID, Messages.getString("NewObservationDialog.Button.Preview"), false);
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("NewObservationDialog.Button.Ok"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("NewObservationDialog.Button.Cancel"), false);
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == PREVIEW_ID) {
			// Preview runs the same validation and copy into obsdetail as OK, so obsdetail holds
			// the form's values even if the dialog is later cancelled.
			if (buildCommandLine()) {
				new PreviewDialog(getShell(), commandLine).open();
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * OK does not close the dialog: it sends the request, and the job closes the dialog when the
	 * listener accepts it.
	 */
	protected void okPressed() {
		// After a validation error nothing is sent and the dialog stays open with the message
		// shown.
		if (buildCommandLine()) {
			runRequestJob();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Tabs
	// ------------------------------------------------------------------------------------------

	private Composite addTab(TabFolder tabs, String key, int columns) {
		TabItem tab = new TabItem(tabs, SWT.NONE);
		tab.setText(Messages.getString(key));
		Composite page = new Composite(tabs, SWT.NONE);
		// addGroup reads this column count to span a group across the whole page.
		page.setLayout(new GridLayout(columns, false));
		tab.setControl(page);
		return page;
	}

	private void createGeneralTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.General", 2);
		// Defaults apply only to a new request without a request number, and only when the STC's
		// FillDefaults flag is set.
		boolean defaults = isNew() & obsdetail.getReqnum() == 0 & stcproperties.PABENT_FLAGS3_FillDefaults;

		jobnameText = addText(page, "NewObservationDialog.Label.JobName", obsdetail.pme_jobname, 8);

		new Label(page, SWT.NONE).setText(Messages.getString("NewObservationDialog.Label.Systems"));
		systemsCombo = new Combo(page, SWT.READ_ONLY);
		String system = obsdetail.pme_systems;
		// An empty stored system becomes the active system name when DefLocSys is set, else ALL.
		if (system.length() == 0) {
			system = stcproperties.PABENT_FLAGS_DefLocSys ? ApaPlugin.getDefault().activeSystemname : "ALL";
		}
		// Until runSysplexListJob finishes, the combo holds just this one system.
		systemsCombo.setItems(new String[] { system });
		systemsCombo.select(0);
		sysplexarr = new String[] { system };
		systemsCombo.setLayoutData(new GridData(150, SWT.DEFAULT));

		descText = addText(page, "NewObservationDialog.Label.Description", obsdetail.pme_desc, 48);
		// number() shows the STC default only in place of a stored 0; e.g. with defaults and 0
		// stored samples the STC's nsamples shows, and a stored 5 shows 5.
		samplesText = addText(page, "NewObservationDialog.Label.Samples",
				number(defaults ? stcproperties.nsamples : null, obsdetail.pme_samples), 8);
		durationText = addText(page, "NewObservationDialog.Label.Duration",
				number(defaults ? stcproperties.sampledur : null, obsdetail.pme_duration), 6);
		eosCheckbox = addCheckbox(page, "NewObservationDialog.Label.RunToEndOfStep", obsdetail.pme_flags_eos);
		delayText = addText(page, "NewObservationDialog.Label.Delay", number(null, obsdetail.pme_delay), 6);
		notifyText = addText(page, "NewObservationDialog.Label.Notify", obsdetail.pme_notify, 8);
		expdaysText = addText(page, "NewObservationDialog.Label.ExpDays",
				number(defaults ? stcproperties.expirydays : null, obsdetail.pme_expdays), 4);
		// Without USS observations this field is not built, so ussmaxobsText stays null and reads
		// as 0.
		if (stcproperties.ussobsallowed) {
			ussmaxobsText = addText(page, "NewObservationDialog.Label.UssMaxObs", number(null, obsdetail.pme_ussmaxobs), 4);
		}
		activeJobCheckbox = addCheckbox(page, "NewObservationDialog.Label.ActiveJob", obsdetail.activeJob);

		if (threshold) {
			Group group = addGroup(page, "NewObservationDialog.Group.Threshold", 2);
			// The threshold texts stay raw strings; buildCommandLine checks them as numbers and
			// joins them into the selection string.
			tmCpuText = addText(group, "NewObservationDialog.Label.TmCpu", obsdetail.tm_sel_cpu, 8);
			tmElapsedText = addText(group, "NewObservationDialog.Label.TmElapsed", obsdetail.tm_sel_elapsedtime, 8);
			tmExcpText = addText(group, "NewObservationDialog.Label.TmExcp", obsdetail.tm_sel_excp, 8);
		}
	}

	private void createActiveJobsTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.ActiveJobs", 1);

		Button listButton = new Button(page, SWT.PUSH);
		listButton.setText(Messages.getString("NewObservationDialog.Button.ListActiveJobs"));
		listButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runActiveJobsJob();
			}
		});
		// Each dialog starts with no picked jobs, so a pick from an earlier dialog is not carried
		// over.
		activejobslist.selectedjobs = new ArrayList();
		activeJobsViewer = CheckboxTableViewer.newCheckList(page, SWT.BORDER | SWT.FULL_SELECTION);
		addColumns(activeJobsViewer.getTable(), new String[] { "JobName", "JobType", "JobId", "Step", "ProcStep", "Asidx",
				"System", "Cpu", "Sio" }, 140);
		activeJobsViewer.setContentProvider(ArrayContentProvider.getInstance());
		activeJobsViewer.setLabelProvider(new ActiveJobsLabelProvider());
		activeJobsViewer.setInput(new Object[0]);
		activeJobsViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Every check or uncheck goes through pickActiveJob, which keeps a single pick and
				// redraws the table.
				pickActiveJob((ActiveJobsItem) event.getElement(), event.getChecked());
			}
		});

		Group group = addGroup(page, "NewObservationDialog.Group.ImsRegions", 5);
		imsSubsysText = addText(group, "NewObservationDialog.Label.ImsSubsystem", obsdetail.pme_ims_subsystem, 4);
		imsTranText = addText(group, "NewObservationDialog.Label.ImsRegionTran", obsdetail.pme_imsmass_txncode, 8);
		Button imsListButton = new Button(group, SWT.PUSH);
		imsListButton.setText(Messages.getString("NewObservationDialog.Button.ListImsRegions"));
		imsListButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runImsActiveJobsJob();
			}
		});
		imsactivejobslist.initImsActiveJobsList();
		imsJobsViewer = new TableViewer(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		addColumns(imsJobsViewer.getTable(), new String[] { "Pick", "JobName", "JobType", "JobId", "Step", "ProcStep", "Asidx",
				"System", "ImsId", "Cpu", "Sio" }, 100);
		((GridData) imsJobsViewer.getTable().getLayoutData()).horizontalSpan = 5;
		imsJobsViewer.setContentProvider(ArrayContentProvider.getInstance());
		imsJobsViewer.setLabelProvider(new ImsActiveJobsLabelProvider());
		// The viewer shows the list that getJobResults returns; runImsActiveJobsJob sets the input
		// again after each lookup.
		imsJobsViewer.setInput(imsactivejobslist.getJobResults());
		// a double click picks the region
		imsJobsViewer.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				pickImsRegion((ImsActiveJobsItem) e.item.getData());
			}
		});
	}

	private void createExtractorsTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.Extractors", 2);

		List<String> selectedTypes = new ArrayList<String>();
		boolean defaults = isNew() & obsdetail.getReqnum() == 0 & stcproperties.PABENT_FLAGS3_FillDefaults;
		// Both arrays must follow the order of constants.extractorTypes, because selected[i] is
		// paired with extractorTypes[i] in the loop below.
		boolean[] selected = defaults
				? new boolean[] { stcproperties.PABENT_CICS, stcproperties.PABENT_CICSI, stcproperties.PABENT_IMS,
						stcproperties.PABENT_IMSI, stcproperties.PABENT_DB2, stcproperties.PABENT_DB2I, stcproperties.PABENT_DB2V,
						stcproperties.PABENT_DB2X, stcproperties.PABENT_CDB2, stcproperties.PABENT_MQ, stcproperties.PABENT_JAVA,
						stcproperties.PABENT_ADA, stcproperties.PABENT_NAT, stcproperties.PABENT_WAS }
				: new boolean[] { obsdetail.cicsExtractor, obsdetail.cicsiExtractor, obsdetail.imsExtractor,
						obsdetail.imsiExtractor, obsdetail.db2Extractor, obsdetail.db2iExtractor, obsdetail.db2vExtractor,
						obsdetail.db2xExtractor, obsdetail.cdb2Extractor, obsdetail.mqsExtractor, obsdetail.javaExtractor,
						obsdetail.adabasExtractor, obsdetail.naturalExtractor, obsdetail.wasExtractor };
		for (int i = 0; i < constants.extractorTypes.length; i++) {
			if (selected[i]) {
				selectedTypes.add(constants.extractorTypes[i]);
			}
		}
		extractorslist = new ExtractorsList(selectedTypes, reqaction);
		// from here on the selection holds ExtractorItems
		extractorslist.getSelectedExtractors();

		List<ExtractorItem> items = new ArrayList<ExtractorItem>();
		// Rows follow the order of extractorTypes; a type for which the list gives no item gets no
		// row.
		for (int i = 0; i < constants.extractorTypes.length; i++) {
			ExtractorItem item = extractorslist.getExtractorItem(constants.extractorTypes[i]);
			if (item != null) {
				items.add(item);
			}
		}
		extractorsViewer = CheckboxTableViewer.newCheckList(page, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 250;
		extractorsViewer.getTable().setLayoutData(gd);
		extractorsViewer.setContentProvider(ArrayContentProvider.getInstance());
		extractorsViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((ExtractorItem) element).getExtractorName();
			}
		});
		extractorsViewer.setInput(items);
		for (ExtractorItem item : items) {
			// Each item's check mark starts from its extractorSelected flag.
			extractorsViewer.setChecked(item, item.extractorSelected);
		}
		extractorsViewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				ExtractorItem item = (ExtractorItem) event.getElement();
				// A check sets the item's flag and adds it to the selection; an uncheck only
				// removes it from the selection. buildCommandLine reads the result through
				// extractorslist.isExtractorSelected.
				if (event.getChecked()) {
					item.setExtractorSelected(true);
					extractorslist.addSelectedExtractor(item);
				} else {
					extractorslist.removeSelectedExtractor(item);
				}
			}
		});

		// The trace size defaults need only a new request with number 0, not the FillDefaults
		// flag.
		boolean defaultMax = isNew() & obsdetail.getReqnum() == 0;
		// Each trace size field is built only when its display flag is set; otherwise it stays
		// null and reads as 0.
		if (stcproperties.PABENT_FLAGS3_DB2IDisp) {
			db2imaxText = addText(page, "NewObservationDialog.Label.Db2iMax",
					number(defaultMax ? stcproperties.db2imax : null, obsdetail.pme_DB2IMaxTraceSize), 4);
		}
		if (stcproperties.PABENT_FLAGS3_IMSIDisp) {
			imsimaxText = addText(page, "NewObservationDialog.Label.ImsiMax",
					number(defaultMax ? stcproperties.imsimax : null, obsdetail.pme_IMSIMaxTraceSize), 4);
		}
	}

	private void createStepsLibsTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.StepsLibs", 1);

		Group group = addGroup(page, "NewObservationDialog.Group.Steps", 9);
		stepnoText = addText(group, "NewObservationDialog.Label.StepNo", "", 3);
		programText = addText(group, "NewObservationDialog.Label.Program", "", 8);
		stepnameText = addText(group, "NewObservationDialog.Label.StepName", "", 8);
		procstepText = addText(group, "NewObservationDialog.Label.ProcStep", "", 8);
		for (String step : obsdetail.listSteps) {
			// Each stored step has four comma-separated parts, with ^ for an empty part. The -1
			// limit keeps trailing empty parts, so f[3] exists; e.g. "1,^,STEP1,^" gives step 1,
			// no program, step name STEP1 and no proc step.
			String[] f = step.split(",", -1);
			steps.add(new StepsModel(steps.size() + 1, f[0].replace("^", ""), f[1].replace("^", ""), f[2].replace("^", ""),
					f[3].replace("^", "")));
		}
		stepsViewer = addTable(group, 9, new String[] { "Light", "StepNo", "Program", "StepName", "ProcStep" },
				new StepsContentProvider(), new StepsLabelProvider());
		stepsViewer.setInput(steps.toArray(new StepsModel[0]));
		// Added rows are not checked here; validateTables lights them on the next Preview or OK.
		addAddRemove(group, 9, new Runnable() {
			public void run() {
				steps.add(new StepsModel(steps.size() + 1, stepnoText.getText().trim(), upperText(programText),
						upperText(stepnameText), upperText(procstepText)));
				stepsViewer.setInput(steps.toArray(new StepsModel[0]));
			}
		}, new Runnable() {
			public void run() {
				// removeSelected removes by the table's selection index, so the table's row order
				// must match the list's order.
				removeSelected(stepsViewer, steps);
				stepsViewer.setInput(steps.toArray(new StepsModel[0]));
			}
		});

		group = addGroup(page, "NewObservationDialog.Group.Libs", 2);
		libText = addText(group, "NewObservationDialog.Label.Lib", "", 150);
		dirsCheckbox = addCheckbox(group, "NewObservationDialog.Label.Dirs", obsdetail.pme_flags_dirs);
		// In directory mode with stored pme_dirs, that blank-separated string fills the table; in
		// every other case listLibs does.
		if (obsdetail.pme_flags_dirs & obsdetail.pme_dirs != null) {
			StringTokenizer st = new StringTokenizer(obsdetail.pme_dirs);
			while (st.hasMoreTokens()) {
				libs.add(new LibsModel(libs.size() + 1, st.nextToken()));
			}
		} else {
			for (String lib : obsdetail.listLibs) {
				libs.add(new LibsModel(libs.size() + 1, lib));
			}
		}
		libsViewer = addTable(group, 2, new String[] { "Light", "Lib" }, new LibsContentProvider(), new LibsLabelProvider());
		libsViewer.setInput(libs.toArray(new LibsModel[0]));
		addAddRemove(group, 2, new Runnable() {
			public void run() {
				String lib = libText.getText().trim();
				// Data set names lose their quotes and are uppercased; directory paths are kept as
				// typed.
				if (!dirsCheckbox.getSelection()) {
					lib = lib.replace("'", "").toUpperCase();
				}
				libs.add(new LibsModel(libs.size() + 1, lib));
				libsViewer.setInput(libs.toArray(new LibsModel[0]));
			}
		}, new Runnable() {
			public void run() {
				removeSelected(libsViewer, libs);
				libsViewer.setInput(libs.toArray(new LibsModel[0]));
			}
		});
	}

	private void createCicsTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.Cics", 2);

		Group group = addGroup(page, "NewObservationDialog.Group.CicsTrans", 2);
		cicstranText = addText(group, "NewObservationDialog.Label.CicsTran", "", 4);
		for (String tran : obsdetail.listCicsTrans) {
			cicstrans.add(new CicsTranModel(cicstrans.size() + 1, tran));
		}
		cicstranViewer = addTable(group, 2, new String[] { "Light", "CicsTran" }, new CicsTranContentProvider(),
				new CicsTranLabelProvider());
		cicstranViewer.setInput(cicstrans.toArray(new CicsTranModel[0]));
		addAddRemove(group, 2, new Runnable() {
			public void run() {
				// Transaction ids are uppercased here; validateTables checks their length.
				cicstrans.add(new CicsTranModel(cicstrans.size() + 1, cicstranText.getText().trim().toUpperCase()));
				cicstranViewer.setInput(cicstrans.toArray(new CicsTranModel[0]));
			}
		}, new Runnable() {
			public void run() {
				removeSelected(cicstranViewer, cicstrans);
				cicstranViewer.setInput(cicstrans.toArray(new CicsTranModel[0]));
			}
		});

		group = addGroup(page, "NewObservationDialog.Group.CicsTerms", 2);
		cicstermText = addText(group, "NewObservationDialog.Label.CicsTerm", "", 4);
		for (String term : obsdetail.listCicsTerms) {
			cicsterms.add(new CicsTermModel(cicsterms.size() + 1, term));
		}
		cicstermViewer = addTable(group, 2, new String[] { "Light", "CicsTerm" }, new CicsTermContentProvider(),
				new CicsTermLabelProvider());
		cicstermViewer.setInput(cicsterms.toArray(new CicsTermModel[0]));
		addAddRemove(group, 2, new Runnable() {
			public void run() {
				cicsterms.add(new CicsTermModel(cicsterms.size() + 1, cicstermText.getText().trim().toUpperCase()));
				cicstermViewer.setInput(cicsterms.toArray(new CicsTermModel[0]));
			}
		}, new Runnable() {
			public void run() {
				removeSelected(cicstermViewer, cicsterms);
				cicstermViewer.setInput(cicsterms.toArray(new CicsTermModel[0]));
			}
		});

		// These two flags sit outside the groups and are copied straight back to buildCICSY and
		// noncterm.
		sysctranCheckbox = addCheckbox(page, "NewObservationDialog.Label.SysCicsTrans", obsdetail.buildCICSY);
		nonctermCheckbox = addCheckbox(page, "NewObservationDialog.Label.NonTermTrans", obsdetail.noncterm);
	}

	private void createImsDb2Tab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.ImsDb2", 1);

		Group group = addGroup(page, "NewObservationDialog.Group.Ims", 2);
		itranText = addText(group, "NewObservationDialog.Label.ImsTran", obsdetail.pme_ims_txncode, 8);
		iprogText = addText(group, "NewObservationDialog.Label.ImsProgram", obsdetail.pme_ims_progname, 8);
		iuserText = addText(group, "NewObservationDialog.Label.ImsUser", obsdetail.pme_ims_userid, 8);

		group = addGroup(page, "NewObservationDialog.Group.Db2Sp", 2);
		ssprTypeText = addText(group, "NewObservationDialog.Label.Db2SpType", obsdetail.pme_sspr_type, 1);
		ssprSubsysText = addText(group, "NewObservationDialog.Label.Db2SpSubsys", obsdetail.pme_sspr_subsys, 4);
		ssprSchemaText = addText(group, "NewObservationDialog.Label.Db2SpSchema", obsdetail.pme_sspr_schema, 70);
		ssprNameText = addText(group, "NewObservationDialog.Label.Db2SpName", obsdetail.pme_sspr_name, 70);

		// The DDF group is built only when chkDdfEnabled is true. Otherwise its widgets stay null,
		// and buildCommandLine skips them by testing ddfCheckbox.
		if (compat.chkDdfEnabled()) {
			group = addGroup(page, "NewObservationDialog.Group.Ddf", 3);
			ddfCheckbox = addCheckbox(group, "NewObservationDialog.Label.DdfFilters", obsdetail.ddfsel);
			// An empty label fills the third column, so each text row below lines up with its null
			// checkbox.
			new Label(group, SWT.NONE);
			corridText = addText(group, "NewObservationDialog.Label.DdfCorrid", obsdetail.pme_db2_corrid, 12);
			corridNullCheckbox = addNullCheckbox(group, obsdetail.pme_db2_corrid_isnull);
			euseridText = addText(group, "NewObservationDialog.Label.DdfEuserid", obsdetail.pme_db2_enduserid, 16);
			euseridNullCheckbox = addNullCheckbox(group, obsdetail.pme_db2_enduserid_isnull);
			wkstnidText = addText(group, "NewObservationDialog.Label.DdfWkstnid", obsdetail.pme_db2_wkstnid, 18);
			wkstnidNullCheckbox = addNullCheckbox(group, obsdetail.pme_db2_wkstnid_isnull);
		}
	}

	private void createWasTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.Was", 2);

		wasfilter.setWasReq(obsdetail.pme_was_req);
		wasfilter.setWasApp(obsdetail.pme_was_app);
		wasfilter.setWasOrig(obsdetail.pme_was_orig);
		wasfilter.setWasFex(obsdetail.pme_was_fex);
		wasfilter.setWasImg(obsdetail.pme_was_img);
		// An empty stored origin type starts as J.
		wasfilter.setWasOrigType(obsdetail.pme_was_origType.length() > 0 ? obsdetail.pme_was_origType : "J");

		wasFilterCheckbox = addCheckbox(page, "NewObservationDialog.Label.WasFilter", obsdetail.wasFilterSel);
		wasReqText = addText(page, "NewObservationDialog.Label.WasReq", wasfilter.getWasReq(), 80);
		wasAppText = addText(page, "NewObservationDialog.Label.WasApp", wasfilter.getWasApp(), 80);
		new Label(page, SWT.NONE).setText(Messages.getString("NewObservationDialog.Label.WasOrigType"));
		wasOrigTypeCombo = new Combo(page, SWT.READ_ONLY);
		// the origin type names come from the filter model
		PmexType2Item typeNames = new PmexType2Item();
		// One model turns each code into its display text. The entry whose code matches the
		// filter's type, ignoring case, is selected; with no match the combo has no selection.
		for (int i = 0; i < wasOrigTypes.length; i++) {
			typeNames.setWasOrigType(wasOrigTypes[i]);
			wasOrigTypeCombo.add(typeNames.getWasOrigTypeText());
			if (wasOrigTypes[i].equalsIgnoreCase(wasfilter.getWasOrigType())) {
				wasOrigTypeCombo.select(i);
			}
		}
		wasOrigText = addText(page, "NewObservationDialog.Label.WasOrig", wasfilter.getWasOrig(), 80);
		wasFexText = addText(page, "NewObservationDialog.Label.WasFex", wasfilter.getWasFex(), 80);
		wasImgCheckbox = addCheckbox(page, "NewObservationDialog.Label.WasNoImages", wasfilter.getWasImg());
	}

	private void createScheduleTab(TabFolder tabs) {
		Composite page = addTab(tabs, "NewObservationDialog.Tab.Schedule", 1);

		Group group = addGroup(page, "NewObservationDialog.Group.ScheduleDates", 4);
		new Label(group, SWT.NONE).setText(Messages.getString("NewObservationDialog.Label.SchedDate"));
		schedDate = new DateTime(group, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		new Label(group, SWT.NONE).setText(Messages.getString("NewObservationDialog.Label.SchedTime"));
		schedTime = new DateTime(group, SWT.TIME | SWT.SHORT | SWT.BORDER);
		repeatTimesText = addText(group, "NewObservationDialog.Label.RepeatTimes", "1", 3);
		repeatIntervalText = addText(group, "NewObservationDialog.Label.RepeatInterval", "0", 5);
		new Label(group, SWT.NONE).setText(Messages.getString("NewObservationDialog.Label.IntervalType"));
		intervalTypeCombo = new Combo(group, SWT.READ_ONLY);
		intervalTypeCombo.setItems(new String[] { Messages.getString("NewObservationDialog.IntervalType.Minutes"),
				Messages.getString("NewObservationDialog.IntervalType.Days") });
		intervalTypeCombo.select(0);
		// Two empty labels finish the four-column row, so the table starts on a new row.
		new Label(group, SWT.NONE);
		new Label(group, SWT.NONE);

		for (Date date : obsdetail.listSchdDate) {
			// Stored dates enter the schedule list with the Scheduled status.
			schedulelist.addItem(date, Messages.getString("NewObservationDialog.Status.Scheduled"));
		}
		scheduleViewer = addTable(group, 4, new String[] { "SchedDate", "SchedStatus" }, ArrayContentProvider.getInstance(),
				new ScheduleLabelProvider());
		scheduleViewer.setInput(schedulelist.getSchedResults());
		addAddRemove(group, 4, new Runnable() {
			public void run() {
				addScheduleDates();
			}
		}, new Runnable() {
			public void run() {
				// Removes straight from the list the viewer shows, so a refresh is enough to
				// update the table.
				removeSelected(scheduleViewer, schedulelist.getSchedResults());
				scheduleViewer.refresh();
			}
		});

		group = addGroup(page, "NewObservationDialog.Group.Repeat", 2);
		schdspanText = addText(group, "NewObservationDialog.Label.SchdSpan", number(null, obsdetail.pme_m_schdspan), 5);
		runagainminsText = addText(group, "NewObservationDialog.Label.RunAgainMins", number(null, obsdetail.pme_runagainmins), 5);
		runagainforText = addText(group, "NewObservationDialog.Label.RunAgainFor", number(null, obsdetail.pme_runagainfor), 3);
		retryafterText = addText(group, "NewObservationDialog.Label.RetryAfter", number(null, obsdetail.pme_retryafter), 3);
		retrytimesText = addText(group, "NewObservationDialog.Label.RetryTimes", number(null, obsdetail.pme_retrytimes), 3);
	}

	// ------------------------------------------------------------------------------------------
	// Pickers
	// ------------------------------------------------------------------------------------------

	/** Lists the active jobs for the job name mask and system of the form. */
	private void runActiveJobsJob() {
		// The widget values are read here on the UI thread, because the job's background thread
		// must not touch SWT widgets.
		final String jobname = jobnameText.getText().trim().toUpperCase();
		final String system = selectedSystem();
		final boolean active = activeJobCheckbox.getSelection();
		Job job = new Job(Messages.getString("NewObservationDialog.Job.Title.ActiveJobs")) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// An empty job name mask lists all jobs as *.
					activejobslist.getActiveJobsList(jobname.length() > 0 ? jobname : "*", system, monitor);
					// an active job of the form is shown picked
					if (active && jobname.length() > 0) {
						activejobslist.setCheckedItem(jobname, system);
					}
				} catch (Exception ex) {
					log.error("runActiveJobsJob: " + ex);
				}
				// Errors are only logged; the job always reports OK, and the table then shows
				// whatever the list holds.
				return Status.OK_STATUS;
			}
		};
		runListJob(job, new Runnable() {
			public void run() {
				showActiveJobs();
			}
		});
	}

	private void showActiveJobs() {
		// Picked jobs come first, then the listed jobs. Each row's check mark follows its
		// jobselected flag.
		List rows = new ArrayList(activejobslist.getSelectedJobResults());
		rows.addAll(activejobslist.getJobResults());
		activeJobsViewer.setInput(rows);
		for (Object row : rows) {
			activeJobsViewer.setChecked(row, ((ActiveJobsItem) row).jobselected);
		}
	}

	/** One job is picked at a time: it fills the job name and system and marks the job active. */
	private void pickActiveJob(ActiveJobsItem item, boolean checked) {
		if (checked) {
			// Loops over a copy because removeSelectedJob changes the selected list during the
			// loop; this keeps at most one job picked.
			for (Object selected : new ArrayList(activejobslist.getSelectedJobResults())) {
				((ActiveJobsItem) selected).jobselected = false;
				activejobslist.removeSelectedJob((ActiveJobsItem) selected);
			}
			item.jobselected = true;
			activejobslist.addSelectedJob(item);
			jobnameText.setText(activejobslist.getJobName());
			selectSystem(item.system);
			// Picking a running job marks the request as one for an active job.
			activeJobCheckbox.setSelection(true);
		} else {
			item.jobselected = false;
			activejobslist.removeSelectedJob(item);
		}
		// Redraws so the check mark of the job picked before disappears.
		showActiveJobs();
	}

	/** Lists the regions of the IMS subsystem that run the transaction. */
	private void runImsActiveJobsJob() {
		// Read on the UI thread before the job starts, like the active jobs lookup.
		final String subsys = imsSubsysText.getText().trim().toUpperCase();
		final String tran = imsTranText.getText().trim().toUpperCase();
		final String system = selectedSystem();
		Job job = new Job(Messages.getString("NewObservationDialog.Job.Title.ImsRegions")) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					imsactivejobslist.getImsActiveJobsList(subsys, tran, system, monitor);
				} catch (Exception ex) {
					log.error("runImsActiveJobsJob: " + ex);
				}
				return Status.OK_STATUS;
			}
		};
		runListJob(job, new Runnable() {
			public void run() {
				imsJobsViewer.setInput(imsactivejobslist.getJobResults());
			}
		});
	}

	/** The picked region gives the job name, the system and the IMS transaction. */
	private void pickImsRegion(ImsActiveJobsItem item) {
		// Clears the marker on every row the list reports as selected, then marks the picked row
		// with *.
		for (Object selected : imsactivejobslist.getSelectedJobResults()) {
			((ImsActiveJobsItem) selected).setCheckitem("");
		}
		item.setCheckitem("*");
		imsJobsViewer.refresh();
		jobnameText.setText(item.getJobname());
		selectSystem(item.getSystem());
		// The IMS transaction field takes the transaction typed for the region search, not a value
		// from the row.
		itranText.setText(imsTranText.getText().trim().toUpperCase());
	}

	/** Fills the systems combo from the host's sysplex list, keeping the current choice. */
	private void runSysplexListJob() {
		final SysplexList sysplexlist = new SysplexList();
		Job job = new Job(Messages.getString("NewObservationDialog.Job.Title.Systems")) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					sysplexlist.getSysplexList(monitor);
				} catch (Exception ex) {
					log.error("runSysplexListJob: " + ex);
				}
				return Status.OK_STATUS;
			}
		};
		runListJob(job, new Runnable() {
			public void run() {
				// With no result, the combo keeps its single initial system.
				if (sysplexlist.getSysplexResults() == null) {
					return;
				}
				// Reads the current system before the arrays are replaced, then selects it again
				// in the new list. If it is not there, the first entry stays selected.
				String current = selectedSystem();
				sysplexarr = sysplexlist.getSysplexResults();
				systemsCombo.setItems(sysplexlist.getSysplexLabelResults());
				systemsCombo.select(0);
				selectSystem(current);
			}
		});
	}

	private void runListJob(Job job, final Runnable show) {
		// The done listener runs on the job's thread, so the display update is posted with
		// asyncExec. It is skipped when the dialog has closed in the meantime.
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (getShell() != null && !getShell().isDisposed()) {
							show.run();
						}
					}
				});
			}
		});
		// With the workspace root as scheduling rule, this job does not run alongside any other
		// job that holds that rule, including the other lookups and the request job.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	private String selectedSystem() {
		int idx = systemsCombo.getSelectionIndex();
		// A selection outside sysplexarr, including no selection (-1), reads as ALL.
		return idx >= 0 && idx < sysplexarr.length ? sysplexarr[idx] : "ALL";
	}

	private void selectSystem(String system) {
		// Matches ignoring case. With no match the selection is unchanged; with duplicates the
		// last match wins.
		for (int i = 0; i < sysplexarr.length; i++) {
			if (sysplexarr[i].equalsIgnoreCase(system)) {
				systemsCombo.select(i);
			}
		}
	}

	/** Adds the picked date (and its repeats) to the schedule. */
	private void addScheduleDates() {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds. SWT's DateTime and Calendar both count
		// months from 0, so getMonth passes straight through.
		cal.clear();
		cal.set(schedDate.getYear(), schedDate.getMonth(), schedDate.getDay(), schedTime.getHours(), schedTime.getMinutes());
		schedulelist.setSchdDate(constants.yyyymmddhhmm2.format(cal.getTime()));
		try {
			// Both setters parse the text. A NumberFormatException from either stops the add
			// before any dates are added.
			schedulelist.setRepeatTimes(repeatTimesText.getText().trim());
			schedulelist.setRepeatInterval(repeatIntervalText.getText().trim());
		} catch (NumberFormatException ex) {
			showError(Messages.getString("NewObservationDialog.Error.NotNumeric")
					+ Messages.getString("NewObservationDialog.Label.RepeatTimes"));
			return;
		}
		// Combo index 0 means minutes and any other index means days.
		schedulelist.setIntervalType(intervalTypeCombo.getSelectionIndex() == 0 ? "minutes" : "days");
		schedulelist.addScheduleItems();
		scheduleViewer.refresh();
		// Duplicates are reported after the refresh, so the added rows are already visible.
		if (schedulelist.getDupsFound()) {
			showError(Messages.getString("NewObservationDialog.Error.DuplicateDates"));
		}
	}

	// ------------------------------------------------------------------------------------------
	// OK and Preview
	// ------------------------------------------------------------------------------------------

	/**
	 * Validates the form, copies it into the ObservationDetail and builds the command line. On
	 * an error it shows the message and returns false.
	 */
	private boolean buildCommandLine() {
		// Cleared so an error from an earlier Preview or OK does not block this run.
		errmsg = "";
		String jobname = jobnameText.getText().trim().toUpperCase();
		if (jobname.length() == 0) {
			errmsg = Messages.getString("NewObservationDialog.Error.Mandatory") + Messages.getString("NewObservationDialog.Label.JobName");
		} else if (!jobname.equals("-") && !chkName(jobname, true)) {
			errmsg = Messages.getString("NewObservationDialog.Error.InvalidName") + Messages.getString("NewObservationDialog.Label.JobName");
		}
		String desc = descText.getText().trim().replace("\"", "'");
		// The length check runs only when DescReqd is set and no earlier error exists; then, e.g.,
		// a 7-character description fails.
		if (errmsg.length() == 0 && stcproperties.PABENT_FLAGS3_DescReqd & desc.length() < 8) {
			errmsg = Messages.getString("NewObservationDialog.Error.DescriptionTooSmall");
		}
		// Samples and duration are required and must be positive; the optional numbers below may
		// be empty and then read as 0.
		int samples = intValue(samplesText, "NewObservationDialog.Label.Samples", true);
		int duration = intValue(durationText, "NewObservationDialog.Label.Duration", true);
		// Skipped when the STC gives no maximum; e.g. a maximum of 10000 with 12000 samples fails.
		if (errmsg.length() == 0 && stcproperties.imaxsamplesize != null && samples > stcproperties.imaxsamplesize) {
			errmsg = Messages.getString("NewObservationDialog.Error.TooManySamples") + stcproperties.imaxsamplesize;
		}
		int delay = intValue(delayText, "NewObservationDialog.Label.Delay", false);
		int expdays = intValue(expdaysText, "NewObservationDialog.Label.ExpDays", false);
		int ussmaxobs = intValue(ussmaxobsText, "NewObservationDialog.Label.UssMaxObs", false);
		int db2imax = intValue(db2imaxText, "NewObservationDialog.Label.Db2iMax", false);
		int imsimax = intValue(imsimaxText, "NewObservationDialog.Label.ImsiMax", false);
		int schdspan = intValue(schdspanText, "NewObservationDialog.Label.SchdSpan", false);
		int runagainmins = intValue(runagainminsText, "NewObservationDialog.Label.RunAgainMins", false);
		int runagainfor = intValue(runagainforText, "NewObservationDialog.Label.RunAgainFor", false);
		int retryafter = intValue(retryafterText, "NewObservationDialog.Label.RetryAfter", false);
		int retrytimes = intValue(retrytimesText, "NewObservationDialog.Label.RetryTimes", false);
		String tmsel = "";
		if (threshold) {
			// Called only to report threshold values that are not numbers; their results are
			// ignored and the raw texts go into tmsel.
			intValue(tmCpuText, "NewObservationDialog.Label.TmCpu", false);
			intValue(tmElapsedText, "NewObservationDialog.Label.TmElapsed", false);
			intValue(tmExcpText, "NewObservationDialog.Label.TmExcp", false);
			// E.g. CPU 5, an empty elapsed time and EXCP 100 give "CPU=5 EXCP=100" once the
			// trailing blank is trimmed.
			tmsel = (tmToken("CPU=", tmCpuText) + tmToken("ELAPSEDTIME=", tmElapsedText) + tmToken("EXCP=", tmExcpText)).trim();
			if (errmsg.length() == 0 && tmsel.length() == 0) {
				errmsg = Messages.getString("NewObservationDialog.Error.ThresholdRequired");
			}
		}
		// Runs even after an earlier error so every table row gets its light, but it sets errmsg
		// only if it is still empty.
		validateTables();
		// obsdetail is changed only after every check has passed, so a failed validation leaves it
		// as it was.
		if (errmsg.length() > 0) {
			showError(errmsg);
			return false;
		}

		obsdetail.pme_jobname = jobname;
		obsdetail.pme_systems = selectedSystem();
		obsdetail.pme_desc = desc;
		obsdetail.pme_samples = samples;
		obsdetail.pme_duration = duration;
		obsdetail.pme_flags_eos = eosCheckbox.getSelection();
		obsdetail.pme_delay = delay;
		obsdetail.pme_notify = notifyText.getText().trim().toUpperCase();
		obsdetail.pme_expdays = expdays;
		obsdetail.pme_ussmaxobs = ussmaxobs;
		obsdetail.activeJob = activeJobCheckbox.getSelection();

		obsdetail.cicsExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_CICS);
		obsdetail.cicsiExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_CICSI);
		obsdetail.imsExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_IMS);
		obsdetail.imsiExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_IMSI);
		obsdetail.db2Extractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_DB2);
		obsdetail.db2iExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_DB2I);
		obsdetail.db2vExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_DB2V);
		obsdetail.db2xExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_DB2X);
		obsdetail.cdb2Extractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_CDB2);
		obsdetail.mqsExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_MQSERIES);
		obsdetail.javaExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_JAVA);
		obsdetail.adabasExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_ADABAS);
		obsdetail.naturalExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_NATURAL);
		obsdetail.wasExtractor = extractorslist.isExtractorSelected(constants.EXTRACTORTYPE_WAS);
		// Narrowed to short, so values above 32767 wrap.
		obsdetail.pme_DB2IMaxTraceSize = (short) db2imax;
		obsdetail.pme_IMSIMaxTraceSize = (short) imsimax;

		obsdetail.listSteps = new ArrayList<String>();
		// Stores each step as four comma-separated parts with ^ for empty ones, the same layout
		// createStepsLibsTab reads.
		for (StepsModel step : steps) {
			obsdetail.listSteps.add(stepPart(step.stepno) + "," + stepPart(step.program) + "," + stepPart(step.stepname) + ","
					+ stepPart(step.procstep));
		}
		obsdetail.pme_flags_dirs = dirsCheckbox.getSelection();
		obsdetail.listLibs = new ArrayList<String>();
		obsdetail.pme_dirs = "";
		for (LibsModel lib : libs) {
			obsdetail.listLibs.add(lib.newLibs);
			// Joins all rows with single blanks; e.g. rows /u/a and /u/b give "/u/a /u/b".
			obsdetail.pme_dirs = (obsdetail.pme_dirs + " " + lib.newLibs).trim();
		}
		// In directory mode only pme_dirs carries the rows and listLibs is emptied; otherwise both
		// are filled.
		if (obsdetail.pme_flags_dirs) {
			obsdetail.listLibs = new ArrayList<String>();
		}
		obsdetail.listCicsTrans = new ArrayList<String>();
		for (CicsTranModel tran : cicstrans) {
			obsdetail.listCicsTrans.add(tran.getCicstran());
		}
		obsdetail.listCicsTerms = new ArrayList<String>();
		for (CicsTermModel term : cicsterms) {
			obsdetail.listCicsTerms.add(term.getCicsterm());
		}
		obsdetail.buildCICSY = sysctranCheckbox.getSelection();
		obsdetail.noncterm = nonctermCheckbox.getSelection();

		obsdetail.pme_ims_txncode = itranText.getText().trim().toUpperCase();
		obsdetail.pme_ims_progname = iprogText.getText().trim().toUpperCase();
		obsdetail.pme_ims_userid = iuserText.getText().trim().toUpperCase();
		obsdetail.pme_ims_subsystem = imsSubsysText.getText().trim().toUpperCase();
		obsdetail.pme_sspr_type = ssprTypeText.getText().trim().toUpperCase();
		obsdetail.pme_sspr_subsys = ssprSubsysText.getText().trim().toUpperCase();
		obsdetail.pme_sspr_schema = ssprSchemaText.getText().trim().toUpperCase();
		obsdetail.pme_sspr_name = ssprNameText.getText().trim().toUpperCase();
		// ddfCheckbox is null when the DDF group was not built, and then the stored DDF values
		// stay untouched.
		if (ddfCheckbox != null) {
			obsdetail.ddfsel = ddfCheckbox.getSelection();
			obsdetail.pme_db2_corrid = corridText.getText().trim();
			obsdetail.pme_db2_enduserid = euseridText.getText().trim();
			obsdetail.pme_db2_wkstnid = wkstnidText.getText().trim();
			obsdetail.pme_db2_corrid_isnull = corridNullCheckbox.getSelection();
			obsdetail.pme_db2_enduserid_isnull = euseridNullCheckbox.getSelection();
			obsdetail.pme_db2_wkstnid_isnull = wkstnidNullCheckbox.getSelection();
		}

		// wasFilterCheckbox is null on threshold forms, and then the stored WAS values stay
		// untouched.
		if (wasFilterCheckbox != null) {
			wasfilter.setWasReq(wasReqText.getText().trim());
			wasfilter.setWasApp(wasAppText.getText().trim());
			wasfilter.setWasOrig(wasOrigText.getText().trim());
			wasfilter.setWasFex(wasFexText.getText().trim());
			wasfilter.setWasImg(wasImgCheckbox.getSelection());
			// Math.max turns a missing selection (-1) into index 0, which is J.
			wasfilter.setWasOrigType(wasOrigTypes[Math.max(0, wasOrigTypeCombo.getSelectionIndex())]);
			obsdetail.wasFilterSel = wasFilterCheckbox.getSelection();
			obsdetail.pme_was_req = wasfilter.getWasReq();
			obsdetail.pme_was_app = wasfilter.getWasApp();
			obsdetail.pme_was_orig = wasfilter.getWasOrig();
			obsdetail.pme_was_fex = wasfilter.getWasFex();
			obsdetail.pme_was_img = wasfilter.getWasImg();
			obsdetail.pme_was_origType = wasfilter.getWasOrigType();
		}

		if (threshold) {
			// Threshold requests are variant T and carry the joined selection string and its
			// length.
			obsdetail.pme_variant = "T";
			obsdetail.pme_tm_sel_dsml = tmsel;
			obsdetail.pme_tm_sel_dsmll = (short) tmsel.length();
		} else {
			// Outside threshold mode a stored variant other than T is kept, and a missing or T
			// variant becomes M.
			if (obsdetail.pme_variant == null || obsdetail.pme_variant.equals("T")) {
				obsdetail.pme_variant = "M";
			}
			obsdetail.listSchdDate = new ArrayList<Date>();
			for (Object item : schedulelist.getSchedResults()) {
				// Only schedule rows flagged addtosched become dates of the request.
				if (((ScheduleItem) item).getAddtosched()) {
					obsdetail.listSchdDate.add(((ScheduleItem) item).getDatetime());
				}
			}
			obsdetail.pme_m_schdspan = (short) schdspan;
			obsdetail.pme_runagainmins = (short) runagainmins;
			obsdetail.pme_runagainfor = (short) runagainfor;
			obsdetail.pme_retryafter = (short) retryafter;
			obsdetail.pme_retrytimes = (short) retrytimes;
		}

		// a change names its request, a trigger the request that triggers the new one
		ApaPlugin.getDefault().session.commandLine = "";
		if (isModify()) {
			// The modify and trigger cases both pass obsdetail's own request number, under
			// different parameter names.
			ApaPlugin.getDefault().session.buildCommandParm("REQNUM", obsdetail.getReqnum());
		} else if (reqaction.equals(constants.ACTION_TRIGGER)) {
			ApaPlugin.getDefault().session.buildCommandParm("TRIGGER", obsdetail.getReqnum());
		}
		obsdetail.buildMessage();
		commandLine = obsdetail.getCommandLine();
		return true;
	}

	/** Marks the rows of the steps, libraries and CICS tables that are not valid (red light). */
	private void validateTables() {
		boolean valid = true;
		for (StepsModel step : steps) {
			// The step number must be empty, * or 1 to 3 digits; e.g. 12 passes and 1234 fails.
			step.stepnoValid = step.stepno.length() == 0 || step.stepno.equals("*") || step.stepno.matches("[0-9]{1,3}");
			step.programValid = step.program.length() == 0 || chkName(step.program, false);
			step.stepnameValid = step.stepname.length() == 0 || chkName(step.stepname, false);
			step.procstepValid = step.procstep.length() == 0 || chkName(step.procstep, false);
			// A step also needs a step number, program or step name; a row with only a proc step
			// is invalid.
			step.stepValid = step.stepnoValid & step.programValid & step.stepnameValid & step.procstepValid
					& (step.stepno + step.program + step.stepname).length() > 0;
			valid &= step.stepValid;
		}
		stepsViewer.refresh();
		for (LibsModel lib : libs) {
			// In directory mode a row must start with /; otherwise it must pass chkDsn.
			lib.isValid = dirsCheckbox.getSelection() ? lib.newLibs.startsWith("/") : chkDsn(lib.newLibs);
			valid &= lib.isValid;
		}
		libsViewer.refresh();
		for (CicsTranModel tran : cicstrans) {
			// A CICS transaction id has 1 to 4 characters.
			tran.cicstranValid = tran.getCicstran().length() > 0 && tran.getCicstran().length() <= 4;
			valid &= tran.cicstranValid;
		}
		cicstranViewer.refresh();
		for (CicsTermModel term : cicsterms) {
			// A CICS terminal id has 1 to 4 characters.
			term.cicstermValid = term.getCicsterm().length() > 0 && term.getCicsterm().length() <= 4;
			valid &= term.cicstermValid;
		}
		cicstermViewer.refresh();
		if (errmsg.length() == 0 && !valid) {
			errmsg = Messages.getString("NewObservationDialog.Error.InvalidRows");
		}
	}

	/**
	 * Sends the request the way ApaRequestJob does; the dialog closes when the listener accepts
	 * it, and shows the listener's reason when it refuses.
	 */
	private void runRequestJob() {
		// A modify keeps the request's stored owner; any other request is owned by the uppercased
		// TSO id.
		final String ownedby = isModify() ? obsdetail.pme_userid : ApaPlugin.getDefault().tsoid.toUpperCase();
		final String validateSystem = obsdetail.pme_systems;
		final String parms = commandLine;
		// OK stays disabled while the request runs so it cannot be sent twice; a failure enables
		// it again.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		Job job = new Job(getShell().getText()) {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(getName(), 100);
				try {
					String cl = ApaPlugin.getDefault().session.execCommand(apaRequest, parms);
					// E.g. owner USER1, system SYSA, verb V and command text C give "REQUEST
					// USER1,SYSA,V,C".
					String command = "REQUEST" + " " + ownedby + "," + validateSystem + "," + apaRequest + "," + cl;
					log.debug("runRequestJob: Running " + command);
					ApaPlugin.getDefault().session.doCmdResp(command,
							ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
					// Exceptions are only logged; the outcome is read from the session's return
					// code afterwards.
					ApaPlugin.getDefault().session.checkResponse();
				} catch (Exception ex) {
					log.error("runRequestJob: job exception. " + ex);
				}
				monitor.done();
				// Any non-zero session return code makes the job end with CANCEL.
				return ApaPlugin.getDefault().session.getReturnCode() == 0 ? Status.OK_STATUS : Status.CANCEL_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// Reads the session's code again on the UI thread rather than using the
						// job's status.
						int rc = ApaPlugin.getDefault().session.getReturnCode();
						if (rc == 0) {
							setReturnCode(OK);
							close();
							return;
						}
						getButton(IDialogConstants.OK_ID).setEnabled(true);
						showError(Messages.getString("NewObservationDialog.Error.RequestFailed")
								+ ApaPlugin.getDefault().session.getReason());
						// A code of 1000 or more calls apaconnect.setConnectLocal and closes the
						// dialog with CANCEL after the error; lower codes leave it open to correct
						// and retry.
						if (rc >= 1000) {
							apaconnect.setConnectLocal();
							setReturnCode(CANCEL);
							close();
						}
					}
				});
			}
		});
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}

	// ------------------------------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------------------------------

	private Text addText(Composite parent, String labelKey, String value, int limit) {
		new Label(parent, SWT.NONE).setText(Messages.getString(labelKey));
		Text text = new Text(parent, SWT.BORDER);
		text.setTextLimit(limit);
		text.setText(value == null ? "" : value);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The width grows with the character limit and stays between 60 and 300 pixels; e.g. limit
		// 8 gives 72 and limit 80 gives 300.
		gd.widthHint = Math.min(300, Math.max(60, limit * 9));
		text.setLayoutData(gd);
		return text;
	}

	private Button addCheckbox(Composite parent, String labelKey, boolean selected) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(Messages.getString(labelKey));
		button.setSelection(selected);
		// Spans two columns, so a checkbox takes a whole label-and-text row.
		button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		return button;
	}

	private Button addNullCheckbox(Composite parent, boolean selected) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(Messages.getString("NewObservationDialog.Label.DdfNull"));
		button.setSelection(selected);
		return button;
	}

	private Group addGroup(Composite parent, String key, int columns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString(key));
		group.setLayout(new GridLayout(columns, false));
		// Spans every column of the parent, which must have a GridLayout or the cast fails.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, ((GridLayout) parent.getLayout()).numColumns, 1));
		return group;
	}

	private void addColumns(Table table, String[] keys, int height) {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = height;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String key : keys) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(Messages.getString("NewObservationDialog.Column." + key));
			column.pack();
			// Packed width plus 10, but at least 30 for Light, 130 for SchedDate and 70 for any
			// other column.
			column.setWidth(Math.max(column.getWidth() + 10, key.equals("Light") ? 30 : key.equals("SchedDate") ? 130 : 70));
		}
	}

	private TableViewer addTable(Composite parent, int span, String[] keys, IStructuredContentProvider content,
			ITableLabelProvider labels) {
		TableViewer viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		// addColumns gives the table new GridData, which the next line then widens to the given
		// span.
		addColumns(viewer.getTable(), keys, 90);
		((GridData) viewer.getTable().getLayoutData()).horizontalSpan = span;
		viewer.setContentProvider(content);
		viewer.setLabelProvider(labels);
		return viewer;
	}

	private void addAddRemove(Composite parent, int span, final Runnable add, final Runnable remove) {
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, span, 1));
		Button addButton = new Button(buttons, SWT.PUSH);
		addButton.setText(Messages.getString("NewObservationDialog.Button.Add"));
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				add.run();
			}
		});
		Button removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText(Messages.getString("NewObservationDialog.Button.Remove"));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				remove.run();
			}
		});
	}

	private void removeSelected(TableViewer viewer, List rows) {
		int idx = viewer.getTable().getSelectionIndex();
		// Nothing is removed when no row is selected (-1).
		if (idx >= 0 && idx < rows.size()) {
			rows.remove(idx);
		}
	}

	private String upperText(Text text) {
		return text.getText().trim().toUpperCase();
	}

	private String stepPart(String value) {
		// An empty part becomes ^, so a stored step always has four comma-separated positions.
		return value.length() > 0 ? value : "^";
	}

	private String tmToken(String key, Text text) {
		String value = text.getText().trim();
		// Each non-empty token ends with a blank, which buildCommandLine trims from the joined
		// string.
		return value.length() > 0 ? key + value + " " : "";
	}

	/** The text of a number field: the STC default when given, else the value (empty for 0). */
	private String number(String dflt, int value) {
		// E.g. number("50", 0) gives "50", number("50", 3) gives "3" and number(null, 0) gives "".
		if (dflt != null && value == 0) {
			return dflt;
		}
		return value == 0 ? "" : Integer.toString(value);
	}

	/**
	 * The field's value; an empty optional field is 0. The first bad field sets errmsg. A field
	 * the form does not show (null) is 0.
	 */
	private int intValue(Text text, String labelKey, boolean required) {
		if (text == null) {
			return 0;
		}
		String value = text.getText().trim();
		// An empty required field goes on to parseInt, which throws, so it is reported as
		// mandatory.
		if (value.length() == 0 & !required) {
			return 0;
		}
		try {
			int i = Integer.parseInt(value);
			// A negative value, or 0 in a required field, fails; because such text is not empty,
			// it is reported as not numeric.
			if (i < 0 | (required & i == 0)) {
				throw new NumberFormatException(value);
			}
			return i;
		} catch (NumberFormatException ex) {
			if (errmsg.length() == 0) {
				errmsg = (value.length() == 0 ? Messages.getString("NewObservationDialog.Error.Mandatory")
						: Messages.getString("NewObservationDialog.Error.NotNumeric")) + Messages.getString(labelKey);
			}
			return 0;
		}
	}

	/** Letters, digits and $ # @, no digit first; a job name pattern may also hold * and %. */
	private boolean chkName(String name, boolean pattern) {
		// E.g. PAYROLL and A* pass as patterns, while 1JOB and names longer than 8 fail.
		String first = pattern ? "[A-Z$#@*%]" : "[A-Z$#@]";
		String rest = pattern ? "[A-Z0-9$#@*%]*" : "[A-Z0-9$#@]*";
		return name.length() <= 8 && name.matches(first + rest);
	}

	/** Qualifiers of 1 to 8 characters, no more than 44 in all. */
	private boolean chkDsn(String dsn) {
		// The trailing dot is tested here because split drops trailing empty parts. E.g.
		// SYS1.LINKLIB passes, while SYS1..LIB fails on its empty middle qualifier.
		if (dsn.length() == 0 || dsn.length() > 44 || dsn.endsWith(".")) {
			return false;
		}
		for (String qualifier : dsn.split("\\.")) {
			if (!chkName(qualifier, false)) {
				return false;
			}
		}
		return true;
	}

	private void showError(String message) {
		MessageDialog.openError(getShell(), getShell().getText(), message);
	}

	/** Rows of the active jobs table. */
	private class ActiveJobsLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ActiveJobsItem item = (ActiveJobsItem) element;
			// The column order matches the nine headers given in createActiveJobsTab.
			switch (columnIndex) {
			case 0:
				return item.getJobname();
			case 1:
				return item.getJobtype();
			case 2:
				return item.getJobid();
			case 3:
				return item.getStepname();
			case 4:
				return item.getProcstep();
			case 5:
				return item.getAsidx();
			case 6:
				return item.getSystem();
			case 7:
				return item.getCpu();
			case 8:
				return item.getSio();
			default:
				return null;
			}
		}
	}

	/** Rows of the schedule table: date and status. */
	private class ScheduleLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ScheduleItem item = (ScheduleItem) element;
			// Column 0 shows the date in the yyyymmddhhmm2 format and any other column shows the
			// status.
			return columnIndex == 0 ? constants.yyyymmddhhmm2.format(item.getDatetime()) : item.getStatus();
		}
	}
}
