package com.lanvovik.apa.dialogs.spm;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.SpmList;
import com.lanvovik.apa.internal.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The three source mapping lists of the active STC: A03 directories ("<stc>-<reqnum>,<seq>,<path>",
 * reqnum 0000 for all observations), A04 personal and A05 common data sets ("<type>,<repository>,<dsn>").
 * Row i of a table is item i of its list. The lists are read with GETSPMLIST and sent back with
 * UPDSPMLIST; only an SPM administrator (PING) may change the common list.
 */
public class SpmRepository {

	private Logger log = Logger.getLogger(getClass());

	Constants constants = new Constants();
	SpmConstants spmconstants = new SpmConstants();

	Shell shell;

	List<String> a03List = new ArrayList<String>();
	List<String> a04List = new ArrayList<String>();
	List<String> a05List = new ArrayList<String>();

	Table a03Table;
	Table a04Table;
	Table a05Table;

	boolean updA03 = false;
	boolean updA04 = false;
	boolean updA05 = false;

	boolean spmAdmin = false;

	// the row an Edit button replaces; -1 while adding
	private int editIdx = -1;
	// Add and Paste of the common list
	private List<Button> a05Buttons = new ArrayList<Button>();
	// enabled while a row is selected; a reload clears the selection
	private List<Button> editButtons = new ArrayList<Button>();

	public Control createContents(Composite parent) {
		shell = parent.getShell();

		a03Table = createGroup(parent, "SpmRepository.GroupLabel.Dirs", spmconstants.SPMLISTTYPE_DIRS,
				new SpmRepositoryAddA03Listener(this), new SpmRepositoryEditA03Listener(this));
		a04Table = createGroup(parent, "SpmRepository.GroupLabel.PersonalLibs", spmconstants.SPMLISTTYPE_LIBSPERSONAL,
				new SpmRepositoryAddA04Listener(this), new SpmRepositoryEditA04Listener(this));
		a05Table = createGroup(parent, "SpmRepository.GroupLabel.CommonLibs", spmconstants.SPMLISTTYPE_LIBSCOMMON,
				new SpmRepositoryAddA05Listener(this), new SpmRepositoryEditA05Listener(this));

		runGetSpmListJob();
		return parent;
	}

