package com.zaltenex.translate;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the settings of a translator: one labelled text field per setting.
 */
public class TranslatorSettingsDialog extends Dialog {

	private final String title;
	private final String[] labels;
	private final String[] values;
	private final boolean[] secret;
	private Text[] fields;

	/**
	 * @param parent the parent shell
	 * @param title the title of the dialog
	 * @param labels the labels of the settings
	 * @param values the values of the settings, replaced by the edited values on OK
	 * @param secret per setting, true to hide the typed characters
	 */
	public TranslatorSettingsDialog(Shell parent, String title, String[] labels, String[] values, boolean[] secret) {
		super(parent);
		this.title = title;
		this.labels = labels;
		// The caller's array is kept, not copied; okPressed writes the edited values back into it.
		this.values = values;
		this.secret = secret;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		fields = new Text[labels.length];
		for (int i = 0; i < labels.length; i++) {
			Label label = new Label(area, SWT.NONE);
			label.setText(labels[i]);
			fields[i] = new Text(area, SWT.SINGLE | SWT.BORDER | (secret[i] ? SWT.PASSWORD : 0));
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// The field asks for about 60 characters of width.
			data.widthHint = convertWidthInCharsToPixels(60);
			fields[i].setLayoutData(data);
			// A null value shows as an empty field.
			fields[i].setText(values[i] != null ? values[i] : "");
		}
		return area;
	}

	@Override
	protected void okPressed() {
		for (int i = 0; i < fields.length; i++) {
			// Values are trimmed. They are read here, before super.okPressed closes the dialog and
			// disposes the fields; Cancel leaves the array untouched.
			values[i] = fields[i].getText().trim();
		}
		super.okPressed();
	}
}
