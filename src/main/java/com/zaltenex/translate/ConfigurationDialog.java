package com.zaltenex.translate;

import com.zaltenex.ApplicationUI;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog configuring the translation engine: the translators and their order, hosted in a
 * {@link SettingsComposite}; OK saves them to the preferences.
 */
class ConfigurationDialog extends TitleAreaDialog {

	private SettingsComposite settings;

	ConfigurationDialog(Shell parent) {
		super(parent);
		// The translator table can be enlarged with the dialog.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 *
	 * @return true when the user confirmed the settings
	 */
	boolean showDialog() {
		return open() == OK;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Translation Engine");
		shell.setImage(ApplicationUI.getInstance().imageTranslate);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Translators");
		// The composite calls showState whenever its ready state changes.
		settings = new SettingsComposite(area, SWT.NONE, 10, 10, this::showState);
		settings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The composite fills its table only in refresh, which then reports through showState.
		settings.refresh();
		return area;
	}

	/** Shows the ready state of the configured translators. */
	private void showState() {
		String state = settings.readyState;
		// A null state means every translator is ready, so the hint is shown; any other text is
		// shown as a warning.
		if (state == null) {
			setMessage("Add the translators and order them by priority.", IMessageProvider.NONE);
		} else {
			setMessage(state, IMessageProvider.WARNING);
		}
	}

	@Override
	protected void okPressed() {
		// The translators are saved before super.okPressed closes the dialog and disposes the
		// composite.
		settings.saveTranslators();
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// There are only OK and Cancel; OK is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}
