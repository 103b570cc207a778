/*
 * Shows a password prompt and blocks the caller until the user closes it. promptPassword builds a
 * fresh shell through createContents, then runs its own event loop until that shell is disposed,
 * so the call returns only after OK, Cancel or the close box. The OK listener copies the typed
 * text into password and, when the save checkbox was built, its state into savePassword, then
 * disposes the shell. Cancel and the close box dispose it without touching password, so on a new
 * instance the result stays null. isSavePassword is read after promptPassword returns to learn the
 * user's choice.
 */
package com.zaltenex.ssl;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Uses the SWT Dialog only for its parent shell and title text; the visible window is a separate
 * Shell built in createContents.
 */
class PasswordDialog extends Dialog {

	private Shell shell;
	private final String prompt;

	private Text passwordText;

	private Button okButton;
	/**
	 * Set only by the OK listener; staying null after Cancel or the close box is how
	 * promptPassword signals cancellation.
	 */
	private char[] password;

	/**
	 * Holds the constructor flag until OK is pressed, then the checkbox state; it decides whether
	 * the checkbox is built and also reports the user's choice.
	 */
	private boolean savePassword;
	/**
	 * Null when the dialog was created with savePassword false, which is why the OK listener
	 * checks it before reading the selection.
	 */
	private Button saveButton;

	/**
	 * Constructor for PasswordDialog.
	 *
	 * @param shell         the parent shell
	 * @param title         the dialog title
	 * @param prompt        the text shown above the password field
	 * @param savePassword  <code>true</code> to offer the option of saving the password
	 */
	@SuppressWarnings("nls")
	PasswordDialog(Shell shell, String title, String prompt, boolean savePassword) {
		super(shell, SWT.NONE);
		this.savePassword = savePassword;
		setText(title);
		this.prompt = prompt;
	}

	/**
	 * Prompts user with a password
	 *
	 * @return password or <code>null</code> if user canceled password
	 */
	char[] promptPassword() {
		// Building here gives each call new widgets, and the shell must exist before it can be
		// opened.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Nested event loop: events keep being dispatched until a listener or the close box
		// disposes the shell, which makes this call block like a modal dialog.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return password;
	}

	boolean isSavePassword() {
		return savePassword;
	}

	@SuppressWarnings("nls")
	private void createContents() {

		ApplicationUI instance = ApplicationUI.getInstance();

		// PRIMARY_MODAL blocks input to the parent shell while the prompt is open.
		shell = new Shell(getParent(),
				SWT.BORDER | SWT.PRIMARY_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(instance.getImage("password.gif"));

		GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 10;
		shell.setLayout(layout);

		// Two columns put label and field side by side; the prompt and the warning span both.
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 10;
		gl.marginWidth = 10;
		gl.marginHeight = 10;

		// -------------------------------------------------
		// Fill standard part of dialog
		// -------------------------------------------------
		{
			// ---------------- Description ----------------------
			Composite composite = new Composite(shell, SWT.NONE);
			composite.setLayout(gl);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			Label label = new Label(composite, SWT.WRAP);
			label.setText(prompt);
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

			// The ampersand makes P the mnemonic of this label, which moves focus to the following
			// text field.
			label = new Label(composite, SWT.NONE);
			label.setText("&Password:  ");
			passwordText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
			GridData data = new GridData(SWT.FILL, SWT.LEFT, true, false);
			passwordText.setLayoutData(data);
			SWTHelper.addCapsLockWarning(passwordText);

			if (savePassword) {
				// Empty label fills the first column so the checkbox sits under the password
				// field.
				label = new Label(composite, SWT.NONE);
				saveButton = new Button(composite, SWT.CHECK);
				saveButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
				saveButton.setText("&Save password");
				label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
				label.setImage(ApplicationUI.getInstance().getWorkBenchImage("IMG_OBJS_WARN_TSK"));
				label.setText("The password can be saved by \"garbling\" it so it cannot be read\n"
						+ "in clear text. However, this cannot be considered a safe storage.\n"
						+ "Do not select this option for sensitive passwords.");
			}

			// Parented to the shell rather than the composite, so it runs the full width between
			// content and buttons.
			LineWidget separator = new LineWidget(shell, true, SWT.NONE, 1);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		}

		// ---------------- OK Cancel ----------------------
		Composite group = new Composite(shell, SWT.NONE);
		group.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		layout = new GridLayout(2, true);
		layout.marginTop = 10;
		layout.marginBottom = 10;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.marginRight = 5;
		group.setLayout(layout);

		okButton = new Button(group, SWT.PUSH);
		// Makes Enter in the password field act as OK.
		shell.setDefaultButton(okButton);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// Only OK gets a width hint; the button row uses equal-width columns, so Cancel takes the
		// same width.
		gd.widthHint = instance.cx(80);
		okButton.setLayoutData(gd);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Read before dispose, because a disposed text widget can no longer be queried.
				password = passwordText.getText().toCharArray();
				if (saveButton != null)
					savePassword = saveButton.getSelection();
				shell.dispose();
			}
		});

		Button cancelButton = new Button(group, SWT.PUSH);
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		cancelButton.setLayoutData(gd);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

		// Sizes the shell to its contents before centering, so the centering step sees the final
		// size.
		shell.pack();

		Activator.centerDialog(shell);
	}

}
