/*
 * Builds the SPM settings group, a number field and six check boxes, and fills them from the
 * spmSettings preference or from its default. Records are split on '|' and their fields on ',';
 * only the fifth field of each record is read. The widgets are public fields, and nothing here
 * writes them back to the preference; chkComplete only checks that the number field holds digits.
 */
package com.lanvovik.apa.dialogs.spm;

import com.lanvovik.apa.ApaPlugin;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The widgets of the SPM settings, shown from the "spmSettings" preference: record 0 holds the
 * number of adjacent lines, records 1-6 an option each ("/" checked, " " not) in their fifth field.
 */
public class SpmSettings {

	Shell shell;
	/**
	 * '[|]' matches a literal bar, which unescaped would be regex alternation.
	 */
	Pattern delimiterPattern = Pattern.compile("[|]");

	public Text numAdjacentLines;
	public Button displayAllStmts;
	public Button includeAsmObjCode;
	public Button showStmtCntGraph;
	public Button showHeadingDetailInfo;
	public Button showCPseudo;
	public Button displayValuesPct;

	public SpmSettings(Shell parentShell) {
		shell = parentShell;
	}

	public Control createContents(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("SpmSettings.GroupLabel.Settings"));
		group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		group.setLayout(new GridLayout(2, false));

		new Label(group, SWT.NONE).setText(Messages.getString("SpmSettings.Label.NumAdjacentLines"));
		numAdjacentLines = new Text(group, SWT.BORDER);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = 40;
		numAdjacentLines.setLayoutData(gd);

		displayAllStmts = createCheck(group, "SpmSettings.Checkbox.DisplayAllStmts");
		includeAsmObjCode = createCheck(group, "SpmSettings.Checkbox.IncludeAsmObjCode");
		showStmtCntGraph = createCheck(group, "SpmSettings.Checkbox.ShowStmtCntGraph");
		showHeadingDetailInfo = createCheck(group, "SpmSettings.Checkbox.ShowHeadingDetailInfo");
		showCPseudo = createCheck(group, "SpmSettings.Checkbox.ShowCPseudo");
		displayValuesPct = createCheck(group, "SpmSettings.Checkbox.DisplayValuesPct");

		// Loading has to follow widget creation, because loadSettings sets text and selections on
		// these fields.
		loadSettings(ApaPlugin.getDefault().getPreferenceStore().getString("spmSettings"));
		return parent;
	}

	private Button createCheck(Composite parent, String key) {
		Button check = new Button(parent, SWT.CHECK);
		check.setText(Messages.getString(key));
		check.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		return check;
	}

	private void loadSettings(String spmSettings) {
		// The -1 limit keeps trailing empty records in the array.
		String[] records = delimiterPattern.split(spmSettings, -1);
		Button[] checks = { displayAllStmts, includeAsmObjCode, showStmtCntGraph, showHeadingDetailInfo, showCPseudo, displayValuesPct };
		// For a first record 'a,b,c,d, 5' the fifth field ' 5' is trimmed to 5.
		numAdjacentLines.setText(records[0].split(",")[4].trim());
		for (int i = 0; i < checks.length; i++) {
			// split(',') drops trailing empty fields, so an unchecked option must hold a blank in
			// its fifth field rather than nothing; a record such as 'a,b,c,d,/' is checked.
			checks[i].setSelection(records[i + 1].split(",")[4].equals("/"));
		}
	}

	public void restoreDefaults() {
		loadSettings(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("spmSettings"));
	}

	/**
	 * The number of adjacent lines must be a number.
	 */
	public boolean chkComplete() {
		// The trimmed text must be one or more digits: '12' passes, while '', '-1' and '1.5' fail;
		// there is no upper bound.
		if (!numAdjacentLines.getText().trim().matches("[0-9]+")) {
			MessageDialog.openError(shell, Messages.getString("SpmSettings.ShellTitle"),
					Messages.getString("SpmSettings.ErrorMessage.NumAdjacentLines"));
			return false;
		}
		return true;
	}
}
