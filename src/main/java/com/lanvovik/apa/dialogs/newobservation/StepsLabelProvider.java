/*
 * Renders StepsModel rows in a table viewer, one column per field. Column 0 shows a red stop-light
 * image for steps whose stepValid is false and a transparent one otherwise, next to the item text.
 * Columns 1 to 4 show the step number, program, step name and procedure step. Both images are
 * built once when the provider is constructed and freed in dispose, and the font and colour hooks
 * return null so the table's defaults apply.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.StepsModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class StepsLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider {
	
	FontRegistry registry = new FontRegistry();

	/**
	 * Both images are created eagerly from the plug-in's image files when the provider is
	 * constructed, so each provider instance owns its own pair.
	 */
	Image imgstoplighttransparent = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightTransparent.gif").createImage();
	Image imgstoplightred = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "images/stopLightRed.gif").createImage();


	public Image getColumnImage(Object element, int columnIndex) {
		Image img = null;
		switch (columnIndex) {
			case 0:
				// Only column 0 carries an image; every other column gets null from the default
				// branch.
				if (!((StepsModel)element).stepValid)
					img = imgstoplightred;
				else
					img = imgstoplighttransparent;
				break;
			default:
				break;
		}
		
		return img;
	}

	public String getColumnText(Object element, int columnIndex) {
		// Column indexes past 4 fall through to default and get null text.
		String text = null;
		
		switch (columnIndex) {
			case 0:
				text = ((StepsModel)element).item;
				break;
			case 1:
				text = ((StepsModel)element).stepno;
				break;
			case 2:// program type
				text = ((StepsModel)element).program;
				break;
			case 3:// step name
				text = ((StepsModel)element).stepname;
				break;
			case 4:// procedure step
				text = ((StepsModel)element).procstep;
				break;

            default:
				break;
		}// end switch

		return text;
	}

	public Font getFont(Object element, int columnIndex) {
		// Returning null from these three hooks leaves every cell in the table's default font and
		// colours.
		return null;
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
		// The base LabelProvider cleanup still runs after the two images are freed.
		super.dispose();
	}

}//end class
