/*
 * Lets the user edit a CSS drop shadow as horizontal offset, vertical offset, blur size and
 * colour, with a live preview in an embedded browser page. buildShell fills the three text fields
 * and the colour chooser from a DropShadowValidator built on the initial string. Every text edit
 * or colour change runs validate, which parses the fields into the shared units array, shows the
 * first parse error and enables OK, and once the page has reported in it pushes the shadow to the
 * page through JavaScript. OK stores buildCssFilter's string as the result; open returns it, or
 * null when the shell is closed any other way.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.DropShadowValidator;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog that allows drop shadow input. */
public class DropShadowDialog extends Dialog implements ChangeListener, ModifyListener {

	/**
	 * Parsed values of the three fields, indexed like fieldLabels and filled by validate. An entry
	 * keeps its last parsed value while its field is empty, or when a parse error stops the loop
	 * before reaching it, so the array is only read when validate has judged all input valid.
	 */
	private final GUnit[] units = new GUnit[3];
	private CLabel errorLabel;
	private String initialValue;
	private String result;
	private Shell shell;
	private Browser browser;
	private Button okButton;
	private Text horizontalText;
	private Text verticalText;
	private Text blurText;
	private ColorChooser colorChooser;
	/**
	 * Set on the UI thread once the page calls onJSInitialized; until then validate never calls
	 * evaluate on the browser.
	 */
	private boolean browserReady;

	/**
	 * Prefixes for error messages; the order must match the horizontal, vertical, blur order of
	 * the texts array built in validate.
	 */
	private final static String[] fieldLabels = { "Horizontal offset", "Vertical offset", "Blur size" };

	/**
	 * Creates the drop shadow dialog.
	 * @param parentShell parent shell
	 * @param initialValue initial value
	 */
	public DropShadowDialog(Shell parentShell, String initialValue) {
		super(parentShell, SWT.NONE);
		this.setText("Drop shadow designer");
		this.initialValue = initialValue;
	}

	/**
	 * Opens the dialog.
	 * @return the selected value or {@code null}
	 */
	public String open() {

		// Reset on each open so that Cancel or the title-bar close button returns null rather than
		// a value left from an earlier run.
		this.result = null;
		this.buildShell();
		shell.open();
		shell.layout();

		Display display = this.getParent().getDisplay();
		// Standard SWT modal loop: it blocks until OK, Cancel or the close button disposes the
		// shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return this.result;
	}

