package com.lanvovik.apa.views;

import com.lanvovik.apa.models.StcModel;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The STC tree: the input is the invisible root, whose child is the system node with the STCs
 * under it.
 */
public class StcTreeViewContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof StcModel) {
			return ((StcModel) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	public Object getParent(Object element) {
		return ((StcModel) element).parent;
	}

	public boolean hasChildren(Object element) {
		return ((StcModel) element).getChildren().size() > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
