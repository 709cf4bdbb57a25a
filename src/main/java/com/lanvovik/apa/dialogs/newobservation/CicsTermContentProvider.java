/*
 * Supplies a JFace table viewer with its rows: the viewer's input must itself be a CicsTermModel
 * array, which is handed back unchanged as the element list.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.CicsTermModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provide CICSTERM details for the CICSTERM Table
  */
public class CicsTermContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		// Any other input type throws ClassCastException here, and a null input returns null.
		return (CicsTermModel[]) inputElement;
	}
	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
