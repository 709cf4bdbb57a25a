/*
 * Shows the status-line options as a checkable table and saves the user's choices back to the
 * plug-in preference store. The workbench calls init before createContents. init reads the stored
 * "statusLineOpts" string of comma-separated "key|checked" entries, along with a matching
 * comma-separated list of display labels. loadStatusLineTable turns those entries into table rows,
 * and updatePrefs rebuilds the same string from the rows. Restore Defaults reloads the table from
 * the store's default string. Ok and Apply write the table back, and Ok also sets the "stcRefresh"
 * flag.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import java.util.regex.Pattern;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class AppearancePreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	PreferencesConstants pconstants = new PreferencesConstants();
	private Group statusLineGroup;
	private Table statusLineTable;
	public TableViewer statusLineViewer;
	String[] statusLineOptions;
	String[] statusLineOptionsText;
	/**
	 * A character class is used because a bare "|" is regex alternation; "[|]" matches only the
	 * literal pipe.
	 */
	String styleDelimiter = "[|]";
	Pattern delimiterPattern = Pattern.compile(styleDelimiter);
	

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());
		// Each entry has the form "key|checked". For example, "a|true,b|false" splits into
		// "a|true" and "b|false".
		statusLineOptions = ApaPlugin.getDefault().getPreferenceStore().getString("statusLineOpts").split(",");
		// The labels are matched to the options by position, so this list needs at least as many
		// entries as statusLineOptions, in the same order.
		statusLineOptionsText = Messages.getString("AppearancePreferencePage.Text.StatusLine.Options").split(",");	
	}
	
	@Override
	protected Control createContents(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_AppearanceContext");
		Composite appearanceComp = new Composite(parent, SWT.NONE);
		
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		appearanceComp.setLayoutData(data);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		appearanceComp.setLayout(layout);
		
		statusLineGroup = new Group(appearanceComp, SWT.NONE);
		statusLineGroup.setText(Messages.getString("AppearancePreferencePage.GroupLabel.StatusLine"));
		statusLineGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		statusLineGroup.setLayout(new GridLayout(2, false));

		statusLineTable = new Table(statusLineGroup, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		loadStatusLineTable();
		statusLineTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
			}


		});
		

		GridData gd4 = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		statusLineTable.setLayoutData(gd4);
		// Size the table to show eight rows
		int listHeight = statusLineTable.getItemHeight() * 8;
        // computeTrim adds the table's border and scrollbar trim to eight rows of item height, so
        // the height hint shows eight full rows.
        Rectangle trim2 = statusLineTable.computeTrim(0, 0, 0, listHeight);
        gd4 = (GridData) statusLineTable.getLayoutData();
        gd4.heightHint = trim2.height;

		
		
		return appearanceComp;
		
	}

	@Override
	protected void performDefaults() {
		// Only the in-memory options and the table change here; the store keeps its saved value
		// until Ok or Apply runs updatePrefs.
		statusLineOptions = ApaPlugin.getDefault().getPreferenceStore().getDefaultString("statusLineOpts").split(",");
		loadStatusLineTable();
	}

	@Override
	public boolean performOk() {
		updatePrefs();
		// The flag is set after the options are stored, so anything that reads it sees the new
		// "statusLineOpts".
		ApaPlugin.getDefault().getPreferenceStore().setValue("stcRefresh", true);	
		return super.performOk();
	}

	@Override
	public void performApply() {
		updatePrefs();
	}

	private void updatePrefs() {
		String statusOptions = "";
		TableItem[] items = statusLineTable.getItems();
		for (int i = 0; i < items.length; i++) {
			// Each row adds its stored key and its check state. Rows for "a" (checked) and "b"
			// (unchecked) give "a|true,b|false,".
			statusOptions = statusOptions + items[i].getData() + "|" + items[i].getChecked() + ",";
		}
		// Removes the trailing comma left by the loop, so "a|true,b|false," becomes
		// "a|true,b|false", the format loadStatusLineTable parses.
		statusOptions = statusOptions.substring(0,statusOptions.length() - 1);
		ApaPlugin.getDefault().getPreferenceStore().setValue("statusLineOpts", statusOptions);
	}

	private void loadStatusLineTable() {

		// Redraw is turned off while all rows are removed and rebuilt, so the table repaints once
		// rather than once per row.
		statusLineTable.setRedraw(false);
		statusLineTable.removeAll();
		for(int i = 0; i < statusLineOptions.length; i++) {
			// Each option is stored as "key|checked"
			String[] options = delimiterPattern.split(statusLineOptions[i],-1);
			TableItem item = new TableItem(statusLineTable, SWT.NONE);
			item.setText(statusLineOptionsText[i]);
			if (options[1].equalsIgnoreCase("true")) {
				item.setChecked(true);
			}
			// The key is kept as item data so updatePrefs can write it back. The visible text is
			// only the translated label.
			item.setData(options[0]);
		}
		statusLineTable.setRedraw(true);
		
		for ( int i = 1; i < statusLineTable.getColumnCount(); i++ ) {
			statusLineTable.getColumn(i).pack();	
		}
	}


} // eof
