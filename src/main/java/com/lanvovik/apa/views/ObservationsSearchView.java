/*
 * Shows search hits in a single-selection, three-column table and makes that table the part's
 * selection provider, so the row picked becomes the workbench selection. runSearch sets the
 * viewer's input, so createPartControl must have run first. It either empties the table when no
 * observations model is loaded, or reloads searchItems and shows its results with a count in the
 * content description. SearchLabelProvider turns each ObservationsSearchItem into the row's cell
 * texts.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.ObservationsSearchItem;
import com.lanvovik.apa.models.ObservationsSearchItems;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the observations that the last search (ObservationsSearchDialog) found. Its selection is
 * the workbench selection that ObservationsView follows to select the observation found.
 */
public class ObservationsSearchView extends ViewPart {

	public static final String ID = "com.lanvovik.apa.ObservationsSearchView";

	Constants constants = new Constants();
	ObservationsSearchItems searchItems = new ObservationsSearchItems();
	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] columns = { "ReqNum", "JobName", "Description" };
		// Widths pair with columns by index, so both arrays must keep the same length.
		int[] widths = { 70, 80, 200 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			// Header texts come from message keys such as "ObservationsSearchView.Column.ReqNum".
			column.setText(Messages.getString("ObservationsSearchView.Column." + columns[i]));
			column.setWidth(widths[i]);
		}
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new SearchLabelProvider());
		getSite().setSelectionProvider(viewer);
	}

	/**
	 * Searches the loaded observations with the stored search preferences and lists the hits.
	 */
	public void runSearch() {
		// With no model, an empty input clears hits left from an earlier search.
		if (ApaPlugin.getDefault().getObservationsModel() == null) {
			viewer.setInput(new Object[0]);
			setContentDescription(Messages.getString("ObservationsSearchView.NoObservations"));
			return;
		}
		// The list is reloaded before results are read, so each run uses the preferences stored at
		// that moment.
		searchItems.loadSearchList();
		viewer.setInput(searchItems.getResults());
		// With 3 results, "#count" in the Found message becomes "3"; an empty list shows NotFound
		// instead.
		setContentDescription(searchItems.getResults().size() > 0
				? Messages.getString("ObservationsSearchView.Found").replace("#count", String.valueOf(searchItems.getResults().size()))
				: Messages.getString("ObservationsSearchView.NotFound"));
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	class SearchLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			ObservationsSearchItem item = (ObservationsSearchItem) element;
			switch (columnIndex) {
				case 0:
					return constants.decfmt2.format(item.reqnum);
				case 1:
					return item.jobname;
				// Column 2, and any higher index, shows the description.
				default:
					return item.description;
			}
		}
	}
}
