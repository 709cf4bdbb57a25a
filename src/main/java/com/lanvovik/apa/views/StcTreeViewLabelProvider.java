/*
 * Supplies text, icons and styling for StcModel elements in the STC tree and in table columns. In
 * tree labels, the STC saved as "connectStc" gets a "(default)" suffix. Non-remote items are
 * grayed when the "apaSource" preference sorts at or after "remote". System-level nodes use the
 * workbench folder icon. All other nodes share one plugin icon, which this provider creates and
 * disposes.
 */
package com.lanvovik.apa.views;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.internal.Constants;
import com.lanvovik.apa.models.StcModel;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Label provider for the STC tree; marks the default STC.
 */
public class StcTreeViewLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider,
		DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	FontRegistry registry = new FontRegistry();
	/**
	 * Created once per provider, reused for every non-system element and disposed with it.
	 */
	Image workspace_obj = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", "icons/obj/workspace_obj.gif")
			.createImage(); 
	Constants constants = new Constants();


	public StcTreeViewLabelProvider() {
		super();

	}

	/**
	 * @see ITableLabelProvider#getColumnImage(Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image returnValue = null;

		switch (columnIndex) {
			case 0:
				// Any StcModel gets the folder icon in column 0; other element types get the file
				// icon, and every other column has no image.
				if (element instanceof StcModel) {
					returnValue = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
				} else {
					returnValue = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
				}
				break;
			default:
				break;
		}

		return returnValue;
	}

	/**
	 * @see ILabelProvider#getImage(Object)
	 */
	public Image getImage(Object element) {
		Image returnValue = null;

		// Assumes every element is an StcModel; any other type throws ClassCastException.
		StcModel stcitem = ((StcModel) element);

		// Shared workbench images belong to the workbench and are not disposed here, unlike
		// workspace_obj.
		if (stcitem.modellevel.equalsIgnoreCase(constants.SYSTEM)) {
			returnValue = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		} else {
			returnValue = workspace_obj;
		}
		return returnValue;
	}

	/**
	 * @see ITableLabelProvider#getColumnText(Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		String returnValue = null;

		String stcid = ((StcModel) element).stcid;

		// Column 0 is the id, column 1 the job name and column 2 the sysplex name; any other index
		// yields null.
		switch (columnIndex) {
			case 0:
				returnValue = stcid; 
				break;
			case 1:
				returnValue = ((StcModel) element).jobname; 
				break;
			case 2:
				returnValue = ((StcModel) element).spxgname; 
				break;
		}

		return returnValue;
	}

	/**
	 * @see ITableFontProvider#getFont(Object, int)
	 */
	public Font getFont(Object element, int columnIndex) {
		Font returnValue = null;

		return returnValue;
	}

	@Override
	public String getText(Object element) {
		// Derived from the styled text, so plain and styled labels show the same string, including
		// the default suffix.
		return getStyledText(element).toString();
	}

	@Override
	public StyledString getStyledText(Object element) {
		StyledString styledString = new StyledString();

		StcModel stcitem = ((StcModel) element);

		if (stcitem.isRemoteStc) {
			styledString.append(((StcModel) element).stcid);
		}
		else if (ApaPlugin.getDefault().getPreferenceStore().getString("apaSource").compareToIgnoreCase("remote") >= 0) {
			styledString.append(((StcModel) element).stcid, style); 
		} else {
			styledString.append(((StcModel) element).stcid); 
		}
		// Compared without case against the saved default STC id.
		if (stcitem.stcid.equalsIgnoreCase(ApaPlugin.getDefault().getPreferenceStore().getString("connectStc"))) {
			styledString.append(" (default)", StyledString.COUNTER_STYLER); 
		}

		return styledString;
	}

	StyledString.Styler style = new StyledString.Styler() {  
		public void applyStyles(TextStyle textStyle) {

			// Display.getCurrent() is only non-null on the UI thread, so this relies on styles
			// being applied during painting.
			textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);

		}
	};

	/**
	 * @see ITableColorProvider#getBackground(Object, int)
	 */
	public Color getBackground(Object element, int columnIndex) {
		Color returnValue = null;

		return returnValue;
	}

	/**
	 * @see ITableColorProvider#getForeground(Object, int)
	 */
	public Color getForeground(Object element, int columnIndex) {
		Color returnValue = null;

		return returnValue;
	}

	@Override
	public void dispose() {
		// Only the image this provider created is disposed; shared images are left to the
		// workbench.
		workspace_obj.dispose();
		super.dispose();
	}

}
