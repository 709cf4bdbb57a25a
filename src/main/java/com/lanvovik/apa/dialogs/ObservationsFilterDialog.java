/*
 * Builds a modal filter dialog whose two text fields and read-only sort combo are pre-filled from
 * the plugin preference store keys filterOwnedby, filterJobname and sortSeq, and written back
 * there when OK is pressed with both fields filled. JFace calls configureShell before
 * createDialogArea, so any label widening applied to labelw on Windows is already in place when
 * the labels are laid out. The combo binds each item index, as a string data key, to a sort key
 * constant; setSortSeq reads that binding to preselect an item and okPressed reads it to store the
 * choice.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.preferences.PreferencesConstants;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Implements a dialog that allows runtime filters (owned by and job name) and
 * a sort sequence to be entered for the observations view.
 * <p>
 * The entered values are stored in the plugin's preference store.
 */
public class ObservationsFilterDialog extends TitleAreaDialog {

	PreferencesConstants pconstants = new PreferencesConstants();
	Constants constants = new Constants();
	private Text jobnameText;
	private Text ownedbyText;
	private Combo sortSeq;
	Composite content;
	/**
	 * Set only on Windows, from the shell font; stays null on other systems.
	 */
	private Integer fontSize;
	private long fontDataHeight;
	/**
	 * Width hint shared by the three labels; starts at 100 pixels and may be widened by
	 * setLargeFontSizes before createDialogArea reads it.
	 */
	int labelw = 100;
	String OSenv = "";
	
