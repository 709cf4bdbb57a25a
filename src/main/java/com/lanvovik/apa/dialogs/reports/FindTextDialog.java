/*
 * Builds a Find dialog for either a ReportTextView or a ReportDetailDialog, depending on which
 * constructor is used. It has a search field, Find Next, Match case, an Up/Down direction group
 * and Cancel, all placed straight into the dialog area's grid, which is switched to three columns,
 * while the standard button bar is left empty. Find Next neither searches nor closes: it stores
 * the text under the "findText" preference key and sets the return code to YES_ID. The direction
 * is kept in finddir as "up" or "down", and findText and caseCheck are public for the owner to
 * read.
 */
package com.lanvovik.apa.dialogs.reports;

import com.lanvovik.apa.ApaPlugin;
import com.lanvovik.apa.views.reports.ReportTextView;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FindTextDialog extends Dialog { 
	Composite content;
	Shell shell;
	public Text findText;
	public Button caseCheck,upRadio,downRadio;
	Button nextButton;

	/**
	 * Exactly one of rtv and rdd is set, depending on the constructor used; the other stays null.
	 */
	public ReportTextView rtv;
	public ReportDetailDialog rdd = null;
	
	/**
	 * The Up and Down radio listeners switch this between "up" and "down".
	 */
	public String finddir = "down";
	
	boolean initialSetup = false;
	
	public FindTextDialog(Shell parentShell,ReportTextView rtv) {
		super(parentShell);
		shell = parentShell;
		this.rtv = rtv;
	}

	public FindTextDialog(Shell parentShell,ReportDetailDialog rdd) {
		super(parentShell);
		shell = parentShell;
		this.rdd = rdd;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("FindTextDialog.ShellTitle"));
	}
	
	protected Control createDialogArea(Composite parent) {
		// The dialog's own area composite is used directly instead of a child, and the cast relies
		// on it having a GridLayout; setting three columns shapes every row added below.
		content = parent;


		((GridLayout)content.getLayout()).numColumns = 3;
		GridData gd2 = new GridData(SWT.BEGINNING,SWT.CENTER,true,false);
		gd2.widthHint=380;
		content.setLayoutData(gd2);

		// This blank row spans all three columns; the next row holds the label, the search field
		// and Find Next.
		Label spacer = new Label(content,SWT.NONE);
		spacer.setText("");
		gd2 = new GridData(SWT.BEGINNING,SWT.CENTER,false,false,3,1);
		spacer.setLayoutData(gd2);
		
		Label findLabel = new Label(content,SWT.NONE);
		findLabel.setText(Messages.getString("FindTextDialog.Label.Text.FindWhat"));
		GridData gd = new GridData(SWT.BEGINNING,SWT.CENTER,false,false);
		gd.horizontalIndent = 10;
		findLabel.setLayoutData(gd);
		
	    findText = new Text(content,SWT.BORDER);
		findText.setText("");
        gd = new GridData(SWT.BEGINNING,SWT.CENTER,false,false);
        gd.widthHint = 160;
		findText.setLayoutData(gd);
		findText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}
			public void keyReleased(KeyEvent e) {
				// Once the field has text, Enter triggers Find Next; while it is empty, the
				// default button is left as it was.
				if (!findText.getText().isEmpty())
					content.getShell().setDefaultButton(nextButton);
			}
		});
		
		nextButton = new Button(content,SWT.PUSH);
		nextButton.setText(Messages.getString("FindTextDialog.Button.Text.FindNext"));
		gd = new GridData(SWT.BEGINNING,SWT.TOP,true,false,1,1);
		gd.minimumWidth = 75;
		nextButton.setLayoutData(gd);
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IPreferenceStore preferenceStore = ApaPlugin.getDefault().getPreferenceStore();
		    	// The search text is passed on through the preference store rather than a return
		    	// value, so reading the "findText" key gives the last text searched for.
		    	preferenceStore.setValue("findText", findText.getText());
				// Setting YES_ID does not close the dialog, so Find Next can be pressed again and
				// again.
				setReturnCode(IDialogConstants.YES_ID);
			}
		});

		Label spacer2 = new Label(content,SWT.NONE);
		spacer2.setText("");
		gd2 = new GridData(SWT.BEGINNING,SWT.CENTER,false,false,3,1);
		gd2.heightHint = 5;
		spacer2.setLayoutData(gd2);
		
        // Match case check box
        caseCheck = new Button(content, SWT.CHECK);
        caseCheck.setText(Messages.getString("FindTextDialog.Button.Text.MatchCase"));
        gd = new GridData(SWT.BEGINNING, SWT.BOTTOM,false,false);
		gd.horizontalIndent = 10;
		gd.heightHint = 30;
        caseCheck.setLayoutData(gd);

		Composite g1 = new Group(content,SWT.NONE);
		((Group)g1).setText(Messages.getString("FindTextDialog.Group.Text.Direction"));
		gd = new GridData(SWT.CENTER,SWT.CENTER,false,false);
		g1.setLayoutData(gd);
		g1.setLayout(new GridLayout(2,false));
	    Button upRadio = new Button(g1,SWT.RADIO);
	    upRadio.setText(Messages.getString("FindTextDialog.Button.Text.Up"));
		gd = new GridData(SWT.CENTER,SWT.CENTER,false,false);
		upRadio.setLayoutData(gd);
		upRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				finddir = "up";
			}
		});
	    Button downRadio = new Button(g1,SWT.RADIO);
	    downRadio.setText(Messages.getString("FindTextDialog.Button.Text.Down"));
	    // Down starts selected, matching the initial "down" in finddir.
	    downRadio.setSelection(true);
		gd = new GridData(SWT.CENTER,SWT.CENTER,false,false);
		downRadio.setLayoutData(gd);
		downRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				finddir = "down";
			}
		});

		Button cancelButton = new Button(content, SWT.PUSH);
		cancelButton.setText(Messages.getString("FindTextDialog.Button.Text.Cancel"));
		gd = new GridData(SWT.BEGINNING,SWT.TOP,true,false,1,1);
		gd.minimumWidth = 75;
		cancelButton.setLayoutData(gd);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setReturnCode(IDialogConstants.CANCEL_ID);
				// Cancel is the only control here that closes the dialog, with CANCEL_ID.
				close();
			}
		});

		return parent;
	}
	
	/**
	 * Left empty so no standard OK/Cancel bar is added; Find Next and Cancel in the dialog area
	 * take its place.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
    }
	
	
	private void showMessage(String title,String message) {
		MessageDialog.openInformation(shell,title,message);
	}

	// Override to include maximize button on dialog box
	public int getShellStyle() { 
		  // Same style as the email dialog: resizable, with minimize and maximize buttons, and
		  // system modal.
		  return SWT.DIALOG_TRIM|SWT.MIN|SWT.MAX|SWT.RESIZE|SWT.SYSTEM_MODAL;
	}
	
}
