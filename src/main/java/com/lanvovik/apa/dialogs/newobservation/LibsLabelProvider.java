/*
 * Renders each LibsModel row of a two-column library table. Column 0 shows the model's toString
 * text with a stop-light icon: transparent for a valid row, and yellow or red for an invalid one
 * depending on its libLight value. Column 1 shows the newLibs field. The three icons are created
 * with the provider and released in dispose.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.LibsModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Provide details for a LIBS New Versions Table Line
  */

public class LibsLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider {

	FontRegistry registry = new FontRegistry();
	
	Image imgstoplighttransparent = 
	     AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = 
	     AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightRed.gif").createImage();
	Image imgstoplightyellow = 
	     AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightYellow.gif").createImage();
	/**
	 * Public, so a caller may change which libLight value shows yellow; 2 by default.
	 */
	public  Integer yellowLight = 2;
	public  Integer redLight = 9;
	

	public Font getFont(Object element, int columnIndex) {
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		
		switch (columnIndex) {
		case 0:
			if (!((LibsModel)element).isValid) {
			   // An invalid row whose libLight equals yellowLight gets yellow; for example
			   // libLight 2 gives yellow, while 9 or any other value falls through to red.
			   if ( ((LibsModel) element).libLight == yellowLight ) {
			       return  imgstoplightyellow;
			   } else {
			       return  imgstoplightred;
			   }
			} else {
			   // Valid rows still get an icon, the transparent one.
			   return imgstoplighttransparent;
			}
		default:
			return null;
		}
		
	}

	public String getColumnText(Object element, int columnIndex) {
		 switch (columnIndex) {			
    	    case 0:
    		// Column 0 text comes from the model's toString, column 1 from its newLibs field;
    		// other columns get null.
    		return element.toString();			
    	    case 1:
    		return ((LibsModel) element).newLibs;		
    		default:
    		return null;
		   }
		}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Returns null for every cell, so the default foreground is used.
	 */
	public Color getForeground(Object element, int columnIndex) {
		    int mod= ((LibsModel) element).counter % 2;
		return null;
	}

	// The images belong to this provider, so they go when its viewer disposes it.
	public void dispose() {
		imgstoplighttransparent.dispose();
		imgstoplightred.dispose();
		imgstoplightyellow.dispose();
		super.dispose();
	}
}
