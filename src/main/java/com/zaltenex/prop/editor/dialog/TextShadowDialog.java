/*
 * Runs a modal dialog for editing a CSS text-shadow value, with live preview in an embedded
 * browser page. It offers three text fields (horizontal offset, vertical offset, blur size) and a
 * color chooser. Every field edit, and every deferred color change, runs validateInputs. That
 * method parses the fields into gUnits, shows the first parse error and enables OK only when all
 * three parse. Once the page has called back onJSInitialized, it also pushes the built value into
 * the page with an applyStyle script. open blocks on the event loop until the shell is disposed
 * and returns the value built at OK, or null otherwise.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.TextShadowValidator;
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

public class TextShadowDialog extends Dialog implements ChangeListener, ModifyListener {

    /**
     * Parsed field values in field order (horizontal, vertical, blur), written by validateInputs
     * and read by buildCssValue; an entry keeps its last successful parse when the field is later
     * emptied or fails to parse.
     */
    private final GUnit[] gUnits = new GUnit[3];
    private CLabel errorLabel;
    private String initialShadow;
    private String result;
    private Shell shell;
    private final Display display;
    private Browser browser;
    private Button okButton;
    private Text horizontalField;
    private Text verticalField;
    private Text blurField;
    private ColorChooser colorChooser;

    /**
     * Stays false until the preview page calls onJSInitialized; until then validateInputs updates
     * only the controls and never evaluates script.
     */
    private boolean pageReady;

    /**
     * Indexed like gUnits, so a parse failure at index i is reported under the matching field
     * name.
     */
    private static final String[] FIELD_LABELS = {
            "Horizontal offset", "Vertical offset", "Blur size"
    };

    public TextShadowDialog(Shell parent, String initialShadow) {
        super(parent, SWT.NONE);
        setText("Text shadow designer");
        this.initialShadow = initialShadow;
        display = parent.getDisplay();
    }

    /**
     * result is only assigned by the OK handler, so closing the shell any other way returns null.
     */
    public String open() {

        createContents();
        shell.open();
        shell.layout();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return result;
    }

    private void createContents() {

        ApplicationUI applicationUI = ApplicationUI.getInstance();
        int indent = applicationUI.s10();

        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());
        applicationUI.center(shell, getClass(), 680, 710);
        {
            GridLayout gridLayout = new GridLayout(1, true);
            gridLayout.marginTop = 0;
            gridLayout.horizontalSpacing = 0;
            gridLayout.verticalSpacing = 10;
            gridLayout.marginWidth = 0;
            gridLayout.marginHeight = 0;
            shell.setLayout(gridLayout);

            GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true);
            gridData.heightHint = applicationUI.cy(265);
            browser = SWTHelper.createBrowser(shell, applicationUI.widgetBackground);
            browser.setLayoutData(gridData);
            // Registering the callback is queued before the setUrl queued further down, and
            // asyncExec runs runnables in order, so onJSInitialized exists before the page loads.
            display.asyncExec(() -> {

                if (browser.isDisposed()) return;
                new BrowserFunction(browser, "onJSInitialized") {
                    @Override
                    public Object function(Object[] arguments) {

                        // The callback is invoked from the browser, so the state change and
                        // validation are deferred to a later event-loop turn; validating here
                        // makes the preview show the dialog's current value as soon as the page is
                        // ready.
                        Display.getDefault().asyncExec(() -> {
                            if (browser.isDisposed()) return;
                            pageReady = true;
                            scheduleValidation();
                        });
                        return null;
                    }
                };
            });
        }
        GridLayout gridLayout;
        {
            gridLayout = new GridLayout(2, false);
            gridLayout.marginHeight = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginWidth = indent;
            gridLayout.verticalSpacing = indent;
            gridLayout.horizontalSpacing = indent;
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            composite.setLayout(gridLayout);
            new LineWidget(composite, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

            // Missing parts of the initial shadow fall back to "0" for the three fields and to the
            // literal color below for the chooser.
            TextShadowValidator textShadowValidator = new TextShadowValidator(initialShadow);
            GridData gridDataLeft = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            int defaultWidthHint = gridDataLeft.widthHint = applicationUI.cx(80);
            Label label = new Label(composite, SWT.NONE);
            label.setText("&Horizontal offset:");
            horizontalField = new Text(composite, SWT.BORDER);
            horizontalField.setLayoutData(gridDataLeft);
            // The text is set before the modify listener is added, so this does not trigger
            // validateInputs while errorLabel and okButton are still null.
            horizontalField.setText(textShadowValidator.horz != null ? textShadowValidator.horz.getString() : "0");
            horizontalField.addModifyListener(this);
            UpDownArrowSpinner.enable(horizontalField, true);

            gridDataLeft = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gridDataLeft.widthHint = defaultWidthHint;
            label = new Label(composite, SWT.NONE);
            label.setText("&Vertical offset:");
            verticalField = new Text(composite, SWT.BORDER);
            verticalField.setLayoutData(gridDataLeft);
            verticalField.setText(textShadowValidator.vert != null ? textShadowValidator.vert.getString() : "0");
            verticalField.addModifyListener(this);
            UpDownArrowSpinner.enable(verticalField, true);

            gridDataLeft = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gridDataLeft.widthHint = defaultWidthHint;
            label = new Label(composite, SWT.NONE);
            label.setText("&Blur size:");
            blurField = new Text(composite, SWT.BORDER);
            blurField.setLayoutData(gridDataLeft);
            blurField.setText(textShadowValidator.blur != null ? textShadowValidator.blur.getString() : "0");
            blurField.addModifyListener(this);
            UpDownArrowSpinner.enable(blurField, false);

            colorChooser = ColorChooser.createChooser(textShadowValidator.color != null ? textShadowValidator.color.getColor() : 0xff000000, true);
            // Color changes arrive through stateChanged, which defers validation instead of
            // running it directly.
            colorChooser.getSelectionModel().addChangeListener(this);
            colorChooser.wrap(composite, new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1), 310);

            errorLabel = new CLabel(composite, SWT.NONE);
            errorLabel.setImage(ApplicationUI.getInstance().imageError);
            errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        {
            gridLayout = new GridLayout(2, true);
            gridLayout.verticalSpacing = 0;
            gridLayout.marginHeight = 0;
            gridLayout.marginTop = 0;
            gridLayout.marginRight = indent / 2;
            gridLayout.marginBottom = indent;
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            composite.setLayout(gridLayout);

            okButton = new Button(composite, SWT.PUSH);
            // OK starts disabled; the validateInputs call at the end of createContents sets its
            // real state.
            okButton.setEnabled(false);
            shell.setDefaultButton(okButton);
            GridData gridDataOK = new GridData(SWT.FILL, SWT.CENTER, false, false);
            gridDataOK.widthHint = applicationUI.cx(80);
            okButton.setLayoutData(gridDataOK);
            okButton.setText("OK");
            okButton.addListener(SWT.Selection, event -> {

                // OK is enabled only after a validation in which all three fields parsed, so every
                // gUnits entry is set when this runs.
                result = buildCssValue();
                shell.dispose();
            });

            Button cancel = new Button(composite, SWT.PUSH);
            cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            cancel.setText("Cancel");
            cancel.addListener(SWT.Selection, event -> shell.dispose());

            // Loading is deferred so it runs after the queued BrowserFunction registration above.
            display.asyncExec(() -> {

                if (browser.isDisposed()) return;
                browser.setUrl(JSFiles.getFileUrl("shadow/textShadow.html"));
            });
        }

        // First validation sets OK and the error label; pageReady is still false, so no script
        // runs yet.
        validateInputs();
        horizontalField.setFocus();
    }

    private void validateInputs() {

        boolean isValid = true;
        String message = null;

        int i = 0;
        String[] values = new String[] {horizontalField.getText(), verticalField.getText(), blurField.getText()};
        for (String value : values) {

            // An empty field makes the input invalid without a message, so OK is disabled but no
            // error is shown; i still advances so later fields keep their index.
            if (value.isEmpty()) {

                isValid = false;
            } else {
                try {

                    gUnits[i] = GUnit.createGUnit(value, new String[0]);
                } catch (GUnitException e) {

                    // Only the first failing field is reported; fields after it are not parsed on
                    // this pass. For example, text that fails in the vertical field gives
                    // "Vertical offset: " followed by the exception message.
                    message = FIELD_LABELS[i] + ": " + e.getMessage();
                    break;
                }
            }

            i++;
        }

        // A null message clears and hides the label when all fields parse.
        errorLabel.setText(message);
        errorLabel.setVisible(message != null);
        isValid = message == null && isValid;

        okButton.setEnabled(isValid);
        if (!pageReady) return;

        if (isValid) {

            // The built value is inserted between single quotes in the script, e.g. offsets 2, 2
            // and blur 4 yield applyStyle(['textShadow','<h> <v> <blur> <color>']) with each part
            // from getCSSValue.
            final String script = "applyStyle(['textShadow','" + buildCssValue() + "']);";
            browser.evaluate(script);
        }
    }

    private String buildCssValue() {

        GColor gColor = new GColor(colorChooser.getColor().getRGB(), true);
        // Parts are joined in CSS text-shadow order: horizontal, vertical, blur, then color.
        return gUnits[0].getCSSValue() + " " + gUnits[1].getCSSValue() + " " + gUnits[2].getCSSValue() + " " + gColor.getCSSValue();
    }

    @Override
    public void modifyText(ModifyEvent event) {

        // Runs synchronously on every keystroke in any of the three fields.
        validateInputs();
    }

    @Override
    public void stateChanged(ChangeEvent event) {

        scheduleValidation();
    }

    private void scheduleValidation() {

        // The shell may be disposed before the queued runnable runs, so the browser check prevents
        // touching disposed widgets.
        display.asyncExec(() -> {
            if (browser.isDisposed()) return;
            validateInputs();
        });
    }
}
