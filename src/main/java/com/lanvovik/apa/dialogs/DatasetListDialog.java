/*
 * Lets the user list the data sets that match a mask and pick one. The List button, or opening
 * with a non-blank searchDsn, starts a background job that fills a DatasetList and then reads the
 * session's return code. When the job is done, the names and either the session's reason or a
 * count are posted back to the UI thread. OK or a double click needs a selected item, copies it
 * into selectedDsn and closes the dialog.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.DatasetList;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the data sets the host returns (GETDATASETLIST) for the mask in searchDsn and hands back
 * the one the user picks in selectedDsn; open() then returns OK.
 */
public class DatasetListDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());

	public String searchDsn = "";
	public String selectedDsn = "";

	Shell shell;
	private Text maskText;
	private org.eclipse.swt.widgets.List dsnList;
	private Label statusLabel;

	public DatasetListDialog(Shell parentShell) {
		super(parentShell);
		shell = parentShell;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("DatasetListDialog.ShellTitle"));
	}

	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		content.setLayout(new GridLayout(3, false));

		Label maskLabel = new Label(content, SWT.NONE);
		maskLabel.setText(Messages.getString("DatasetListDialog.Label.Mask"));

		maskText = new Text(content, SWT.BORDER);
		maskText.setTextLimit(44);
		maskText.setText(searchDsn == null ? "" : searchDsn);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 250;
		maskText.setLayoutData(gd);

		Button listButton = new Button(content, SWT.PUSH);
		listButton.setText(Messages.getString("DatasetListDialog.Button.Text.List"));
		listButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				runDatasetListJob();
			}
		});

		dsnList = new org.eclipse.swt.widgets.List(content, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd.heightHint = 200;
		dsnList.setLayoutData(gd);
		// a double click picks the data set
		dsnList.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				okPressed();
			}
		});

		statusLabel = new Label(content, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// A mask passed in by the caller is listed straight away; this comes last because the
		// job's start clears dsnList and sets statusLabel, which must already exist.
		if (maskText.getText().trim().length() > 0) {
			runDatasetListJob();
		}
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("DatasetListDialog.Button.Text.Ok"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("DatasetListDialog.Button.Text.Cancel"), false);
	}

	protected void okPressed() {
		// With nothing selected an error is shown, the dialog stays open and selectedDsn keeps its
		// earlier value.
		if (dsnList.getSelectionIndex() < 0) {
			MessageDialog.openError(getShell(), Messages.getString("DatasetListDialog.ShellTitle"),
					Messages.getString("DatasetListDialog.ErrorMessage.NoSelection"));
			return;
		}
		selectedDsn = dsnList.getItem(dsnList.getSelectionIndex());
		super.okPressed();
	}

	/**
	 * Asks the host for the data sets of the mask and shows them; a refusal shows the listener's
	 * reason below the list.
	 */
	private void runDatasetListJob() {
		// The mask is trimmed, upper-cased, written back to the field and kept in searchDsn, so
		// "sys1.*" is sent as "SYS1.*".
		searchDsn = maskText.getText().trim().toUpperCase();
		maskText.setText(searchDsn);
		dsnList.removeAll();
		statusLabel.setText(Messages.getString("DatasetListDialog.Label.Searching"));
		// The job and the UI runnable share these final locals; reason is a one-element array so
		// the job can replace its text.
		final String mask = searchDsn;
		final List<String> found = new ArrayList<String>();
		final String[] reason = { "" };
		Job job = new Job(Messages.getString("DatasetListDialog.Job.Title")) {
			protected IStatus run(IProgressMonitor monitor) {
				try {
					DatasetList datasetlist = new DatasetList();
					datasetlist.getDatasetList(monitor, mask);
					found.addAll(datasetlist.dsnList);
					// The return code is read from the shared session after the call; a non-zero
					// code shows the session's reason instead of the count, while any names
					// already found are still listed.
					if (ApaPlugin.getDefault().session.getReturnCode() != 0) {
						reason[0] = ApaPlugin.getDefault().session.getReason();
					}
				} catch (Exception ex) {
					log.error("runDatasetListJob: " + ex);
					reason[0] = ex.toString();
				}
				// The job always ends OK; failures reach the user only through reason.
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				// done may run off the UI thread, so the widgets are updated through asyncExec.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// The dialog may have closed while the job ran; its widgets are then
						// disposed and nothing is shown.
						if (dsnList.isDisposed()) {
							return;
						}
						for (String dsn : found) {
							dsnList.add(dsn);
						}
						if (reason[0].length() > 0) {
							statusLabel.setText(reason[0]);
						} else {
							// The #count placeholder of the Found text becomes the number of
							// names, for example 3.
							statusLabel.setText(Messages.getString("DatasetListDialog.Label.Found").replace("#count", Integer.toString(found.size())));
						}
					}
				});
			}
		});
		// With the workspace root as rule, the job runs only while no other job holds the root or
		// a resource under it.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
	}
}
