/*
 * Shows the properties of the currently active STC as a two-column property/value table, and
 * refreshes it when the plugin's preferences change. The constructor registers a preference
 * listener on the plugin's instance-scope node, and dispose removes it. Any change to
 * "stcViewSel", or "apaConnected" turning true, queues updateView on the UI thread. updateView
 * clears the table and adds rows only for model items whose id matches ApaPlugin's activeStc.
 * Connection status and part properties are delegated to the plugin's connection extension.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.models.StcModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows the properties of the active STC.
 */
public class StcPropertiesView extends ViewPart {

	/**
	 * View ID
	 */
	public static final String ID = "com.lanvovik.apa.StcPropertiesView";

	/*
	 * log4j
	 */
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Only used to render the time of day of the parsed start timestamp.
	 */
	SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Parses the start date immediately followed by the start time digits, because dtstart and
	 * tmstart are concatenated with no separator before parsing.
	 */
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-ddHHmmssSS");

	private Table table;

	/**
	 * Preference events may arrive off the UI thread, so both branches post updateView through
	 * asyncExec instead of touching the table directly.
	 */
	private final IPreferenceChangeListener preferenceChangeListener = new IPreferenceChangeListener() {
		public void preferenceChange(PreferenceChangeEvent event) {
			if (event.getKey().equals("stcViewSel")) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						updateView();
					}
				});
			} else if (event.getKey().equals("apaConnected") && ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						updateView();
					}
				});
			}
		}
	};

	/**
	 * Registered at construction, before createPartControl, so a change can arrive while table is
	 * still null; updateView's guard covers that case.
	 */
	public StcPropertiesView() {
		@SuppressWarnings("deprecation")
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	public void createPartControl(Composite parent) {

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

		// setup table
		table = new Table(parent, SWT.H_SCROLL|SWT.V_SCROLL|SWT.MULTI|SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setWidth(75);
		column.setToolTipText(Messages.getString("StcPropertiesView.PropertiesColumn.Tooltip.Property"));
		column.setText(Messages.getString("StcPropertiesView.PropertiesColumn.Property"));

		column = new TableColumn(table, SWT.LEFT);
		column.setWidth(175);
		column.setToolTipText(Messages.getString("StcPropertiesView.PropertiesColumn.Tooltip.Value"));
		column.setText(Messages.getString("StcPropertiesView.PropertiesColumn.Value"));

		table.setRedraw(true);

		// Starts at 1, so only the value column is packed to its content; the property column
		// keeps its fixed width of 75.
		for (int i = 1; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}

		// Fills the table once at creation; later fills come only from the preference listener.
		updateView();
		
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus(this.getViewSite());

		return;
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Done in init so the connection listener exists before the part control is built.
		ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
	}

	@Override
	public String getPartProperty(String key) {

		// A non-empty answer from the connection extension overrides the normal part property
		// lookup; an empty string falls through to the default.
		String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
		if (partkey.length() > 0) {
			return partkey;
		}

		return super.getPartProperty(key);
	}

	@Override
	public void setFocus() { }

	@Override
	public void dispose() {
		@SuppressWarnings("deprecation")
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		// Must match the registration in the constructor, or the listener would keep calling into
		// a disposed view.
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);

		super.dispose();
	}

	private void updateView() {

		// a change posted before the table is made or after the view closed has no table to fill
		if (table == null || table.isDisposed()) {
			return;
		}

		// Redraw is suspended while rows are removed and re-added, then restored at the end, so
		// the table repaints once.
		table.setRedraw(false);
		table.removeAll();

		String logstr = "updateView: StcProperties Active Stc " + ApaPlugin.getDefault().activeStc;
		System.out.println("StcPropertiesView " + logstr);
		log.debug(logstr);

		StcModel stc = ApaPlugin.getDefault().getStcModel();
		if (stc != null) {
			// The first child of the root model is taken as the container holding the STC items.
			StcModel stcitems = stc.getChildren().get(0);
			for (int i = 0; i < stcitems.getChildren().size(); i++) {
				StcModel stcitem = stcitems.getChildren().get(i);
					
				// Matching ignores case; each matching item adds five rows, so duplicate ids would
				// each add their own set of rows.
				if (stcitem.stcid.equalsIgnoreCase(ApaPlugin.getDefault().activeStc)) {
				
					TableItem tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.DSNHLQ"));
					tableItem.setText(1, stcitem.dsnhlq);

					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Job"));
					tableItem.setText(1, stcitem.jobname);

					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Started"));
					try {
						// On a parse failure, the Started row keeps only its label, and the error
						// is logged and printed.
						Date reqdate = dtfmt.parse(stcitem.dtstart + stcitem.tmstart);
						tableItem.setText(1, stcitem.dtstart + " " + hhmmss.format(reqdate));
					} catch (Exception e) {
						logstr = "updateView: dtstart " + stcitem.dtstart + stcitem.tmstart + "  parse exception: " + e;
						System.out.println("StcPropertiesView " + logstr);
						log.error(logstr);
					}
			
					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Sysplex"));
					tableItem.setText(1, stcitem.spxgname);

					tableItem = new TableItem(table, SWT.NONE);
					tableItem.setText(0, Messages.getString("StcPropertiesView.PropertiesText.Version"));
					tableItem.setText(1, stcitem.version);
				}
			}
		}

		table.setRedraw(true);

		// Repacks the value column after new values are set, so long values are not cut off.
		for (int i = 1; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}
	}
}
