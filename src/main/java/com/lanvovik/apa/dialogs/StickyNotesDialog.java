/*
 * Shows one multi-line text box holding a notes file, and loads it as UTF-8 when the file exists.
 * The public fields must be set before open. configureShell uses rpttitle for the title, and
 * createDialogArea and createButtonsForButtonBar find the file from notesPath and rptid. Save
 * creates the folder and writes the text back. Delete removes the file and closes the dialog with
 * OK; when the confirmNotesDelete preference is set, it asks first.
 */
package com.lanvovik.apa.dialogs;

import com.lanvovik.apa.ApaPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the sticky notes of an observation or a report: the text file
 * notesPath + rptid + "-stickyNotes.txt". Save writes it, Delete removes it (after a confirmation
 * when the preference confirmNotesDelete is set).
 */
public class StickyNotesDialog extends Dialog {

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Lies past the standard client id, so buttonPressed can tell Delete apart from OK and Cancel.
	 */
	static final int DELETE_ID = IDialogConstants.CLIENT_ID + 1;

	// the folder of the notes file, ending with a separator
	public String notesPath = "";
	// shown in the title
	public String rpttitle = "";
	// the file name's prefix: a reqnum or a report id
	public String rptid = "";

	private Text notesText;

	public StickyNotesDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("StickyNotesDialog.ShellTitle") + rpttitle);
	}

	protected boolean isResizable() {
		return true;
	}

	/**
	 * The parts are joined without a separator, so notesPath must already end with one; e.g.
	 * notesPath "C:/notes/" and rptid "1234" give C:/notes/1234-stickyNotes.txt.
	 */
	private File getNotesFile() {
		return new File(notesPath + rptid + "-stickyNotes.txt");
	}

	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		notesText = new Text(content, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 400;
		gd.heightHint = 200;
		notesText.setLayoutData(gd);
		// A missing file leaves the box empty. A read failure is written to stdout and to the log,
		// and the dialog still opens with an empty box.
		if (getNotesFile().exists()) {
			try {
				notesText.setText(new String(Files.readAllBytes(getNotesFile().toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				String logstr = "createDialogArea: reading " + getNotesFile() + " " + e;
				System.out.println("StickyNotesDialog - " + logstr);
				log.error(logstr);
			}
		}
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("StickyNotesDialog.Button.Text.Save"), true);
		// Delete is enabled only if the file exists when the buttons are built.
		createButton(parent, DELETE_ID, Messages.getString("StickyNotesDialog.Button.Text.Delete"), false)
				.setEnabled(getNotesFile().exists());
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("StickyNotesDialog.Button.Text.Cancel"), false);
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == DELETE_ID) {
			// With the preference off, the || stops before any confirmation is asked. With it on,
			// answering Cancel leaves the dialog open and the file in place.
			if (!ApaPlugin.getDefault().getPreferenceStore().getBoolean("confirmNotesDelete")
					|| MessageDialog.openConfirm(getShell(), Messages.getString("StickyNotesDialog.ConfirmDialog.ConfirmTitle.Delete"),
							Messages.getString("StickyNotesDialog.ConfirmDialog.ConfirmMessage.Delete") + rpttitle + " ?")) {
				getNotesFile().delete();
				// Closes with the same return code as a save, so the caller handles both alike.
				setReturnCode(OK);
				close();
			}
			return;
		}
		super.buttonPressed(buttonId);
	}

	protected void okPressed() {
		try {
			// Creates the whole folder chain so the write works for a new notesPath. The result of
			// mkdirs is not checked; if the folder can't be made, the write fails and the catch
			// below reports it.
			new File(notesPath).mkdirs();
			Files.write(getNotesFile().toPath(), notesText.getText().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			String logstr = "okPressed: writing " + getNotesFile() + " " + e;
			System.out.println("StickyNotesDialog - " + logstr);
			log.error(logstr);
			MessageDialog.openError(getShell(), Messages.getString("StickyNotesDialog.ShellTitle") + rpttitle,
					Messages.getString("StickyNotesDialog.ErrorMessage.Write") + e.getMessage());
			// Returning before super.okPressed keeps the dialog open, so the typed text is not
			// lost.
			return;
		}
		super.okPressed();
	}
}
