/*
 * Shows a modal notice after an export to a data set has finished, giving the request number and
 * the name of the exported data set. The constructor formats the request number once. That text is
 * used in the shell title and in place of the #reqnum token in the label. The dialog area places
 * an information icon beside a two-row block: the label above, and a read-only field with the data
 * set name below. Its only button is an OK button, placed inside the dialog area rather than
 * JFace's own button bar, which closes the dialog with Window.OK.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.connection.ApaConnect;
import com.lanvovik.apa.internal.Constants;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/*	dialog called when the export to a data set has been completed.
	Displays the name of the exported data set.
 */

public class ExportObservationDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());
	Constants constants = new Constants();
	ApaConnect apaconnect = new ApaConnect();
		
	Shell shell; 
	Composite content;
	Composite content1;
	
	int reqnum;
	String sreqnum;
	String errmsg = "";	
	String exportedDsn = "";
	String dsname = "";
	String dsnDescription = "";
	Image image0;
	
	public ExportObservationDialog(Shell parentShell, int reqnum, String exportedDsn) {
		super(parentShell);
		shell = parentShell;
		// The formatted text is reused for both the shell title and the label, so both show the
		// same form of the request number.
		this.sreqnum = constants.decfmt2.format(reqnum);
		this.exportedDsn = exportedDsn;

	}
	 
	protected void configureShell(Shell newShell) {
	      super.configureShell(newShell);
	      newShell.setText(Messages.getString("ExportObservationDialog.ShellTitle") + sreqnum);
	      // The icon is loaded from the com.lanvovik.apa plug-in bundle and disposed with the shell.
	      final Image icon = AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa", 
					"icons/etool16/export_wiz.gif").createImage();
	      newShell.setImage(icon);
	      newShell.addDisposeListener(new DisposeListener() {
	    	  public void widgetDisposed(DisposeEvent e) {
	    		  icon.dispose();
	    	  }
	      });
	}
   
    protected Control createDialogArea(Composite parent) {
        // Create the composite to hold the widgets
        content1 = new Composite(parent, SWT.NONE);

        // Create the desired layout
        GridLayout layout1 = new GridLayout(1, false);
        content1.setLayout(layout1);

        GridData gd3 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        content1.setLayoutData(gd3);

        Composite exportContent = new Composite(content1, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        exportContent.setLayout(layout);
  	    gd3 = new GridData(SWT.FILL, SWT.TOP, false, false);
        exportContent.setLayoutData(gd3);

        Label infoLabel = new Label(exportContent, SWT.WRAP);
        final Display display = shell.getDisplay ();
		// When this runs on the UI thread, syncExec runs the block at once, so image0 is set
		// before the label uses it. The image is a system image owned by the display, so it is not
		// disposed with the shell.
		Display.getDefault().syncExec(new Runnable() {
		    public void run() {
		    	image0 = display.getSystemImage (SWT.ICON_INFORMATION);
	    }});

        
        infoLabel.setImage(image0);
        // A vertical span of two keeps the icon in column one beside both the label and the data
        // set name.
        GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2);
        infoLabel.setLayoutData(gd2);
        
        Label exportLabel = new Label(exportContent,SWT.WRAP);
        String exporttext = Messages.getString("ExportObservationDialog.Label.ExportDsn");
        // Every occurrence of the #reqnum token in the message text becomes the formatted request
        // number.
        exporttext = exporttext.replace("#reqnum", sreqnum);
        exportLabel.setText(exporttext); 
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd.horizontalIndent = 5;
        exportLabel.setLayoutData(gd);
        
        // A read-only Text rather than a Label, so the user can select and copy the data set name.
        Text exportDsnText = new Text(exportContent,SWT.NONE);
        exportDsnText.setText(exportedDsn);
        exportDsnText.setEditable(false);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        exportDsnText.setLayoutData(gd);
         
        return parent;
    }
    
   protected void createButtonsForButtonBar(Composite parent) {
       // Create the composite to hold the widgets
       Composite client = new Composite(content1, SWT.NONE);
	   // Create the desired layout
	   GridLayout layout = new GridLayout(2, false);
	   GridData gd = new GridData(SWT.RIGHT, 0, true, false, 1, 1);
	   client.setLayoutData(gd);
	   client.setLayout(layout);
	   
       createButton(client, IDialogConstants.OK_ID, Messages.getString("ExportObservationDialog.Button.Text.Ok"), false);  
   }
	   
	public void okPressed() {
    	  setReturnCode(Window.OK);
    	  close();
	}
    
    private void showMessage(String msgtype, String title, String message) { 
		 if (msgtype.equalsIgnoreCase("error")) {
		  MessageDialog.openError(shell, title, message);
		 }
		 else {
		  MessageDialog.openInformation(shell, title, message);
		 }
	}
    
    /**
     * SYSTEM_MODAL asks the platform to block input to other windows until the notice is closed,
     * where the platform supports it.
     */
    public int getShellStyle() {
        return SWT.SHELL_TRIM | SWT.BORDER | SWT.SYSTEM_MODAL;
	}
   
}
