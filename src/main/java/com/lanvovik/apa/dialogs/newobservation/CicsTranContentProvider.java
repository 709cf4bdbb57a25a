/*
 * Supplies a JFace table viewer with its rows: the viewer's input must itself be a CicsTranModel
 * array, which is handed back unchanged as the element list.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.CicsTranModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provide CICSTRAN details for the CICSTRAN Table
  */
public class CicsTranContentProvider implements IStructuredContentProvider {

	/**
	 * Any other input type throws ClassCastException here, and a null input returns null.
	 */
	public Object[] getElements(Object inputElement) {
		return (CicsTranModel[]) inputElement;
	}
	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
