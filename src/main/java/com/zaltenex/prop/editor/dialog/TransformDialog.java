/*
 * Runs a modal dialog for building one CSS transform function (rotate, scale, skew or translate)
 * and returns the text of that function, or null if the dialog is cancelled or closed. open builds
 * the widgets, spins the SWT event loop until the shell is disposed and then returns whatever the
 * OK handler stored in result. Every edit, radio change or browser notification ends in
 * updateState. updateState turns the enabled fields into cssValue or an error message, gates the
 * OK button on them and pushes the value to an embedded HTML preview once that page has reported
 * ready. The initial source string is parsed by TransformValidator to choose the starting function
 * and fill its fields.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.TransformValidator;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GUnit;
import com.galvedor.swt.BrowserBoot;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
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

/**
 * The dialog registers itself as the modify listener of every text field and the selection
 * listener of every radio button, so both kinds of event funnel into the same validation path.
 */
public class TransformDialog extends Dialog  implements ChangeListener, ModifyListener, SelectionListener {

    private Button rotateButton;
    private Button scaleButton;
    private Button skewButton;
    private Button translateButton;

    private Label angleLabel;
    private Label scaleXLabel;
    private Label scaleYLabel;
    private Label skewXLabel;
    private Label skewYLabel;
    private Label translateXLabel;
    private Label translateYLabel;

    private Text angleText;
    private Text scaleXText;
    private Text scaleYText;
    private Text skewXText;
    private Text skewYText;
    private Text translateXText;
    private Text translateYText;

    private CLabel errorLabel;

    /**
     * The transform text handed in by the caller; it is only read once, when buildLayout hands it
     * to TransformValidator to preselect a function.
     */
    private String transformSource;
    /**
     * Stays null unless OK is pressed while cssValue is non-null, so cancelling or closing the
     * window makes open return null.
     */
    private String result;
    /**
     * Assigned in open only after buildLayout returns; updateState dereferences it only when
     * browserReady is true.
     */
    private Display display;
    private Shell shell;

    private Browser browser;
    private Button okButton;

    /**
     * Set by the BrowserBoot ready callback; until then updateState validates input but sends
     * nothing to the preview.
     */
    private boolean browserReady;
    /**
     * The transform function text built by the latest updateState, or null when the input is empty
     * or invalid; the OK handler returns this value.
     */
    private String cssValue;


    public TransformDialog(Shell shell, String transformSource) {
        super(shell, SWT.NONE);
        setText("Transform designer");
        this.transformSource = transformSource;
    }

    /**
     * Blocks the caller in a local read-and-dispatch loop, sleeping when no events are pending,
     * until OK or Cancel disposes the shell.
     */
    public String open() {

        buildLayout();

        shell.open();
        shell.layout();

        display = getParent().getDisplay();

        while (!shell.isDisposed()) {

            if (!display.readAndDispatch()) display.sleep();
        }
        return result;
    }


