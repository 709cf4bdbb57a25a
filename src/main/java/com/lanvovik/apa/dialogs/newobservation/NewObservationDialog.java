package com.lanvovik.apa.dialogs.newobservation;

import com.lanvovik.apa.data.ObservationDetail;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The observation request form for NEW, TNEW, MODIFY, TMODIFY, TRIGMODIFY and TRIGGER.
 */
public class NewObservationDialog extends TrayDialog {

	Shell shell;
	String reqaction;
	String apaRequest;
	ObservationDetail obsdetail;

	public NewObservationDialog(Shell parentShell, String reqaction, String apaRequest, ObservationDetail obsdetail) {
		super(parentShell);
		this.shell = parentShell;
		this.reqaction = reqaction;
		this.apaRequest = apaRequest;
		this.obsdetail = obsdetail;
	}
}
