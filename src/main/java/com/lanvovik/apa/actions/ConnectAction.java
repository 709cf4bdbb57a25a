/*
 * Workbench-window action that starts a remote connection and keeps its enabled state in step with
 * the apaConnected and obsLoaded preference flags. The run method does two jobs: when the senabled
 * marker has been set by selectionChanged or by the preference listener, run only refreshes
 * enablement, while an unmarked call acts as a click and connects. init resets apaConnected to
 * false and registers the listener, and dispose removes it.
 */
package com.lanvovik.apa.actions;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.connection.ApaConnect;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ConnectAction implements IWorkbenchWindowActionDelegate {
	private Shell shell;
	private ApaConnect apaconnect = new ApaConnect();
	private String senabled="";
	private IAction thisaction;
	private boolean frominit;
	
	public ConnectAction() {
		
	}
	
	@Override
	public void dispose() {
		new InstanceScope().getNode("com.lanvovik.apa").removePreferenceChangeListener(preferenceChangeListener);
	}

	@Override
	public void init(IWorkbenchWindow window) {
		IEclipsePreferences preferencesI = new InstanceScope().getNode("com.lanvovik.apa");
		ApaPlugin.getDefault().getPreferenceStore().setValue("apaConnected",false);
		preferencesI.addPreferenceChangeListener(preferenceChangeListener);
		frominit=true;
	}

	@Override
	public void run(IAction action) {
		
		// The first call after init only disables the action and clears the flag, as does any call
		// while obsLoaded is false.
		if((frominit) |
		   (!ApaPlugin.getDefault().getPreferenceStore().getBoolean("obsLoaded"))) {
			action.setEnabled(false);
			frominit=false;
		} else {
			if(!ApaPlugin.getDefault().getPreferenceStore().getBoolean("apaConnected")) {
				// A non-empty marker means a refresh rather than a click, so the action is enabled
				// without connecting.
				if (senabled.length()>0) {
					action.setEnabled(true);
				} else {
					action.setEnabled(false);
					runConnectApa();
				}
			} else {
				action.setEnabled(false);
			}
		}
		// Clearing the marker makes the next unmarked call count as a click, and the action is
		// stored so the listener can re-run it.
		senabled = "";
		thisaction = action;

	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		senabled = "true";
		run(action);
	}

	// This listens for any change to preferences
	private final IPreferenceChangeListener preferenceChangeListener = new IPreferenceChangeListener() {
		@Override
		public void preferenceChange(PreferenceChangeEvent event) {
			// Any change under this node triggers a refresh; the apaConnected key only adds a
			// console line.
			if(event.getKey().equals("apaConnected")) {
				System.out.println("in Connect ACTION APA prop change");
			}
			senabled = "true";
			run(thisaction); 
		}
	};
	
	public void runConnectApa() {
		ApaPlugin.getDefault().getPreferenceStore().setValue("apaSource","remote");
		apaconnect.connectApa();
	}
}
