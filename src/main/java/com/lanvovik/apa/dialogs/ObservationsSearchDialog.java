/*
 * Shows a form for the observation search criteria kept in the plugin's preference store: the
 * search text, the field to search, case sensitivity, and date, request-number and sample ranges,
 * each switched on by its checkbox. The form opens with the stored values. Search checks the date
 * rules, writes every value back, closes the dialog, then opens ObservationsSearchView and asks it
 * to run the search. Cancel leaves the preferences as they were.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.views.ObservationsSearchView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Asks what to search for in the observations list and stores it in the preferences that
 * ObservationsSearchItems reads (SEARCHTEXT, SEARCHFOR, CASESENSITIVE, DATERANGECHECK, FROMDATE,
 * TODATE, REQNUMCHECK, FROMREQNUM, TOREQNUM, SAMPLESCHECK, FROMSAMPLES, TOSAMPLES); then shows the
 * results in ObservationsSearchView.
 */
public class ObservationsSearchDialog extends TitleAreaDialog {

	private Logger log = Logger.getLogger(getClass());

	// the dates of the range, as ObservationsSearchItems parses them
	final SimpleDateFormat yyyymmddhhmm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	Composite content;
	private Text searchText;
	private Combo searchFor;
	private Button caseSensitive;
	private Button daterangeCheck;
	private Text fromDate;
	private Text toDate;
	private Button reqnumCheck;
	private Text fromReqnum;
	private Text toReqnum;
	private Button samplesCheck;
	private Text fromSamples;
	private Text toSamples;

