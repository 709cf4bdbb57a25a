/*
 * Builds a workbench preference page holding a sort-sequence combo and eight checkboxes, each
 * loaded from the plug-in's preference store when the controls are created. Each combo item keeps
 * its saved constant under its own index as a string key, so the visible label and the stored
 * value stay separate. Defaults only reset the controls; nothing reaches the store until Apply or
 * OK runs updatePrefs, which reads the controls back. createContents must run before
 * performDefaults or updatePrefs, because both use the widget fields it assigns.
 */
package com.lanvovik.apa.preferences;

import com.lanvovik.apa.ApaPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * General Preferences
 * 
 */
public class GeneralPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Its constants are instance fields, so the page needs this object to reach the sort values it
	 * stores.
	 */
	PreferencesConstants pconstants = new PreferencesConstants();
	private Button showStc;
	private Button confirmDelete;
	private Button confirmNotesDelete;
	private Combo sortSeq;
	private Button newConfirm;
	private Button newCancel;
	private Button newWarnSuppress;
	private Button cicsTranUcase;
	private Button launchXml;
	private Button launchPdf;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		// Ties the page body to a help context id, so context help asked for here opens that
		// topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanvovik.apa.preferences_GeneralContext");  //$NON-NLS-1$
				
		Composite generalComp = new Composite(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		generalComp.setLayoutData(data);
		GridLayout layout = new GridLayout();
		// Zero margins keep the two groups flush with the edges of the parent composite.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		generalComp.setLayout(layout);
		
		Composite g_observations = new Group(generalComp, SWT.NULL);
		((Group)g_observations).setText(Messages.getString("GeneralPreferencePage.GroupLabel.Observations")); //$NON-NLS-1$
		g_observations.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		// Two columns let the sort label and the combo share one row, while each checkbox below
		// spans both columns.
		g_observations.setLayout(new GridLayout(2, false));
		
		Label sortseqLabel = new Label(g_observations, SWT.NONE);
		sortseqLabel.setText(Messages.getString("GeneralPreferencePage.Label.DfltSortSeq")); //$NON-NLS-1$
		GridData gd = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
		sortSeq = new Combo(g_observations, SWT.READ_ONLY);
		// Each value is stored before its item is added, so the key String.valueOf(getItemCount())
		// is the index that item will get: "0" holds SORTSEQ_REQNUM, "1" SORTSEQ_REPORTS, up to
		// "8" for SORTSEQ_DELDAYS. Moving an add away from its setData would make the saved value
		// disagree with the visible label.
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_REQNUM);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.ReqNum")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_REPORTS);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.Reports")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_OWNEDBY);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.OwnedBy")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_DESCRIPTION);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.Description")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_JOBNAME);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.JobName")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_DATETIME);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.DateTime")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_SAMPLES);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.Samples")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_STATUS);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.Status")); //$NON-NLS-1$
		sortSeq.setData(String.valueOf(sortSeq.getItemCount()), pconstants.SORTSEQ_DELDAYS);
		sortSeq.add(Messages.getString("GeneralPreferencePage.SortSeq.DelDays")); //$NON-NLS-1$
		// The stored value is lowered to match the lower-case constants; if no constant occurs in
		// it, the combo is left with no selection.
		setSortSeq(ApaPlugin.getDefault().getPreferenceStore().getString("sortSeq").toLowerCase());
		
		confirmDelete = new Button(g_observations, SWT.CHECK);
		confirmDelete.setText(Messages.getString("GeneralPreferencePage.Checkbox.DelPrompt")); //$NON-NLS-1$
		// Each checkbox starts from the store's current value for the key named like its field,
		// and updatePrefs writes that same key back.
		confirmDelete.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("confirmDelete"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		// Spans both grid columns with a fixed 20-pixel height hint, the layout every checkbox
		// below repeats.
		gd.heightHint = 20;
		confirmDelete.setLayoutData(gd);
		
		confirmNotesDelete = new Button(g_observations, SWT.CHECK);
		confirmNotesDelete.setText(Messages.getString("GeneralPreferencePage.Checkbox.NotesDelPrompt")); //$NON-NLS-1$
		confirmNotesDelete.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("confirmNotesDelete"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		confirmNotesDelete.setLayoutData(gd);
		
		launchXml = new Button(g_observations, SWT.CHECK);
		launchXml.setText(Messages.getString("GeneralPreferencePage.Checkbox.LaunchXml")); //$NON-NLS-1$
		launchXml.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("launchXml"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		launchXml.setLayoutData(gd);
		
		launchPdf = new Button(g_observations, SWT.CHECK);
		launchPdf.setText(Messages.getString("GeneralPreferencePage.Checkbox.LaunchPdf")); //$NON-NLS-1$
		launchPdf.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("launchPdf"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		launchPdf.setLayoutData(gd);
		
		// Second group, laid out like the first, holding the remaining four checkboxes.
		Composite g_newObservation = new Group(generalComp, SWT.NULL);
		((Group)g_newObservation).setText(Messages.getString("GeneralPreferencePage.GroupLabel.NewObservation")); //$NON-NLS-1$
		g_newObservation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		g_newObservation.setLayout(new GridLayout(2, false));

		newConfirm = new Button(g_newObservation, SWT.CHECK);
		newConfirm.setText(Messages.getString("GeneralPreferencePage.Checkbox.NewConfirm")); //$NON-NLS-1$
		newConfirm.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("newConfirm"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		newConfirm.setLayoutData(gd);
		
		newCancel = new Button(g_newObservation, SWT.CHECK);
		newCancel.setText(Messages.getString("GeneralPreferencePage.Checkbox.NewCancel")); //$NON-NLS-1$
		newCancel.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("newCancel"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		newCancel.setLayoutData(gd);
		
		newWarnSuppress = new Button(g_newObservation, SWT.CHECK);
		newWarnSuppress.setText(Messages.getString("GeneralPreferencePage.Checkbox.NewWarnSuppress")); //$NON-NLS-1$
		newWarnSuppress.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("newWarnSuppress"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		newWarnSuppress.setLayoutData(gd);
		
		cicsTranUcase = new Button(g_newObservation, SWT.CHECK);
		cicsTranUcase.setText(Messages.getString("GeneralPreferencePage.Checkbox.CicsTranUcase")); //$NON-NLS-1$
		cicsTranUcase.setSelection(ApaPlugin.getDefault().getPreferenceStore().getBoolean("cicsTranUcase"));
		gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1);
		gd.heightHint = 20;
		cicsTranUcase.setLayoutData(gd);
		
		return generalComp;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
		// Sets the page's inherited store to the plug-in's; the rest of this class still reaches
		// the store through ApaPlugin directly.
		setPreferenceStore(ApaPlugin.getDefault().getPreferenceStore());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Only the controls go back to the store's defaults; the store is unchanged until Apply or
		// OK. The default string is passed as is, without the lowering done in createContents.
		setSortSeq(ApaPlugin.getDefault().getPreferenceStore().getDefaultString("sortSeq"));
		launchXml.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("launchXml"));
		launchPdf.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("launchPdf"));
		confirmDelete.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("confirmDelete"));
		confirmNotesDelete.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("confirmNotesDelete"));
		newConfirm.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("newConfirm"));
		newCancel.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("newCancel"));
		newWarnSuppress.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("newWarnSuppress"));
		cicsTranUcase.setSelection(ApaPlugin.getDefault().getPreferenceStore().getDefaultBoolean("cicsTranUcase"));
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Writes the controls first, then returns the inherited result, which the dialog uses to
		// decide whether it may close.
		updatePrefs();
		return super.performOk();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performApply()
	 */
	public void performApply() {
		// Overriding replaces the inherited performApply, which would call performOk; here Apply
		// writes the same values OK does.
		updatePrefs();
	}
	
	/**
	 * Update preferences saved in plug-in.
	 */
	private void updatePrefs() {
		// The saved sort value is the string kept under the selected index; for example, choosing
		// the fifth item (index 4) stores "jobname". The checkbox writes that follow do not depend
		// on order.
		ApaPlugin.getDefault().getPreferenceStore().setValue("sortSeq", (String)sortSeq.getData(String.valueOf(sortSeq.getSelectionIndex())));
		ApaPlugin.getDefault().getPreferenceStore().setValue("confirmDelete", confirmDelete.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("launchXml", launchXml.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("launchPdf", launchPdf.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("newConfirm", newConfirm.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("newCancel", newCancel.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("newWarnSuppress", newWarnSuppress.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("cicsTranUcase", cicsTranUcase.getSelection());
		ApaPlugin.getDefault().getPreferenceStore().setValue("confirmNotesDelete", confirmNotesDelete.getSelection());
	}
	
	/**
	 * Sets the default observation sort sequence based on data supplied.
	 * @param sortseq
	 */
	private void setSortSeq(String sortseq) {
		// A null argument leaves the current selection untouched.
		if (sortseq != null) {
			// Every item is tested and the loop does not stop at a match, so when several
			// constants occur in the text the last one in combo order wins; if none occurs, the
			// current selection is kept.
			for (int i = 0; i<sortSeq.getItemCount(); i++) {
				// Substring match: both "jobname" and "sort=jobname" contain the index-4 value and
				// select JobName.
				if (sortseq.indexOf((String)sortSeq.getData(String.valueOf(i))) != -1){
					sortSeq.select(i);
				}
			}
		}
	}
	
} // End
