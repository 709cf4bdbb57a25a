/*
 * Shows one report in an Eclipse view: a read-only header strip (reportLabel) above a scrollable
 * body (textViewer), both painted with colored, bold and underlined style ranges. Opening the view
 * copies the report's base0 file over its active file. loadReportJob then reads the active file in
 * a background job with a pvmlReader that is handed this view; setReportStyleRange and
 * setReportStyle fill the style lists and link strings, and loadReportData applies them on the UI
 * thread. Underlined ranges are links: clicking one expands a section, and menu choices re-sort or
 * request detail, each by running its step inside a new load job. Fields such as activelink,
 * contextheaderlink, contextbodylink, the sort fields and linenum carry state between mouse
 * handlers, actions, jobs and the loader, so the order in which they are set matters. Preference
 * changes drive find, collapse after a download, and the detail dialogs.
 */
package com.lanvovik.apa.views.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.actions.DisposeReportsAction;
import com.lanvovik.apa.data.reports.ObservationReports;
import com.lanvovik.apa.data.reports.ReportHtmlBuilder;
import com.lanvovik.apa.dialogs.StickyNotesDialog;
import com.lanvovik.apa.dialogs.reports.Db2ExplainDialog;
import com.lanvovik.apa.dialogs.reports.EmailReportDialog;
import com.lanvovik.apa.dialogs.reports.FindTextDialog;
import com.lanvovik.apa.dialogs.reports.ReportDetailDialog;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.pvmlExpandCollapse;
import com.lanvovik.apa.internal.pvmlReader;
import com.lanvovik.apa.internal.pvmlSort;
import com.lanvovik.apa.models.ReportsModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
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
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextPrintOptions;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Each instance holds one report, identified by the stcid, reqnum and rptid it copies from the
 * plugin when its controls are created. Those three values also name the folder of report files
 * that the view reads and writes.
 */
