/*
 * Asks for a PKCS#12 file path and password, loads them into a new PKCS12IdentityProp, and returns
 * the prop together with the password. OK is enabled only while both fields are non-empty.
 * acceptIdentity tries the load; on failure it shows an error and keeps the dialog open so the
 * input can be corrected. open returns result, which stays null unless a load succeeded, so Cancel
 * and closing the window both give null.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to select a PKCS#12 identity.
 */
public class SelectPKCS12IdentityDialog extends Dialog {

	private Shell shell;
	private Text fileNameText;
	private Text passwordText;
	private Button okButton;
	/**
	 * Two elements when set: the loaded PKCS12IdentityProp and the password as a String.
	 */
	private Object[] result;

	/**
	 * Construct the dialog.
	 */
	public SelectPKCS12IdentityDialog(Shell parentShell) {
		super(parentShell, SWT.NONE);
		setText("Select PKCS#12 Identity");
	}

	/**
	 * Opens the dialog and returns the selected PKCS#12 Identity property and password text, or null if the dialog was cancelled.
	 */
	public Object[] open() {
		buildShell();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		return result;
	}

	/**
	 * Create the dialog UI.
	 */
	private void buildShell() {
		ApplicationUI ui = ApplicationUI.getInstance();

		// Create the dialog shell.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());

		// Create the overall group.
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);

		// INPUT
		Composite inputPanel = new Composite(shell, SWT.NONE);
		gridLayout = new GridLayout(3, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		inputPanel.setLayout(gridLayout);
		inputPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label label = new Label(inputPanel, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));
		label.setText("Enter file name to a PKCS#12 file and password.");

		label = new Label(inputPanel, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("PKCS#12 &file name:");

		fileNameText = new Text(inputPanel, SWT.SINGLE | SWT.BORDER);
		fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Each edit re-checks whether OK may be enabled.
		fileNameText.addListener(SWT.Modify, (event) -> updateOkButton());

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = ui.cx(80);
		Button fileNameBrowseButton = new Button(inputPanel, SWT.PUSH);
		fileNameBrowseButton.setLayoutData(gridData);
		fileNameBrowseButton.setText("&Browse");
		fileNameBrowseButton.addListener(SWT.Selection, (event) -> {
			FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
			// The file dialog opens at whatever path is already typed.
			fileDialog.setFileName(fileNameText.getText());
			// Both extensions go in one filter entry, joined by a semicolon.
			fileDialog.setFilterExtensions(new String[] {"*.p12;*.pfx", "*.*" });
			// A cancelled file dialog returns null and the typed path is kept.
			String fileName = fileDialog.open();
			if (fileName != null) {
				fileNameText.setText(fileName);
			}
		});

		label = new Label(inputPanel, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&Password:");

		passwordText = new Text(inputPanel, SWT.PASSWORD | SWT.BORDER);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		passwordText.addListener(SWT.Modify, (event) -> updateOkButton());
		// Extra helper behaviour on this password field comes from SWTHelper.
		SWTHelper.addCapsLockWarning(passwordText);

		// Fills the third column so the password row lines up with the file row's browse button.
		new Label(inputPanel, SWT.NONE); // Filler.

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// BUTTONS
		//========

		// Button bar panel.
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout gridLayout2 = new GridLayout(2, true);
		gridLayout2.marginTop = 10;
		gridLayout2.marginBottom = 10;
		gridLayout2.marginHeight = 0;
		gridLayout2.verticalSpacing = 0;
		gridLayout2.marginRight = 5;
		buttonBar.setLayout(gridLayout2);

		// OK button.
		okButton = new Button(buttonBar, SWT.PUSH);
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		// The OK button reuses the browse button's width hint of ui.cx(80).
		int buttonWidth = gridData.widthHint;
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = buttonWidth;
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (event) -> {
			acceptIdentity();
		});

		// Cancel button.
		Button cancelButton = new Button(buttonBar, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (event) -> {
			shell.dispose();
		});

		fileNameText.setFocus();

		// Make sure the dialog got the size we wanted.
		int h = shell.computeSize(500, SWT.DEFAULT).y;

		// Width is fixed, center the dialog on screen.
		ui.center(shell, "security.png", 500, -h);
		Activator.centerDialog(shell);
	}

	/**
	 * Enables the OK button when both a file name and a password are entered.
	 */
	private void updateOkButton() {
		okButton.setEnabled(!fileNameText.getText().isEmpty() && !passwordText.getText().isEmpty());
	}

	private void acceptIdentity() {
		if (okButton.isEnabled()) {
			PKCS12IdentityProp identity = new PKCS12IdentityProp(Atom.SYSTEM);
			String password = passwordText.getText();
			try {
				// Any exception from loading, such as a wrong password or unreadable file, is
				// reported below with its message.
				identity.setIdentity(fileNameText.getText(), password.toCharArray());
			} catch (Exception e) {
				Activator.openError(shell, "PKCS#12 Identity", "Failed to load the PKCS#12 Identity.\n\nCause: " + e.getMessage() + ".", e);
				// Returning here leaves result null and the dialog open for another try.
				return;
			}
			// The password is returned as a String next to the prop.
			result = new Object[] { identity, password };
			shell.dispose();
		}
	}

}
