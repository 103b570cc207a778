/*
 * Modal SWT dialog that hosts a SettingsComposite for a text table of a TextTableEditor, with an
 * error label and OK and Cancel buttons beneath it. open builds the shell, then runs its own event
 * loop and returns only once the shell is disposed. The composite reports validity through
 * onValidate and messages through setMessage, which toggle the OK button and the error label. OK
 * applies the settings and closes only when apply succeeds, while Cancel disposes the shell
 * without applying.
 */
package com.zaltenex.text;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** A dialog for the text table properties. */
class TextTableSettingsDialog extends Dialog implements IValidationMessage {
    private final EditorTextTable table;
    private final TextTableEditor editor;
    private SettingsComposite settingsComposite;
    /**
     * The shell, OK button and error label are all created in build, which open calls each time.
     */
    private Shell shell;
    private Button okButton;
    private CLabel errorLabel;

    TextTableSettingsDialog(Shell parent, EditorTextTable table, TextTableEditor editor) {
        super(parent, SWT.NONE);
        this.table = table;
        this.editor = editor;
        setText("Text table settings");
    }

    void open() {
        build();
        shell.open();
        shell.layout();

        final Display display = getParent().getDisplay();
        // Blocks the caller by dispatching events until the shell is disposed, whether by OK,
        // Cancel or closing the window; sleep waits while no event is pending.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void build() {
        final ApplicationUI app = ApplicationUI.getInstance();
        // PRIMARY_MODAL blocks input to the parent shell while this one is open.
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        shell.setText(getText());
        shell.setImage(app.imageProperties);
        app.center(shell, 550, 800);

        // Layout.
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        layout.horizontalSpacing = 0;
        layout.marginTop = 0;
        shell.setLayout(layout);

        // The editor is passed as the final argument, in the place where the property page passes
        // its undo adapter.
        settingsComposite = new SettingsComposite(shell, SWT.NONE, 10, 10, editor.getModuleModel(), table,
                table.getReferencePropName(), table, this, editor);
        settingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite buttonBar = new Composite(shell, SWT.NONE);
        buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Three columns: the error label takes the spare width, then come OK and Cancel with the
        // same width hint.
        final GridLayout buttonBarLayout = new GridLayout(3, false);
        buttonBarLayout.marginTop = buttonBarLayout.marginBottom = app.s10();
        buttonBarLayout.verticalSpacing = 0;
        buttonBarLayout.marginHeight = 0;
        buttonBarLayout.marginRight = app.s5();
        buttonBar.setLayout(buttonBarLayout);

        errorLabel = new CLabel(buttonBar, SWT.NONE);
        errorLabel.setImage(app.imageError);
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        okButton = new Button(buttonBar, SWT.PUSH);
        // Disabled until onValidate reports a valid state.
        okButton.setEnabled(false);
        // As the default button, OK can also be triggered with Enter.
        shell.setDefaultButton(okButton);
        GridData okData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        okData.widthHint = app.cx(80);
        okButton.setLayoutData(okData);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, event -> okPressed());

        GridData cancelData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        cancelData.widthHint = okData.widthHint;
        Button cancelButton = new Button(buttonBar, SWT.PUSH);
        cancelButton.setLayoutData(cancelData);
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, event -> shell.dispose());
    }

    private void okPressed() {
        // Only run OK action if SettingsComposite is valid.
        if (okButton.isEnabled() && settingsComposite.apply()) {
            shell.dispose();
        }
    }

    /** {@link IValidationMessage} implementation. */
    @Override
    public void setMessage(String text, int type) {
        // A null message clears the label text.
        errorLabel.setText(text != null ? text : "");
    }

    /** {@link IValidationMessage} implementation. */
    @Override
    public void onValidate(boolean valid) {
        // The label shows only while the settings are invalid, and OK is enabled only while they
        // are valid.
        errorLabel.setVisible(!valid);
        okButton.setEnabled(valid);
    }
}
