/*
 * Starts the workbench on a new display and turns its result into the application's exit code,
 * disposing the display however the run ends; stop closes a running workbench from the UI thread.
 */
package com.lanvovik.apa;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application (com.lanvovik.apa.application): runs the workbench.
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// A workbench that asked to restart gives EXIT_RESTART, so the launcher starts the
			// application again; any other code gives EXIT_OK.
			return rc == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// Closing must run on the UI thread, so it is posted synchronously and skipped once the
		// display is disposed.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