    /**
     * Creates the shell with a vertical stack: a browser preview, a five-column grid of radio
     * buttons, labels and fields, an error row, and an OK/Cancel bar. It then preselects the
     * function parsed from transformSource and runs the enable and validation steps once.
     */
    private void buildLayout() {

        ApplicationUI ui = ApplicationUI.getInstance();

        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());
        ui.center(shell, this.getClass(), 640, 545);

        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 10;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);

        GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
        data.heightHint = ui.cy(255);

        // The ready callback marks the preview usable and calls refresh, so whatever was typed
        // before the page finished loading is pushed to it at that point.
        BrowserBoot browserBoot = BrowserBoot.create(shell, ui.widgetBackground, null,
                bridge -> {browserReady = true; refresh();});
        browserBoot.getComponent().setLayoutData(data);

        Object wrapper = browserBoot.getBrowser();
        // The browser field and the ready function are only set up when BrowserBoot supplies an
        // SWT Browser.
        if (wrapper instanceof org.eclipse.swt.browser.Browser) {
            browser = (org.eclipse.swt.browser.Browser) wrapper;
            browserBoot.readyFunction("onJSInitialized");
        }

        // Five columns fit every row: radio, label, field, label, field. The rotate row has only
        // one field, so its text spans three columns (1 + 1 + 3 = 5).
        layout = new GridLayout(5, false);
        layout.marginTop = 0;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        layout.marginWidth = 10;
        layout.marginHeight = 0;

        data = new GridData(SWT.FILL, SWT.FILL, true, true);

        Composite groupButton = new Composite(shell, SWT.NONE);
        groupButton.setLayoutData(data);
        groupButton.setLayout(layout);

        LineWidget line = new LineWidget(groupButton, true, SWT.NONE, 1);
        line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

        // row 1, functionButton angle widthText

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.widthHint = ui.cx(90);

        rotateButton = new Button(groupButton, SWT.RADIO);
        rotateButton.setText("&Rotate");
        rotateButton.setLayoutData(data);
        rotateButton.addSelectionListener(this);

        angleLabel = new Label(groupButton, SWT.NONE);
        angleLabel.setText("&Angle");
        angleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        data = new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1);
        // widthText is captured here so every later field gets the same width hint as the angle
        // field.
        int widthText = data.widthHint = ui.cx(120);

        angleText = new Text(groupButton, SWT.BORDER);
        angleText.setToolTipText("Supported units: deg, grad, rad, turn");
        angleText.setLayoutData(data);
        angleText.addModifyListener(this);
        UpDownArrowSpinner.enable(angleText, true);

        // row 2, functionButton scaleX widthText scaleY widthText

        scaleButton = new Button(groupButton, SWT.RADIO);
        scaleButton.setText("&Scale");
        scaleButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        scaleButton.addSelectionListener(this);

        scaleXLabel = new Label(groupButton, SWT.NONE);
        scaleXLabel.setText("&X");
        scaleXLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.widthHint = widthText;

        scaleXText = new Text(groupButton, SWT.BORDER);
        scaleXText.setLayoutData(data);
        scaleXText.addModifyListener(this);
        UpDownArrowSpinner.enable(scaleXText, true);

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.horizontalIndent = 15;

        scaleYLabel = new Label(groupButton, SWT.NONE);
        scaleYLabel.setText("&Y");
        scaleYLabel.setLayoutData(data);

        data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        data.widthHint = widthText;

        scaleYText = new Text(groupButton, SWT.BORDER);
        scaleYText.setLayoutData(data);
        scaleYText.addModifyListener(this);
        UpDownArrowSpinner.enable(scaleYText, true);

        // row 3, functionButton skewX angle widthText skewY angle widthText

        skewButton = new Button(groupButton, SWT.RADIO);
        skewButton.setText("S&kew");
        skewButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        skewButton.addSelectionListener(this);

        skewXLabel = new Label(groupButton, SWT.NONE);
        skewXLabel.setText("X a&ngle");
        skewXLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.widthHint = widthText;

        skewXText = new Text(groupButton, SWT.BORDER);
        skewXText.setToolTipText("Supported units: deg, grad, rad, turn");
        skewXText.setLayoutData(data);
        skewXText.addModifyListener(this);
        UpDownArrowSpinner.enable(skewXText, true);

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.horizontalIndent = 15;

        skewYLabel = new Label(groupButton, SWT.NONE);
        skewYLabel.setText("Y an&gle");
        skewYLabel.setLayoutData(data);

        data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        data.widthHint = widthText;

        skewYText = new Text(groupButton, SWT.BORDER);
        skewYText.setToolTipText("Supported units: deg, grad, rad, turn");
        skewYText.setLayoutData(data);
        skewYText.addModifyListener(this);
        UpDownArrowSpinner.enable(skewYText, true);

        // row 4, functionButton translateX widthText translateY widthText

        translateButton = new Button(groupButton, SWT.RADIO);
        translateButton.setText("&Translate");
        translateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        translateButton.addSelectionListener(this);

        translateXLabel = new Label(groupButton, SWT.NONE);
        translateXLabel.setText("X");
        translateXLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.widthHint = widthText;

        translateXText = new Text(groupButton, SWT.BORDER);
        translateXText.setLayoutData(data);
        translateXText.addModifyListener(this);
        UpDownArrowSpinner.enable(translateXText, true);

        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        data.horizontalIndent = 15;

        translateYLabel = new Label(groupButton, SWT.NONE);
        translateYLabel.setText("Y");
        translateYLabel.setLayoutData(data);

        data = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        data.widthHint = widthText;

        translateYText = new Text(groupButton, SWT.BORDER);
        translateYText.setLayoutData(data);
        translateYText.addModifyListener(this);
        UpDownArrowSpinner.enable(translateYText, true);

        // row 5: Error label

        errorLabel = new CLabel(groupButton, SWT.NONE);
        errorLabel.setImage(ApplicationUI.getInstance().imageError);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

        line = new LineWidget(shell, true, SWT.NONE, 1);
        line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Row 6: OK and Cancel buttons

        Composite composite = new Composite(shell, SWT.NONE);
        GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        composite.setLayoutData(gridData);

        layout = new GridLayout(2, true);
        layout.marginTop = 0;
        layout.marginBottom = 10;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.marginRight = 5;
        composite.setLayout(layout);

        okButton = new Button(composite, SWT.PUSH);

        // OK starts disabled and is only enabled by updateState once a valid cssValue exists.
        // Because it is also the default button, Enter does nothing until the input is valid.
        okButton.setEnabled(false);
        shell.setDefaultButton(okButton);

        data = new GridData(SWT.FILL, SWT.CENTER, false, false);
        data.widthHint = ui.cx(80);

        okButton.setLayoutData(data);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, event -> {
            // The null check is repeated here, so even an OK selection made while cssValue is null
            // leaves the dialog open.
            if (cssValue != null) {
                result = cssValue; shell.dispose();
            }
        });

        Button cancelButton = new Button(composite, SWT.PUSH);

        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cancelButton.setText("Cancel");
        // Disposing without touching result ends the loop in open with a null return.
        cancelButton.addListener(SWT.Selection, event -> shell.dispose());

        if (browserBoot.isBrowser()) {
            browserBoot.load(JSFiles.getFileUrl("transform/transform.html"));
        }
        // The validator parses the incoming transform; its function name selects the radio button,
        // and setEntryFields receives the fields matching that function's argument form, one field
        // for the X/Y-only forms and two for the combined forms.
        TransformValidator validator = new TransformValidator(transformSource);

        // A null function name maps to the empty string, which falls through to default, so
        // unknown or absent input starts in rotate mode with no fields supplied.
        switch (validator.function != null? validator.function : "") {

            case "rotate":
                rotateButton.setSelection(true);
                validator.setEntryFields(angleText);
                break;
            case "scale":
                scaleButton.setSelection(true);
                validator.setEntryFields(scaleXText, scaleYText);
                break;
            case "scaleX":
                scaleButton.setSelection(true);
                validator.setEntryFields(scaleXText);
                break;
            case "scaleY":
                scaleButton.setSelection(true);
                validator.setEntryFields(scaleYText);
                break;
            case "skew":
                skewButton.setSelection(true);
                validator.setEntryFields(skewXText, skewYText);
                break;
            case "skewX":
                skewButton.setSelection(true);
                validator.setEntryFields(skewXText);
                break;
            case "skewY":
                skewButton.setSelection(true);
                validator.setEntryFields(skewYText);
                break;
            case "translate":
                translateButton.setSelection(true);
                validator.setEntryFields(translateXText, translateYText);
                break;
            case "translateX":
                translateButton.setSelection(true);
                validator.setEntryFields(translateXText);
                break;
            case "translateY":
                translateButton.setSelection(true);
                validator.setEntryFields(translateYText);
                break;
            default:
                rotateButton.setSelection(true);
                break;
        }
        // Called with a null event to apply the enabled and focus state of the preselected radio;
        // widgetSelected never reads its event argument, so this is harmless.
        widgetSelected(null);
        updateState();
    }

    /**
     * Rebuilds cssValue from scratch for the selected function. It stops at the first field that
     * fails to parse and puts that field's name before the exception message. It then updates the
     * error row and OK button, and queues a preview update. Only one of the four branches runs, so
     * fields of unselected functions are ignored.
     */
    private void updateState() {

        cssValue= null;
        String error = null;

        if (rotateButton.getSelection()) {

            String angleStr = angleText.getText();

            // An empty angle is not an error: no message is shown, but cssValue stays null, so OK
            // remains disabled.
            if (angleStr.isEmpty()) {

                // nothing to do

            } else try {
                cssValue = "rotate("+TransformValidator.Angle.parseAngle(angleStr)+")";

            } catch (Exception e) {
                error = "Angle: "+e.getMessage();
            }
        } else if (scaleButton.getSelection()) {

            String scaleXStr = scaleXText.getText();
            String scaleYStr = scaleYText.getText();

            // The two-field functions require at least one field. With one field filled, the
            // single-axis form is produced; with both, the combined form.
            if (scaleXStr.isEmpty() && scaleYStr.isEmpty()) {

                error ="One of Scale \"X\" and \"Y\" must be specified";

            } else {

                Double scaleX = null;
                Double scaleY = null;

                if (!scaleXStr.isEmpty()) {
                    // Double.valueOf formats the number back in Java style, so entering 1.5 and 2
                    // yields "scale(1.5,2.0)", while only X = 3 yields "scaleX(3.0)".
                    try { scaleX = Double.valueOf(scaleXStr);

                    } catch (Exception e) {
                        error ="Scale X: "+e.getMessage();
                    }
                }
                // The Y field is parsed only if X produced no error, so only the first error is
                // reported.
                if (error == null && !scaleYStr.isEmpty()) {

                    try { scaleY = Double.valueOf(scaleYStr);

                    } catch (Exception e) {
                        error ="Scale Y: "+e.getMessage();
                    }
                }
                if (error == null) {

                    if (scaleX != null && scaleY != null) {

                        cssValue = "scale("+scaleX+","+scaleY+")";

                    } else if (scaleX != null) {

                        cssValue = "scaleX("+scaleX+")";

                    } else if (scaleY != null) {

                        cssValue = "scaleY("+scaleY+")";
                    }
                }
            }
        } else if (skewButton.getSelection()) {

            String skewXStr = skewXText.getText();
            String skewYStr = skewYText.getText();

            if (skewXStr.isEmpty() && skewYStr.isEmpty()) {

                error ="One of \"X angle\" and \"Y angle\" must be specified";

            } else {

                TransformValidator.Angle skewX = null;
                TransformValidator.Angle skewY = null;

                if (!skewXStr.isEmpty()) {

                    // Skew angles go through the same angle parser as rotate, and the parsed
                    // objects are concatenated directly into the function text.
                    try { skewX = TransformValidator.Angle.parseAngle(skewXStr);

                    } catch (Exception e ) {
                        error ="X angle: "+e.getMessage();
                    }
                }
                if (error == null && !skewYStr.isEmpty()) {

                    try { skewY = TransformValidator.Angle.parseAngle(skewYStr);

                    } catch (Exception e) {
                        error ="Y angle: "+e.getMessage();
                    }
                }
                if (error == null) {

                    if (skewX != null && skewY != null) {

                        cssValue = "skew("+skewX+","+skewY+")";

                    } else if (skewX != null) {

                        cssValue = "skewX("+skewX+")";

                    } else if (skewY != null) {

                        cssValue = "skewY("+skewY+")";
                    }
                }
            }
        } else if (translateButton.getSelection()) {

            String translateXStr = translateXText.getText();
            String translateYStr = translateYText.getText();

            if (translateXStr.isEmpty() && translateYStr.isEmpty()) {

                error ="One of Translate \"X\" and \"Y\" must be specified";

            } else {

                GUnit translateX = null;
                GUnit translateY = null;

                if (!translateXStr.isEmpty()) {

                    try { translateX = GUnit.createGUnit(translateXStr);

                        // A translate value that parses as a GUnit is still rejected unless
                        // isPureCSS holds, and the thrown message becomes the Translate X error
                        // text.
                        if (!translateX.isPureCSS()) throw new Exception("cannot be formula or have \"dlg\" unit");

                    } catch (Exception e) {
                        error ="Translate X: "+e.getMessage();
                    }
                }
                if (error == null && !translateYStr.isEmpty()) {

                    try { translateY = GUnit.createGUnit(translateYStr);

                        if (!translateY.isPureCSS()) throw new Exception("cannot be formula or have \"dlg\" unit");

                    } catch (Exception e) {
                        error ="Translate Y: "+e.getMessage();
                    }
                }
                if (error == null) {

                    if (translateX != null && translateY != null) {

                        // getCSSValue supplies the CSS text of each unit rather than the raw input
                        // string.
                        cssValue = "translate("+translateX.getCSSValue()+","+translateY.getCSSValue()+")";

                    } else if (translateX != null) {

                        cssValue = "translateX("+translateX.getCSSValue()+")";

                    } else if (translateY != null) {

                        cssValue = "translateY("+translateY.getCSSValue()+")";
                    }
                }
            }
        }
        else error = "Transform function must be selected";

        // The error row is shown only while a message exists; an empty but error-free state hides
        // it.
        errorLabel.setText(error);
        errorLabel.setVisible(error != null);
        // OK needs both a built value and no error, since cssValue is reset to null at the top of
        // every run.
        okButton.setEnabled(cssValue != null && error == null);

        // Only valid values reach the preview, so it keeps showing the last good transform while
        // the input is invalid or empty.
        if (browserReady && cssValue != null) {

            // The value is placed inside a single-quoted JavaScript string passed to the page's
            // applyStyle function as a property and value pair.
            String expression = "applyStyle(['transform','"+cssValue+"']);";

            // The script runs on a later event-loop turn and is dropped if the browser has been
            // disposed by then, for example by OK or Cancel.
            display.asyncExec(() -> {
                if (!browser.isDisposed()) browser.evaluate(expression);
            });
        }
    }

    @Override
    public void modifyText(ModifyEvent e) {

        updateState();
    }

    @Override
    public void stateChanged (ChangeEvent e) {

        refresh();
    }

    /**
     * Defers updateState to the default display's queue and skips it once the browser has been
     * disposed, so a late callback does not touch disposed widgets.
     */
    private void refresh() {
        Display.getDefault().asyncExec(() -> {
            if (!browser.isDisposed()) updateState();
        });
    }

    /**
     * Reads the state of all four radio buttons rather than the event, so the result does not
     * depend on which button fired or on a null event. Each group's labels and fields are enabled
     * only when its button is selected, then the first field of the selected group receives focus.
     */
    @Override
    public void widgetSelected(SelectionEvent event) {

        Text focusEntry = null;

        boolean rotating = rotateButton.getSelection();

        angleLabel.setEnabled(rotating);
        angleText.setEnabled(rotating);

        if (rotating) focusEntry = angleText;

        boolean scaling = scaleButton.getSelection();

        scaleXLabel.setEnabled(scaling);
        scaleYLabel.setEnabled(scaling);
        scaleXText.setEnabled(scaling);
        scaleYText.setEnabled(scaling);

        if (scaling) focusEntry = scaleXText;

        boolean skewing = skewButton.getSelection();

        skewXLabel.setEnabled(skewing);
        skewYLabel.setEnabled(skewing);
        skewXText.setEnabled(skewing);
        skewYText.setEnabled(skewing);

        if (skewing) focusEntry = skewXText;

        boolean translating = translateButton.getSelection();

        translateXLabel.setEnabled(translating);
        translateYLabel.setEnabled(translating);
        translateXText.setEnabled(translating);
        translateYText.setEnabled(translating);

        if (translating) focusEntry = translateXText;

        // Revalidation must follow the enabling step, because switching functions changes which
        // fields feed cssValue and the OK state.
        updateState();

        // Redrawing the whole grid refreshes the disabled look of the labels and fields after the
        // enable changes.
        rotateButton.getParent().redraw();

        // focusEntry stays null only when no radio button is selected, in which case focus is left
        // where it was.
        if (focusEntry != null) focusEntry.setFocus();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        ;
    }
}
