/*
 * Shows a modal fill editor with a colour chooser and a width field, runs an SWT event loop in
 * open until the shell is disposed, and then returns the result field. The chooser starts from the
 * colour of a solid initial fill. Each edit of the width runs validateWidth, which parses the
 * text, marks the field with the error background when it is not a positive number, and enables OK
 * only for a valid width. The call at the end of buildShell applies that state before the shell
 * opens, so an empty field starts with OK disabled.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.ColorChooser;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GFill;
import com.galvedor.prop.GFillSolid;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** Dialog that allows fill input. */
public class FillDialog extends Dialog {

	private Shell shell;
	private ColorChooser colorChooser;
	private GFill initialFill;
	private GFill result;
	private IZ_Text widthText;
	private Combo typeCombo;
	private Button okButton;
	/**
	 * Last number parsed from the width text by validateWidth; it keeps the previous value when
	 * parsing fails.
	 */
	private double parsedWidth;

	/**
	 * Creates the fill dialog.
	 * @param parentShell parent shell
	 * @param value value to select
	 */
	public FillDialog(Shell parentShell, GFill value) {
		super(parentShell, SWT.NONE);
		this.initialFill = value;
		this.setText("Fill chooser");
	}

	/**
	 * Opens the dialog.
	 * @return the selected value or {@code null}
	 */
	public GFill open() {
		this.buildShell();
		this.shell.open();
		this.shell.layout();

		Display display = this.getParent().getDisplay();
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return this.result;
	}

	private void buildShell() {

		this.shell = new Shell(this.getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL | SWT.BORDER | SWT.RESIZE);
		this.shell.setText(this.getText());

		ApplicationUI application = ApplicationUI.getInstance();
		application.center(this.shell, 650, 500);
		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shellLayout.horizontalSpacing = 0;
		this.shell.setLayout(shellLayout);

		// Control panel
		// ----------------------------------------------------------------------------------------
		Composite controlPanel = new Composite(this.shell, SWT.NONE);
		controlPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		GridLayout panelLayout = new GridLayout(2, false);
		panelLayout.verticalSpacing = 10;
		panelLayout.marginWidth = 10;
		panelLayout.marginHeight = 10;
		panelLayout.horizontalSpacing = 10;
		controlPanel.setLayout(panelLayout);

		// color chooser
		this.colorChooser = ColorChooser
				.createChooser(this.initialFill instanceof GFillSolid ? ((GFillSolid) this.initialFill).getColor().getColor()
						: -1, true);
		this.colorChooser.wrap(controlPanel, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1), 310);

		// width
		new Label(controlPanel, SWT.NONE).setText("Width:");

		GridData widthGridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		widthGridData.widthHint = application.cx(200);

		// Modify events run validateWidth, and at most 12 characters are accepted.
		this.widthText = new IZ_Text(controlPanel, SWT.SINGLE);
		this.widthText.addModifyListener(e -> {
			this.validateWidth();
		});
		this.widthText.setTextLimit(12);
		this.widthText.setLayoutData(widthGridData);

		// Separator line
		// ----------------------------------------------------------------------------------------
		new LineWidget(this.shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// buttons
		// ----------------------------------------------------------------------------------------
		Composite buttonsPanel = new Composite(this.shell, SWT.NONE);
		buttonsPanel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout buttonslayout = new GridLayout(2, true);
		buttonslayout.marginTop = 10;
		buttonslayout.marginBottom = 10;
		buttonslayout.marginHeight = 0;
		buttonslayout.verticalSpacing = 0;
		buttonslayout.marginRight = 5;
		buttonsPanel.setLayout(buttonslayout);

		this.okButton = new Button(buttonsPanel, SWT.PUSH);
		this.shell.setDefaultButton(this.okButton);
		GridData buttonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		buttonLayout.widthHint = application.cx(80);
		this.okButton.setLayoutData(buttonLayout);
		this.okButton.setText("OK");
		this.okButton.addListener(SWT.Selection, e -> {
			this.typeCombo.getSelectionIndex();
			this.shell.dispose();
		});

		Button cancelButton = new Button(buttonsPanel, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> {
			this.shell.dispose();
		});

		this.validateWidth();
	}

	private void validateWidth() {

		ApplicationUI application = ApplicationUI.getInstance();

		boolean valueValid = false;
		boolean unitValid = true;
		String text = this.widthText.getText();
		try {
			// "2.5" parses and is positive, so it is valid. "0", "-1" and "NaN" parse but fail the
			// > 0 test. "" and "abc" throw NumberFormatException, which is swallowed and leaves
			// the value invalid.
			this.parsedWidth = Float.parseFloat(text);
			valueValid = this.parsedWidth > 0;
		} catch (Exception e) {
			// ignore
		}

		// A null background restores the field's default colour once the value is valid.
		this.widthText.setBackground(valueValid ? null : application.errorBackground);

		// OK is enabled only while the width is a valid positive number.
		this.okButton.setEnabled(valueValid && unitValid);
	}
}
