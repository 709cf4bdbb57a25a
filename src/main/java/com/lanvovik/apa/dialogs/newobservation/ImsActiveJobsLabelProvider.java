/*
 * Maps each ImsActiveJobsItem to the text of an eleven-column table, with no icons and default
 * colors. Columns 0 to 10 show, in order, the check item, job name, type, id, step name, proc
 * step, ASID, system, IMS id, CPU and SIO values. It creates no images, so its dispose has nothing
 * to release.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.ImsActiveJobsItem;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * Provide details for a TableViewer Line
  */
public class ImsActiveJobsLabelProvider extends LabelProvider 
						    implements ITableLabelProvider, ITableColorProvider {

	public ImsActiveJobsLabelProvider() {
	}
	public void dispose() {
		
	}

	/**
	 * No column shows an image.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		// The cast runs before the column check, so a non-ImsActiveJobsItem element fails even for
		// an out-of-range column.
		ImsActiveJobsItem jobitem= (ImsActiveJobsItem) element;
		switch ( columnIndex ) {
		case 0:
			return jobitem.getCheckitem();
		case 1:
			return jobitem.getJobname();
		case 2:
			return jobitem.getJobtype();
		case 3:
			return jobitem.getJobid();
		case 4:
			return jobitem.getStepname();
		case 5:
			return jobitem.getProcstep();
		case 6:
			return jobitem.getAsidx();
		case 7:
			return jobitem.getSystem();
		case 8:
			return jobitem.getImsId();
		case 9:
			return jobitem.getCpu();
		case 10:
			return jobitem.getSio();			
		// Columns past 10 get null text.
		default:
			return null;
		}
		
	}
	
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

}