public class ReportTextView extends ViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.lanvovik.apa.ReportTextView"; //$NON-NLS-1$
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Reader for the current load. It is created for each load job and dropped by clearObjs once
	 * loadReportData has taken its header, body and print buffers.
	 */
	public pvmlReader pv;
	/**
	 * The expand and sort helpers live only for their step inside the load job and are nulled
	 * right after it.
	 */
	public pvmlExpandCollapse pvec;
	public pvmlSort pvsort;

	Constants constants = new Constants();

	ISelectionChangedListener textViewerListener;

	/**
	 * Body text of the report. dispose sets it to null, and runnables queued to the UI thread test
	 * it to tell whether the view is still open.
	 */
	StyledText textViewer;
	/**
	 * Header lines of the report. They are shown above the body, and the scroll bar listener keeps
	 * them horizontally aligned with it.
	 */
	StyledText reportLabel;
	/**
	 * Hidden widget holding the print form of the report. It exists only between loadPrintText and
	 * the dispose that save, print or copy performs, and copyAction takes a non-null value to mean
	 * Select All has run.
	 */
	StyledText printText;
	CLabel titleLabel;
	ScrolledComposite sc2;
	Composite client;

	SimpleDateFormat dtfmt = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");

	String[] stra;
	/**
	 * Header and body links, one entry per link in the form start|length|linkid, where start is a
	 * character offset in that widget. getActiveLink searches these arrays.
	 */
	String[] activelinksHeader;
	String[] activelinksBody;

	/**
	 * Comma-joined link entries that setReportStyleRange builds while a report loads.
	 * loadReportData splits them into the arrays above.
	 */
	StringBuilder stylingHeader;
	StringBuilder stylingBody;

	/**
	 * The pipe is wrapped in a regex character class because a bare | in a pattern means
	 * alternation and would split between every character.
	 */
	String styleDelimiter1 = "[|]";
	Pattern styleDelimiterPattern = Pattern.compile(styleDelimiter1);

	/**
	 * Body links that carry a detail offset, appended as linkid|offset, during a load.
	 * loadReportData splits this into detailOffsets and then starts a new builder.
	 */
	StringBuilder detailList = new StringBuilder();
	String[] detailOffsets;

	/**
	 * First character that marks a link to another report. Such links post their id instead of
	 * expanding, and fillContextMenu offers them no detail entries.
	 */
	char extRptLinkType = 'E';

	int seloffset = 0;
	String reportLocation = ""; //$NON-NLS-1$
	public String stcid = ""; //$NON-NLS-1$
	public String rptid = ""; //$NON-NLS-1$
	public String rptname = ""; //$NON-NLS-1$
	public String selectedRptid = ""; //$NON-NLS-1$
	public String reportTitle = ""; //$NON-NLS-1$
	public String jobname = ""; //$NON-NLS-1$
	public String reportPath = ""; //$NON-NLS-1$
	public String reportDetailTitle = ""; //$NON-NLS-1$
	public Integer reqnum = 0;
	String sreqnum = "";
	/**
	 * Despite its name, this is a character offset: that of the body link matching activelink in
	 * the last load. scrollLine turns it into a line, and copyReportFile and saveasHtmlFile reset
	 * it to 0.
	 */
	int linenum = 0;

	private Action saveAction;
	private Action printAction;
	private Action copyAction;
	private Action findAction;
	private Action selectAllAction;
	private Action disposeReportAction;
	private Action disposeReportsAction;
	private Action expandAllAction;
	private Action collapseAllAction;
	private Action[] sortHdrActions;
	private Action[] sortBodyActions;
	private Action reportDetailAction;
	private Action spmAction;
	private Action moduleInfoAction;
	private Action launchHtmlAction;
	private Action emailReportAction;
	private Action stickyNotesAction;
	private Action db2ExplainAction;

	private MouseListener reportLabelMouseListener;
	private Listener reportLabelMouseMoveListener;

	private MouseListener textViewerMouseListener;
	private Listener textViewerMouseMoveListener;
	private Listener textViewerKeyDownListener;

	private FocusAdapter textViewerFocusListener;
	private SelectionListener textViewerSelectionListener;

	private IPartListener2 partListener;

	/**
	 * Parallel lists filled by loadColors: the color at index i belongs to the style code at index
	 * i.
	 */
	List<String> colorStyles = new ArrayList<String>();
	List<Color> colorCodes = new ArrayList<Color>();

	Cursor arrowCursor;
	Cursor handCursor;

	/**
	 * The open find dialog, or null. The findText preference branch searches only while this is
	 * set.
	 */
	FindTextDialog finddialog;
	/**
	 * Offset of the last match in the body text, and the text it was found for. findText continues
	 * from this offset while the search text is unchanged.
	 */
	public int searchloc = 0;
	public String searchtxt = ""; //$NON-NLS-1$
	ReportTextView rtv = this;
	String reporttext = ""; //$NON-NLS-1$

	ProgressBar progressBar;
	Composite barContainer;

	/**
	 * Both sizes take the name of the current display's system font when the view object is built.
	 * Display.getCurrent() is only non-null on the UI thread, so the view has to be constructed
	 * there.
	 */
	FontData displayFont10 = new FontData(Display.getCurrent().getSystemFont()
			.getFontData()[0].getName(), 10, SWT.NULL);

	FontData displayFont9 = new FontData(Display.getCurrent().getSystemFont()
			.getFontData()[0].getName(), 9, SWT.NULL);

	FontData defaultFont;
	/**
	 * Style ranges for the print form, header and body. loadReportData consumes and clears the
	 * header and body lists, but the print list stays for loadPrintText.
	 */
	public List<StyleRange> listPrintStyles;
	public List<StyleRange> listHeaderStyles;
	public List<StyleRange> listBodyStyles;
	/**
	 * Ranges under construction in setReportStyleRange, one for the screen widgets and one for the
	 * print form, which use different start offsets.
	 */
	public StyleRange stylerange;
	public StyleRange printstylerange;
	/**
	 * Link id under the pointer or last clicked; empty means none. A non-empty value makes
	 * loadReportJob expand that section and makes loadReportData replace the style ranges rather
	 * than set them.
	 */
	String activelink = "";
	/**
	 * Plain text of the print form. loadReportData takes it from the reader, and save, print and
	 * Select All use it.
	 */
	public String printPVML = new String();
	String errorTitle = ""; //$NON-NLS-1$
	String errorMsg = ""; //$NON-NLS-1$
	String copyFromId = ""; //$NON-NLS-1$
	String copyToId = ""; //$NON-NLS-1$
	String optionsprefs = ""; //$NON-NLS-1$
	/**
	 * Link last right-clicked in the header or in the body. At most one of the two is non-empty,
	 * which tells fillContextMenu and the sort step which area the menu was opened over.
	 */
	String contextheaderlink = ""; //$NON-NLS-1$
	String contextbodylink = ""; //$NON-NLS-1$
	/**
	 * Sort request filled by a sort action and consumed by the next loadReportJob. It holds the
	 * link's numeric id, the option id (with an S- prefix for header sorts) and the option's
	 * header or body value.
	 */
	String sortactivelink = ""; //$NON-NLS-1$
	String sortvalue = ""; //$NON-NLS-1$
	String sortpi = ""; //$NON-NLS-1$
	String[] sorts;

	int underlineStyle = 0;
	/**
	 * Set by a double click so that the mouseUp following it is swallowed instead of being handled
	 * as another link click.
	 */
	boolean doubleclicked = false;
	/**
	 * Detail request option, report format and dialog title, set by the detail actions before
	 * getReportDetail. runDetailWindow matches lcmdopt against the reply.
	 */
	String lcmdopt = ""; //$NON-NLS-1$
	String rptformat = ""; //$NON-NLS-1$
	boolean isJavaReport = false;
	boolean isDb2Report = false;
	String rpttypTitle = ""; //$NON-NLS-1$
	/**
	 * Detail offset of the last request and whether its dialog has already opened, so
	 * runDetailWindow shows at most one dialog per request.
	 */
	String rptDetailOffset = ""; //$NON-NLS-1$
	/**
	 * Set by disposeAllReports so that dispose does not keep rewriting focusReport while every
	 * report closes.
	 */
	boolean disposeAll = false;
	boolean rptDetailDone = false;
	String printTitle = ""; //$NON-NLS-1$

	/**
	 * Reacts to three keys on the plugin's instance preference node. The obsReports and
	 * reportDetail work is queued with asyncExec so that widget access happens on the UI thread,
	 * whatever thread set the value.
	 */
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {

			// Searches only while a find dialog is open. findText clears this key afterwards, and
			// the change that this causes finds an empty value and returns at once.
			if (event.getKey().equals("findText")) {
				if (finddialog != null && finddialog.rtv != null) {
					findText();
				}
			} else if (event.getKey().equals("obsReports")) { //$NON-NLS-1$
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						// the view may have been closed since the change was posted
						if (textViewer == null) {
							return;
						}
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

						// the value this change set: by the time this runs, a download's reset ("") may
						// already stand replaced by its report, which would load the view twice
						String[] obsreport = Objects.toString(event.getNewValue(), "").split(","); //$NON-NLS-1$ //$NON-NLS-2$
						// The value is comma-separated with the report id in second place. A value
						// with no comma, such as the empty reset, leaves obsrptid empty.
						String obsrptid = ""; //$NON-NLS-1$
						if (obsreport.length > 1) {
							obsrptid = obsreport[1];
						}

						String viewrptid = ""; //$NON-NLS-1$
						// The title begins with the report id followed by a colon, as built in
						// createPartControl. A non-empty title without a colon would make
						// substring throw.
						if (getViewSite().getPart().getTitle().length() > 0) {
							viewrptid = getViewSite()
									.getPart()
									.getTitle()
									.substring(
											0,
											getViewSite().getPart().getTitle()
													.indexOf(":")); //$NON-NLS-1$
						}

						// Only the view showing that report for the active system collapses: base0
						// is copied over the active file and the report reloads through
						// copyReportJob.
						if (viewrptid.equals(obsrptid)
								& Objects.equals(stcid, ApaPlugin.getDefault().activeStc)) {
							System.out.println("OBS Reports, rptid is " + getViewSite().getPart().getTitle()); //$NON-NLS-1$
							copyFromId = "base0"; //$NON-NLS-1$
							copyToId = "active"; //$NON-NLS-1$
							copyReportJob();
						}

					}
				});
			} else if (event.getKey().equals("reportDetail")) { //$NON-NLS-1$
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {

						// The value is read again when the runnable runs, so if it has been
						// changed back to empty in the meantime, no detail window opens.
						if (ApaPlugin.getDefault().getPreferenceStore()
								.getString("reportDetail").length() > 0) { //$NON-NLS-1$
							runDetailWindow();
						}
					}
				});
			}

		}

	};

	/**
	 * Reads the font and underline settings from the message bundle (with a separate font name on
	 * Linux), builds the color table and starts listening for preference changes. dispose removes
	 * the listener from the same node.
	 */
	public ReportTextView() {

		String OSenv = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
		String fontName = Messages.getString("ReportTextView.FontName"); //$NON-NLS-1$
		if (OSenv.startsWith("linux")) { //$NON-NLS-1$
			fontName = Messages.getString("ReportTextView.FontName.Linux"); //$NON-NLS-1$
		}
		// FontHeight and UnderlineStyle must be integer strings. Anything else throws
		// NumberFormatException, and the view cannot be built.
		int fontHeight = new Integer(Messages
				.getString("ReportTextView.FontHeight")).intValue(); //$NON-NLS-1$

		defaultFont = new FontData(fontName, fontHeight, SWT.NULL);
		underlineStyle = new Integer(Messages
				.getString("ReportTextView.UnderlineStyle")).intValue(); //$NON-NLS-1$

		loadColors();
		IEclipsePreferences preferencesI = new InstanceScope()
				.getNode("com.lanvovik.apa");
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);

	}

	/**
	 * Lets the plugin's connection extension create its listener before any controls of this view
	 * exist.
	 */
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Titles are built only when the plugin has a selected report. The part title holds rptid,
		// name, reqnum and job; printTitle, used by email, sticky notes and HTML, also includes
		// the active system id.
		if (ApaPlugin.getDefault().rptid.length() > 0) {
			reportTitle = ApaPlugin.getDefault().rptid + ":  " //$NON-NLS-1$
					+ ApaPlugin.getDefault().rptname + " (" //$NON-NLS-1$
					+ constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum)
					+ "/" + ApaPlugin.getDefault().selobs.jobname + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			rptname = ApaPlugin.getDefault().rptname;
			printTitle = ApaPlugin.getDefault().rptid + ":  " //$NON-NLS-1$
					+ ApaPlugin.getDefault().rptname + " (" //$NON-NLS-1$
					+ ApaPlugin.getDefault().activeStc + "/" //$NON-NLS-1$
					+ constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum)
					+ "/" + ApaPlugin.getDefault().selobs.jobname + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		setPartName(reportTitle);

		setTitleImage(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/msGreen.gif").createImage()); //$NON-NLS-1$ //$NON-NLS-2$

		// These values are captured once, here. Later changes to the plugin's selection do not
		// affect this view, which keeps working in its own stcid/reqnum/locale folder.
		stcid = ApaPlugin.getDefault().activeStc;
		rptid = ApaPlugin.getDefault().rptid;
		if (ApaPlugin.getDefault().selobs != null) {
			reqnum = ApaPlugin.getDefault().selobs.reqnum;
		}
		sreqnum = constants.decfmt2.format(reqnum);
		if (ApaPlugin.getDefault().selobs != null) {
			jobname = ApaPlugin.getDefault().selobs.jobname;
		}
		// This path is joined by plain concatenation, so apaDataPath must end with a separator for
		// it to name the same folder that copyReportFile and loadReportJob build with File(parent,
		// child).
		reportPath = ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") //$NON-NLS-1$
				+ "apaReports" + File.separator + stcid + File.separator + reqnum //$NON-NLS-1$
				+ File.separator + Platform.getNL() + File.separator;

		// The active file is reset from base0 before loading, so a newly opened report always
		// starts collapsed. This copy runs on the UI thread, unlike the one in copyReportJob.
		if ( rptid.length() > 0 ) copyReportFile("base0", "active");       //$NON-NLS-1$ //$NON-NLS-2$
		
		arrowCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_ARROW);
		handCursor = new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);

		client = new Composite(parent, SWT.FILL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.minimumWidth = 0;
		client.setLayoutData(gd);
		client.setLayout(new GridLayout(1, false));
		client.setFont(new Font(Display.getCurrent(), defaultFont));
		client.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_WHITE));

		titleLabel = new CLabel(client, SWT.LEFT);
		titleLabel.setText(reportTitle);
		GridData gdxx = new GridData(SWT.FILL, SWT.FILL, true, false);
		titleLabel.setLayoutData(gdxx);
		titleLabel.setFont(new Font(Display.getCurrent(), displayFont9));
		// Four colors with the percents 33, 67 and 100 give a three-step gradient across the title
		// label, from the alternate-row green to dark gray.
		titleLabel.setBackground(
				new Color[] {
						constants.COLOR_ALT_ROW_GREEN,
						new Color(null, 199, 233, 193),
						new Color(null, 174, 222, 166),
						parent.getDisplay()
								.getSystemColor(SWT.COLOR_DARK_GRAY) },
				new int[] { 33, 67, 100 });
		// The title, header and body stay hidden until loadReportData has filled them, so a
		// half-loaded report is never shown.
		titleLabel.setVisible(false);

		reportLabel = new StyledText(client, SWT.NONE);
		reportLabel.setText(""); //$NON-NLS-1$
		reportLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		reportLabel.setEditable(false);
		Color bg2 = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		reportLabel.setBackground(bg2);
		reportLabel.setFont(new Font(Display.getCurrent(), defaultFont));
		GridData spec2 = new GridData();
		spec2.horizontalAlignment = GridData.FILL;
		spec2.grabExcessHorizontalSpace = true;
		reportLabel.setLayoutData(spec2);
		reportLabel.setVisible(false);

		textViewer = new StyledText(client, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);

		textViewer.setCursor(arrowCursor);
		GridData spec = new GridData();
		spec.horizontalAlignment = GridData.FILL;
		spec.grabExcessHorizontalSpace = true;
		spec.verticalAlignment = GridData.FILL;
		spec.grabExcessVerticalSpace = true;

		textViewer.setLayoutData(spec);

		textViewer.setEditable(false);
		Color bg = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		textViewer.setBackground(bg);
		textViewer.setFont(new Font(Display.getCurrent(), defaultFont));
		textViewer.setVisible(false);

		// Without a report id the view gets no listeners or actions. If observations are loaded it
		// hides itself, and any failure while doing so is ignored.
		if (rptid.length() > 0) {

			// The load is only scheduled here. makeActions looks the report up by rptid, and
			// hookContextMenu and contributeToActionBars then place the actions that makeActions
			// created.
			loadReportJob();
			addReportListeners();

			makeActions();
			hookContextMenu();
			contributeToActionBars();
			activateContext();

		} else {
			try {
				if (PlatformUI.isWorkbenchRunning()) {
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					if (ApaPlugin.getDefault().getPreferenceStore()
							.getBoolean("obsLoaded")) {
						page.hideView(this);
					}
				}
			} catch (Throwable ex) {
				// do nothing
			}
		}
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus(getViewSite());
	}

	@Override
	public String getPartProperty(String key) {
		// A non-empty key from the connection extension overrides the normal part property.
		String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
		if (partkey.length() > 0 ) return partkey;
		return super.getPartProperty(key);
	}
	
	/**
	 * Wires pointer, key, focus and scroll handlers to the header and body, and adds a part
	 * listener to the page. dispose removes the part listener; the widget handlers are dropped
	 * along with the widgets.
	 */
	private void addReportListeners() {

		reportLabelMouseListener = new MouseListener() {
			public void mouseDown(MouseEvent e) {
				// GTK shows the context menu on the press, before mouseUp records the link.
				if (e.button == 3) mouseUp(e);
			}

			// A left click on a header link does nothing. A right click only stores the link in
			// contextheaderlink, so the menu can offer header sorts.
			public void mouseUp(MouseEvent e) {
				try {
					int offset = reportLabel.getOffsetAtLocation(new Point(e.x,
							e.y));
					// The mouseUp that follows a double click only clears the flag, so the second
					// click of a double click is not taken as another link click.
					if (doubleclicked) {
						doubleclicked = false;
					} else if (reportLabel.getStyleRangeAtOffset(offset) != null) {
						if (reportLabel.getStyleRangeAtOffset(offset).underline) {
							activelink = getActiveLink(offset,
									activelinksHeader);
							contextbodylink = ""; //$NON-NLS-1$
							if (activelink.length() > 0) {
								if (e.button == 3) {
									contextheaderlink = activelink;
								}

							}
						}
					}
				} catch (Exception ex) {
				}
			}

			public void mouseDoubleClick(MouseEvent e) {
				doubleclicked = true;
			}

		};

		reportLabel.addMouseListener(reportLabelMouseListener);

		// Finds the link under the pointer again on every move, so activelink is non-empty only
		// while the pointer rests on a header link. Clearing contextbodylink marks any menu opened
		// here as a header menu.
		reportLabelMouseMoveListener = new Listener() {
			public void handleEvent(Event e) {
				try {
					activelink = ""; //$NON-NLS-1$
					contextbodylink = ""; //$NON-NLS-1$
					// Moves with a button or modifier held (stateMask non-zero) leave activelink
					// empty and the cursor unchanged, so dragging a selection does not light up
					// links.
					if (e.stateMask == 0) {

						reportLabel.setCursor(arrowCursor);
						reportLabel.getSelection();
						int offset = reportLabel.getOffsetAtLocation(new Point(
								e.x, e.y));

						if (reportLabel.getStyleRangeAtOffset(offset) != null) {
							if (reportLabel.getStyleRangeAtOffset(offset).underline) {
								activelink = getActiveLink(offset,
										activelinksHeader);
								if (activelink.length() > 0) {
									reportLabel.setCursor(handCursor);
								}
							}
						}
					}
				} catch (Exception ex) {
					// ok to ignore, out of range errors possible and harmless
				}
			}

		};

		reportLabel.addListener(SWT.MouseMove, reportLabelMouseMoveListener);

		textViewerMouseListener = new MouseListener() {
			public void mouseDown(MouseEvent e) {
				if (e.button == 3) mouseUp(e);
			}

			public void mouseUp(MouseEvent e) {
				// An offset lookup outside the text throws. The offset is then set to -1, which
				// skips link handling but still updates the status line.
				int offset = 0;
				try {
					offset = textViewer.getOffsetAtLocation(new Point(e.x, e.y));
				} catch (Exception ex) {
					offset = -1;
				}

				if (doubleclicked) {
					doubleclicked = false;
				} else if (offset != -1) {
					if (textViewer.getStyleRangeAtOffset(offset) != null) {
						if (textViewer.getStyleRangeAtOffset(offset).underline) {

							activelink = getActiveLink(offset, activelinksBody);
							contextheaderlink = ""; //$NON-NLS-1$
							if (activelink.length() > 0) {
								// The left button follows the link at once; the right button only
								// stores it for the context menu.
								if (e.button != 3) {
									runActiveLink(activelink);
								} else {
									contextbodylink = activelink;
								}
							}
						}
					}
				}
				getLineColumn();
			}

			public void mouseDoubleClick(MouseEvent e) {
				doubleclicked = true;
				System.out.println("mouse doubleclicked");				
			}

		};

		textViewer.addMouseListener(textViewerMouseListener);

		// Same as the header move handler, but for body links: it clears contextheaderlink so that
		// a menu opened here is treated as a body menu.
		textViewerMouseMoveListener = new Listener() {
			public void handleEvent(Event e) {
				try {
					activelink = ""; //$NON-NLS-1$
					contextheaderlink = ""; //$NON-NLS-1$
					if (e.stateMask == 0) {
						textViewer.setCursor(arrowCursor);
						textViewer.getSelection();
						int offset = textViewer.getOffsetAtLocation(new Point(
								e.x, e.y));

						if (textViewer.getStyleRangeAtOffset(offset) != null) {
							if (textViewer.getStyleRangeAtOffset(offset).underline) {

								activelink = getActiveLink(offset,
										activelinksBody);
								if (activelink.length() > 0) {
									textViewer.setCursor(handCursor);
								}
							}
						}
					}
				} catch (Exception ex) {
					// ok to ignore, out of range errors possible and harmless
				}
			}

		};

		textViewer.addListener(SWT.MouseMove, textViewerMouseMoveListener);

		// Keeps the line and column in the status line current as the caret moves by keyboard.
		textViewerKeyDownListener = new Listener() {
			public void handleEvent(Event e) {
				getLineColumn();
			}
		};

		textViewer.addListener(SWT.KeyDown, textViewerKeyDownListener);

		textViewerFocusListener = new FocusAdapter() {
			public void focusLost(FocusEvent e) {
			}

			public void focusGained(FocusEvent e) {
				getLineColumn();
			}
		};

		textViewer.addFocusListener(textViewerFocusListener);

		// Copies the body's horizontal scroll position to the header so column headings stay above
		// their columns. Only arrow clicks and thumb drags are copied.
		textViewerSelectionListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				switch (e.detail) {
				case SWT.ARROW_UP:
					reportLabel.setHorizontalIndex(textViewer
							.getHorizontalIndex());
					break;
				case SWT.ARROW_DOWN:
					reportLabel.setHorizontalIndex(textViewer
							.getHorizontalIndex());
					break;
				case SWT.DRAG:
					reportLabel.setHorizontalIndex(textViewer
							.getHorizontalIndex());
					break;
				}
			}

		};
		textViewer.getHorizontalBar().addSelectionListener(
				textViewerSelectionListener);

		partListener = new IPartListener2() {
			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partActivated(IWorkbenchPartReference partRef) {

				// Any part whose id ends in reporttextview counts. An empty title marks a report
				// view with no report, and in that case this view's own dispose is called.
				String vid = partRef.getId().toLowerCase();
				if (vid.endsWith("reporttextview")) { //$NON-NLS-1$
					String focuspage = partRef.getTitle();
					IWorkbenchPart prt = partRef.getPart(false);
					if (focuspage.length() <= 0) {
						dispose();
					} else {

						String focushoststcid = ((ReportTextView) prt).stcid;
						String focusreqnum = constants.decfmt2.format(((ReportTextView) prt).reqnum);
						String rptid = ((ReportTextView) prt).rptid;

						// The options view is hidden only when the activated report's system
						// differs both from the active system and from this view's system. For
						// example, focus AAA, active BBB and this view BBB gives x=1, y=0, so 1 &
						// 0 = 0 and nothing is hidden.
						int x = focushoststcid
								.equals(ApaPlugin.getDefault().activeStc) ? 0
								: 1;
						int y = focushoststcid.equals(stcid) ? 0 : 1;

						x = x & y;
						if (x != 0) {
							getSite()
									.getPage()
									.hideView(
											getSite().getPage().findView(
													"com.lanvovik.apa.ReportOptionsView"));
						}
						// Only views with the same request number record the activated report as
						// focusReport.
						if (focusreqnum.equals(sreqnum)) {
							ApaPlugin.getDefault().getPreferenceStore()
									.setValue("focusReport", focuspage);
						}

					}
				}
			}

		};

		getViewSite().getPage().addPartListener(partListener);

	}

	/**
	 * Shows the caret as a zero-based line : column pair. For example, caret 57 on a line starting
	 * at offset 50 gives line : 7; the difference is computed backwards, and abs makes it
	 * positive.
	 */
	private void getLineColumn() {
		int caretoffset = textViewer.getCaretOffset();
		int linenum = textViewer.getLineAtOffset(caretoffset);
		int colnum = textViewer.getOffsetAtLine(linenum) - caretoffset;
		colnum = Math.abs(colnum);
		{
			getViewSite().getActionBars().getStatusLineManager()
					.setMessage(linenum + " : " + colnum);
		}

	}

	/**
	 * Activating the view's context through the part site enables key bindings scoped to it while
	 * this part is active.
	 */
	private void activateContext() {

		IContextService contextService = getSite()
				.getService(IContextService.class);
		contextService
				.activateContext("com.lanvovik.apa.ReportTextView.context");

	}

	/*
	 * One popup menu, rebuilt on each showing, serves both the header and the
	 * body text.
	 */
	private void hookContextMenu() {

		// The same manager builds both menus, so fillContextMenu tells them apart only by which of
		// contextheaderlink and contextbodylink is set.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		Menu menuHeader = menuMgr.createContextMenu(reportLabel);
		reportLabel.setMenu(menuHeader);

		Menu menuBody = menuMgr.createContextMenu(textViewer);
		textViewer.setMenu(menuBody);

	}

	private void fillContextMenu(IMenuManager manager) {

		// Nothing is added unless the pointer was over a link. The move and right-button handlers
		// set activelink and the matching context link just before the menu shows.
		if (activelink.length() > 0) {

			// Null slots are sort options that have no header value.
			if (contextheaderlink.length() > 0 && sortHdrActions != null) {
				for (int i = 0; i < sortHdrActions.length; i++) {
					if (sortHdrActions[i] != null) {
						manager.add(sortHdrActions[i]);
					}
				}
			}

			if (contextbodylink.length() > 0) {

				// Detail entries need detail offsets from the last load and a link that is not an
				// external report link. They are enabled only for the system that is currently
				// active in the plugin, and Db2 explain is added only for Db2 reports.
				if (detailOffsets != null && detailOffsets.length > 0
						&& activelink.charAt(0) != extRptLinkType) {
					manager.add(reportDetailAction);
					if (stcid.equals(ApaPlugin.getDefault().activeStc)) {
						reportDetailAction.setEnabled(true);
						if (isDb2Report) {
							manager.add(db2ExplainAction);
						}
					} else {
						reportDetailAction.setEnabled(false);
					}
				}
				if (sortBodyActions != null) {
					manager.add(new Separator());
					for (int i = 0; i < sortBodyActions.length; i++) {
						if (sortBodyActions[i] != null) {
							manager.add(sortBodyActions[i]);
						}
					}
				}

				if (detailOffsets != null && detailOffsets.length > 0
						&& activelink.charAt(0) != extRptLinkType) {
					manager.add(new Separator());
					manager.add(moduleInfoAction);
					manager.add(spmAction);

					if (stcid.equals(ApaPlugin.getDefault().activeStc)) {
						moduleInfoAction.setEnabled(true);
						spmAction.setEnabled(true);
					} else {
						moduleInfoAction.setEnabled(false);
						spmAction.setEnabled(false);
					}
				}
			}
		}

		// Puts the body cursor back to the arrow whenever the menu opens.
		textViewer.setCursor(arrowCursor);

	}

	/**
	 * Routes the view's command ids to these actions while the view is active, then fills the view
	 * menu and toolbar.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.printCommand", printAction); //$NON-NLS-1$
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.copyCommand", copyAction); //$NON-NLS-1$
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.findCommand", findAction); //$NON-NLS-1$
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.saveCommand", saveAction); //$NON-NLS-1$
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.disposeReportCommand", //$NON-NLS-1$
				disposeReportAction);
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.disposeReportsCommand", //$NON-NLS-1$
				disposeReportsAction);
		bars.setGlobalActionHandler(
				"com.lanvovik.apa.ReportTextView.selectAllCommand", //$NON-NLS-1$
				selectAllAction);

		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
		getViewSite().getActionBars().updateActionBars();

	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(emailReportAction);
		manager.add(stickyNotesAction);
		manager.add(launchHtmlAction);
		manager.add(new Separator());
		manager.add(printAction);
		manager.add(saveAction);
		manager.add(new Separator());
		manager.add(findAction);
		manager.add(selectAllAction);
		manager.add(copyAction);
		manager.add(new Separator());
		manager.add(expandAllAction);
		manager.add(collapseAllAction);
		manager.add(new Separator());
		manager.add(disposeReportAction);
		manager.add(disposeReportsAction);

	}

	/**
	 * Same actions in the same order as the pull-down menu, without Select All.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(emailReportAction);
		manager.add(stickyNotesAction);
		manager.add(launchHtmlAction);
		manager.add(new Separator());
		manager.add(printAction);
		manager.add(saveAction);
		manager.add(new Separator());
		manager.add(findAction);
		manager.add(copyAction);
		manager.add(new Separator());
		manager.add(expandAllAction);
		manager.add(collapseAllAction);
		manager.add(new Separator());
		manager.add(disposeReportAction);
		manager.add(disposeReportsAction);

	}

	/**
	 * Creates every view action, then looks up the report's type and sort options. This requires
	 * rptid to be in the plugin's reportId list, because an index of -1 would make the lookup
	 * throw.
	 */
	private void makeActions() {

		expandAllAction = new Action() {
			@Override
			public void run() {
				// Expand All restores the active file from the base file and Collapse All restores
				// it from base0; both then reload through copyReportJob.
				copyFromId = "base"; //$NON-NLS-1$
				copyToId = "active"; //$NON-NLS-1$
				copyReportJob();
			}
		};
		expandAllAction.setText(Messages
				.getString("ReportTextView.Action.ExpandAll")); //$NON-NLS-1$
		expandAllAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.ExpandAll")); //$NON-NLS-1$
		expandAllAction
				.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
						"com.lanvovik.apa", "icons/elcl16/expandall.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		expandAllAction
				.setDisabledImageDescriptor(AbstractUIPlugin
						.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$ 
								"icons/dlcl16/expandall.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		expandAllAction.setEnabled(true);

		ApaPlugin.getDefault().getPreferenceStore().getString(rptid).toLowerCase();

		collapseAllAction = new Action() {
			@Override
			public void run() {
				copyFromId = "base0"; //$NON-NLS-1$
				copyToId = "active"; //$NON-NLS-1$
				copyReportJob();
			}
		};
		collapseAllAction.setText(Messages
				.getString("ReportTextView.Action.CollapseAll")); //$NON-NLS-1$
		collapseAllAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.CollapseAll")); //$NON-NLS-1$
		collapseAllAction
				.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
						"com.lanvovik.apa", "icons/elcl16/collapseall.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		collapseAllAction
				.setDisabledImageDescriptor(AbstractUIPlugin
						.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$ 
								"icons/dlcl16/collapseall.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		collapseAllAction.setEnabled(true);

		saveAction = new Action() {
			@Override
			public void run() {

				// The print form is built first, so a text save has the title line followed by the
				// report. The widget is disposed afterwards whether or not the save worked.
				loadPrintText();
				printText.setText(titleLabel.getText() + "\n" + printPVML); //$NON-NLS-1$

				File file = null;
				try {
					file = getSaveReport();
					if (file != null) {
						// Any name containing .htm, which includes .html, is saved as HTML; every
						// other name is saved as plain text.
						String savefile = file.getName().toLowerCase();
						if (savefile.contains(".htm")) //$NON-NLS-1$
							saveasHtmlFile(file);
						else
							saveasTextFile(file);
						file = null;
					}
				} catch (Exception e) {
					String logstr = "saveAction:  exception " + e; //$NON-NLS-1$
					System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
					log.error(logstr);
					MessageDialog
							.openError(
									textViewer.getShell(),
									Messages.getString("ReportTextView.MessageDialog.ErrorTitle.SaveError"), e.getLocalizedMessage()); //$NON-NLS-1$

				}

				try {
					printText.dispose();
				} catch (Exception e1) {
				}
				printText = null;
				System.gc();

			}
		};

		saveAction.setText(Messages.getString("ReportTextView.Action.SaveAs")); //$NON-NLS-1$
		saveAction.setEnabled(true);
		saveAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.saveCommand"); //$NON-NLS-1$
		saveAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.SaveAs")); //$NON-NLS-1$
		saveAction
				.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
						"com.lanvovik.apa", "icons/etool16/saveas_edit.gif")); //$NON-NLS-1$ //$NON-NLS-2$

		printAction = new Action() {
			@Override
			public void run() {
				try {

					// Printing uses the hidden print widget rather than the body, so the output
					// carries the print-form offsets and styles.
					loadPrintText();

					PrintDialog printdialog = new PrintDialog(
							textViewer.getShell(), SWT.NONE);
					// open returns null when the dialog is cancelled. Printing is then skipped,
					// but the print widget is still disposed.
					PrinterData printdata = printdialog.open();

					StyledTextPrintOptions printoptions = new StyledTextPrintOptions();

					// Tabs split the StyledTextPrintOptions header and footer into left, center
					// and right parts, and <page> becomes the page number. The footer therefore
					// puts the page number at the right, and the header puts the date in the
					// center part.
					printoptions.footer = "\t\t<page>"; //$NON-NLS-1$

					String dt = dtfmt.format(new Date());
					printoptions.header = Messages
							.getString("ReportTextView.PrintHeader.Apa") //$NON-NLS-1$
							+ "\n" + reportTitle + "\t" + dt; //$NON-NLS-1$ //$NON-NLS-2$ 

					printoptions.printTextFontStyle = true;
					printoptions.printTextForeground = true;
					printoptions.jobName = reportTitle;
					printoptions.printLineBackground = true;

					if (printdata != null) {
						Printer printer = new Printer(printdata);
						// print returns a Runnable that does the printing. Running it here prints
						// on the UI thread before the printer is disposed.
						Runnable runnable = printText.print(printer,
								printoptions);
						runnable.run();
						runnable = null;
						printer.dispose();
						printer = null;
					}
					printdialog = null;
					printdata = null;
					printoptions = null;

					printText.dispose();
					printText = null;
					System.gc();

				} catch (OutOfMemoryError oem) {
					String logstr = "printAction:  out of memory exception " //$NON-NLS-1$
							+ oem;
					System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
					log.error(logstr);
					MessageDialog
							.openError(
									textViewer.getShell(),
									Messages.getString("ReportTextView.MessageDialog.ErrorTitle.OEM"), Messages.getString("ReportTextView.MessageDialog.ErrorMessage.PrintReportOEM") + reportTitle); //$NON-NLS-1$ //$NON-NLS-2$
					clearObjs();
					dispose();
				} catch (Exception e) {
					String logstr = "printAction:  exception " + e; //$NON-NLS-1$
					System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
					log.error(logstr);
					MessageDialog
							.openError(
									textViewer.getShell(),
									Messages.getString("ReportTextView.MessageDialog.ErrorTitle.PrintError"), e.getLocalizedMessage()); //$NON-NLS-1$
				}
			}
		};
		printAction.setText(Messages.getString("ReportTextView.Action.Print")); //$NON-NLS-1$
		printAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.printCommand"); //$NON-NLS-1$
		printAction
				.setToolTipText(Messages.getString("ReportTextView.Tooltip.Print")); //$NON-NLS-1$
		printAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
						"icons/etool16/print_edit.gif")); //$NON-NLS-1$

		copyAction = new Action() {
			@Override
			public void run() {
				// A non-null printText means Select All has run, so the full print form is copied
				// and the widget is then disposed. Otherwise a header selection takes priority
				// over the body.
				if (printText == null) {
					if (reportLabel.getSelectionCount() > 0) {
						reportLabel.copy();
					} else {
						textViewer.copy();						
					}
				} else {
					printText.copy();
					try {
						printText.dispose();
					} catch (Exception e) {
					}
					printText = null;
					System.gc();
				}
			}
		};
		copyAction.setText(Messages.getString("ReportTextView.Action.Copy")); //$NON-NLS-1$
		copyAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.copyCommand"); //$NON-NLS-1$
		copyAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.Copy")); //$NON-NLS-1$
		copyAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
						"icons/etool16/copy_edit.gif")); //$NON-NLS-1$

		selectAllAction = new Action() {
			@Override
			public void run() {
				// With more than 200000 body lines, Select All is refused. Otherwise both the body
				// and a new print widget are selected, so that Copy can take the print form.
				int linelimit = 200000;
				if (textViewer.getLineCount() > linelimit) {
					showErrorMessage(
							Messages.getString("ReportTextView.MessageDialog.ErrorTitle.SelectAll"), Messages.getString("ReportTextView.MessageDialog.ErrorMessage.TooManyLines") + linelimit + "."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					textViewer.selectAll();
					loadPrintText();
					printText.selectAll();
				}
			}
		};
		selectAllAction.setText(Messages
				.getString("ReportTextView.Action.SelectAll")); //$NON-NLS-1$
		selectAllAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.selectAllCommand"); //$NON-NLS-1$
		selectAllAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.SelectAll")); //$NON-NLS-1$

		findAction = new Action() {
			@Override
			public void run() {
				// A new find starts from scratch. Search requests from the dialog reach findText
				// through the findText preference, and finddialog is cleared once open returns.
				searchtxt = ""; //$NON-NLS-1$
				searchloc = 0;
				finddialog = new FindTextDialog(textViewer.getShell(), rtv);
				finddialog.open();
				finddialog = null;
			}
		};
		findAction.setText(Messages.getString("ReportTextView.Action.Find")); //$NON-NLS-1$
		findAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.findCommand"); //$NON-NLS-1$
		findAction
				.setToolTipText(Messages.getString("ReportTextView.Tooltip.Find")); //$NON-NLS-1$
		findAction
				.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
						"com.lanvovik.apa", "icons/etool16/search_src.gif")); //$NON-NLS-1$ //$NON-NLS-2$

		disposeReportAction = new Action() {
			@Override
			public void run() {
				dispose();
			}
		};
		disposeReportAction.setText(Messages
				.getString("ReportTextView.Action.CloseReport")); //$NON-NLS-1$
		disposeReportAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.disposeReportCommand"); //$NON-NLS-1$
		disposeReportAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.CloseReport")); //$NON-NLS-1$
		disposeReportAction
				.setImageDescriptor(AbstractUIPlugin
						.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$ 
								"icons/elcl16/participant_rem.gif")); //$NON-NLS-1$

		disposeReportsAction = new Action() {
			@Override
			public void run() {
				disposeAllReports();
			}
		};
		disposeReportsAction.setText(Messages
				.getString("ReportTextView.Action.CloseAllReports")); //$NON-NLS-1$
		disposeReportsAction.setActionDefinitionId("com.lanvovik.apa.ReportTextView.disposeReportsCommand"); //$NON-NLS-1$
		disposeReportsAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.CloseAllReports")); //$NON-NLS-1$
		disposeReportsAction
				.setImageDescriptor(AbstractUIPlugin
						.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
								"icons/elcl16/participant_remall.gif")); //$NON-NLS-1$

		reportDetailAction = new Action() {
			@Override
			public void run() {
				// The four detail actions differ only in lcmdopt: empty for report detail, ++ or p
				// for SPM depending on whether the report is a Java report, m for module info and
				// ex for Db2 explain.
				lcmdopt = ""; //$NON-NLS-1$
				rptformat = "PVML"; //$NON-NLS-1$
				rpttypTitle = Messages
						.getString("ReportTextView.Action.ReportDetail"); //$NON-NLS-1$
				getReportDetail();
			}
		};
		reportDetailAction.setText(Messages
				.getString("ReportTextView.Action.ReportDetail")); //$NON-NLS-1$
		reportDetailAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.ReportDetail")); //$NON-NLS-1$
		reportDetailAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
						"icons/msGreen.gif")); //$NON-NLS-1$

		spmAction = new Action() {
			@Override
			public void run() {

				if (isJavaReport) {
					lcmdopt = "++"; //$NON-NLS-1$
				} else {
					lcmdopt = "p"; //$NON-NLS-1$
				}
				rptformat = "PVML"; //$NON-NLS-1$
				rpttypTitle = Messages.getString("ReportTextView.Action.SPM"); //$NON-NLS-1$
				getReportDetail();
			}
		};
		spmAction.setText(Messages.getString("ReportTextView.Action.SPM")); //$NON-NLS-1$
		spmAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.SPM")); //$NON-NLS-1$

		moduleInfoAction = new Action() {
			@Override
			public void run() {
				lcmdopt = "m"; //$NON-NLS-1$
				rptformat = "PVML"; //$NON-NLS-1$
				rpttypTitle = Messages
						.getString("ReportTextView.Action.ModuleInfo"); //$NON-NLS-1$
				getReportDetail();
			}
		};
		moduleInfoAction.setText(Messages
				.getString("ReportTextView.Action.ModuleInfo")); //$NON-NLS-1$
		moduleInfoAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.ModuleInfo")); //$NON-NLS-1$

		launchHtmlAction = new Action() {
			@Override
			public void run() {
				// buildHtml reports its own errors and returns -1, so the HTML is launched only
				// after a successful build.
				if (buildHtml() >= 0) {
					launchHtml();
				}
			}
		};
		launchHtmlAction.setText(Messages
				.getString("ReportTextView.Action.LaunchHtml")); //$NON-NLS-1$
		launchHtmlAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.LaunchHtml")); //$NON-NLS-1$
		launchHtmlAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
						"icons/obj/generic_element.gif")); //$NON-NLS-1$			

		emailReportAction = new Action() {
			@Override
			public void run() {

				// Checks run in order and the first failure only shows a message. apaSource is
				// compared case-insensitively with remote: a value that sorts before it, such as
				// local, is refused, while remote itself (0) or server (positive) passes.
				if ( ApaPlugin.getDefault().getPreferenceStore().getString("senderEmail").length() <= 0 ) { //$NON-NLS-1$
					MessageDialog.openInformation(textViewer.getShell(), Messages.getString("ReportTextView.Action.EmailReport"), Messages.getString("ReportTextView.MessageDialog.ErrorMessage.MissingSenderEmail")); //$NON-NLS-1$ //$NON-NLS-2$
					
				} else if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") < 0) { //$NON-NLS-1$ //$NON-NLS-2$
					showMessage(Messages.getString("ReportTextView.Action.EmailReport"), Messages.getString("ReportTextView.MessageDialog.InfoMessage.RemoteConnectionReqd")); //$NON-NLS-1$ //$NON-NLS-2$
				} else if ( !ApaPlugin.getDefault().session.enableEmail ) {
					showMessage(Messages.getString("ReportTextView.Action.EmailReport"), Messages.getString("ReportTextView.MessageDialog.InfoMessage.EmailDisabled")); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (buildHtml() >= 0) {
					EmailReportDialog erd = new EmailReportDialog(
							textViewer.getShell());
					erd.reportPath = reportPath;
					// The dialog gets the report folder, a file name prefix of the form
					// APA_<stcid>_<reqnum>_, and the name <rptid>.html that buildHtml has just
					// written.
					erd.rptprefix = "APA_" + stcid + "_" + sreqnum + "_"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					erd.rptid = rptid;
					erd.rpttitle = printTitle;
					erd.rptfname = rptid + ".html"; //$NON-NLS-1$
					erd.open();
					erd = null;
					System.gc();
				}
			}
		};
		emailReportAction.setText(Messages
				.getString("ReportTextView.Action.EmailReport")); //$NON-NLS-1$
		emailReportAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.EmailReport")); //$NON-NLS-1$
		emailReportAction.setImageDescriptor(AbstractUIPlugin
				.imageDescriptorFromPlugin("com.lanvovik.apa", //$NON-NLS-1$
						"icons/email.gif")); //$NON-NLS-1$
		emailReportAction.setEnabled(true);

		stickyNotesAction = new Action() {
			@Override
			public void run() {

				StickyNotesDialog snd = new StickyNotesDialog(
						textViewer.getShell());
				snd.notesPath = reportPath;
				snd.rpttitle = printTitle;
				snd.rptid = rptid;				
				snd.open();
				snd = null;

			}
		};
		stickyNotesAction.setText(Messages.getString("ReportTextView.Action.StickyNotes")); //$NON-NLS-1$
		stickyNotesAction.setToolTipText(Messages.getString("ReportTextView.Tooltip.StickyNotes")); //$NON-NLS-1$
		stickyNotesAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/stickyNote.gif")); //$NON-NLS-1$ //$NON-NLS-2$
		stickyNotesAction.setEnabled(true);

		db2ExplainAction = new Action() {
			@Override
			public void run() {
				lcmdopt = "ex"; //$NON-NLS-1$
				rptformat = "PVML"; //$NON-NLS-1$
				rpttypTitle = Messages
						.getString("ReportTextView.Action.Db2Explain"); //$NON-NLS-1$
				getReportDetail();
			}
		};
		db2ExplainAction.setText(Messages
				.getString("ReportTextView.Action.Db2Explain")); //$NON-NLS-1$
		db2ExplainAction.setToolTipText(Messages
				.getString("ReportTextView.Tooltip.Db2Explain")); //$NON-NLS-1$

		// The report's parent id picks the report kind: J marks a Java report, which changes the
		// SPM option, and F marks a Db2 report, which adds Db2 explain to the menu.
		ReportsModel report = ApaPlugin.getDefault().reports
				.get(ApaPlugin.getDefault().reportId.indexOf(rptid));
		if (report.parent.reportid.equalsIgnoreCase("J")) { //$NON-NLS-1$
			isJavaReport = true;
		} else if (report.parent.reportid.equalsIgnoreCase("F")) { //$NON-NLS-1$
			isDb2Report = true;
		}
		// Only reports with sort options get sort actions. Otherwise both action arrays stay null
		// and the menu shows no sort entries.
		if (report.sortoptions.length() > 0) {
			loadSortActions(report.sortoptions);
		}

	}

	/*
	 * Builds the header and body sort actions from a comma delimited list of
	 * pipe delimited sort options: id, label, and at positions 3 and 4 the
	 * header and body sort values.
	 */
	void loadSortActions(String sortstr) {
		String sortid = ""; //$NON-NLS-1$
		String sortlabel = ""; //$NON-NLS-1$
		String headerpi = ""; //$NON-NLS-1$
		String bodypi = ""; //$NON-NLS-1$

		sorts = sortstr.split(","); //$NON-NLS-1$
		sortHdrActions = new Action[sorts.length];
		sortBodyActions = new Action[sorts.length];

		for (int i = 0; i < sorts.length; i++) {
			// Splitting with -1 keeps empty fields. For example, "A|Name||5|" gives five fields
			// with an empty body value, so only a header action is made for A; fewer than five
			// fields throws ArrayIndexOutOfBoundsException.
			String[] sortoptions = styleDelimiterPattern.split(sorts[i], -1);
			sortid = sortoptions[0]; // sort option id
			sortlabel = sortoptions[1]; // text description of sort option
			headerpi = ""; //$NON-NLS-1$

			if (sortoptions[3].length() > 0) {
				headerpi = sortoptions[3];
				// Each action finds its option again by id in sorts when it runs, then prefixes S-
				// to the id to mark a header sort before the reload.
				sortHdrActions[i] = new Action() {
					@Override
					public void run() {
						sortactivelink = activelink;
						sortvalue = getId();
						for (int i = 0; i < sorts.length; i++) {
							String[] sortoptions = styleDelimiterPattern.split(sorts[i], -1);
							if (sortoptions[0].equals(sortvalue)) {
								sortpi = sortoptions[3];
							}
						}
						sortvalue = "S-" + sortvalue; //$NON-NLS-1$
						System.out.println(getText() + " sort: " + sortactivelink); //$NON-NLS-1$
						// The reload runs only when a link was under the pointer. For a link that
						// is neither external nor S-prefixed, runActiveLink calls loadReportJob,
						// which sees sortactivelink and sorts instead of expanding.
						if (sortactivelink.length() > 0) {
							runActiveLink(activelink);
						}
					}
				};
				sortHdrActions[i].setText(Messages.getString("ReportTextView.Action.SortBy") + sortlabel); //$NON-NLS-1$
				sortHdrActions[i].setToolTipText(Messages.getString("ReportTextView.Tooltip.SortBy") + sortlabel); //$NON-NLS-1$
				sortHdrActions[i].setDescription(headerpi);
				sortHdrActions[i].setId(sortid);
				sortHdrActions[i].setEnabled(true);

			}

			bodypi = ""; //$NON-NLS-1$

			if (sortoptions[4].length() > 0) {
				bodypi = sortoptions[4];
				// Same as the header action, but it takes the body value at position 4 and adds no
				// S- prefix.
				sortBodyActions[i] = new Action() {
					@Override
					public void run() {
						sortactivelink = activelink;
						sortvalue = getId();
						for (int i = 0; i < sorts.length; i++) {
							String[] sortoptions = styleDelimiterPattern.split(sorts[i], -1);
							if (sortoptions[0].equals(sortvalue)) {
								sortpi = sortoptions[4];
							}
						}
						System.out.println(getText() + " sort: " + sortactivelink); //$NON-NLS-1$
						if (sortactivelink.length() > 0) {
							runActiveLink(activelink);
						}
					}
				};
				sortBodyActions[i].setText(Messages.getString("ReportTextView.Action.SortBy") + sortlabel); //$NON-NLS-1$
				sortBodyActions[i].setToolTipText(Messages.getString("ReportTextView.Tooltip.SortBy") + sortlabel); //$NON-NLS-1$
				sortBodyActions[i].setDescription(bodypi);
				sortBodyActions[i].setId(sortid);
				sortBodyActions[i].setEnabled(true);
			}

		}

	}

	/**
	 * Releases this view: removes the listeners, drops the report data, hides the part and then
	 * passes the focusReport role to another report view. If no report view is left, it also hides
	 * the report options view.
	 */
	@Override
	public void dispose() {
		// the site has no page once the part is disposed (hideView below, when an action closes it);
		// Close All Reports has already hidden this view when it disposes it
		IWorkbenchPage page = getSite().getPage();
		if (page == null) {
			return;
		}
		IEclipsePreferences preferencesI = new InstanceScope()
				.getNode("com.lanvovik.apa");
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);

		try {
			getViewSite().getPage().removePartListener(partListener);
		} catch (Exception e1) {
			// ignore exception
		}

		// Nulling textViewer is the signal that queued UI runnables test in order to skip work for
		// a closed view.
		textViewer = null;
		reportLabel = null;
		stylerange = null;
		printstylerange = null;
		stylingHeader = null;
		stylingBody = null;
		listPrintStyles = null;
		listHeaderStyles = null;
		listBodyStyles = null;
		printPVML = null;
		rtv = null;

		super.dispose();

		try {
			page.hideView(this);
		} catch (Exception ex) {
			String logstr = "dispose:  hideView exception. " + ex; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
		}

		// Walks the page's view references from the last one, takes the first report view found as
		// the new focus report, and stops there.
		String focusreport = ""; //$NON-NLS-1$
		for (int i = page.getViewReferences().length - 1; i >= 0; i--) {
			String vid = page.getViewReferences()[i].getId()
					.toLowerCase();
			if (vid.endsWith("reporttextview")) { //$NON-NLS-1$
				focusreport = page.getViewReferences()[i]
						.getTitle();
				if (!disposeAll) {
					ApaPlugin.getDefault().getPreferenceStore()
							.setValue("focusReport", focusreport); //$NON-NLS-1$
				}
				break;
			}
		}

		// With no report view left, focusReport is cleared (unless everything is being closed) and
		// the report options view is hidden as well.
		if ( focusreport.length() <= 0  ) {
			if (!disposeAll) {
				ApaPlugin.getDefault().getPreferenceStore()
						.setValue("focusReport", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			page
					.hideView(
							page.findView(
									"com.lanvovik.apa.ReportOptionsView")); //$NON-NLS-1$

			System.gc();
		}

	};

	/**
	 * Sets disposeAll first, so that the views closed by DisposeReportsAction and this view's own
	 * dispose leave focusReport alone.
	 */
	public void disposeAllReports() {
		disposeAll = true;
		DisposeReportsAction rpts = new DisposeReportsAction(this);
		rpts.run();
		rpts.run();
		dispose();
	}

	public void setFocus() {
	}

	/**
	 * Returns the link id of the first entry whose range contains the offset, with both ends
	 * included. For example, the entry "120|8|42" matches offsets 120 through 128, so 128 gives 42
	 * and 129 does not match; a null array or no match gives "".
	 */
	private String getActiveLink(int selectionOffset, String[] stra) {
		String activelink = ""; //$NON-NLS-1$
		int stylestart = 0;
		int stylelen = 0;
		int styleend = 0;

		if (stra == null) {
			return ""; //$NON-NLS-1$
		}

		for (int i = 0; i < stra.length; i++) {
			String[] styleArray = styleDelimiterPattern.split(stra[i], -1);
			stylestart = new Integer(styleArray[0]).intValue();
			stylelen = new Integer(styleArray[1]).intValue();
			styleend = stylestart + stylelen;
			if (selectionOffset >= stylestart & selectionOffset <= styleend) {
				activelink = styleArray[2];
				break;
			}
		}
		return activelink;
	}

	/**
	 * An external link posts characters 1 to 3 of its id as the activeLink preference (for
	 * example, "EABC9" posts "ABC"), so it needs at least four characters. An S-prefixed link does
	 * nothing, and any other link reloads the report with the expand step.
	 */
	private void runActiveLink(String activelink) {
		String rptlink = activelink;
		
		if (rptlink.charAt(0) == extRptLinkType) {
			ApaPlugin.getDefault().getPreferenceStore()
					.setValue("activeLink", activelink.substring(1, 4)); //$NON-NLS-1$
		} else if (rptlink.charAt(0) != 'S') {
			loadReportJob();		
		} 
	}

	/**
	 * Builds the hidden print widget from printPVML and the print style ranges. The caller must
	 * dispose it and set printText to null afterwards, because copyAction treats a non-null
	 * printText as a pending Select All.
	 */
	private void loadPrintText() {
		printText = new StyledText(textViewer.getShell(), SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);

		GridData spec = new GridData();
		spec.horizontalAlignment = GridData.FILL;
		spec.grabExcessHorizontalSpace = true;
		spec.verticalAlignment = GridData.FILL;
		spec.grabExcessVerticalSpace = true;

		printText.setLayoutData(spec);

		printText.setEditable(false);

		Color bg = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		printText.setBackground(bg);
		printText.setFont(new Font(Display.getCurrent(), defaultFont));
		printText.setVisible(false);

		printText.setText(printPVML);
		printText.setStyleRanges(listPrintStyles.toArray(new StyleRange[listPrintStyles.size()]));
	}

	/**
	 * Registers each style code with its color. Codes are matched exactly and in order, so t and
	 * turquoise map to separate entries of the same color.
	 */
	private void loadColors() {
		colorStyles.add("gr"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 181, 181, 181));

		colorStyles.add("r"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 238, 99, 99));

		colorStyles.add("t"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 0, 160, 168));

		colorStyles.add("g"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 34, 139, 34));

		colorStyles.add("y"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 255, 185, 15));

		colorStyles.add("b"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 0, 0, 205));

		colorStyles.add("lb"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 110, 187, 255));

		colorStyles.add("p"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 255, 182, 193));

		colorStyles.add("lp"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 255, 160, 160));

		colorStyles.add("red"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 255, 0, 0));

		colorStyles.add("green"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));

		colorStyles.add("yellow"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));

		colorStyles.add("blue"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_BLUE));

		colorStyles.add("turquoise"); //$NON-NLS-1$
		colorCodes.add(new Color(null, 0, 160, 168));

		colorStyles.add("pink"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_MAGENTA));

		colorStyles.add("gray"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));

		colorStyles.add("bl"); //$NON-NLS-1$
		colorCodes.add(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));

	}

	/**
	 * Unknown codes fall back to the last entry in the table, which is black. For example, "zz"
	 * matches nothing and gives black.
	 */
	private Color getColorCode(String style) {
		for (int i = 0; i < colorStyles.size(); i++) {
			if (colorStyles.get(i).equals(style)) {
				return colorCodes.get(i);
			}
		}
		return colorCodes.get(colorStyles.size() - 1);
	}

	/**
	 * Parses name=value pairs separated by pipes, such as "start=5|len=3|bold=x", which gives
	 * start 5, length 3 and bold. Every pair needs an = with a value, or nextToken throws
	 * NoSuchElementException.
	 */
	private StyleRange getStyling(String stylestr) {
		StringTokenizer st = new StringTokenizer(stylestr,
				"|");
		StyleRange styleRange = new StyleRange();

		while (st.hasMoreTokens()) {
			String sstyle = st.nextToken();
			StringTokenizer pairTokens = new StringTokenizer(
					sstyle, "=");
			String stylelabel = pairTokens.nextToken();
			String stylevalue = pairTokens.nextToken();

			if (stylelabel.equalsIgnoreCase("start")) {
				styleRange.start = new Integer(stylevalue).intValue();
			} else if (stylelabel.equalsIgnoreCase("len")) { //$NON-NLS-1$
				styleRange.length = new Integer(stylevalue).intValue();
			} else if (stylelabel.equalsIgnoreCase("foreground")) { //$NON-NLS-1$
				styleRange.foreground = getColorCode(stylevalue);
			} else if (stylelabel.equalsIgnoreCase("background")) { //$NON-NLS-1$
				styleRange.background = getColorCode(stylevalue);
			} else if (stylelabel.equalsIgnoreCase("underline")) { //$NON-NLS-1$
				styleRange.underline = true;
			} else if (stylelabel.equalsIgnoreCase("bold")) { //$NON-NLS-1$
				styleRange.fontStyle = SWT.BOLD;
			}

		}
		return styleRange;
	}

	/**
	 * Runs one find step for the open dialog. It searches the whole body text, lowercased when the
	 * case box is off, down from the start or up from the end, and selects the match.
	 */
	private void findText() {

		String st = finddialog.rtv.textViewer.getText();
			
		// Without the case option, both the text and the search string are lowercased, so "Cpu"
		// finds "CPU".
		if (finddialog.caseCheck.getSelection() == false) {
			st = st.toLowerCase();
		}
		
		// Down searches begin at offset 0 and up searches at the end of the text.
		int startloc = 0;
		if (finddialog.finddir.equals("up")) // up //$NON-NLS-1$
		{
			startloc = st.length();
		}
		int newloc = startloc;

		if (ApaPlugin.getDefault().getPreferenceStore()
				.getString("findText").length() <= 0) //$NON-NLS-1$
		{
			return;
		}
		String findtext = finddialog.findText.getText().trim();

		// When the search text has changed, the position goes back to the starting point, so the
		// next step is treated as a fresh search.
		if (finddialog.caseCheck.getSelection() == false) {
			if ( !findtext.equalsIgnoreCase(finddialog.rtv.searchtxt) )
			{
				finddialog.rtv.searchloc = startloc;
			}
		} else
		{ 
			if ( !findtext.equals(finddialog.rtv.searchtxt) ) 
				finddialog.rtv.searchloc = startloc;			
		}

		// The text actually searched for is the preference value; the dialog's field is used above
		// only to detect a change.
		finddialog.rtv.searchtxt = ApaPlugin.getDefault().getPreferenceStore().getString("findText"); //$NON-NLS-1$

		String dialogsearchtxt = finddialog.rtv.searchtxt;
		if (finddialog.caseCheck.getSelection() == false) {
			dialogsearchtxt = dialogsearchtxt.toLowerCase();
		}
		
		String searchtxtlc = finddialog.rtv.searchtxt;
		if (finddialog.caseCheck.getSelection() == false) {
			searchtxtlc = searchtxtlc.toLowerCase();
		}

		// A fresh search may find a match at the starting point itself. Later steps start one
		// character after (or before) the last match, so the same hit is not found again.
		if (finddialog.rtv.searchloc == startloc) {
			
			if (finddialog.finddir.equals("up")) { //$NON-NLS-1$
				newloc = st.lastIndexOf(searchtxtlc, finddialog.rtv.searchloc);
			} else {
				newloc = st.indexOf(searchtxtlc, finddialog.rtv.searchloc);
			}

			// A fresh search with no hit says so and moves the caret to the start.
			if (newloc < 0) {
				showMessage(Messages.getString("ReportTextView.MessageDialog.InfoTitle.FindResults"), Messages.getString("ReportTextView.MessageDialog.InfoMessage.CannotFind") + finddialog.rtv.searchtxt + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				finddialog.rtv.textViewer.setSelection(0);
				return;
			}
			finddialog.rtv.searchloc = newloc;

		} else {
			if (finddialog.finddir.equals("up")) { //$NON-NLS-1$
				newloc = st.lastIndexOf(searchtxtlc, finddialog.rtv.searchloc - 1);
			} else {
				newloc = st.indexOf(searchtxtlc, finddialog.rtv.searchloc + 1);
			}

			// A repeated search with no further hit says so and keeps the previous match selected.
			if (newloc < 0) {
				showMessage(Messages.getString("ReportTextView.MessageDialog.InfoTitle.FindResults"), Messages.getString("ReportTextView.MessageDialog.InfoMessage.CannotFind") + finddialog.rtv.searchtxt + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				newloc = finddialog.rtv.searchloc;
			}
			finddialog.rtv.searchloc = newloc;
		}
		finddialog.rtv.searchloc = newloc;
		
		finddialog.rtv.textViewer.setSelection(finddialog.rtv.searchloc,
				finddialog.rtv.searchloc + finddialog.rtv.searchtxt.length());

		finddialog.rtv.textViewer.setFocus();
		getLineColumn();
		
		// Clearing the key makes the next request for the same text a new change; the change
		// caused by this clearing is ignored by findText, because it reads an empty value.
		ApaPlugin.getDefault().getPreferenceStore().setValue("findText", "");

		return;
	}

	private void showMessage(String title, String message) {
		MessageDialog.openInformation(textViewer.getShell(), title, message);
	}

	private void showErrorMessage(String title, String message) {
		MessageDialog.openError(textViewer.getShell(), title, message);
	}

	/*
	 * Loads the active report file in a background job and shows it when done.
	 */
	public void loadReportJob() {

		Job jobA = new Job(Messages.getString("ReportTextView.Job.Title.LoadingReport")) { //$NON-NLS-1$

			public IStatus run(IProgressMonitor monitor) {

				monitor.beginTask(Messages
						.getString("ReportTextView.Job.Task.Loading") + rptid + Messages.getString("ReportTextView.Job.Task.Report"), 100); //$NON-NLS-1$ //$NON-NLS-2$

				// Fresh lists and builders for each load; setReportStyleRange appends to them
				// while the file is read.
				listPrintStyles = new ArrayList<StyleRange>();
				listHeaderStyles = new ArrayList<StyleRange>();
				listBodyStyles = new ArrayList<StyleRange>();

				stylingHeader = new StringBuilder();
				stylingBody = new StringBuilder();

				// For example, this resolves to
				// apaDataPath/apaReports/<stcid>/<reqnum>/<locale>/<rptid>-active.txt.
				String reportLocation = new File(
						ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), //$NON-NLS-1$
						"apaReports" + File.separator + stcid + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-active.txt").getAbsolutePath(); //$NON-NLS-1$ //$NON-NLS-2$

				String reportName = rptid;

				String reportFileName = reportLocation + reportName;

				pv = new pvmlReader();
				pv.rtv = rtv;
				pv.monitor = monitor;
				try {
					// A pending sort takes priority over an expand, and both run before the active
					// file is read.
					if (sortactivelink.length() > 0) {

						monitor.beginTask(
								Messages.getString("ReportTextView.Job.Task.Sorting") + rptid + Messages.getString("ReportTextView.Job.Task.Report"), 100); //$NON-NLS-1$ //$NON-NLS-2$
						pvsort = new pvmlSort();
						pvsort.monitor = monitor;
						// sortactivelink must be a numeric link id; anything else throws
						// NumberFormatException, which is reported below as a parsing error.
						pvsort.sortPvml(reqnum, rptid, new Integer(
								sortactivelink), sortvalue, sortpi, stcid);
						// After a body sort, the view scrolls back to the clicked link. A header
						// sort uses "0", which still makes loadReportData replace the style
						// ranges; its scroll target is whichever body link has id 0, or offset 0
						// if there is none.
						activelink = contextbodylink;
						if (contextheaderlink.length() > 0) {
							activelink = "0";
						}
						contextheaderlink = ""; //$NON-NLS-1$
						contextbodylink = ""; //$NON-NLS-1$
						sortactivelink = ""; //$NON-NLS-1$
						sortvalue = ""; //$NON-NLS-1$
						sortpi = ""; //$NON-NLS-1$
						pvsort = null;
						System.gc();
					} else if ( activelink.length() > 0 ) {
						pvec = new pvmlExpandCollapse();
						// activelink must be a numeric section id here; anything else throws and
						// is reported as a parsing error.
						pvec.pvmlExpand(reqnum, rptid, new Integer( activelink ) );
						pvec = null;
					}
					
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					monitor.beginTask(Messages.getString("ReportTextView.Job.Task.Loading") + rptid + Messages.getString("ReportTextView.Job.Task.Report"), 100); //$NON-NLS-1$ //$NON-NLS-2$
					pv.processReport(reportLocation, " " + reportTitle, false);

				} catch (java.lang.OutOfMemoryError oem) {
					String logstr = "loadReportJob:  pvmlReader processReport out of memory exception " + oem; //$NON-NLS-1$
					System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
					log.error(logstr);
					errorTitle = Messages.getString("ReportTextView.MessageDialog.ErrorTitle.OEM"); //$NON-NLS-1$
					errorMsg = Messages.getString("ReportTextView.MessageDialog.ErrorMessage.LoadReportOEM") + reportTitle; //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				} catch (Exception ex) {
					String logstr = "loadReportJob:  pvmlReader processReport exception " + ex; //$NON-NLS-1$
					System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
					log.error(logstr);
					errorTitle = Messages.getString("ReportTextView.MessageDialog.ErrorTitle.Exception"); //$NON-NLS-1$
					errorMsg = Messages.getString("ReportTextView.MessageDialog.ErrorMessage.ParsingError") + ex; //$NON-NLS-1$
					return Status.CANCEL_STATUS;
				}
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				monitor.done();
				return Status.OK_STATUS;

			}

		};

		jobA.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// Success reads the parsed buffers into the widgets on the UI thread; failure
				// shows the stored error there.
				if (event.getResult().isOK()) {
					System.out.println("Job completed successfully");

					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// the view may have been closed while the report loaded
							if (textViewer != null) {
								loadReportData();
							}
						}
					});

				} else {
					System.out.println("Job did not complete successfully");
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Only a failure that set errorMsg is reported and closes the view; a
							// cancel with errorMsg still empty changes nothing.
							if (errorMsg.length() > 0) {
								MessageDialog.openError(textViewer.getShell(),
										errorTitle, errorMsg);
								clearObjs();
								dispose();
							}
						}
					});
				}
			}
		});

		// Marking the job as a user job lets the workbench show its progress to the user.
		jobA.setUser(true);
		jobA.schedule();
	}

	/**
	 * Moves the reader's buffers into the widgets: header text and styles, then body text and
	 * styles, then the print text and detail offsets. It releases each buffer as soon as it is
	 * used, then scrolls to the link and shows the widgets. A failure closes the view.
	 */
	private void loadReportData() {
		try {
			reportLabel.setText(pv.PVMLHeader.toString());

			// May be loading active or expanded/collapsed report. If loading
			// expanded/collapsed report then the style ranges in reportLabel
			// must be replaced starting at position 0. If reading the active
			// report then the style ranges in reportLabel must be set.
			if (activelink.length() > 0) {
				reportLabel.replaceStyleRanges(0, reportLabel.getText().length(),
						listHeaderStyles
								.toArray(new StyleRange[listHeaderStyles.size()]));
			} else
				reportLabel.setStyleRanges(listHeaderStyles
						.toArray(new StyleRange[listHeaderStyles.size()]));

			// parsing links
			activelinksHeader = stylingHeader.toString().split(","); //$NON-NLS-1$

			listHeaderStyles = null;
			pv.PVMLHeader = null;
			stylingHeader = null;

			String pvmlBody = pv.PVMLBody.toString();
			pv.PVMLBody = null;
			textViewer.setText(pvmlBody);

			// May be loading active or expanded/collapsed report. If loading
			// expanded/collapsed report then the style ranges in textViewer
			// must be replaced starting at position 0. If reading the active
			// report then the style ranges in textViewer must be set.
			if (activelink.length() > 0) {
				textViewer.replaceStyleRanges(0, textViewer.getText().length(),
						listBodyStyles.toArray(new StyleRange[listBodyStyles
								.size()]));
			} else
				textViewer.setStyleRanges(listBodyStyles
						.toArray(new StyleRange[listBodyStyles.size()]));

			// parsing links
			activelinksBody = stylingBody.toString().split(","); //$NON-NLS-1$

			listBodyStyles = null;
			stylingBody = null;

			printPVML = pv.PVMLPrint.toString();
			pv.PVMLPrint = null;

			// Detail offsets from the previous load are kept when this load produced none.
			if (detailList.length() > 0) {
				detailOffsets = detailList.toString().split(","); //$NON-NLS-1$
				detailList = null;
				detailList = new StringBuilder();
			}
			// clearObjs leaves linenum set, so scrollLine can still move to the link found during
			// the load.
			clearObjs();
			scrollLine();
			titleLabel.setVisible(true);
			reportLabel.setVisible(true);
			textViewer.setVisible(true);
			textViewer.setFocus();
			client.layout(true);

		} catch (java.lang.OutOfMemoryError oem) {
			String logstr = "loadReportData:  out of memory exception " + oem; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			MessageDialog.openError(textViewer.getShell(), Messages
					.getString("ReportTextView.MessageDialog.ErrorTitle.OEM"), Messages.getString("ReportTextView.MessageDialog.ErrorMessage.LoadReportOEM") + reportTitle); //$NON-NLS-1$ //$NON-NLS-2$
			clearObjs();
			dispose();
		} catch (Exception ex) {
			String logstr = "loadReportData:  report load exception " + ex; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			clearObjs();
			dispose();
		}
	}

	/**
	 * Adds the range under construction to the body or header list; any other list type sends the
	 * print range to the print list.
	 */
	public void setReportStyle(String listtype) throws Exception,
			OutOfMemoryError {
		if (listtype.equalsIgnoreCase("body")) { //$NON-NLS-1$
			listBodyStyles.add(stylerange);
		} else if (listtype.equalsIgnoreCase("header")) { //$NON-NLS-1$
			listHeaderStyles.add(stylerange);
		} else {
			listPrintStyles.add(printstylerange);
		}
	}

	public void setNewReportStyleRange() throws Exception, OutOfMemoryError {
		stylerange = new StyleRange();
	}

	public void setNewPrintStyleRange() throws Exception, OutOfMemoryError {
		printstylerange = new StyleRange();
	}

	/**
	 * Fields are start|length|foreground|background|underline|bold|link, and all seven must be
	 * present. For example, "10|4|r||true|false|42" with page offsets 100 and 300 gives a screen
	 * range starting at 110 and a print range starting at 310, red and underlined, with link 42;
	 * in a body section this adds "110|4|42".
	 */
	public void setReportStyleRange(String stylestr, String sectiontype,
			int pageOffset, int printPageOffset, String detailOffset)
			throws Exception, OutOfMemoryError {
		String[] styleArray = styleDelimiterPattern.split(stylestr, -1);
		try {
			setNewReportStyleRange();
			setNewPrintStyleRange();
		} catch (java.lang.OutOfMemoryError oem) {
			String logstr = "setReportStyleRange:  setNewReportStyleRange, setNewPrintStyleRange out of memory exception " //$NON-NLS-1$
					+ oem;
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			throw oem;
		} catch (Exception e) {
			String logstr = "setReportStyleRange:  setNewReportStyleRange, setNewPrintStyleRange exception " + e; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			throw e;
		}

		stylerange.start = new Integer(styleArray[0]).intValue() + pageOffset;
		printstylerange.start = new Integer(styleArray[0]).intValue()
				+ printPageOffset;

		stylerange.length = new Integer(styleArray[1]).intValue();
		printstylerange.length = new Integer(styleArray[1]).intValue();

		stylerange.foreground = getColorCode(styleArray[2]);
		printstylerange.foreground = getColorCode(styleArray[2]);

		if (styleArray[3].length() > 0) {
			stylerange.background = getColorCode(styleArray[3]);
			printstylerange.background = getColorCode(styleArray[3]);
		}

		if (styleArray[4].equals("true")) { //$NON-NLS-1$
			stylerange.underline = true;
			stylerange.underlineStyle = underlineStyle;

			printstylerange.underline = true;
			printstylerange.underlineStyle = underlineStyle;
		}
		if (styleArray[5].equals("true")) { //$NON-NLS-1$
			stylerange.fontStyle = SWT.BOLD;
			printstylerange.fontStyle = SWT.BOLD;
		}
		// Only ranges with a link id are recorded. Section S goes to the header link list; every
		// other section goes to the body list, and only body links can carry detail offsets or
		// become the scroll target.
		if (styleArray[6].length() > 0) {
			if (sectiontype.equals("S")) { //$NON-NLS-1$
				if ( stylingHeader.length() > 0 ) {
					stylingHeader.append(",");
				}
				stylingHeader.append(stylerange.start + "|" + stylerange.length + "|" + styleArray[6]); //$NON-NLS-1$

			} else {
				if ( stylingBody.length() > 0 ) {
					stylingBody.append(",");
				}
				stylingBody.append(stylerange.start + "|"
						+ stylerange.length + "|" + styleArray[6]); //$NON-NLS-1$

				// The body link matching the link that was clicked before this load becomes the
				// offset that scrollLine returns to.
				if (styleArray[6].equals(activelink)) {
					linenum = stylerange.start;
				}
				
				if (detailOffset.length() > 0) {
					detailList = detailList.append(styleArray[6] + "|" + detailOffset + ","); //$NON-NLS-1$
				}
			}
		}
		try {
			if (sectiontype.equals("S")) { //$NON-NLS-1$
				setReportStyle("header"); //$NON-NLS-1$
			} else {
				setReportStyle("body"); //$NON-NLS-1$
			}
			setReportStyle("print"); //$NON-NLS-1$
		} catch (java.lang.OutOfMemoryError oem) {
			String logstr = "setReportStyleRange:  setReportStyle out of memory exception " + oem; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			throw oem;
		} catch (Exception e) {
			String logstr = "setReportStyleRange:  setReportStyle exception " + e; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			throw e;
		}

		return;
	}

	/**
	 * Drops the reader and the consumed header and body lists and resets the pending menu and sort
	 * state. listPrintStyles stays, because loadPrintText needs it for later print, save and
	 * Select All.
	 */
	public void clearObjs() {
		pv = null;
		listHeaderStyles = null;
		listBodyStyles = null;
		contextheaderlink = ""; //$NON-NLS-1$
		contextbodylink = ""; //$NON-NLS-1$
		sortactivelink = ""; //$NON-NLS-1$
		sortvalue = ""; //$NON-NLS-1$
		
		System.gc();
	}

	private void scrollLine() {
		int incr = Math.abs(textViewer.getClientArea().height
				/ textViewer.getVerticalBar().getIncrement() / 2);
		int curline = textViewer.getLineAtOffset(linenum);
		int scrollline = curline + incr;

		if (textViewer.getLineCount() <= (scrollline))
			scrollline = textViewer.getLineCount() - 1;
		if (scrollline < 0)
			scrollline = 0;

		textViewer.setSelection((textViewer.getOffsetAtLine(scrollline)));

		textViewer.setSelection(new Integer(linenum).intValue());

		getLineColumn();

	}

	/**
	 * Copies copyFromId over copyToId in a background job, then reloads the report on the UI
	 * thread. The callers set both ids just before calling this.
	 */
	public void copyReportJob() {

		Job jobCopyFile = new Job(Messages.getString("ReportTextView.Job.Title.CopyingReport")) { //$NON-NLS-1$

			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages
						.getString("ReportTextView.Job.Task.Copying") + rptid + Messages.getString("ReportTextView.Job.Task.Report"), 100); //$NON-NLS-1$ //$NON-NLS-2$

				// errorMsg is shared with loadReportJob; an empty string here means the copy
				// worked.
				errorMsg = copyReportFile(copyFromId, copyToId);

				if (errorMsg.length() > 0) {
					return Status.CANCEL_STATUS;
				} else {
					return Status.OK_STATUS;
				}

			}
		};

		jobCopyFile.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK()) {
					System.out.println("Job completed successfully");

					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							loadReportJob();
						}
					});

				} else {
					System.out.println("Job did not complete successfully");
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(textViewer.getShell(),
									errorTitle, errorMsg);
						}
					});
				}
			}
		});

		jobCopyFile.schedule();

	}

	/**
	 * Copies <rptid>-<fromid>.txt over <rptid>-<toid>.txt in the report folder; for example, base0
	 * to active copies R01-base0.txt over R01-active.txt. It returns "" on success and an error
	 * text otherwise.
	 */
	public String copyReportFile(String fromid, String toid) {

		FileChannel srcChannel;
		String errmsg = ""; //$NON-NLS-1$

		try {
			File filefrom = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), //$NON-NLS-1$ 
					"apaReports" + File.separator + stcid + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-" + fromid + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$

			srcChannel = new FileInputStream(filefrom).getChannel();
			File fileto = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath"), //$NON-NLS-1$ 
					"apaReports" + File.separator + stcid + File.separator + reqnum + File.separator + Platform.getNL() + File.separator + rptid + "-" + toid + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$

			FileChannel dstChannel = new FileOutputStream(fileto).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

			srcChannel.close();
			dstChannel.close();

			// After a copy the report shows freshly, so the last link and scroll target are
			// cleared.
			activelink = ""; //$NON-NLS-1$
			linenum = 0;

		} catch (IOException e) {
			String logstr = "copyReportFile:  from " + fromid + " to " + toid //$NON-NLS-1$ //$NON-NLS-2$
					+ " IOException " + e; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			errmsg = "IOError copying apaReports" //$NON-NLS-1$
					+ File.separator
					+ ApaPlugin.getDefault().activeStc
					+ File.separator
					+ reqnum
					+ File.separator
					+ rptid
					+ "-" + fromid + ".txt" + " to " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + rptid + "-" + toid + ".txt" + ": " + e; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			String logstr = "copyReportFile:  from " + fromid + " to " + toid //$NON-NLS-1$ //$NON-NLS-2$
					+ " IOException " + ex; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			errmsg = "Error copying apaReports" //$NON-NLS-1$
					+ File.separator
					+ ApaPlugin.getDefault().activeStc
					+ File.separator
					+ reqnum
					+ File.separator
					+ rptid
					+ "-" + fromid + ".txt" + " to " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "apaReports" + File.separator + ApaPlugin.getDefault().activeStc + File.separator + reqnum + File.separator + rptid + "-" + toid + ".txt" + ": " + ex; //$NON-NLS-1$ //$NON-NLS-2$
		}

		return errmsg;

	}

	/**
	 * Repeats the save dialog until the user picks a new file, confirms replacing an existing one,
	 * or cancels. Cancelling returns null. The suggested name is APA_<stcid>_<reqnum>_<rptid>.
	 */
	private File getSaveReport() {
		boolean runSaveDialog = true;
		String filename = "APA_" + stcid + "_" + sreqnum + "_" + rptid; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		File file = null;
		FileDialog dialog = null;

		while (runSaveDialog) {
			dialog = new FileDialog(textViewer.getShell(), SWT.SAVE);
			dialog.setFilterNames(new String[] {
					"Text Documents (*.txt)", //$NON-NLS-1$
					"Html Documents (*.html)", //$NON-NLS-1$
					"All Files (*.*)" }); //$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { "*.txt", "*.html", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			dialog.setFilterPath(ApaPlugin.getDefault().getPreferenceStore().getString("saveReportPath")); //$NON-NLS-1$
			dialog.setFileName(filename);
			dialog.setText(Messages
					.getString("ReportTextView.Dialog.Text.SaveReport")); //$NON-NLS-1$

			filename = dialog.open();
			if (filename != null) {
				file = new File(filename);
				if (file.exists()) {
					if (MessageDialog
							.openConfirm(
									textViewer.getShell(),
									Messages.getString("ReportTextView.ConfirmDialog.ConfirmTitle.ReplaceFile"), Messages.getString("ReportTextView.ConfirmDialog.ConfirmMessage.Replace") + filename + "?")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						runSaveDialog = false;
					} else {
						file = null;
						dialog = null;
					}
				} else {
					runSaveDialog = false;
				}
			} else {
				runSaveDialog = false;
			}
		}
		
		// The folder last shown in the dialog is kept for the next save, even when the user
		// cancelled.
		ApaPlugin.getDefault().getPreferenceStore().setValue("saveReportPath", //$NON-NLS-1$
				dialog.getFilterPath());
		dialog = null;
		
		return file;
	}

	/**
	 * Looks up the detail offset of the clicked link and asks for the detail report as
	 * reqnum,rptid,offset with ,option appended when one is set. runDetailWindow later opens a
	 * dialog only for a reportDetail value matching the offset and option stored here.
	 */
	private void getReportDetail() {
		List<String> selreqnums = new ArrayList<String>();
		String detailOffset = ""; //$NON-NLS-1$
		String offsetlink = ""; //$NON-NLS-1$
		String selreqnumargs = ""; //$NON-NLS-1$

		rptDetailDone = false;
		rptDetailOffset = ""; //$NON-NLS-1$

		// The title uses the plugin's currently selected observation, not this view's own request
		// fields.
		reportDetailTitle = rptid + ":  " + rptname + " " + rpttypTitle + " (" + constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + "/" + ApaPlugin.getDefault().selobs.jobname + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// detailOffsets is non-null here because the menu offers detail actions only when it is
		// set.
		for (int i = 0; i < detailOffsets.length; i++) {
			String[] offsetArr = styleDelimiterPattern.split(detailOffsets[i], -1);
			offsetlink = offsetArr[0];

			if (offsetlink.equals(activelink)) {
				detailOffset = offsetArr[1];
				rptDetailOffset = detailOffset;
				break;
			}
		}
		
		if (detailOffset.length() > 0) {
			selreqnumargs = constants.decfmt2.format(reqnum) + ","
					+ rptid + "," + detailOffset; //$NON-NLS-1$ //$NON-NLS-2$
			if ( lcmdopt.length() > 0 ) {
				selreqnumargs += "," + lcmdopt; //$NON-NLS-1$
			}
			selreqnums.add(selreqnumargs);
			ObservationReports obsrpts = new ObservationReports();
			System.out.println("ReportDetailDialog:runGetReportDetailJob - running getObsReports");
			obsrpts.getObsReports(rptformat, selreqnums);
			obsrpts = null;
		}
	}

	/**
	 * Handles a reportDetail value of the form reqnum,rptid,offset,option. It opens the detail
	 * dialog only when every part matches this view's last request, the view's system is active,
	 * and no dialog has opened for this request yet.
	 */
	private void runDetailWindow() {
		String[] obsreport = ApaPlugin.getDefault().getPreferenceStore()
				.getString("reportDetail").split(","); //$NON-NLS-1$ //$NON-NLS-2$
		String rptreqnum = obsreport[0];
		String sreqnum = constants.decfmt2.format(reqnum);
		String detailOffset = ""; //$NON-NLS-1$
		String rptcmdopt = ""; //$NON-NLS-1$
		String obsrptid = ""; //$NON-NLS-1$
		String detailsuffix = "-detailbase"; //$NON-NLS-1$
		String db2suffix = "-db2"; //$NON-NLS-1$

		if (obsreport.length > 1) {
			obsrptid = obsreport[1];
		}
		if (obsreport.length > 2) {
			detailOffset = obsreport[2];
		}
		if (obsreport.length > 3) {
			rptcmdopt = obsreport[3];
		}

		// The view title must contain a colon, as it does when built in createPartControl;
		// otherwise substring throws.
		String viewrptid = getViewSite().getPart().getTitle()
				.substring(0, getViewSite().getPart().getTitle().indexOf(":")); //$NON-NLS-1$

		if (viewrptid.equals(obsrptid)
				& detailOffset.equals(rptDetailOffset) 
				& rptcmdopt.equals(lcmdopt)
				& sreqnum.equals(rptreqnum)
				& stcid.equals(ApaPlugin.getDefault().activeStc)
				& !rptDetailDone) {

			File rptdetailFile = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") //$NON-NLS-1$
					+ "apaReports" + File.separator + stcid + File.separator
					+ reqnum + File.separator + Platform.getNL()
					+ File.separator + rptid + detailsuffix + ".txt"); //$NON-NLS-1$ 

			File rptdb2File = new File(ApaPlugin.getDefault().getPreferenceStore().getString("apaDataPath") //$NON-NLS-1$
					+ "apaReports" + File.separator + stcid + File.separator + reqnum
					+ File.separator + Platform.getNL() + File.separator + rptid + db2suffix
					+ ".txt"); //$NON-NLS-1$

			// A detail base file opens the detail dialog. Otherwise, for the ex option only, a db2
			// file opens the explain dialog.
			if (rptdetailFile.exists()) {
				ReportDetailDialog rdd = new ReportDetailDialog(textViewer.getShell(), stcid, rptid, reqnum, reportDetailTitle, lcmdopt, isJavaReport);
				rptDetailDone = true;
				rdd.open();
				rdd = null;

			} else if (rptdb2File.exists() & lcmdopt.equals("ex")) { //$NON-NLS-1$

				String explainTitle = ApaPlugin.getDefault().rptid + ":  " //$NON-NLS-1$ 
						+ ApaPlugin.getDefault().rptname + " (" //$NON-NLS-1$
						+ constants.decfmt2.format(ApaPlugin.getDefault().selobs.reqnum) + "/" //$NON-NLS-1$
						+ ApaPlugin.getDefault().selobs.jobname + ")";  //$NON-NLS-1$ 

				Db2ExplainDialog ded = new Db2ExplainDialog(textViewer.getShell(), stcid,
						reqnum, rptid, explainTitle);
				rptDetailDone = true;
				ded.open();
				ded = null;
			}
		}
	}
	
	/**
	 * Writes the title line and the print-form text as UTF-8, then disposes the print widget
	 * whether or not the write worked.
	 */
	private void saveasTextFile(File file) {
		loadPrintText();
		printText.setText(titleLabel.getText() + "\n" + printPVML);

		try {
			FileOutputStream outputStream2 = new FileOutputStream(file);
			PrintStream sysout = new PrintStream(outputStream2, true, "UTF-8"); //$NON-NLS-1$
			// Line ends become CR LF; for example, "a\nb" is written as "a\r\nb".
			sysout.print(printText.getText().replace("\n", "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$ 
			outputStream2.close();
			outputStream2 = null;
			sysout = null;
		} catch (java.lang.OutOfMemoryError oem) {
			String logstr = "saveAction:  out of memory exception " //$NON-NLS-1$
					+ oem;
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			MessageDialog.openError(textViewer.getShell(), Messages
					.getString("ReportTextView.MessageDialog.ErrorTitle.OEM"), Messages.getString("ReportTextView.MessageDialog.ErrorMessage.SaveReportOEM") + printTitle); //$NON-NLS-1$ //$NON-NLS-2$
			clearObjs();
			dispose();
		} catch (Exception e) {
			String logstr = "saveAction:  exception " + e; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			MessageDialog
					.openError(
							textViewer.getShell(),
							Messages.getString("ReportTextView.MessageDialog.ErrorTitle.SaveError"), e.getLocalizedMessage()); //$NON-NLS-1$
		}

		try {
			printText.dispose();
		} catch (Exception e) {
		}
		printText = null;
		System.gc();
	}
	
	/**
	 * Builds <rptid>.html in the report folder first, then copies it to the chosen file. A build
	 * failure has already been reported, so the method just returns.
	 */
	private void saveasHtmlFile(File fileto) {
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;

		if (buildHtml() < 0) {
			return;
		}

		File filefrom;

		try {
			filefrom = new File(reportPath + rptid + ".html"); //$NON-NLS-1$

			srcChannel = new FileInputStream(filefrom).getChannel();

			dstChannel = new FileOutputStream(fileto).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

			srcChannel.close();
			dstChannel.close();

			activelink = ""; //$NON-NLS-1$
			linenum = 0;

		} catch (IOException e) {
			String logstr = "saveasHtml:  from " + reportPath + rptid + ".html" //$NON-NLS-1$ //$NON-NLS-2$
			+ " to " + fileto.getAbsolutePath() + " IOException " + e; //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.error(logstr);
			// a channel that opened stays open otherwise; one that did not is null
			try {
				srcChannel.close();
				dstChannel.close();
			} catch (Exception e2) {
			}
			MessageDialog
					.openError(
							textViewer.getShell(),
							Messages.getString("ReportTextView.MessageDialog.ErrorTitle.SaveError"), e.getLocalizedMessage()); //$NON-NLS-1$
		}

	}
	
	/**
	 * Writes <rptid>.html into the report folder from the active file, titled with printTitle. It
	 * returns 0 on success, or -1 after showing the error itself, so callers only need to check
	 * the sign.
	 */
	private int buildHtml() {
		int rc = 0;
		String errmsg = ""; //$NON-NLS-1$

		ReportHtmlBuilder htmlbuilder = new ReportHtmlBuilder();
		try {
			htmlbuilder.buildHtmlFile(reportPath, rptid, "-active", rptid + ".html", printTitle); //$NON-NLS-1$ 
		} catch (OutOfMemoryError oem) {
			String logstr = "buildHtml:  Out of Memory exception building html: " //$NON-NLS-1$ 
					+ reportPath + rptid + ". " + oem; //$NON-NLS-1$
			System.out.println("ReportTextView - " + logstr); //$NON-NLS-1$
			log.error(logstr);
			errmsg = oem.getLocalizedMessage();
			rc = -1;
		} catch (IOException e) {
			String logstr = "buildHtml:  IO exception building html: " //$NON-NLS-1$ 
					+ reportPath + rptid + ". " + e; //$NON-NLS-1$
			System.out.println("ReportTextView - " + logstr); //$NON-NLS-1$
			log.error(logstr);
			errmsg = e.getLocalizedMessage();
			rc = -1;
		} catch (Exception e) {
			String logstr = "buildHtml:  Exception building html: " 
					+ reportPath + rptid  + ". " + e; //$NON-NLS-1$
			System.out.println("ReportTextView - " + logstr); //$NON-NLS-1$
			log.error(logstr);
			errmsg = e.getLocalizedMessage();
			rc = -1;
			
		}
		if ( rc < 0 ) MessageDialog.openError(textViewer.getShell(), Messages.getString("ReportTextView.MessageDialog.ErrorTitle.ReportError"), errmsg);  //$NON-NLS-1$
		return rc;
	}

	public void launchHtml() {
		try {
			String logstr = "launchHtmlJob:  launching html report " //$NON-NLS-1$
					+ reportPath + rptid + ".html"; //$NON-NLS-1$
			System.out.println("ReportTextView " + logstr); //$NON-NLS-1$
			log.debug(logstr);
			// Program.launch opens the file with the program the operating system associates with
			// .html.
			Program.launch(reportPath + rptid + ".html"); //$NON-NLS-1$
		} catch (Exception ex) {
			String logstr = "launchHtmlJob: Error launching html file " //$NON-NLS-1$
					+ reportPath + rptid  + ".html" + ", Exception - " + ex; //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("ReportTextView - " + logstr); //$NON-NLS-1$
			log.error(logstr);
		}

	}	
	
}
