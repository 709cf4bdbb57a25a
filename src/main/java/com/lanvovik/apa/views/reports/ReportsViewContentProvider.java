package com.lanvovik.apa.views.reports;

import com.lanvovik.apa.models.ReportsModel;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The report tree: the input is the invisible root (or null for an empty tree), its children the
 * categories with their reports.
 */
public class ReportsViewContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ReportsModel) {
			return ((ReportsModel) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		return ((ReportsModel) element).parent;
	}

	public boolean hasChildren(Object element) {
		return ((ReportsModel) element).getChildren().size() > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
