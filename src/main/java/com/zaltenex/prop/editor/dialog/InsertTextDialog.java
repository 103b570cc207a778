/*
 * Modal dialog that edits two caller-supplied strings, an insText key and its displayed text, on a
 * "Text table" tab. A second "VirtualSpace" tab holds only a label. open builds the shell and runs
 * the SWT event loop until a button handler or closing the window disposes it. OK writes both
 * fields back into the caller's array and returns 1, Remove returns 2 and leaves the array
 * untouched, and Cancel or closing returns 0.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;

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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class InsertTextDialog extends Dialog {

	private Shell shell;
	/**
	 * Caller's array, read at indexes 0 and 1 to prefill the fields and overwritten at those
	 * indexes only by OK.
	 */
	private String[] values;

	/**
	 * Stays 0 unless OK sets 1 or Remove sets 2.
	 */
	private int result = 0;

	/**
	 * Create the dialog
	 * 
	 * @param parent Parent shell
	 * @param values String array with the initial values, filled in on OK:<br>
	 *            [0] insText<br>
	 *            [1] Displayed text<br>
	 */
	public InsertTextDialog(Shell parent, String[] values) {
		super(parent, 0);
		setText("Insert text");
		this.values = values;
	}

	/**
	 * Open the dialog
	 * 
	 * @return the result, 0 = cancelled, 1 = OK, 2 = remove
	 */
	public int open() {
		buildShell();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void buildShell() {
		final ApplicationUI app = ApplicationUI.getInstance();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(app.imageInsertTextID);
		app.center(shell, getClass(), 696, 795);
		
		GridLayout gl = new GridLayout(1, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginTop = 0;
		shell.setLayout(gl);

		Composite content = new Composite(shell, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginTop = 10;
		gl.marginBottom = 10;
		gl.marginLeft = 10;
		gl.marginRight = 10;
		content.setLayout(gl);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabFolder folder = new TabFolder(content, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText("Text table");
		item.setToolTipText("Insert text from a text table");
		item.setImage(app.imageTextTable);
		
		Composite section = new Composite(folder, SWT.NONE);
		item.setControl(section);
		section.setLayout(new GridLayout(2, false));

		Label label = new Label(section, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		label.setText("insText:");

		Text insText = new Text(section, SWT.BORDER);
		insText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null entry leaves the field empty.
		if (values[0] != null) {
			insText.setText(values[0]);
		}

		label = new Label(section, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		label.setText("Displayed Text:");

		Text displayedText = new Text(section, SWT.BORDER);
		displayedText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (values[1] != null) {
			displayedText.setText(values[1]);
		}

		item = new TabItem(folder, SWT.NONE);
		item.setText("VirtualSpace");
		item.setToolTipText("Inserts text from a VirtualSpace Field");
		item.setImage(app.imageVirtualSpace);

		// Nothing on this tab is read back. OK always takes the two Text table fields, whichever
		// tab is showing.
		section = new Composite(folder, SWT.NONE);
		item.setControl(section);
		section.setLayout(new GridLayout(1, false));
		label = new Label(section, SWT.NONE);
		label.setText("Later aligator...");

		LineWidget lw = new LineWidget(shell, true, SWT.NONE, 1);
		lw.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		section = new Composite(shell, SWT.NONE);
		section.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		// Equal-width columns with FILL data make Remove and Cancel as wide as the width hint
		// given to OK.
		gl = new GridLayout(3, true);
		gl.marginTop = 10;
		gl.marginBottom = 10;
		gl.marginHeight = 0;
		gl.verticalSpacing = 0;
		gl.marginRight = 5;
		section.setLayout(gl);

		Button okButton = new Button(section, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = app.cx(80);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Sets the result and copies both fields into values before disposing the shell,
				// which ends the loop in open.
				result = 1;
				values[0] = insText.getText();
				values[1] = displayedText.getText();

				shell.dispose();
			}
		});

		Button removeButton = new Button(section, SWT.PUSH);
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		removeButton.setText("Remove");
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Returns 2 without writing to values, so the caller's previous strings remain.
				result = 2;
				shell.dispose();
			}
		});

		Button cancelButton = new Button(section, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Leaves result at 0 and values unchanged.
				shell.dispose();
			}
		});

	}
}
