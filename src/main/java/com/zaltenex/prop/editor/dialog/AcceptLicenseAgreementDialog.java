/*
 * Shows a modal, resizable window holding read-only license text above a Yes/No button row, and
 * tells the caller whether Yes was pressed. open builds the widgets through createContents, then
 * pumps events until the shell is disposed. The Yes handler goes through accept, which sets the
 * flag before disposing. No and the window's close box dispose without touching it, so open
 * returns false for them.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AcceptLicenseAgreementDialog extends Dialog
{
	private final String licenseText;
	private Shell shell;
	/**
	 * Set only by accept; it is what open returns once the shell is gone.
	 */
	private boolean accepted;

	public AcceptLicenseAgreementDialog(final Shell parent, final String title, final String licenseText)
	{
		super(parent, SWT.NONE);
		setText(title);
		this.licenseText = licenseText;
	}

	/**
	 * Blocks the caller by running the parent display's event loop until the shell is disposed.
	 * Each call builds a fresh shell, but accepted keeps any true value from an earlier call on
	 * the same instance.
	 */
	public boolean open()
	{
		createContents();
		shell.open();
		shell.layout();

		final Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return accepted;
	}

	private void createContents()
	{
		final ApplicationUI appUI = ApplicationUI.getInstance();
		final String title = getText();
		// PRIMARY_MODAL blocks input to the parent shell while this one is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(title);
		appUI.center(shell, 600, 600);
		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginTop = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);
		
		final Composite dataComposite = new Composite(shell, SWT.NONE);
		GridLayout dataLayout = new GridLayout();
		dataLayout.marginWidth = 10;
		dataLayout.marginHeight = 10;
		dataComposite.setLayout(dataLayout);
		dataComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final Text text = new Text(dataComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText(licenseText);

		// A full-width separator between the text area and the right-aligned button row.
		final LineWidget line = new LineWidget(shell, true, 0, 1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Composite bottomComposite = new Composite(shell, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout bottomLayout = new GridLayout(2, true);
		bottomLayout.marginTop = 10;
		bottomLayout.marginBottom = 10;
		bottomLayout.marginHeight = 0;
		bottomLayout.verticalSpacing = 0;
		bottomLayout.marginRight = 5;
		bottomComposite.setLayout(bottomLayout);

		Button button1 = new Button(bottomComposite, SWT.PUSH);
		// Yes becomes the shell's default button.
		shell.setDefaultButton(button1);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = appUI.cx(80);
		button1.setLayoutData(gridData);
		button1.setText("Yes");
		button1.addListener(SWT.Selection, (event) -> accept());

		Button button2 = new Button(bottomComposite, SWT.PUSH);
		button2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		button2.setText("No");
		button2.addListener(SWT.Selection, (event) -> shell.dispose());
		// Focus starts in the license text rather than on either button.
		text.setFocus();
	}
	
	private void accept()
	{
		// The flag must be set before dispose, because disposing ends the loop in open, which then
		// reads it.
		accepted = true;
		shell.dispose();
	}
}
