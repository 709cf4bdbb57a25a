/*
 * Renders each CicsTranModel row of a two-column JFace table. Column 0 shows the item text with a
 * stop-light icon, red when the entry is marked invalid and transparent otherwise. Column 1 shows
 * the CICSTRAN value. Both icons are loaded from the plugin when the provider is built and are
 * released in dispose, so the provider must not be used after it is disposed.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.CicsTranModel;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Format a row for the CicsTran Table
  */

public class CicsTranLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider {

	/**
	 * Each provider instance creates its own pair of Image handles at construction, and dispose
	 * below must release them.
	 */
	Image imgstoplighttransparent = 
	     AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = 
	     AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightRed.gif").createImage();
	
	public CicsTranLabelProvider() {
		super();
	}

	/**
	 * Null fonts and colors here and below let the table use its defaults for every cell.
	 */
	public Font getFont(Object element, int columnIndex) {
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		
		switch (columnIndex) {
		case 0:
			// Only column 0 gets an icon; the cast assumes every element is a CicsTranModel.
			if (!((CicsTranModel)element).cicstranValid) {
			return imgstoplightred;
			} else {
			return imgstoplighttransparent;
			}
		default:
			return null;
		}
		
	}

	/**
	 * Columns past 1 get null text.
	 */
	public String getColumnText(Object element, int columnIndex) {
		switch (columnIndex) {
		case 0:
			return ((CicsTranModel) element).getItem();			
		case 1:
			return ((CicsTranModel) element).getCicstran();			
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

	// The images belong to this provider, so they go when its viewer disposes it.
	public void dispose() {
		imgstoplighttransparent.dispose();
		imgstoplightred.dispose();
		super.dispose();
	}
}
