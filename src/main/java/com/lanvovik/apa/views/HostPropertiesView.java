/*
 * Eclipse view that lists the connected host's system name and operating-system details in a
 * two-column property/value table. createPartControl builds the table, fills it through updateView
 * from ApaPlugin's HostProperties, and reports connection status to the view site. init creates
 * the connection listener before the part control exists. getPartProperty lets the connection
 * extension answer part properties first. A preference listener is attached in the constructor and
 * detached in dispose, and it reacts only to the "stcViewSel" key.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.data.HostProperties;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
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

public class HostPropertiesView extends ViewPart {

	/**
	 * The id under which the workbench identifies this view.
	 */
	public static final String ID = "com.lanvovik.apa.HostPropertiesView";

	private Logger log = Logger.getLogger(this.getClass());

	HostProperties hostproperties;
	SimpleDateFormat hhmmss = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-ddHHmmssSS");

	private Table table;


	/**
	 * Only the "stcViewSel" key is acted on; the work is posted to the display thread with
	 * asyncExec, so it runs later rather than inside the change notification.
	 */
	private final IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if ( event.getKey().equals("stcViewSel") ){
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
					}
				});
			}
		}
	};

	/**
	 * The constructor.
	 */
	public HostPropertiesView() {
        // Registered on the instance node "com.lanvovik.apa". dispose removes it from the same
        // node, so the listener does not outlive the view.
        IEclipsePreferences  preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
        preferencesI.addPreferenceChangeListener(preferenceChangeListener);  
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);

		// A multi-select table with scroll bars, whole-row selection, visible headers and grid
		// lines.
		table = new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION); table.setHeaderVisible(true); table.setLinesVisible(true);
		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setWidth(85);
    	column.setToolTipText(Messages.getString("HostPropertiesView.PropertiesColumn.Tooltip.Property"));
		column.setText(Messages.getString("HostPropertiesView.PropertiesColumn.Property"));

		column = new TableColumn(table, SWT.LEFT);
		column.setWidth(175);
    	column.setToolTipText(Messages.getString("HostPropertiesView.PropertiesColumn.Tooltip.Value"));
		column.setText(Messages.getString("HostPropertiesView.PropertiesColumn.Value"));

		table.setRedraw(true);
		// Starts at column 1, so only the value column is packed to its contents; the property
		// column keeps its fixed width of 85.
		for ( int i = 1 ; i < table.getColumnCount() ; i++ ) table.getColumn(i).pack();

		// Rows are populated before the connection status is reported to the view site.
		updateView();
		ApaPlugin.getDefault().apaconnectionextension.setConnectionStatus(getViewSite());
		
	}
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// super.init runs first so the site is set before the connection listener is created.
		ApaPlugin.getDefault().apaconnectionextension.createConnectionListener();
	}
	
	@Override
	public String getPartProperty(String key) {
		String partkey = ApaPlugin.getDefault().apaconnectionextension.getConnectionPartKey(key);
		// Any non-empty key from the connection extension overrides the default part property.
		if ( partkey.length() > 0 ) return partkey;

		return super.getPartProperty(key);
	}

	public void setFocus() {
	}

	@Override
	public void dispose() {
		IEclipsePreferences  preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		preferencesI.removePreferenceChangeListener(preferenceChangeListener);        
	    super.dispose();
				
	}
	
	private void updateView(){
		// Drawing is suspended while all rows are cleared and rebuilt, which avoids flicker; it is
		// switched back on at the end even when no properties are available.
		table.setRedraw(false);
		table.removeAll();

		String logstr = "updateView: HostProperties Active Stc " + ApaPlugin.getDefault().activeStc;
		System.out.println("HostPropertiesView " + logstr);
		log.debug(logstr);
		hostproperties = ApaPlugin.getDefault().getHostProperties();
		// With no HostProperties the table is left empty.
		if ( hostproperties != null ){

			TableItem tableItem;

			// Each row pairs a localized label in column 0 with the host value in column 1.
			tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0,Messages.getString("HostPropertiesView.PropertiesText.SystemName"));
			tableItem.setText(1,hostproperties.sSystemName);

			tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0,Messages.getString("HostPropertiesView.PropertiesText.OSName"));
			tableItem.setText(1,hostproperties.sOSName);

			tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0,Messages.getString("HostPropertiesView.PropertiesText.OSVersion"));
			tableItem.setText(1,hostproperties.sOSVersion);

			tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0,Messages.getString("HostPropertiesView.PropertiesText.OSRelease"));
			tableItem.setText(1,hostproperties.sOSRelease);

			tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(0,Messages.getString("HostPropertiesView.PropertiesText.OSMod"));
			tableItem.setText(1,hostproperties.sOSMod);

		}

		table.setRedraw(true);
		// Packs the value column again so it fits the newly set values.
		for ( int i = 1 ; i < table.getColumnCount() ; i++ ) table.getColumn(i).pack();
	}
	
}
