/*
 * Supplies a JFace table viewer with its rows: the viewer's input must itself be a LibsModel
 * array, which is returned unchanged as the element list.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.LibsModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provide LIBS details for the LIBSTable
  */
public class LibsContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		// Any other input type throws ClassCastException here.
		return (LibsModel[]) inputElement;
	}
	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

}
