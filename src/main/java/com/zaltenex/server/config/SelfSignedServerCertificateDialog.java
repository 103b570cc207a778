/*
 * Modal dialog that collects the subject fields of a self-signed server certificate and returns
 * them as an X500Principal. open builds the shell and runs the event loop until the shell is
 * disposed, returning the principal only when OK closed it. Every edit to a text field reruns
 * validateInput, which clears principal, checks the fields in a fixed order, shows the first error
 * in errorLabel and enables OK only once a principal was built. The OK handler closes the dialog
 * only when principal is non-null, so the returned value always matches the last validated input.
 */
package com.zaltenex.server.config;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.security.CertificateHelper;
import com.galvedor.selector.LanguageMatch;

import javax.security.auth.x500.X500Principal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SelfSignedServerCertificateDialog extends Dialog {
    private Shell shell;
    private Composite contentComposite;
    private Text commonNameText;
    private Text organizationText;
    private Text organizationUnitText;
    private Text localityText;
    private Text stateText;
    private Text countryText;
    /**
     * Rebuilt by every validateInput call and left null while any field fails.
     */
    private X500Principal principal;
    private CLabel errorLabel;
    private Button okButton;
    /**
     * Set only by the OK handler; closing through Cancel or the window trim leaves it false, so
     * open returns null.
     */
    private boolean isOkPressed;

    public SelfSignedServerCertificateDialog(Shell parent) {
        super(parent, SWT.NONE);
        setText("Self-signed server certificate");
    }

    /**
     * @return the certificate subject principal, or <code>null</code> if the user pressed
     *         cancel
     */
    public X500Principal open() {
        // Each call builds a fresh shell and widgets.
        buildShell();

        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // Blocks the caller in a nested SWT event loop; the OK and Cancel buttons end it by
        // disposing the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // principal is read after disposal, so it holds the value from the last validation before
        // OK.
        return isOkPressed ? principal : null;
    }

    /*
     * Build the shell.
     */
    private void buildShell() {
        // PRIMARY_MODAL blocks input to the parent window while the dialog is open.
        shell = new Shell(getParent(), SWT.PRIMARY_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText(getText());
        final ApplicationUI windowUI = ApplicationUI.getInstance();

        // A single-column layout with no margins stacks the content, separator and button row;
        // spacing is set on the inner composites instead.
        GridLayout shellLayout = new GridLayout();
        shellLayout.verticalSpacing = 0;
        shellLayout.marginWidth = 0;
        shellLayout.marginHeight = 0;
        shellLayout.horizontalSpacing = 0;
        shell.setLayout(shellLayout);
        shell.setImage(windowUI.imageWizard);

        // Content.
        // ========
        contentComposite = new Composite(shell, SWT.NONE);
        contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: each label sits left of its text field, and rows meant to fill the width
        // use a horizontal span of 2.
        GridLayout contentLayout = new GridLayout(2, false);
        contentLayout.verticalSpacing = 10;
        contentLayout.horizontalSpacing = 10;
        contentLayout.marginWidth = 10;
        contentLayout.marginHeight = 10;
        contentLayout.marginTop = 5;
        contentComposite.setLayout(contentLayout);

        // Description label.
        GridData descriptionLabelGridData = new GridData(SWT.TOP, SWT.TOP, false, false, 2, 1);
        Label descriptionLabel = new Label(contentComposite, SWT.NONE);
        descriptionLabel.setLayoutData(descriptionLabelGridData);
        descriptionLabel.setText(
            "Fill in the data for the certificate, where the Common Name is the Web Server DNS host name.");

        // Common name.
        Label commonNameLabel = new Label(contentComposite, SWT.NONE);
        commonNameLabel.setText("Common name:");
        commonNameText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        // Every field shares validateListener, so any change revalidates the whole form.
        commonNameText.addListener(SWT.Modify, validateListener);
        commonNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Organization.
        Label organizationLabel = new Label(contentComposite, SWT.NONE);
        organizationLabel.setText("Organization name:");
        organizationText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        organizationText.addListener(SWT.Modify, validateListener);
        organizationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Organization unit.
        Label organizationUnitLabel = new Label(contentComposite, SWT.NONE);
        organizationUnitLabel.setText("Organization unit:");
        organizationUnitText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        organizationUnitText.addListener(SWT.Modify, validateListener);
        organizationUnitText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Locality.
        Label localityLabel = new Label(contentComposite, SWT.NONE);
        localityLabel.setText("Locality (city):");
        localityText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        localityText.addListener(SWT.Modify, validateListener);
        localityText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // State.
        Label stateLabel = new Label(contentComposite, SWT.NONE);
        stateLabel.setText("State name:");
        stateText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        stateText.addListener(SWT.Modify, validateListener);
        stateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Country.
        Label countryLabel = new Label(contentComposite, SWT.NONE);
        countryLabel.setText("Country:");
        countryText = new Text(contentComposite, SWT.BORDER | SWT.SINGLE);
        // Hint text shown while the field is empty; input is limited to two characters, which
        // validateInput uppercases before the lookup.
        countryText.setMessage("MC");
        countryText.setTextLimit(2);
        countryText.addListener(SWT.Modify, validateListener);

        // Error message
        errorLabel = new CLabel(contentComposite, SWT.NONE);
        errorLabel.setImage(windowUI.imageError);
        // Hidden until validateInput finds an error.
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // Separator.
        // ================
        LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        GridLayout buttonLayout = new GridLayout(2, true);
        buttonLayout.marginTop = 10;
        buttonLayout.marginBottom = 10;
        buttonLayout.marginHeight = 0;
        buttonLayout.verticalSpacing = 0;
        buttonLayout.marginRight = 5;
        buttonComposite.setLayout(buttonLayout);

        // OK button
        okButton = new Button(buttonComposite, SWT.PUSH);
        // Enter activates OK, which stays disabled until the first successful validation.
        shell.setDefaultButton(okButton);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gridData.widthHint = windowUI.cx(80);
        okButton.setLayoutData(gridData);
        okButton.setText("OK");
        // Starts disabled because no Modify event has run yet and principal is still null.
        okButton.setEnabled(false);
        okButton.addListener(SWT.Selection, e -> {
            // Repeats the enabled check, so the dialog cannot close as accepted without a
            // principal.
            if (principal != null) {
                isOkPressed = true;
                shell.dispose();
            }
        });

        // Cancel button
        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, e -> shell.dispose());

        // Sizes the shell to its content before centering it.
        shell.pack();
        windowUI.center(shell, 0, 0);
    }

    private void validateInput() {
        // All values are trimmed, and the country code is also uppercased, so us is checked as US.
        String cn = commonNameText.getText().trim(), organization = organizationText.getText().trim(),
            ou = organizationUnitText.getText().trim(), loc = localityText.getText().trim(),
            st = stateText.getText().trim(), cc = countryText.getText().trim().toUpperCase();

        // Cleared first so a failed check never leaves an earlier principal for OK to return.
        principal = null;

        String errorMessage = null;
        // Checks run in order and only the first failure is reported; e.g. localhost passes the
        // empty and space checks but fails on the missing dot. The state field is not checked and
        // may be empty.
        if (cn.isEmpty())
            errorMessage = "Common name must be specified.";
        else if (cn.indexOf(' ') >= 0)
            errorMessage = "Common name cannot contain spaces.";
        else if (cn.indexOf('.') < 0)
            errorMessage = "Common name should be a DNS name and should contain a '.' dot.";
        else if (organization.isEmpty())
            errorMessage = "Organization name must be specified.";
        else if (ou.isEmpty())
            errorMessage = "Organization unit must be specified.";
        else if (loc.isEmpty())
            errorMessage = "Locality (city) must be specified.";
        else if (cc.isEmpty())
            errorMessage = "Country unit must be specified.";
        else if (!LanguageMatch.countryNames.containsKey(cc))
            errorMessage = cc + " is not a valid country code.";
        else
            try {
                // The argument order is cn, ou, organization, locality, state, country. Keep that
                // order if the fields change.
                principal = CertificateHelper.createX500Principal(cn, ou, organization, loc, st, cc);
            } catch (Exception e) {
                // A failure while building the principal is shown like a validation error, and
                // principal stays null.
                errorMessage = "Error: " + e.getMessage() + ".";
            }

        // The label text is replaced only on error; when the input is valid the label is hidden
        // and keeps its old message.
        if (errorMessage != null)
            errorLabel.setText(errorMessage);

        // Set visibility state of the error label.
        errorLabel.setVisible(errorMessage != null);
        okButton.setEnabled(errorMessage == null);
    }

    // ============
    // Listeners.
    // ============

    private final Listener validateListener = event -> validateInput();
}