	private void buildShell() {
		ApplicationUI application = ApplicationUI.getInstance();

		final int bigSpacing = application.s10();
		final int smallSpacing = application.s5();

		this.shell = new Shell(this.getParent(), SWT.CLOSE | SWT.TITLE | SWT.PRIMARY_MODAL | SWT.BORDER);
		this.shell.setText(this.getText());
		application.center(this.shell, 680, 710);

		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.marginTop = 0;
		layout.verticalSpacing = 10;
		this.shell.setLayout(layout);

		// Browser
		// ----------------------------------------------------------------------------------------
		GridData browserLayout = new GridData(SWT.FILL, SWT.FILL, false, true);
		browserLayout.heightHint = application.cy(120);
		this.browser = SWTHelper.createBrowser(this.shell, application.widgetBackground);
		this.browser.setLayoutData(browserLayout);
		// Registering onJSInitialized is deferred with asyncExec, and the URL is set by a later
		// asyncExec in this method, so on the same display queue the function exists before the
		// page is loaded and can call it.
		this.browser.getDisplay().asyncExec(() -> {
			if (this.browser.isDisposed()) {
				return;
			}

			new BrowserFunction(this.browser, "onJSInitialized") {
				@Override
				public Object function(Object[] arguments) {
					// The callback goes back through asyncExec and checks disposal again, because
					// the dialog may have closed by the time it runs; refreshLater then draws the
					// first preview from the current fields.
					Display.getDefault().asyncExec(() -> {
						if (!DropShadowDialog.this.browser.isDisposed()) {
							DropShadowDialog.this.browserReady = true;
							DropShadowDialog.this.refreshLater();
						}
					});
					return null;
				}
			};
		});

		// Control panel
		// ----------------------------------------------------------------------------------------
		GridLayout controlLayout = new GridLayout(2, false);
		controlLayout.marginHeight = 0;
		controlLayout.marginTop = 0;
		controlLayout.marginWidth = bigSpacing;
		controlLayout.verticalSpacing = bigSpacing;
		controlLayout.horizontalSpacing = bigSpacing;

		Composite controlPanel = new Composite(this.shell, SWT.NONE);
		controlPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		controlPanel.setLayout(controlLayout);

		// Separator line
		new LineWidget(controlPanel, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Parses the initial string into optional parts; any part left null starts as "0" in its
		// field, and a missing colour falls back to a fixed default.
		final DropShadowValidator values = new DropShadowValidator(this.initialValue);

		// Horizontal offset
		// ----------------------------------------------------------------------------------------
		GridData valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// All three value fields and the OK button share this width, but each control gets its own
		// GridData instance because SWT layout data objects are not meant to be reused across
		// controls.
		final int valueWidth = valueGridData.widthHint = application.cx(80);

		new Label(controlPanel, SWT.NONE).setText("&Horizontal offset:");

		this.horizontalText = new Text(controlPanel, SWT.BORDER);
		this.horizontalText.setLayoutData(valueGridData);
		this.horizontalText.setText(values.horz != null ? values.horz.getString() : "0");
		this.horizontalText.addModifyListener(this);
		UpDownArrowSpinner.enable(this.horizontalText, true);

		// Vertical offset
		// ----------------------------------------------------------------------------------------
		valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData.widthHint = valueWidth;

		new Label(controlPanel, SWT.NONE).setText("&Vertical offset:");

		this.verticalText = new Text(controlPanel, SWT.BORDER);
		this.verticalText.setLayoutData(valueGridData);
		this.verticalText.setText(values.vert != null ? values.vert.getString() : "0");
		this.verticalText.addModifyListener(this);
		UpDownArrowSpinner.enable(this.verticalText, true);

		// Blur size
		// ----------------------------------------------------------------------------------------
		valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData.widthHint = valueWidth;

		new Label(controlPanel, SWT.NONE).setText("&Blur size:");

		this.blurText = new Text(controlPanel, SWT.BORDER);
		this.blurText.setLayoutData(valueGridData);
		this.blurText.setText(values.blur != null ? values.blur.getString() : "0");
		this.blurText.addModifyListener(this);
		UpDownArrowSpinner.enable(this.blurText, false);

		// Color
		// ----------------------------------------------------------------------------------------
		this.colorChooser = ColorChooser.createChooser(values.color != null ? values.color.getColor() : 0xFF000000,
				true);
		// Colour changes arrive through a ChangeListener on the chooser's selection model and are
		// routed to refreshLater rather than straight to validate.
		this.colorChooser.getSelectionModel().addChangeListener(this);
		this.colorChooser.wrap(controlPanel, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1), 310);

		// Error panel
		// ----------------------------------------------------------------------------------------
		this.errorLabel = new CLabel(controlPanel, SWT.NONE);
		this.errorLabel.setImage(ApplicationUI.getInstance().imageError);
		this.errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Separator line
		// ----------------------------------------------------------------------------------------
		new LineWidget(this.shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// buttons
		// ----------------------------------------------------------------------------------------
		GridLayout buttonsLayout = new GridLayout(2, true);
		buttonsLayout.verticalSpacing = 0;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.marginTop = 0;
		buttonsLayout.marginRight = smallSpacing;
		buttonsLayout.marginBottom = bigSpacing;

		Composite buttonsPanel = new Composite(this.shell, SWT.NONE);
		buttonsPanel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buttonsPanel.setLayout(buttonsLayout);

		GridData buttonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonLayout.widthHint = valueWidth;
		this.okButton = new Button(buttonsPanel, SWT.PUSH);
		// Starts disabled; the validate call at the end of buildShell sets its real state.
		this.okButton.setEnabled(false);
		this.okButton.setLayoutData(buttonLayout);
		this.okButton.setText("OK");
		this.okButton.addListener(SWT.Selection, event -> {
			// units is complete here because OK is only enabled when validate found all three
			// fields filled and parsed.
			this.result = buildCssFilter();
			this.shell.dispose();
		});

		this.shell.setDefaultButton(this.okButton);

		Button cancelButton = new Button(buttonsPanel, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {
			this.shell.dispose();
		});

		// Set browser URL
		// ----------------------------------------------------------------------------------------
		this.browser.getDisplay().asyncExec(() -> {
			if (this.browser.isDisposed()) {
				return;
			}
			// Loads the bundled preview page, queued after the function registration above.
			this.browser.setUrl(JSFiles.getFileUrl("shadow/" + "dropShadow.html"));
		});

		// Display
		// ----------------------------------------------------------------------------------------
		this.validate();
		this.horizontalText.setFocus();
	}

	private void validate() {
		boolean allFilled = true;
		String errorMsg = null;
		String[] texts = { this.horizontalText.getText(), this.verticalText.getText(), this.blurText.getText() };

		int i = 0;
		// An empty text only clears allFilled, so OK goes off without a message. If the second
		// text fails to parse, the loop stops with "Vertical offset: " plus the exception message,
		// and the blur text is not examined.
		for (String text : texts) {
			if (text.isEmpty()) {
				allFilled = false;
			} else {
				try {
					this.units[i] = GUnit.createGUnit(text);
				} catch (GUnitException e) {
					errorMsg = fieldLabels[i] + ": " + e.getMessage();
					break;
				}
			}

			i++;
		}

		// A null message clears and hides the label, so an earlier error disappears once all input
		// parses.
		this.errorLabel.setText(errorMsg);
		this.errorLabel.setVisible(errorMsg != null);

		boolean valid = errorMsg == null && allFilled;
		this.okButton.setEnabled(valid);

		// Valid input reaches the page only after it has reported ready; the preview applies the
		// drop-shadow() CSS filter through the page's applyStyle function.
		if (this.browserReady && valid) {
			String styleValue = buildCssFilter();
			String javaScript = "applyStyle(['filter','drop-shadow(" + styleValue + ")']);";
			this.browser.evaluate(javaScript);
		}
	}

	/**
	 * Joins the CSS values of the three parsed units and the chooser's current colour with single
	 * spaces, in horizontal, vertical, blur, colour order. validate wraps the same string in
	 * drop-shadow() for the preview, and OK returns it unwrapped.
	 */
	private String buildCssFilter() {

		GColor color = new GColor(this.colorChooser.getColor().getRGB(), true);

		return this.units[0].getCSSValue() + " " + this.units[1].getCSSValue() + " " + this.units[2].getCSSValue() + " "
				+ color.getCSSValue();
	}

	@Override
	public void modifyText(ModifyEvent event) {
		this.validate();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		this.refreshLater();
	}

	/**
	 * Defers validate with asyncExec so it runs on the SWT UI thread whichever thread delivers the
	 * change, and skips it once the browser has been disposed.
	 */
	private void refreshLater() {
		Display.getDefault().asyncExec(() -> {
			if (!this.browser.isDisposed()) {
				this.validate();
			}
		});
	}
}
