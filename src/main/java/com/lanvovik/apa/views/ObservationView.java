/*
 * Builds a two-column property and value table, listens to the selection of the observations list
 * part and refills the table from the first selected ObservationsModel. Each refill clears the
 * table, then adds rows through addRow, which looks the label up under ObservationView.Text.<key>
 * and drops null or blank values; dispose removes the listener again.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ObservationsModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the details of the observation selected in ObservationsView (at first ApaPlugin.selobs) as
 * ObservationsModel holds them, one property a row; properties without a value are left out.
 */
public class ObservationView extends ViewPart implements ISelectionListener {

	public static final String ID = "com.lanvovik.apa.ObservationView";

	Constants constants = new Constants();
	SimpleDateFormat yyyymmddhhmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Table table;

	public void createPartControl(Composite parent) {
		table = new Table(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setWidth(150);
		column.setText(Messages.getString("ObservationView.Column.Property"));
		column = new TableColumn(table, SWT.LEFT);
		column.setWidth(300);
		column.setText(Messages.getString("ObservationView.Column.Value"));

		// the list's selection, whether or not its view is the active part (a reload selects anew)
		getSite().getWorkbenchWindow().getSelectionService().addSelectionListener(ObservationsView.ID, this);
		// Shows the observation already selected before this view opened; a null selobs leaves the
		// table empty.
		updateView(ApaPlugin.getDefault().selobs);
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections from other parts, empty selections and elements of another type leave the
		// table as it was; with several rows selected only the first is shown.
		if (part.getSite().getId().equals("com.lanvovik.apa.ObservationsView") && !selection.isEmpty()) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof ObservationsModel) {
				updateView((ObservationsModel) obj);
			}
		}
	}

	public void setFocus() {
		table.setFocus();
	}

	public void dispose() {
		// Removing under the same part id used when adding stops the service from calling back
		// into a disposed table.
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(ObservationsView.ID, this);
		super.dispose();
	}

	private void updateView(ObservationsModel obs) {
		// Paired with setRedraw(true) at the end so the table repaints once, not once per added
		// row.
		table.setRedraw(false);
		table.removeAll();
		if (obs != null) {
			// Padded to four digits: reqnum 42 shows as "0042".
			addRow("ReqNum", constants.decfmt2.format(obs.reqnum));
			addRow("OwnedBy", obs.ownedby);
			addRow("Description", obs.description);
			addRow("JobName", obs.jobname);
			addRow("Status", obs.statusLong);
			addRow("FailedReason", obs.getFailedReason());
			addRow("Requested", date(obs.reqdate));
			addRow("SessionStart", date(obs.sessionStart));
			addRow("SessionEnd", date(obs.sessionEnd));
			// Shown only for a positive duration; zero or negative adds no row.
			if (obs.sessionDuration > 0) {
				addRow("SessionDuration", obs.getSessionDurationMin() + " min " + obs.getSessionDurationSec() + " s");
			}
			addRow("System", obs.system);
			addRow("ValidateSystem", obs.validateSystem);
			addRow("Asid", obs.asid);
			// String.valueOf never gives null, so these rows are dropped only when the text is
			// blank.
			addRow("Samples", String.valueOf(obs.samples));
			addRow("SamplesDone", String.valueOf(obs.samplesDone));
			addRow("Duration", String.valueOf(obs.duration));
			addRow("Dsname", obs.dsname);
			addRow("DeleteDate", obs.getDisplaySessionDeleteDate());
			// A null deleteDays gives "", so no row is added.
			addRow("DeleteDays", obs.deleteDays == null ? "" : obs.deleteDays.toString());
			addRow("Extractors", obs.getDataExtractors());
			addRow("StepName", obs.stepName);
			addRow("ProcStep", obs.procStep);
			addRow("ProgName", obs.progName);
			addRow("Threshold", obs.thresSettings);
			addRow("Trigger", obs.getTriggerInfo());
			// One SchedGroup heading row when there are steps or schedules, placed above the Step
			// and Schedule rows that follow.
			if (obs.stepInfo != null | obs.getSchedInfo() != null) {
				addRow("SchedGroup", obs.getSchedGroupTitle());
			}
			if (obs.stepInfo != null) {
				for (int i = 0; i < obs.stepInfo.length; i++) {
					addRow("Step", obs.stepInfo[i]);
				}
			}
			if (obs.getSchedInfo() != null) {
				for (int i = 0; i < obs.getSchedInfo().length; i++) {
					// Each | separator becomes two spaces: "A|B" shows as "A  B".
					addRow("Schedule", obs.getSchedInfo()[i].replace("|", "  "));
				}
			}
			// An empty db2Type skips all four Db2 rows.
			if (obs.db2Type.length() > 0) {
				addRow("Db2", obs.getDb2GroupTitle());
				addRow("Db2Subsystem", obs.db2Subsystem);
				addRow("Db2Schema", obs.db2Schema);
				addRow("Db2Name", obs.db2Name);
			}
			addRow("ImsSubsystem", obs.getImsSubsystemId());
			addRow("ImsTranCode", obs.getImsTranCode());
			addRow("ImsProgram", obs.getImsProgramName());
			addRow("ImsUser", obs.getImsUserId());
		}
		table.setRedraw(true);
	}

	private String date(Date date) {
		// A null date gives null, which addRow drops.
		return date == null ? null : yyyymmddhhmmss.format(date);
	}

	private void addRow(String key, String value) {
		// trim drops values made only of spaces; a label missing from the bundle shows as
		// !ObservationView.Text.<key>!.
		if (value != null && value.trim().length() > 0) {
			TableItem tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0, Messages.getString("ObservationView.Text." + key));
			tableItem.setText(1, value);
		}
	}
}
