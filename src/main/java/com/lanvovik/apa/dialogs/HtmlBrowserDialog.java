/*
 * Opens a resizable dialog with the given title that shows the page at the given URL in an
 * embedded SWT Browser. createDialogArea creates the browser and loads the URL. If the browser
 * widget cannot be created, the error is printed and the dialog closes itself once it has opened.
 * The button bar is left empty, so the user leaves the dialog through the shell's own trim.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.internal.Constants;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HtmlBrowserDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());
	Constants constants = new Constants();
		
	Shell shell; 
	Composite content;
	Composite content1;
	
	String shellTitle = "";
	String htmlUrl = "";
	

	public HtmlBrowserDialog(Shell parentShell, String shellTitle, String htmlUrl) {
		super(parentShell);
		shell = parentShell;
		this.shellTitle = shellTitle;
		this.htmlUrl = htmlUrl;
	}
	 
	protected void configureShell(Shell newShell) {
	      super.configureShell(newShell);
	      newShell.setText(shellTitle);
	}
   
    protected Control createDialogArea(Composite parent) {
        // Create the composite to hold the widgets
        content1 = new Composite(parent, SWT.NONE);

        // Create the desired layout
        GridLayout layout = new GridLayout(1, false);
        GridData gd = new GridData(SWT.FILL, 0, true, false, 1, 1);
        content1.setLayoutData(gd);
        content1.setLayout(layout);

		Browser browser = null;
		try {
			// new Browser throws SWTError when no browser engine is available on the platform.
			browser = new Browser(content1, SWT.NONE);
		} catch (SWTError ex) {
			System.out.println("Could not instantiate Browser: " + ex.getMessage());
			// The shell is still being built here, so it is closed once it is open.
			parent.getDisplay().asyncExec(new Runnable() {
				public void run() {
					close();
				}
			});
			return parent;
		}

		// Sets an initial size of 525 by 450 pixels before the page is loaded from htmlUrl.
		browser.setSize(525, 450);
  		browser.setUrl(htmlUrl);
  		
  		gd = new GridData(SWT.FILL, 0, true, false, 1, 1);
  		browser.setLayoutData(gd);
         
        return parent;
    }
    
   /**
    * Left empty, so no OK or Cancel buttons are created.
    */
   protected void createButtonsForButtonBar(Composite parent) {
	   // no buttons in this dialog
   }
	   
   /**
    * SHELL_TRIM gives the title bar, close box and resizable border that this button-less dialog
    * relies on.
    */
   public int getShellStyle() {
		return SWT.SHELL_TRIM | SWT.BORDER;
	}
  
   
}
