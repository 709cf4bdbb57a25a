/*
 * Supplies a JFace structured viewer with its rows by treating the viewer input itself as the
 * array of StepsModel rows, keeping no state of its own.
 */
package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.models.StepsModel;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class StepsContentProvider implements IStructuredContentProvider  {
    public StepsContentProvider() {

    }
	public Object[] getElements(Object inputElement) {
		// The input must be a StepsModel array; any other input type throws ClassCastException,
		// and a null input returns null.
		return (StepsModel[]) inputElement;
	}
	
    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

}