	public ObservationsSearchDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell dialogShell) {
		super.configureShell(dialogShell);
		dialogShell.setText(Messages.getString("ObservationsSearchDialog.ShellTitle"));
	}

	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle(Messages.getString("ObservationsSearchDialog.Title"));
		setMessage(Messages.getString("ObservationsSearchDialog.Instruction"), IMessageProvider.INFORMATION);
		return contents;
	}

	protected Control createDialogArea(Composite parent) {
		IPreferenceStore ps = ApaPlugin.getDefault().getPreferenceStore();
		content = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		// Three columns per row: a label or checkbox, then either one field spanning two columns
		// or a range's from and to fields.
		content.setLayout(new GridLayout(3, false));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(content, SWT.NONE).setText(Messages.getString("ObservationsSearchDialog.Label.Text.SearchText"));
		searchText = new Text(content, SWT.BORDER);
		searchText.setText(ps.getString("SEARCHTEXT"));
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(content, SWT.NONE).setText(Messages.getString("ObservationsSearchDialog.Label.Text.SearchFor"));
		searchFor = new Combo(content, SWT.READ_ONLY);
		// The combo shows the localized texts of these keys in this order, and SEARCHFOR stores
		// the shown text, not the key.
		String[] keys = { "All", "ReqNum", "OwnedBy", "Description", "JobName", "DateTime", "Samples", "Status" };
		for (int i = 0; i < keys.length; i++) {
			searchFor.add(Messages.getString("ObservationsSearchDialog." + keys[i]));
		}
		// indexOf gives -1 when the stored text is not one of the items, for example when nothing
		// is stored yet, and Math.max turns that into the first item.
		searchFor.select(Math.max(0, searchFor.indexOf(ps.getString("SEARCHFOR"))));
		searchFor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// The empty label fills the first column so the checkbox lines up under the fields.
		new Label(content, SWT.NONE);
		caseSensitive = new Button(content, SWT.CHECK);
		caseSensitive.setText(Messages.getString("ObservationsSearchDialog.Checkbox.CaseSensitive"));
		caseSensitive.setSelection(ps.getBoolean("CASESENSITIVE"));
		caseSensitive.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		// Each range row is a checkbox then its from and to fields; the grid places widgets in
		// creation order, so these calls must stay in this order.
		daterangeCheck = rangeCheck("DateRange", ps.getBoolean("DATERANGECHECK"));
		fromDate = rangeText(ps.getString("FROMDATE"));
		toDate = rangeText(ps.getString("TODATE"));
		reqnumCheck = rangeCheck("ReqNumRange", ps.getBoolean("REQNUMCHECK"));
		fromReqnum = rangeText(ps.getString("FROMREQNUM"));
		toReqnum = rangeText(ps.getString("TOREQNUM"));
		samplesCheck = rangeCheck("SamplesRange", ps.getBoolean("SAMPLESCHECK"));
		fromSamples = rangeText(ps.getString("FROMSAMPLES"));
		toSamples = rangeText(ps.getString("TOSAMPLES"));
		return content;
	}

	/**
	 * Added straight into content, so it takes the next cell of the grid; key chooses the checkbox
	 * text.
	 */
	private Button rangeCheck(String key, boolean selected) {
		Button check = new Button(content, SWT.CHECK);
		check.setText(Messages.getString("ObservationsSearchDialog.Checkbox." + key));
		check.setSelection(selected);
		return check;
	}

	/**
	 * A range field starts 110 pixels wide and grows with the dialog.
	 */
	private Text rangeText(String value) {
		Text text = new Text(content, SWT.BORDER);
		text.setText(value);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 110;
		text.setLayoutData(gd);
		return text;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("ObservationsSearchDialog.Button.Text.Search"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("ObservationsSearchDialog.Button.Text.Cancel"), false);
	}

	/**
	 * The checks come before anything is stored, so an error keeps the dialog open and leaves the
	 * preferences unchanged.
	 */
	protected void okPressed() {
		// a date/time search is a search of the date range
		if (searchFor.getText().equals(Messages.getString("ObservationsSearchDialog.DateTime")) && !daterangeCheck.getSelection()) {
			// The error shows in the title area, in place of the instruction.
			setErrorMessage(Messages.getString("ObservationsSearchDialog.ErrorMessage.DateRangeMissing"));
			return;
		}
		if (daterangeCheck.getSelection()) {
			try {
				// Only whether both texts parse in the range format is checked, and only when the
				// range is on; the request-number and sample fields are stored as typed.
				yyyymmddhhmm.parse(fromDate.getText());
				yyyymmddhhmm.parse(toDate.getText());
			} catch (ParseException e) {
				setErrorMessage(Messages.getString("ObservationsSearchDialog.ErrorMessage.DateFormat"));
				return;
			}
		}
		// Every field is stored, also those of ranges whose checkbox is off, so their text comes
		// back the next time the dialog opens.
		IPreferenceStore ps = ApaPlugin.getDefault().getPreferenceStore();
		ps.setValue("SEARCHTEXT", searchText.getText());
		ps.setValue("SEARCHFOR", searchFor.getText());
		ps.setValue("CASESENSITIVE", caseSensitive.getSelection());
		ps.setValue("DATERANGECHECK", daterangeCheck.getSelection());
		ps.setValue("FROMDATE", fromDate.getText());
		ps.setValue("TODATE", toDate.getText());
		ps.setValue("REQNUMCHECK", reqnumCheck.getSelection());
		ps.setValue("FROMREQNUM", fromReqnum.getText());
		ps.setValue("TOREQNUM", toReqnum.getText());
		ps.setValue("SAMPLESCHECK", samplesCheck.getSelection());
		ps.setValue("FROMSAMPLES", fromSamples.getText());
		ps.setValue("TOSAMPLES", toSamples.getText());
		// The dialog closes before the view opens, and the search runs only after all criteria
		// above are stored.
		super.okPressed();
		try {
			// showView opens the view or brings the open one forward and returns it, which is then
			// cast to reach runSearch.
			ObservationsSearchView view = (ObservationsSearchView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(ObservationsSearchView.ID);
			view.runSearch();
		} catch (Exception e) {
			String logstr = "okPressed: showing the search results " + e;
			System.out.println("ObservationsSearchDialog - " + logstr);
			log.error(logstr);
		}
	}
}