	/**
	 * A group with the list's table and its Add, Edit and Paste buttons; Edit is enabled while a
	 * row is selected.
	 */
	private Table createGroup(Composite parent, String labelKey, final String type, SelectionAdapter addListener,
			SelectionAdapter editListener) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString(labelKey).replace("#stc", ApaPlugin.getDefault().activeStc));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout(new GridLayout(2, false));

		final Table table = new Table(group, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		// five rows below the header
		gd.heightHint = table.computeTrim(0, 0, 0, table.getItemHeight() * 5 + table.getHeaderHeight()).height;
		gd.widthHint = 500;
		table.setLayoutData(gd);
		String[] columns = type.equals(spmconstants.SPMLISTTYPE_DIRS)
				? new String[] { "SpmRepositoryDialog.DatasetColumn.IdReqnum", "SpmRepositoryDialog.DatasetColumn.SrchSeq", "SpmRepositoryDialog.DatasetColumn.Path" }
				: new String[] { "PasteMapFilesDialog.DatasetColumn.FileType", "PasteMapFilesDialog.DatasetColumn.Repository", "PasteMapFilesDialog.DatasetColumn.DatasetName" };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(Messages.getString(columns[i]));
			column.pack();
		}

		Button addButton = createButton(group, "SpmRepository.Button.Text.Add");
		addButton.addSelectionListener(addListener);

		final Button editButton = createButton(group, "SpmRepository.Button.Text.Edit");
		editButton.setEnabled(false);
		editButtons.add(editButton);
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editIdx = table.getSelectionIndex();
			}
		});
		editButton.addSelectionListener(editListener);
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editIdx = -1;
			}
		});
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editButton.setEnabled(table.getSelectionIndex() >= 0 && (table != a05Table || spmAdmin));
			}
		});

		Button pasteButton = createButton(group, "SpmRepository.Button.Text.Paste");
		pasteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pasteRows(type);
			}
		});

		// the common list stays read-only until PING has shown an administrator
		if (type.equals(spmconstants.SPMLISTTYPE_LIBSCOMMON)) {
			a05Buttons.addAll(Arrays.asList(addButton, pasteButton));
			addButton.setEnabled(false);
			pasteButton.setEnabled(false);
		}
		return table;
	}

	private Button createButton(Composite parent, String key) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(Messages.getString(key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return button;
	}

	/**
	 * Reads the three lists and the administrator flag from the host, then fills the tables.
	 */
	private void runGetSpmListJob() {
		Job job = new Job(Messages.getString("SpmRepository.Job.Title.GetSpmList")) {
			@Override
			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.getString("SpmRepository.Job.Title.GetSpmList"), 100);
				// a kept reply holds only the last list read, so the lists come from the host alone
				if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("local") == 0) {
					return Status.CANCEL_STATUS;
				}
				SpmList spmlist = new SpmList();
				spmAdmin = spmlist.getSpmAdminFlag(monitor);
				a03List = getSpmList(monitor, spmconstants.SPMLISTTYPE_DIRS);
				a04List = getSpmList(monitor, spmconstants.SPMLISTTYPE_LIBSPERSONAL);
				a05List = getSpmList(monitor, spmconstants.SPMLISTTYPE_LIBSCOMMON);
				monitor.done();
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (a03Table.isDisposed()) {
							return;
						}
						for (Button button : a05Buttons) {
							button.setEnabled(spmAdmin);
						}
						loadTables();
					}
				});
			}
		});
		job.schedule();
	}

	private List<String> getSpmList(IProgressMonitor monitor, String type) {
		List<String> list = new ArrayList<String>();
		SpmList spmlist = new SpmList();
		try {
			spmlist.getSpmList(monitor, type);
		} catch (Exception e) {
			log.error("getSpmList " + type + ": " + e);
		}
		if (spmlist.getspmListResults() != null) {
			list.addAll(Arrays.asList(spmlist.getspmListResults()));
		}
		return list;
	}

	private void loadTables() {
		for (Button button : editButtons) {
			button.setEnabled(false);
		}
		loadTable(a03Table, a03List, false);
		loadTable(a04Table, a04List, true);
		loadTable(a05Table, a05List, true);
	}

	/**
	 * One row per list item; data set rows show the labels of their file type and repository.
	 */
	private void loadTable(Table table, List<String> list, boolean libs) {
		table.removeAll();
		for (int i = 0; i < list.size(); i++) {
			String[] row = list.get(i).split(",", 3);
			if (libs) {
				row[0] = label(row[0], spmconstants.FILETYPES, spmconstants.FILETYPELABELS);
				row[1] = label(row[1], spmconstants.REPOSITORIES, spmconstants.REPOSITORYLABELS);
			}
			new TableItem(table, SWT.NONE).setText(row);
		}
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}
	}

	private String label(String code, String[] codes, String[] labels) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code)) {
				return labels[i];
			}
		}
		return code;
	}

	/**
	 * Adds the directory of the dialog (or replaces the edited row) for all observations or for
	 * the selected one.
	 */
	public void addDir(AddMapFileDialog amf) {
		String idReqnum = ApaPlugin.getDefault().activeStc + "-"
				+ (amf.addGlobalDirs ? "0000" : constants.decfmt2.format(ApaPlugin.getDefault().selobs.getReqnum()));
		addDirRow(idReqnum + ",00," + amf.addDir);
	}

	public void addA04(String row) {
		if (putRow(a04List, row, spmconstants.MAXENTRIES_A04)) {
			updA04 = true;
			loadTables();
		}
	}

	public void addA05(String row) {
		if (putRow(a05List, row, spmconstants.MAXENTRIES_A05)) {
			updA05 = true;
			loadTables();
		}
	}

	/**
	 * Replaces the row being edited, or adds one while the list is below its maximum.
	 */
	private boolean putRow(List<String> list, String row, int max) {
		if (editIdx >= 0) {
			list.set(editIdx, row);
			return true;
		}
		if (list.size() >= max) {
			MessageDialog.openError(shell, Messages.getString("SpmRepository.MessageDialog.InfoTitle.SPM"),
					Messages.getString("SpmRepository.MessageDialog.ErrorMessage.ListFull").replace("#max", String.valueOf(max)));
			return false;
		}
		list.add(row);
		return true;
	}

	/**
	 * The search sequence counts the directories of each task-request from 01 in list order.
	 */
	private void renumberDirs() {
		for (int i = 0; i < a03List.size(); i++) {
			String[] dir = a03List.get(i).split(",", 3);
			int seq = 1;
			for (int j = 0; j < i; j++) {
				if (a03List.get(j).startsWith(dir[0] + ",")) {
					seq++;
				}
			}
			a03List.set(i, dir[0] + "," + String.format("%02d", seq) + "," + dir[2]);
		}
	}

	/**
	 * Pastes the clipboard's lines: a line of fewer than three fields is taken as a path (A03) or a
	 * data set name of the default file type and repository. PasteMapFilesDialog checks them; the
	 * rows without an error are added.
	 */
	private void pasteRows(String type) {
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		String text = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		if (text == null) {
			return;
		}
		boolean dirs = type.equals(spmconstants.SPMLISTTYPE_DIRS);
		List<String> pasteList = new ArrayList<String>();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			String[] fields = line.split(",");
			if (fields.length < 3) {
				line = (dirs ? ",," : spmconstants.FILETYPE_LISTING + "," + spmconstants.REPOSITORY_OTHER + ",") + fields[fields.length - 1];
			}
			pasteList.add(line);
		}
		if (pasteList.isEmpty()) {
			return;
		}
		List<String> list = dirs ? a03List : type.equals(spmconstants.SPMLISTTYPE_LIBSPERSONAL) ? a04List : a05List;
		PasteMapFilesDialog pdlg = new PasteMapFilesDialog(shell, type, list, pasteList);
		if (pdlg.open() != Window.OK) {
			return;
		}
		for (String row : dirs ? pdlg.dirsList : pdlg.libsList) {
			String[] fields = row.split(",");
			if (fields.length <= 3) {
				if (dirs) {
					addDirRow(fields[0] + "," + fields[1] + "," + fields[2]);
				} else if (type.equals(spmconstants.SPMLISTTYPE_LIBSPERSONAL)) {
					addA04(fields[0] + "," + fields[1] + "," + fields[2]);
				} else {
					addA05(fields[0] + "," + fields[1] + "," + fields[2]);
				}
			}
		}
	}

	private void addDirRow(String row) {
		if (putRow(a03List, row, spmconstants.MAXENTRIES_A03)) {
			renumberDirs();
			updA03 = true;
			loadTables();
		}
	}

	/**
	 * Sends each changed list with UPDSPMLIST <type>, one ENTRY parameter per row; the host
	 * replaces its list with it. Runs in a job: the result is left in the session's return code
	 * and reason.
	 */
	public void updSpmList(IProgressMonitor monitor) {
		String[] types = { spmconstants.SPMLISTTYPE_DIRS, spmconstants.SPMLISTTYPE_LIBSPERSONAL, spmconstants.SPMLISTTYPE_LIBSCOMMON };
		boolean[] upd = { updA03, updA04, updA05 };
		List<List<String>> lists = Arrays.asList(a03List, a04List, a05List);
		for (int i = 0; i < types.length; i++) {
			if (!upd[i]) {
				continue;
			}
			ApaPlugin.getDefault().session.commandLine = "";
			for (String row : lists.get(i)) {
				ApaPlugin.getDefault().session.buildCommandParm("ENTRY", row);
			}
			String command = "UPDSPMLIST " + types[i] + " " + ApaPlugin.getDefault().session.commandLine;
			log.debug("updSpmList: Running " + command);
			ApaPlugin.getDefault().session.doCmdResp(command, ApaPlugin.getDefault().getPreferenceStore().getString("apaSource"));
			ApaPlugin.getDefault().session.checkResponse();
			if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
				return;
			}
		}
	}
}
