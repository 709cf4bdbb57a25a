package com.lanvovik.apa;

import com.lanvovik.apa.connection.ApaConnect;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// dialogs show a help button that opens their context help (GTK gives F1 only as Ctrl+F1)
		TrayDialog.setDialogHelpAvailable(true);
		ApaPlugin.getDefault().loadReportsDoc();
	}

	/**
	 * The program starts in local mode, from the replies the last connection saved.
	 */
	public void postStartup() {
		ApaConnect apaconnect = new ApaConnect();
		apaconnect.setConnectLocal();
		apaconnect.connectApa();
	}

	/**
	 * The program uses the workspace (job rules, its location), so it saves it itself.
	 */
	public void postShutdown() {
		try {
			ResourcesPlugin.getWorkspace().save(true, new NullProgressMonitor());
		} catch (CoreException e) {
			ApaPlugin.getDefault().getLog().log(e.getStatus());
		}
	}
}