	/** 
	 * Constructor - takes the shell for this dialog as input.
	 *
	 * @param parentShell
	 */
	public ObservationsFilterDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell dialogShell) {
		super.configureShell(dialogShell);
		dialogShell.setText(Messages.getString("ObservationsFilterDialog.ShellTitle"));
		
		// Lowercased so the startsWith test matches any capitalization of a Windows system name.
		OSenv = System.getProperty("os.name").toLowerCase();
		if (OSenv.startsWith("windows")) {
			// Height in points of the first FontData entry of the shell's default font.
			fontSize = dialogShell.getFont().getFontData()[0].getHeight();
			if (fontSize > constants.FONT_NORMAL) {
				//widen the labels for larger system fonts
				setLargeFontSizes();
			} 
		} 
	}
	
	/**
	 * Scales labelw once: from 100 it becomes 140 when fontSize exceeds FONT_LARGE (or
	 * fontDataHeight is below -15), otherwise 125; the cast truncates any fraction.
	 */
	private void setLargeFontSizes() {
		double lgsize = 0;
		if ((fontSize > constants.FONT_LARGE) | (fontDataHeight < -15)) {
			lgsize = labelw * 1.40;
		} else {
			lgsize = labelw * 1.25;
		}
		labelw = (int)lgsize;
	}
	
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setTitle(Messages.getString("ObservationsFilterDialog.Title")); 
		setMessage(Messages.getString("ObservationsFilterDialog.Instruction"), IMessageProvider.INFORMATION);
		return contents;
	}


	protected Control createDialogArea(Composite parent) {
		content = parent;
		((GridLayout) content.getLayout()).numColumns = 2;
		Label ownedbyLabel = new Label(content, SWT.NONE);
		ownedbyLabel.setText(Messages.getString("ObservationsFilterDialog.Label.Text.OwnedBy"));
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 20;
		gd.widthHint = labelw;
		ownedbyLabel.setLayoutData(gd);
		ownedbyText = new Text(content, SWT.BORDER);
		// Pre-fills with the value saved by an earlier OK, so the dialog reopens showing the last
		// filter.
		ownedbyText.setText(ApaPlugin.getDefault().getPreferenceStore().getString("filterOwnedby"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gd.horizontalIndent = 20;
		gd.widthHint = 50;
		ownedbyText.setLayoutData(gd);
		Label jobnameLabel = new Label(content, SWT.NONE);
		jobnameLabel.setText(Messages.getString("ObservationsFilterDialog.Label.Text.JobName"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 20;
		gd.widthHint = labelw;
		jobnameLabel.setLayoutData(gd);
		jobnameText = new Text(content, SWT.BORDER);
		jobnameText.setText(ApaPlugin.getDefault().getPreferenceStore().getString("filterJobname"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gd.horizontalIndent = 20;
		gd.widthHint = 75;
		jobnameText.setLayoutData(gd);
		Label sortseqLabel = new Label(content, SWT.NONE);
		sortseqLabel.setText(Messages.getString("ObservationsFilterDialog.Label.Text.SortSequence"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.horizontalIndent = 20;
		gd.widthHint = labelw;
		sortseqLabel.setLayoutData(gd);
		sortSeq = new Combo(content, SWT.READ_ONLY);
		// setData runs before add, so the item count equals the index the next item will take: key
		// "0" is bound to SORTSEQ_REQNUM, then the label added becomes item 0. The visible text is
		// localized while the data value is the constant that gets stored.
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_REQNUM);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.ReqNum")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_OWNEDBY);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.OwnedBy")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_DESCRIPTION);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.Description")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_JOBNAME);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.JobName")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_DATETIME);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.DateTime")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_SAMPLES);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.Samples")); 
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_STATUS);
		sortSeq.add(Messages.getString("ObservationsFilterDialog.Status")); 
		// The stored key is lowercased before matching against each item's data value.
		setSortSeq(ApaPlugin.getDefault().getPreferenceStore().getString("sortSeq").toLowerCase());
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
		gd.horizontalIndent = 20;
		gd.widthHint = 75;
		sortSeq.setLayoutData(gd);
		return parent;
	}


	protected void createButtonsForButtonBar(Composite parent) {
		// Buttons go into the dialog area rather than the given button bar; the client spans two
		// columns and two rows, and its single-column layout stacks OK above Cancel at the
		// trailing edge.
		Composite client = new Composite(content, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		client.setLayoutData(new GridData(SWT.TRAIL, SWT.FILL, true, true, 2, 2));
		client.setLayout(layout);
		createButton(client, IDialogConstants.OK_ID, Messages.getString("ObservationsFilterDialog.Button.Text.Ok"), true); 
		createButton(client, IDialogConstants.CANCEL_ID, Messages.getString("ObservationsFilterDialog.Button.Text.Cancel"), false); 
	}

	public void okPressed() {
		// Job name is checked before owned by, so with both empty only the job name error shows;
		// either error leaves the dialog open because close is never reached.
		if (jobnameText.getText().length() <= 0) {
			setErrorMessage(Messages.getString("ObservationsFilterDialog.ErrorMessage.JobNameMissing")); 
		} else {
			if (ownedbyText.getText().length() <= 0) {
				setErrorMessage(Messages.getString("ObservationsFilterDialog.ErrorMessage.OwnedByMissing")); 
			} else {
				// Stored uppercased, so "myjob" is saved and later shown as "MYJOB".
				ApaPlugin.getDefault().getPreferenceStore().setValue("filterJobname", jobnameText.getText().toUpperCase());
				ApaPlugin.getDefault().getPreferenceStore().setValue("filterOwnedby", ownedbyText.getText().toUpperCase());
				// The stored sort key is the data value of the selected index, not the visible
				// label. With nothing selected (a stored key the combo does not offer) it stays.
				if (sortSeq.getSelectionIndex() >= 0) {
					ApaPlugin.getDefault().getPreferenceStore().setValue("sortSeq", (String) sortSeq.getData(String.valueOf(sortSeq.getSelectionIndex())));
				}
				setReturnCode(OK);
				close();
				super.okPressed();
			}
		}
	}

	public void cancelPressed() {
		setReturnCode(CANCEL);
		close();
		super.cancelPressed();
	}
	
	/**
	 * Selects each item whose data value occurs anywhere in the stored string; the loop does not
	 * stop at a match, so when several match, the highest index wins.
	 */
	private void setSortSeq(String sortseq) {
		if (sortseq != null) {
			for (int i = 0; i < sortSeq.getItemCount(); i++) {
				if (sortseq.indexOf((String)sortSeq.getData(String.valueOf(i))) != -1) { 
					sortSeq.select(i);
				}
			}
		}
	}

	public int getShellStyle() {
		// SYSTEM_MODAL blocks input to other windows until the dialog closes.
		return SWT.SHELL_TRIM | SWT.BORDER | SWT.SYSTEM_MODAL; 
	} 
}
