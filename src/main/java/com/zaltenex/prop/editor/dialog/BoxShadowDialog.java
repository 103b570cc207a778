/*
 * Lets the user build a CSS box-shadow string from an inset checkbox, four length fields and a
 * color chooser, previews it in an embedded browser, and returns it on OK. createContents seeds
 * the controls from a BoxShadowValidator built on the initial value, then loads boxShadow.html.
 * The page calls the registered onJSInitialized function, which sets browserReady and starts a
 * first preview. Every text edit, checkbox click or color change ends in validate, which parses
 * the fields, shows any error, and enables OK only when there is none. Once the browser is ready,
 * validate also passes the shadow string to the page's applyStyle. open returns that string after
 * OK and null after Cancel or closing.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.BoxShadowValidator;
import com.zaltenex.prop.editor.color.ColorChooser;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.GUnitException;
import com.galvedor.swt.SWTHelper;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BoxShadowDialog extends Dialog implements ChangeListener, ModifyListener, SelectionListener
{
	/**
	 * Parsed values of the four fields, in the order horizontal, vertical, blur, spread. validate
	 * rewrites them and getShadowValue reads them; an empty field leaves null.
	 */
	private final GUnit[] units = new GUnit[4];
	private CLabel errorLabel;
	/**
	 * The initial box-shadow string; it is read only to seed the controls.
	 */
	private String value;
	/**
	 * Set only by the OK handler, so it stays null after Cancel or closing the window.
	 */
	private String result;
	private Shell shell;
	private Browser browser;
	/**
	 * Stays false until the page calls onJSInitialized; until then validate sends no script to the
	 * browser.
	 */
	private boolean browserReady;
	private Button insetButton;
	private Button okButton;
	private Text horizontalOffsetText;
	private Text verticalOffsetText;
	private Text blurRadiusText;
	private Text spreadRadiusText;
	private ColorChooser colorChooser;
	/**
	 * Indexed like units, and used to prefix parse errors with the field's name.
	 */
	private static final String[] labels = { "Horizontal offset", "Vertical offset", "Blur radius", "Spread radius" };

	public BoxShadowDialog(final Shell parent, final String value)
	{
		super(parent, SWT.NONE);
		setText("Box shadow designer");
		this.value = value;
	}

	/**
	 * Runs the modal event loop on the parent's display until the shell is disposed, then returns
	 * result.
	 */
	public String open()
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
		return result;
	}

	private void createContents()
	{
		final ApplicationUI appUI = ApplicationUI.getInstance();
		final int spacing5 = appUI.s5();
		final int spacing10 = appUI.s10();
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		appUI.center(shell, 640, 835);
		GridLayout shellLayout = new GridLayout(1, true);
		shellLayout.marginHeight = 0;
		shellLayout.marginWidth = 0;
		shellLayout.horizontalSpacing = 0;
		shellLayout.marginTop = 0;
		shellLayout.verticalSpacing = spacing10;
		shell.setLayout(shellLayout);

		final GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		// The preview keeps a fixed scaled height and does not take extra vertical space.
		data.heightHint = appUI.cx(340);
		browser = SWTHelper.createBrowser(shell, appUI.widgetBackground);
		browser.setLayoutData(data);
		// Queued runnables run in order, so this one registers the JavaScript function before the
		// later one, queued at the end of createContents, sets the page URL. The page can
		// therefore call it once loaded.
		browser.getDisplay().asyncExec(() ->
		{
			if (browser.isDisposed())
			{
				return;
			}
			new BrowserFunction(browser, "onJSInitialized")
			{
				public Object function(Object[] arguments)
				{
					// Work is deferred to a later event-loop turn so that validate runs after the
					// JavaScript callback has returned.
					Display.getDefault().asyncExec(() ->
					{
						if (!browser.isDisposed())
						{
							browserReady = true;
							updatePreview();
						}
					});
					return null;
				}
			};
		});

		GridLayout dataLayout = new GridLayout(2, false);
		dataLayout.marginHeight = 0;
		dataLayout.marginTop = 0;
		dataLayout.marginWidth = spacing10;
		dataLayout.verticalSpacing = spacing10;
		dataLayout.horizontalSpacing = spacing10;

		final Composite dataComposite = new Composite(shell, SWT.NONE);
		dataComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		dataComposite.setLayout(dataLayout);

		final LineWidget line = new LineWidget(dataComposite, true, 0, 1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Parses the initial value. Any part it leaves null falls back to "0" in its field, or to
		// the fixed color constant for the chooser.
		BoxShadowValidator boxShadowValidator = new BoxShadowValidator(this.value);

		insetButton = new Button(dataComposite, SWT.CHECK);
		insetButton.setText("&Inset box shadow");
		insetButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		insetButton.setSelection(boxShadowValidator.inset);
		insetButton.addSelectionListener(this);

		int textWidth = appUI.cx(80);
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = textWidth;
		Label label = new Label(dataComposite, SWT.NONE);
		label.setText("&Horizontal offset:");
		horizontalOffsetText = new Text(dataComposite, SWT.BORDER);
		horizontalOffsetText.setLayoutData(gridData);
		horizontalOffsetText.setText((boxShadowValidator.horz != null? boxShadowValidator.horz.getString() : "0"));
		horizontalOffsetText.addModifyListener(this);
		UpDownArrowSpinner.enable(horizontalOffsetText, true);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = textWidth;
		label = new Label(dataComposite, SWT.NONE);
		label.setText("&Vertical offset:");
		verticalOffsetText = new Text(dataComposite, SWT.BORDER);
		verticalOffsetText.setLayoutData(gridData);
		verticalOffsetText.setText((boxShadowValidator.vert != null? boxShadowValidator.vert.getString() : "0"));
		verticalOffsetText.addModifyListener(this);
		UpDownArrowSpinner.enable(verticalOffsetText, true);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = textWidth;
		label = new Label(dataComposite, SWT.NONE);
		label.setText("&Blur radius:");
		blurRadiusText = new Text(dataComposite, SWT.BORDER);
		blurRadiusText.setLayoutData(gridData);
		blurRadiusText.setText((boxShadowValidator.blur != null? boxShadowValidator.blur.getString() : "0"));
		blurRadiusText.addModifyListener(this);
		UpDownArrowSpinner.enable(blurRadiusText, false);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = textWidth;
		label = new Label(dataComposite, SWT.NONE);
		label.setText("&Spread radius:");
		spreadRadiusText = new Text(dataComposite, SWT.BORDER);
		spreadRadiusText.setLayoutData(gridData);
		spreadRadiusText.setText((boxShadowValidator.spread != null? boxShadowValidator.spread.getString() : "0"));
		spreadRadiusText.addModifyListener(this);
		UpDownArrowSpinner.enable(spreadRadiusText, false);

		colorChooser = ColorChooser.createChooser((boxShadowValidator.color != null? boxShadowValidator.color.getColor() : 0xff000000), true);
		// Color changes arrive through a Swing ChangeListener on the chooser's selection model and
		// are handled by stateChanged.
		colorChooser.getSelectionModel().addChangeListener(this);
		colorChooser.wrap(dataComposite, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1), 310);

		errorLabel = new CLabel(dataComposite, SWT.NONE);
		errorLabel.setImage(ApplicationUI.getInstance().imageError);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		final LineWidget line2 = new LineWidget(shell, true, 0, 1);
		line2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		GridLayout bottomLayout = new GridLayout(2, true);
		bottomLayout.verticalSpacing = 0;
		bottomLayout.marginHeight = 0;
		bottomLayout.marginTop = 0;
		bottomLayout.marginRight = spacing5;
		bottomLayout.marginBottom = spacing10;

		final Composite bottomComposite = new Composite(shell, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		bottomComposite.setLayout(bottomLayout);

		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = textWidth;
		okButton = new Button(bottomComposite, SWT.PUSH);
		// OK starts disabled; the validate call at the end of this method decides its real state.
		okButton.setEnabled(false);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (event) ->
		{
			// Built from the current controls at click time. OK is only enabled while the last
			// validate found no error, so both offsets parsed.
			result = getShadowValue();
			shell.dispose();
		});

		shell.setDefaultButton(okButton);
		Button cancelButton = new Button(bottomComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, (event) -> shell.dispose());

		browser.getDisplay().asyncExec(() -> 
		{
			if (browser.isDisposed())
			{
				return;
			}
			// Loading the page is queued after the function registration above, so onJSInitialized
			// is always defined when the page starts.
			browser.setUrl(JSFiles.getFileUrl("shadow/boxShadow.html"));
		});

		// Sets the error label and OK state for the seeded values. browserReady is still false
		// here, so no script is sent yet.
		validate();
		horizontalOffsetText.setFocus();
	}

	/**
	 * Parses the four fields in order. An empty horizontal or vertical offset records a "required"
	 * error, but the loop continues. A parse failure records the exception message and stops the
	 * loop, so the later entries in units keep their earlier values. Example: "5px", "", "", ""
	 * gives the vertical-offset error, and OK is disabled. An empty blur or spread radius is not
	 * an error and only leaves its unit null.
	 */
	private void validate()
	{
		boolean valid = true;
		String error = null;
		String[] values = {
				horizontalOffsetText.getText(),
				verticalOffsetText.getText(),
				blurRadiusText.getText(),
				spreadRadiusText.getText()
		};
		int index = 0;
		for (String value : values)
		{
			if (value.isEmpty())
			{
				// An empty optional field is left out of the shadow value.
				units[index] = null;
				if (index == 0)
				{
					error = "Horizontal offset is required";
					valid = false;
				}
				else if (index == 1)
				{
					error = "Vertical offset is required";
					valid = false;
				}
			}
			else
			{
				try
				{
					units[index] = GUnit.createGUnit(value, new String[0]);
				}
				catch (GUnitException exception)
				{
					error = labels[index] + ": " + exception.getMessage();
					break;
				}
			}
			index++;
		}
		errorLabel.setText(error);
		errorLabel.setVisible(error != null);
		// valid is cleared only where an error is also set, so enabled is true exactly when error
		// is null.
		final boolean enabled = (error == null) && valid;
		okButton.setEnabled(enabled);

		if (browserReady && enabled)
		{
			// The shadow string is placed inside single quotes in the script; it is evaluated in a
			// later turn and skipped if the browser has been disposed.
			final String script = "applyStyle(['boxShadow','" + getShadowValue() + "']);";
			browser.getDisplay().asyncExec(() ->
			{
				if (browser.isDisposed())
				{
					return;
				}
				browser.evaluate(script);
			});
		}
	}

	/**
	 * Joins "inset" (when checked), each non-null unit's CSS value and the color's CSS value,
	 * separated by spaces. Example: inset checked and units 2px, 3px, null, null give "inset 2px
	 * 3px " followed by the color value.
	 */
	private String getShadowValue()
	{
		GColor color = new GColor(colorChooser.getColor().getRGB(), true);
		StringBuilder buffer = new StringBuilder();

		if (insetButton.getSelection())
		{
			buffer.append("inset");
		}
		for (GUnit unit : units)
		{
			if (unit != null)
			{
				if (buffer.length() > 0)
				{
					buffer.append(' ');
				}
				buffer.append(unit.getCSSValue());
			}
		}
		buffer.append(' ').append(color.getCSSValue());
		return buffer.toString();
	}

	public void modifyText(ModifyEvent event)
	{
		validate();
	}

	/**
	 * Called through the Swing listener; updatePreview moves the work onto the SWT event loop.
	 */
	public void stateChanged(ChangeEvent event)
	{
		updatePreview();
	}

	/**
	 * Does not check browserReady itself; validate does that before sending any script.
	 */
	private void updatePreview()
	{
		Display.getDefault().asyncExec(() ->
		{
			if (!browser.isDisposed())
			{
				validate();
			}
		});
	}

	/**
	 * Fired by the inset checkbox, whose state changes the shadow string.
	 */
	public void widgetSelected(SelectionEvent event)
	{
		validate();
	}

	public void widgetDefaultSelected(SelectionEvent event)
	{
	}
}
