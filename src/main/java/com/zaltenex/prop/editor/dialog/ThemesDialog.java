/*
 * Runs a modal dialog that wraps a ThemesComposite for choosing themes and returns the chosen
 * themes from open. The composite's change callback and an initial call at the end of
 * createContents both run updateState. updateState asks the composite to validate, enables OK only
 * when no error is returned and shows the message in the error label. OK reads the composite's
 * selection and closes only when it is non-null. Cancel or closing the shell returns whatever
 * selection holds, which is null unless OK stored one.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.ThemesComposite;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.swt.WidgetSelected;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ThemesDialog extends Dialog {

    private Shell shell;
    private final boolean editable;
    private final GThemes currentThemes;
    private final GThemes defaultThemes;
    private ThemesComposite themesComposite;
    private GThemes selection;
    private CLabel errorLabel;
    private Button okButton;

    public ThemesDialog(Shell parent, GThemes themes, boolean editable, GThemes defaultThemes) {
        super(parent, SWT.NONE);
        setText("Theme chooser");
        currentThemes = themes;
        this.editable = editable;
        this.defaultThemes = defaultThemes;
    }

    public GThemes open() {

        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) if (!display.readAndDispatch()) display.sleep();
        return selection;
    }

    private void createContents() {
        ApplicationUI applicationUI = ApplicationUI.getInstance();

        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(getText());
        shell.setImage(applicationUI.imageThemes);

        GridLayout gridLayout = new GridLayout(1, true);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        shell.setLayout(gridLayout);

        int indent = applicationUI.s10();
        // The null check covers the callback firing while the ThemesComposite constructor is still
        // running, before the field has been assigned.
        themesComposite = new ThemesComposite(shell, indent, indent, indent, indent, currentThemes, currentThemes, defaultThemes, editable, false, () -> {
            if (themesComposite != null) updateState();
        });
        themesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        gridLayout = new GridLayout(3, false);
        gridLayout.marginBottom = indent;
        gridLayout.marginTop = indent;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginRight = applicationUI.s5();
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setLayout(gridLayout);

        errorLabel = new CLabel(composite, SWT.NONE);
        errorLabel.setImage(ApplicationUI.getInstance().imageError);
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // The same width hint is reused for Cancel so both buttons have equal width.
        int defaultWidthHint = gridData.widthHint = applicationUI.cx(80);
        okButton = new Button(composite, SWT.PUSH);
        okButton.setLayoutData(gridData);
        okButton.setText("OK");
        okButton.addSelectionListener(new WidgetSelected(event -> {

            selection = themesComposite.getSelection();
            // A null selection leaves the dialog open and also resets the field, so a later Cancel
            // returns null.
            if (selection != null) shell.dispose();
        }));
        shell.setDefaultButton(okButton);

        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = defaultWidthHint;
        Button button = new Button(composite, SWT.PUSH);
        button.setLayoutData(gridData);
        button.setText("Cancel");
        button.addSelectionListener(new WidgetSelected(event -> shell.dispose()));

        // Centering runs after all widgets exist, so computeSize at width 650 includes the
        // composite, separator and button row.
        applicationUI.center(shell, 650, -shell.computeSize(650, SWT.DEFAULT).y);
        // Sets the initial OK and error state before the shell is shown, since the callback may
        // not have run yet.
        updateState();
    }

    private void updateState() {

        // validate returns null when the choice is acceptable; otherwise the message is shown both
        // as label text and as tooltip, so a truncated message can still be read.
        final String error = themesComposite.validate();
        okButton.setEnabled(error == null);
        errorLabel.setVisible(error != null);
        errorLabel.setText(error);
        errorLabel.setToolTipText(error);
    }
}
