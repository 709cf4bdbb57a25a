/*
 * Builds a workbench preference page for choosing a set of repository folders (one checked as
 * active), two data-loading checkboxes and a text code page, either the store default or one
 * picked from a fixed comma-separated list. init reads the saved folder list and active folder
 * into repositoryList and repositoryLocation, and createContents must then build the widgets,
 * since the table is filled from that state and every widget field stays null until then. The
 * table listener and the add and remove buttons edit the two fields and redraw through
 * loadRepositoryTable. performOk and performApply copy the widget state and fields back to the
 * plugin store through updatePrefs, while performDefaults resets only the page.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

//Usually for each PreferencePage, there should be one preference class, which extends PreferencePage.
//this preference class is used for setting up the preference settings under the environment label
//for APA preference settings. It implements the IWorkbenchPreferencePage interface.
public class EnvironmentPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	private Log log = LogFactory.getLog(this.getClass());
	PreferencesConstants pconstants = new PreferencesConstants();
	/**
	 * Parent shell for the directory dialog; assigned in createContents, so getRepositoryLocation
	 * needs the page to be built first.
	 */
	Shell shell;
	private Button codePageDefault;
	private Button otherCodePage;
	private Combo codePageList;
	private Button autoUpdates;
	private Button showInactiveStcs;
	private Button addRepositoryButton;
	private Button removeRepositoryButton;
	private Table repositoryTable;
	/**
	 * Choices for the code page combo, in the order they appear in the comma-separated constant.
	 */
	private String[] codePagePrefs = pconstants.CODEPAGE_PREFS.split(",");
	/**
	 * Code page currently chosen on the page; replaced by the stored value when the contents are
	 * built, and by the default or a combo pick afterwards.
	 */
	private String codePage = "";
	/**
	 * Raw split of the stored comma-joined folder list, kept only as the source for
	 * repositoryList.
	 */
	String[] repositoryLocations;
	/**
	 * In-memory folder list shown in the table, one row per entry in order; entry 0 is the
	 * fallback active folder.
	 */
	private List<String> repositoryList = new ArrayList<String>();
	/**
	 * Active folder, shown checked in the table; an empty string means none, and
	 * loadRepositoryTable then makes the first listed folder active.
	 */
	private String repositoryLocation = "";

	// implements init() of the IWorkbenchPreferencePage interface.
	// This is used for setting up the preference settings for the apadata
	// repository location.
	public void init(IWorkbench workbench) {
		// Binds the page to the plugin's store; loadRepositoryLocations reads that same store for
		// the saved folders.
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());
		loadRepositoryLocations();
	}

	// creates the user interface for this page.
	// @param parent the parent composite
	// @return the composite for this page
	protected Control createContents(Composite parent) {
		codePage = ApaPlugin.getDefault().getPreferenceStore()
				.getString("codePage");
		shell = parent.getShell();
		// The page starts invalid and only becomes valid through chkComplete at the end of this
		// method.
		setValid(false);

		// attach context help
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(parent,
						"com.lanvovik.apa.preferences_WorkspaceContext");

		Composite repositoryComp = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		repositoryComp.setLayoutData(data);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		repositoryComp.setLayout(layout);
		Composite repositoryGroup = new Group(repositoryComp, SWT.NONE);
		((Group) repositoryGroup).setText(Messages
				.getString("EnvironmentPreferencePage.GroupLabel.Repository"));
		repositoryGroup
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
						1));
		repositoryGroup.setLayout(new GridLayout(2, false));
		repositoryTable = new Table(repositoryGroup, SWT.CHECK | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		loadRepositoryTable();
		// Keeps at most one row checked, tied to repositoryLocation. Checking a row makes it
		// active; unchecking the active row moves the active folder to list entry 0. With a single
		// row it is forced checked and active; otherwise every row not matching the active folder
		// is unchecked. Example: rows A,B with A active, user checks B, so active becomes B and A
		// is unchecked.
		repositoryTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TableItem item;
				TableItem[] tabitems = repositoryTable.getItems();
				item = (TableItem) event.item;
				if (item != null) {
					if (item.getChecked()) {
						repositoryLocation = item.getText();
					} else {
						if (item.getText().equals(repositoryLocation)) {
							repositoryLocation = repositoryList.get(0);
						}
					}
					for (int i = 0; i < tabitems.length; i++) {
						if (tabitems.length == 1) {
							tabitems[i].setChecked(true);
							repositoryLocation = tabitems[i].getText();
						} else {
							if (!tabitems[i].getText().equals(
									repositoryLocation)) {
								tabitems[i].setChecked(false);
							}
						}

					}
				}
			}

		});
		repositoryTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

			}
		});
		GridData gd4 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		repositoryTable.setLayoutData(gd4);
		// Size the table to show 4 rows.
		int listHeight = repositoryTable.getItemHeight() * 4;
		// computeTrim adds the table's border and scrollbar trim to the height of four rows, so
		// the height hint below leaves room for four full items.
		Rectangle trim2 = repositoryTable.computeTrim(0, 0, 0, listHeight);
		gd4 = (GridData) repositoryTable.getLayoutData();
		gd4.heightHint = trim2.height;

		Composite buttonsComp = new Composite(repositoryGroup, SWT.NONE);

		buttonsComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, true, false,
				1, 1));
		buttonsComp.setLayout(new GridLayout(1, false));

		addRepositoryButton = new Button(buttonsComp, SWT.PUSH);
		addRepositoryButton
				.setText(Messages
						.getString("EnvironmentPreferencePage.Button.AddRepository"));
		GridData gdb = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		gdb.minimumWidth = 70;
		addRepositoryButton.setLayoutData(gdb);
		// An empty string from the dialog means it was cancelled, so nothing is added; otherwise
		// the folder is appended and the table redrawn, which checks it only if no folder is
		// active.
		addRepositoryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String repository = getRepositoryLocation();
				if (repository.length() > 0) {
					repositoryList.add(repository);
					loadRepositoryTable();
				}
			}
		});
		removeRepositoryButton = new Button(buttonsComp, SWT.PUSH);
		removeRepositoryButton
				.setText(Messages
						.getString("EnvironmentPreferencePage.Button.RemoveRepository"));
		gdb = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		gdb.minimumWidth = 70;
		removeRepositoryButton.setLayoutData(gdb);
		// Works on the first selected row. When that row is the only folder it is kept and made
		// active again. Otherwise its first matching list entry is removed, clearing the active
		// folder if it was that one, so the redraw makes the first remaining folder active.
		// Example: list A,B with A active, removing A leaves B active and checked.
		removeRepositoryButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem item;
				if (repositoryTable.getSelection().length > 0) {
					item = repositoryTable.getSelection()[0];
					// Leave one repository in the list
					if (item.getText().equals(repositoryList.get(0))
							& repositoryList.size() <= 1) {
						repositoryLocation = repositoryList.get(0);
						item.setChecked(true);
					} else {
						for (int i = 0; i < repositoryList.size(); i++) {
							if (item.getText().equals(repositoryList.get(i))) {
								if (item.getText().equals(repositoryLocation)) {
									repositoryLocation = "";
								}
								repositoryList.remove(i);
								break;
							}
						}
					}
					loadRepositoryTable();
				}
			}
		});
		Composite dataLoadingGroup = new Group(repositoryComp, SWT.NONE);
		((Group) dataLoadingGroup).setText(Messages
				.getString("EnvironmentPreferencePage.GroupLabel.DataLoading"));
		dataLoadingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		dataLoadingGroup.setLayout(new GridLayout(1, false));

		showInactiveStcs = new Button(dataLoadingGroup, SWT.CHECK);
		showInactiveStcs
				.setText(Messages
						.getString("EnvironmentPreferencePage.Checkbox.ShowInactiveStcs"));
		showInactiveStcs.setSelection(ApaPlugin.getDefault()
				.getPreferenceStore().getBoolean("showInactiveStcs"));
		GridData gd2 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1,
				1);
		showInactiveStcs.setLayoutData(gd2);
		autoUpdates = new Button(dataLoadingGroup, SWT.CHECK);
		autoUpdates.setText(Messages
				.getString("EnvironmentPreferencePage.Checkbox.AutoUpdates"));
		autoUpdates.setSelection(ApaPlugin.getDefault().getPreferenceStore()
				.getBoolean("autoUpdates"));
		gd2 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		autoUpdates.setLayoutData(gd2);

		Composite encodingGroup = new Group(repositoryComp, SWT.NONE);
		((Group) encodingGroup).setText(Messages
				.getString("EnvironmentPreferencePage.GroupLabel.TextEncoding"));
		encodingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		encodingGroup.setLayout(new GridLayout(2, false));

		codePageDefault = new Button(encodingGroup, SWT.RADIO);
		codePageDefault.setText(Messages
				.getString("EnvironmentPreferencePage.Radio.Default"));
		codePageDefault.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false, 1, 1));
		// The Default radio starts selected only when the stored code page equals the store's
		// default.
		if (codePage.equals(ApaPlugin.getDefault().getPreferenceStore()
				.getDefaultString("codePage"))) {
			codePageDefault.setSelection(true);
		}
		// Also selects the default in the combo even though the combo is disabled, because
		// updatePrefs stores the combo's selected item rather than the codePage field.
		codePageDefault.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				codePageDefault.setSelection(true);
				codePage = ApaPlugin.getDefault().getPreferenceStore()
						.getDefaultString("codePage");
				otherCodePage.setSelection(false);
				codePageList.setEnabled(false);
				setCodePageSelect();
			}
		});
		// Shows the default code page value next to the Default radio, in parentheses.
		Label codePageDefaultLabel = new Label(encodingGroup, SWT.NONE);
		codePageDefaultLabel.setText("("
				+ ApaPlugin.getDefault().getPreferenceStore()
						.getDefaultString("codePage") + ")");
		codePageDefaultLabel.setLayoutData(new GridData(SWT.BEGINNING,
				SWT.CENTER, false, false, 1, 1));
		otherCodePage = new Button(encodingGroup, SWT.RADIO);
		otherCodePage.setText(Messages
				.getString("EnvironmentPreferencePage.Radio.Other"));
		otherCodePage.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false, 1, 1));
		// Only enables the combo; codePage stays as it was until an item is picked in the combo.
		otherCodePage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				codePageDefault.setSelection(false);
				otherCodePage.setSelection(true);
				codePageList.setEnabled(true);
			}
		});
		codePageList = new Combo(encodingGroup, SWT.READ_ONLY);
		codePageList.setEnabled(false);
		// Fills the combo from the constant list; setCodePageSelect then selects the entry equal
		// to the current codePage.
		for (int i = 0; i < codePagePrefs.length; i++) {
			codePageList.add(codePagePrefs[i]);
		}
		// Set code page
		setCodePageSelect();
		codePageList.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
				false, false, 1, 1));
		// Tracks the picked code page so a later switch back through setCodePageSelect reflects
		// it.
		codePageList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				codePage = codePageList.getItem(codePageList
						.getSelectionIndex());
			}
		});
		// A stored code page other than the default switches the page to the Other radio with the
		// combo enabled.
		if (!codePage.equals(ApaPlugin.getDefault().getPreferenceStore()
				.getDefaultString("codePage"))) {
			codePageDefault.setSelection(false);
			otherCodePage.setSelection(true);
			codePageList.setEnabled(true);
		}

		// mark the page as valid
		chkComplete();
		return repositoryComp;
	}

	/**
	 * Clears any error message and marks the page valid; isComplete never changes from true, so
	 * this always returns true.
	 */
	public boolean chkComplete() {
		boolean isComplete = true;
		setValid(false);
		setErrorMessage(null);
		if (isComplete) {
			setValid(true);
		}
		return isComplete;
	}

	// restore the defaults
	protected void performDefaults() {
		// Resets the widgets and fields to the store defaults without writing to the store; only
		// performOk or performApply save them.
		autoUpdates.setSelection(ApaPlugin.getDefault().getPreferenceStore()
				.getDefaultBoolean("autoUpdates"));
		codePageDefault.setSelection(true);
		codePage = ApaPlugin.getDefault().getPreferenceStore()
				.getDefaultString("codePage");
		codePageDefault.setSelection(true);
		otherCodePage.setSelection(false);
		codePageList.setEnabled(false);
		setCodePageSelect();
		showInactiveStcs.setSelection(ApaPlugin.getDefault()
				.getPreferenceStore().getDefaultBoolean("showInactiveStcs"));
		// reset repository settings
		repositoryList = null;
		// The folder list becomes just the default data path, which is also made active, so the
		// redraw shows one checked row.
		repositoryList = new ArrayList<String>();
		repositoryLocation = ApaPlugin.getDefault().getPreferenceStore()
				.getDefaultString("apaDataPath");
		repositoryList.add(repositoryLocation);
		loadRepositoryTable();
	}

	@Override
	public boolean performOk() {
		// Saves the page's values before the superclass finishes handling OK.
		updatePrefs();
		return super.performOk();
	}

	public void performApply() {
		updatePrefs();
	}

	/**
	 * Writes every setting to the plugin store. The code page comes from the combo's selected
	 * item, not from codePage. The folder list is joined with commas, the format
	 * loadRepositoryLocations splits again, for example A and B become "A,B".
	 */
	private void updatePrefs() {
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("codePage",
						codePageList.getItem(codePageList.getSelectionIndex()));
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("autoUpdates", autoUpdates.getSelection());
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("apaDataPath", repositoryLocation);
		// setup list of repositories to be stored
		StringBuilder wrkstr = new StringBuilder();
		for (int i = 0; i < repositoryList.size(); i++) {
			if (wrkstr.length() > 0) {
				wrkstr.append(",");
			}
			wrkstr.append(repositoryList.get(i));
		}
		ApaPlugin.getDefault().getPreferenceStore()
				.setValue("workspaceLocations", wrkstr.toString());
		ApaPlugin
				.getDefault()
				.getPreferenceStore()
				.setValue("showInactiveStcs", showInactiveStcs.getSelection());
	}

	// Set code page in select list
	private void setCodePageSelect() {
		// Selects the combo item equal to codePage; when several match, the last one wins, and
		// when none does the selection is left unchanged.
		for (int i = 0; i < codePageList.getItemCount(); i++) {
			if (codePage.equals(codePageList.getItem(i))) {
				codePageList.select(i);
			}

		}
	}

	// Display directory dialog to allow user to select
	// a repository where their APA binary data is stored.
	public String getRepositoryLocation() {
		String foldername = "";
		DirectoryDialog dialog = null;
		// The dialog opens at the active folder so browsing starts from it.
		dialog = new DirectoryDialog(shell, SWT.OPEN);
		dialog.setFilterPath(repositoryLocation);
		dialog.setText(Messages
				.getString("EnvironmentPreferencePage.Dialog.Text.Repository"));
		foldername = dialog.open();
		// dialog was cancelled
		if (foldername == null) {
			return "";
		}
		// A separator is appended when missing, so a pick of "/data/apa" on a system using "/" is
		// listed as "/data/apa/".
		if ((foldername.length() > 0)
				& (!foldername.endsWith(File.separator))) {
			foldername = foldername + File.separator;
		}
		dialog = null;
		return foldername;
	}

	// Load previously viewed list of repository locations.
	private void loadRepositoryLocations() {
		// Load list of repositories into List object
		repositoryLocations = ApaPlugin.getDefault().getPreferenceStore()
				.getString("workspaceLocations").split(",");
		// String.split gives one empty string for an empty stored value, so a store with no saved
		// folders puts a single empty entry into the list.
		for (int i = 0; i < repositoryLocations.length; i++) {
			repositoryList.add(repositoryLocations[i]);
		}
		repositoryLocation = ApaPlugin.getDefault().getPreferenceStore()
				.getString("apaDataPath");
	}

	// Refresh the repository table
	private void loadRepositoryTable() {
		// Redraw is paused so the table repaints once after all rows are rebuilt, not once per
		// row.
		repositoryTable.setRedraw(false);
		// Clear out existing items
		repositoryTable.removeAll();
		// Load table's contents from list object
		for (int i = 0; i < repositoryList.size(); i++) {
			TableItem item = new TableItem(repositoryTable, SWT.NONE);
			item.setText(repositoryList.get(i));
			// Checks the row matching the active folder. If no folder is active, the first row
			// examined becomes active and checked, and later rows stay unchecked because the
			// active folder is no longer empty. Example: list A,B with empty active gives A
			// checked and active, B unchecked.
			if (repositoryList.get(i).equals(repositoryLocation)) {
				item.setChecked(true);
			} else if (repositoryLocation.length() <= 0) {
				repositoryLocation = repositoryList.get(i);
				item.setChecked(true);
			}
		}
		repositoryTable.setRedraw(true);
		// Ensure that the columns fit snuggly within the table width
		for (int i = 1; i < repositoryTable.getColumnCount(); i++) {
			// Sizes each column after the first to fit its contents.
			repositoryTable.getColumn(i).pack();
		}
	}
}
