/*
 * Edits a fill pattern, an image reference plus an x, y, width and height region, and returns a
 * new GFillPattern on OK or null when the dialog is cancelled or closed. The reference can be
 * typed or picked through SelectPropDialog, and each change runs validateImageReference. That
 * method resolves the reference through the module, limits the four spinners to the image size and
 * enables OK only while the reference names a valid image target with image data. The pattern is
 * built only from the widget values at the moment OK is pressed.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.ImageReferencePropEditor;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GFillPattern;
import com.galvedor.prop.GProp;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class PatternDialog extends Dialog
{
	private final ApplicationUI applicationUi = ApplicationUI.getInstance();
	/**
	 * Used to resolve typed references and handed to the reference picker.
	 */
	private final ModuleModel module;
	private Shell shell;
	/**
	 * May be null, in which case the fields start empty and the spinners start at 0, 0, 1, 1.
	 */
	private GFillPattern initialPattern;
	private GFillPattern pattern;
	private Button okButton;
	private IZ_Text imageReferenceText;
	private Spinner xSpinner;
	private Spinner ySpinner;
	private Spinner widthSpinner;
	private Spinner heightSpinner;

	/** Create the dialog. */
	public PatternDialog(Shell parent, ModuleModel module, GFillPattern initialPattern)
	{
		super(parent, SWT.NONE);
		this.initialPattern = initialPattern;
		this.module = module;
		setText("Pattern chooser");
	}

	/** Open the dialog.
	 * @return the chosen pattern, or null if cancelled */
	public GFillPattern open()
	{
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return pattern;
	}

	/** Create contents of the dialog. */
	private void createContents()
	{
		shell = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(applicationUi.getImage("image.png"));

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		shell.setLayout(gridLayout);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.verticalSpacing = 5;
		gl_composite.marginWidth = 10;
		gl_composite.marginHeight = 10;
		gl_composite.horizontalSpacing = 5;
		composite.setLayout(gl_composite);

		Label lblImage = new Label(composite, SWT.NONE);
		lblImage.setText("Image:");
		lblImage.setToolTipText("Image reference");

		GridData gd_imageReferenceText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_imageReferenceText.widthHint = 350;
		imageReferenceText = new IZ_Text(composite, SWT.SINGLE | SWT.BORDER);
		imageReferenceText.setLayoutData(gd_imageReferenceText);
		// With no initial pattern the reference field is left empty, so the first validation
		// reports the reference as not found.
		if (initialPattern != null)
		{
			imageReferenceText.setText(initialPattern.imageReference);
		}
		// Attached after the initial text is set, so prefilling does not validate before the
		// spinners and OK button exist; the explicit call near the end does the first check
		// instead.
		imageReferenceText.addModifyListener(e -> validateImageReference(true));

		Button moreButton = new Button(composite, SWT.PUSH);
		moreButton.setImage(applicationUi.imageMore);
		moreButton.addListener(SWT.Selection, (e) ->
		{
			// The picker starts from the current text; a chosen reference is written back into the
			// field, and that fires the modify listener, which revalidates and resizes to the full
			// image.
			SelectPropDialog dialog = new SelectPropDialog(shell, "Select image reference for pattern.", shell.getImage(), module, null, new ImageDefinitionFilter(), ImageReferencePropEditor.CLASSES, imageReferenceText.getText(), -1);
			String imageReference = dialog.open();
			if (imageReference != null)
			{
				imageReferenceText.setText(imageReference);
			}
		});

		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setText("X:");

		xSpinner = new Spinner(composite, SWT.BORDER);
		xSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		xSpinner.setTextLimit(5);
		// The setValues arguments are selection, minimum, maximum, decimal digits, increment and
		// page increment; x and y may be 0 while width and height start at a minimum of 1.
		xSpinner.setValues(initialPattern == null ? 0 : initialPattern.x, 0, 99999, 0, 1, 10);

		Label lblY = new Label(composite, SWT.NONE);
		lblY.setText("Y:");

		ySpinner = new Spinner(composite, SWT.BORDER);
		ySpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		ySpinner.setTextLimit(5);
		ySpinner.setValues(initialPattern == null ? 0 : initialPattern.y, 0, 99999, 0, 1, 10);

		Label lblWidth = new Label(composite, SWT.NONE);
		lblWidth.setText("Width:");

		widthSpinner = new Spinner(composite, SWT.BORDER);
		widthSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		widthSpinner.setTextLimit(5);
		widthSpinner.setValues(initialPattern == null ? 1 : initialPattern.cx, 1, 99999, 0, 1, 10);

		Label lblHeight = new Label(composite, SWT.NONE);
		lblHeight.setText("Height:");

		heightSpinner = new Spinner(composite, SWT.BORDER);
		heightSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		heightSpinner.setTextLimit(5);
		heightSpinner.setValues(initialPattern == null ? 1 : initialPattern.cy, 1, 99999, 0, 1, 10);

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
		GridLayout gl_buttonComposite = new GridLayout(2, true);
		gl_buttonComposite.marginTop = 10;
		gl_buttonComposite.marginBottom = 10;
		gl_buttonComposite.marginHeight = 0;
		gl_buttonComposite.verticalSpacing = 0;
		gl_buttonComposite.marginRight = 5;
		buttonComposite.setLayout(gl_buttonComposite);

		okButton = new Button(buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);

		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = applicationUi.cx(80);
		okButton.setLayoutData(gd_button);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) ->
		{
			// The spinners were limited by the last successful validation, so the region entered
			// here stays inside the image.
			pattern = new GFillPattern(xSpinner.getSelection(), ySpinner.getSelection(), widthSpinner.getSelection(), heightSpinner.getSelection(), imageReferenceText.getText());
			shell.dispose();
		});

		Button cancelbutton = new Button(buttonComposite, SWT.PUSH);
		cancelbutton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelbutton.setText("Cancel");
		cancelbutton.addListener(SWT.Selection, (e) ->
		{
			shell.dispose();
		});

		// Must come after okButton is created because it sets its enabled state; false keeps the
		// initial pattern's width and height instead of replacing them with the image size.
		validateImageReference(false);

		shell.pack();
		Activator.centerDialog(shell);
	}

	/** Validate the image reference */
	private void validateImageReference(boolean setDefaultSize)
	{
		String imageReference = imageReferenceText.getText();
		// A lookup is tried only when a colon appears after the first character; otherwise the
		// prop stays null and the default error applies.
		GProp prop = imageReference.indexOf(':') > 0 ? module.getRootContainer().getPropFromReference(imageReference) : null;
		int maxWidth = -1;
		int maxHeight = -1;
		// Remains the error both when nothing is found and when a valid target has no client image
		// data.
		String errorText = "Reference not found";
		if (prop != null)
		{
			if (prop instanceof IImageTarget target)
			{
				if (target.isImageTargetValid())
				{
					ClientImageData imageData = target.getClientImageData();
					if (imageData != null)
					{
						errorText = null;
						maxWidth = imageData.imageWidth;
						maxHeight = imageData.imageHeight;
						// For a 64 by 32 image, x ranges up to 63 and width up to 64, y up to 31
						// and height up to 32.
						xSpinner.setMaximum(maxWidth - 1);
						widthSpinner.setMaximum(maxWidth);
						ySpinner.setMaximum(maxHeight - 1);
						heightSpinner.setMaximum(maxHeight);
						// Only user edits pass true, so typing or picking a new reference selects
						// the whole image, for example 64 by 32.
						if (setDefaultSize)
						{
							widthSpinner.setSelection(maxWidth);
							heightSpinner.setSelection(maxHeight);
						}
					}
				}
				else
				{
					errorText = "Image reference not a valid image target";
				}
			}
			else
			{
				errorText = "Reference not an image reference";
			}
		}
		// A null tooltip and a null background restore the normal look once the reference is
		// valid.
		imageReferenceText.setToolTipText(errorText);
		imageReferenceText.setBackground(errorText == null ? null : applicationUi.errorBackground);
		// OK is usable only while a valid image reference is shown.
		okButton.setEnabled(errorText == null);
	}
}
