/*
 * Edits one entry of a comma-separated id=value option string. The caller sets the static doc and
 * the public fields before open(), since configureShell and createDialogArea read them.
 * createDialogArea looks up the values the XML offers for optid under the report rptid and shows
 * them as a read-only combo of labels, or as a free text field when there are none. buttonPressed
 * then writes the chosen value back into options and records the entry after it, which the caller
 * reads together with the return code.
 */
package com.lanvovik.apa.dialogs.reports;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Edits one option of a report's option string options ("id=val,..."): the values its reportOption
 * in doc offers, or a free value when it offers none. OK (0) returns the changed options, Cancel (1)
 * drops them, Next Option returns the changed options with nextoptid/nextoptval, the option after
 * optid.
 */
public class OptionEditorDialog extends Dialog {

	public static Document doc;
	public String rptid = "";
	public String optid = "";
	public String optval = "";
	public String options = "";
	public String optionslabels = "";
	public String nextoptid = "";
	public String nextoptval = "";

	/**
	 * Parallel to the combo's labels: combo item i stands for values.get(i).
	 */
	private List<String> values = new ArrayList<String>();
	private Combo valueCombo;
	private Text valueText;

	public OptionEditorDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("OptionEditorDialog.ShellTitle") + rptid);
	}

	protected Control createDialogArea(Composite parent) {
		Composite content = (Composite) super.createDialogArea(parent);
		((GridLayout) content.getLayout()).numColumns = 2;
		new Label(content, SWT.NONE).setText(Messages.getString("OptionEditorDialog.Label.Option"));
		new Label(content, SWT.NONE).setText(label(optionslabels, optid));
		new Label(content, SWT.NONE).setText(Messages.getString("OptionEditorDialog.Label.Value"));
		List<String> labels = new ArrayList<String>();
		NodeList reports = doc.getElementsByTagName("report");
		for (int i = 0; i < reports.getLength(); i++) {
			Element report = (Element) reports.item(i);
			if (report.getAttribute("id").equals(rptid)) {
				NodeList reportOptions = report.getElementsByTagName("reportOption");
				for (int j = 0; j < reportOptions.getLength(); j++) {
					Element reportOption = (Element) reportOptions.item(j);
					if (reportOption.getAttribute("value").equals(optid)) {
						NodeList optionValues = reportOption.getElementsByTagName("optionValue");
						for (int k = 0; k < optionValues.getLength(); k++) {
							values.add(((Element) optionValues.item(k)).getAttribute("value"));
							labels.add(((Element) optionValues.item(k)).getAttribute("label"));
						}
					}
				}
			}
		}
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 200;
		if (values.size() > 0) {
			valueCombo = new Combo(content, SWT.READ_ONLY);
			valueCombo.setItems(labels.toArray(new String[labels.size()]));
			// An optval not among the values gives indexOf -1, so the first item is selected; with
			// values [A, B] and optval B, item 1 is selected.
			valueCombo.select(Math.max(0, values.indexOf(optval)));
			valueCombo.setLayoutData(gd);
		} else {
			valueText = new Text(content, SWT.BORDER);
			valueText.setText(optval);
			valueText.setLayoutData(gd);
		}
		return content;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.getString("OptionEditorDialog.Button.Ok"), true);
		createButton(parent, IDialogConstants.NEXT_ID, Messages.getString("OptionEditorDialog.Button.Next"), false);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("OptionEditorDialog.Button.Cancel"), false);
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId != IDialogConstants.CANCEL_ID) {
			// The combo shows labels, so the stored value is taken by index from values; free text
			// is trimmed.
			String value = valueCombo != null ? values.get(valueCombo.getSelectionIndex()) : valueText.getText().trim();
			String[] opts = options.split(",");
			for (int i = 0; i < opts.length; i++) {
				// Matching on the id plus '=' keeps optid A from matching an entry AB=1.
				if (opts[i].startsWith(optid + "=")) {
					opts[i] = optid + "=" + value;
					// The modulo wraps the last entry to the first: in A=1,B=2,C=3 with optid C,
					// nextoptid becomes A and nextoptval becomes 1.
					String next = opts[(i + 1) % opts.length];
					nextoptid = next.substring(0, next.indexOf("="));
					nextoptval = next.substring(next.indexOf("=") + 1);
				}
			}
			options = String.join(",", opts);
		}
		// Both OK and Next apply the edit; the button id, NEXT_ID for Next, becomes the return
		// code the caller tests.
		setReturnCode(buttonId);
		close();
	}

	/** The label of id in "id|label,..." pairs, or the id itself. */
	private static String label(String pairs, String id) {
		for (String pair : pairs.split(",")) {
			if (pair.startsWith(id + "|")) {
				// For pairs A|Alpha,B|Beta and id B this returns Beta; an id with no pair is shown
				// as it is.
				return pair.substring(id.length() + 1);
			}
		}
		return id;
	}
}
