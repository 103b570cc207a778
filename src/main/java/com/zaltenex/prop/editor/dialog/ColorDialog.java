/*
 * Shows a modal color chooser with OK and Cancel buttons and returns the chosen color as a GColor,
 * or null after Cancel or closing. open builds the controls and pumps events until the shell is
 * disposed. It then stores a non-inherited result in the static lastColor. The three-argument
 * constructor reuses lastColor when it is given -1 and inherited colors are not allowed.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.ColorChooser;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GColor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ColorDialog extends Dialog
{
	/**
	 * Shared by every instance. It stays -1 until a first non-inherited color is confirmed, so the
	 * constructor's substitution keeps -1 until then.
	 */
	private static int lastColor = -1;
	private final ApplicationUI applicationUI = ApplicationUI.getInstance();
	private Shell shell;
	private ColorChooser colorChooser;
	private GColor selectedColor;
	private boolean allowInherited;
	private int initialColor;

	public ColorDialog(final Shell parent, final int initialColor)
	{
		this(parent, initialColor, true);
	}

	public ColorDialog(final Shell parent, int initialColor, final boolean allowInherited)
	{
		super(parent, SWT.NONE);
		setText("Color chooser");
		// Example: after a color has been confirmed, new ColorDialog(shell, -1, false) starts with
		// that color. With allowInherited true, -1 goes to the chooser unchanged.
		if (initialColor == -1 && !allowInherited)
		{
			initialColor = lastColor;
		}
		this.initialColor = initialColor;
		this.allowInherited = allowInherited;
	}

	public GColor open()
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
		// selectedColor is non-null only after OK. Inherited results are not stored, so lastColor
		// always holds the last concrete color.
		if (selectedColor != null && !selectedColor.isInherited())
		{
			lastColor = selectedColor.getColor();
		}
		return selectedColor;
	}

	private void createContents()
	{
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.verticalSpacing = 0;
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shellLayout.horizontalSpacing = 0;
		shell.setLayout(shellLayout);

		final Composite dataComposite = new Composite(shell, SWT.NONE);
		dataComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout dataLayout = new GridLayout(1, true);
		dataLayout.verticalSpacing = 0;
		dataLayout.marginWidth = 10;
		dataLayout.marginHeight = 10;
		dataLayout.horizontalSpacing = 0;
		dataComposite.setLayout(dataLayout);
		colorChooser = ColorChooser.createChooser(initialColor, allowInherited);
		colorChooser.wrap(dataComposite, new GridData(SWT.FILL, SWT.FILL, true, true), 310);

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
		shell.setDefaultButton(button1);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = applicationUI.cx(80);
		button1.setLayoutData(gridData);
		button1.setText("OK");
		button1.addListener(SWT.Selection, (event) ->
		{
			// This is the only place selectedColor is set; Cancel and the close box leave it null.
			selectedColor = new GColor(colorChooser.getColor().getRGB(), true);
			shell.dispose();
		});

		Button button2 = new Button(bottomComposite, SWT.PUSH);
		button2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		button2.setText("Cancel");
		button2.addListener(SWT.Selection, (event) -> shell.dispose());
		// Sizing and centering happen last, after every child widget exists.
		applicationUI.center(shell, "colors.png", 650, 370);
	}
}
