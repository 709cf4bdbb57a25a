/*
 * Gives each ReportsModel row the text "reportid - reportname", a sticky-note icon when the model
 * has sticky notes, and an alternating green background. The icon image is created once with the
 * provider and disposed with it.
 */
package com.lanvovik.apa.views.reports;

import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.internal.Utilities;
import com.lanvovik.apa.models.ReportsModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ReportsViewLabelProvider extends LabelProvider implements
ITableLabelProvider, ITableFontProvider, ITableColorProvider {

	FontRegistry registry = new FontRegistry();
	Constants constants = new Constants();
	Utilities utilities = new Utilities();

	/**
	 * Counts calls for column 0. Its parity picks the background, and since it is never reset, the
	 * stripes follow the order in which rows are asked for.
	 */
	int rowcount = 0;

	/**
	 * Created once and returned for every row with sticky notes; disposed with the provider.
	 */
	Image imgStickyNotes = AbstractUIPlugin
	.imageDescriptorFromPlugin(
	"com.lanvovik.apa", "icons/stickyNote14x14.gif").createImage();
	
	/**
	 * Every column of a row with sticky notes gets the same shared image.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (((ReportsModel) element).stickyNotes){
			return imgStickyNotes;
		}else{
		return null;
		}
	}

	public String getColumnText(Object element, int columnIndex) {
		return ((ReportsModel) element).reportid
		+ " - "
		+ ((ReportsModel) element).reportname;
	}

	public Font getFont(Object element, int index) {
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		if (columnIndex==0) rowcount++;

	//Alternate the row background colour
	if (rowcount % 2 == 0){
		return constants.COLOR_ALT_ROW_GREEN;
	}else{
		return null;}
	}

	public Color getForeground(Object element, int columnIndex) {
			return null;
	}

	@Override
	public void dispose() {
		// The image was created by this provider, so it must be released here, before the
		// superclass dispose.
		imgStickyNotes.dispose();
		super.dispose();
	}
}
