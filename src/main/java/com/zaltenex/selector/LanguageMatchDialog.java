/*
 * Shows a modal dialog around a LanguageCodeComposite that allows no empty entry; showDialog
 * returns the chosen code, or null on cancel or close. The composite's change listener enables OK
 * only while the code differs from the one the dialog opened with. OK or Enter store the code and
 * dispose the shell, which ends the event loop in showDialog.
 */
package com.zaltenex.selector;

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

class LanguageMatchDialog extends Dialog {
    private final String initialCode;

    private Shell shell;
    private Button okButton;
    /**
     * Only accept assigns a value, so closing the window any other way returns null.
     */
    private String result;

    private LanguageCodeComposite languageComposite;

    LanguageMatchDialog(Shell parent, String initialCode) {
        super(parent, SWT.NONE);

        this.initialCode = initialCode;
    }

    String showDialog() {
        createShell();

        shell.open();
        shell.layout();

        Display display = getParent().getDisplay();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        return result;
    }

    private void createShell() {
        ApplicationUI applicationUI = ApplicationUI.getInstance();

        shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Language match");
        shell.setImage(applicationUI.imageTranslate);
        applicationUI.center(shell, 600, 800);

        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);

        // allowEmpty is false, so no empty-language row is offered and a null or empty initial
        // code just clears the selection.
        languageComposite = new LanguageCodeComposite(shell, SWT.NONE, 10, 10, false);
        languageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The listener reads okButton, which is created further down; this works because
        // setLanguageCode installs the listener only after its own text update, so it first runs
        // on a later edit.
        languageComposite.setLanguageCode(initialCode, () -> {
            // With initialCode null, equals is false for any text, so the first edit enables OK.
            okButton.setEnabled(!languageComposite.getLanguageCode().equals(initialCode));
        });

        LineWidget lineWidget = new LineWidget(shell, true, 0, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        layout = new GridLayout(2, true);
        layout.marginTop = 10;
        layout.marginBottom = 10;
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        layout.marginRight = 5;
        buttonComposite.setLayout(layout);

        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = applicationUI.cx(80);
        okButton = new Button(buttonComposite, SWT.PUSH);
        // Disabled until the code differs from initialCode, so an unchanged code cannot be
        // confirmed.
        okButton.setEnabled(false);
        okButton.setLayoutData(gridData);
        okButton.setText("OK");
        okButton.addListener(SWT.Selection, (event) ->accept());

        shell.setDefaultButton(okButton);

        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, (event) -> {
            result = null;

            shell.dispose();
        });
    }

    private void accept() {
        // The result is taken only while OK is enabled, i.e. only for a changed code.
        if (okButton.isEnabled()) {
            result = languageComposite.getLanguageCode();

            shell.dispose();
        }
    }
}
