/*
 * Extends the selector edit dialog with a choice between wild-card and regular-expression matching
 * and a multi-line match field. Each validation pass copies the field into matchPattern and, in
 * regex mode, compiles it to report syntax errors. getResult then returns the type flag, the
 * dialog's own result and that pattern together.
 */
package com.zaltenex.selector;

import com.zaltenex.ApplicationUI;
import com.zaltenex.selector.prop.EditorSelector;
import com.galvedor.swt.WidgetSelected;
import com.galvedor.swt.widget.IZ_Text;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class PatternMatchDialog extends SelectorEditDialog {
    private IZ_Text matchText;

    private Button wildCardButton;

    private Button regexButton;

    /**
     * Tracks the selected radio button; validateName reads it to decide whether to compile the
     * pattern.
     */
    private boolean wildCard;

    /**
     * Match field text as of the last validateName call; this is what getResult returns.
     */
    private String matchPattern;

    /**
     * Shared by both radio buttons; SWT fires selection on both the button losing and the one
     * gaining selection, so reading wildCardButton gives the right mode either way.
     * modifyText(null) reruns the dialog's change handling for the new mode.
     */
    private SelectionListener typeListener = new WidgetSelected(event -> {
        wildCard = wildCardButton.getSelection();

        modifyText(null);
    });

    PatternMatchDialog(Shell parent, String title, Image image, EditorSelector selector, boolean wildCard) {
        super(parent, title, image, selector, null);

        this.wildCard = wildCard;
    }

    /**
     * Returns {"W" or "R", dialog result, pattern}, e.g. {"R", result, "a.*b"} in regex mode, or
     * null when openDialog returns null.
     */
    String[] getResult() {
        String result = super.openDialog();
        if (result != null) {
            return new String[] {
                    wildCard ? "W" : "R", result, matchPattern
            };
        }

        return null;
    }

    @Override
    protected void createCustomContent(Composite composite) {
        GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gridData.verticalIndent = 10;
        Label typeLabel = new Label(composite, SWT.NONE);
        typeLabel.setLayoutData(gridData);
        typeLabel.setText("Type:");

        gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        gridData.verticalIndent = 10;
        wildCardButton = new Button(composite, SWT.RADIO);
        wildCardButton.setLayoutData(gridData);
        wildCardButton.setText("&Wild card");

        if (wildCard) {
            wildCardButton.setSelection(true);
        }

        wildCardButton.addSelectionListener(typeListener);

        // An empty label fills the first cell so the regex button lines up under the wild-card
        // button in the two cells after it.
        new Label(composite, SWT.NONE);

        regexButton = new Button(composite, SWT.RADIO);
        regexButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        regexButton.setText("&Regular expression");
        regexButton.addSelectionListener(typeListener);

        if (!wildCard) {
            regexButton.setSelection(true);
        }

        gridData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        gridData.verticalIndent = 10;
        Label matchLabel = new Label(composite, SWT.NONE);
        matchLabel.setLayoutData(gridData);
        matchLabel.setText("Match:");

        gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gridData.verticalIndent = 10;
        gridData.heightHint = 40;

        matchText = new IZ_Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
        matchText.setLayoutData(gridData);
        matchText.addModifyListener(this);

        matchText.addTraverseListener(event -> {
            if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                event.doit = true; // Let Tab move the focus instead of inserting a tab character
            }
        });
    }

    @Override
    protected String validateName() {
        ApplicationUI applicationUI = ApplicationUI.getInstance();
        boolean errorOccurred = false;

        // An error from the base check takes precedence; the regex message is used only when that
        // check returned null.
        String errorMessage = super.validateName();

        matchPattern = matchText.getText();

        // Wild-card patterns are not checked, so any text passes.
        if (!wildCard) {
            try {
                Pattern.compile(matchPattern);
            } catch (Exception ex) {
                errorOccurred = true;

                if (errorMessage == null) {
                    errorMessage = "Regular expression error: " + ex.getMessage();

                    // PatternSyntaxException messages span several lines with a caret under the
                    // failing index, e.g. "a(b" fails near index 3; a fixed-width font keeps that
                    // caret under the right character.
                    errorLabel.setFont(applicationUI.getFixedFont());
                }
            }
        }

        // Highlighting follows only the regex check; null colors restore the control's default
        // colors.
        if (!errorOccurred) {
            matchText.setForeground(null);
            matchText.setBackground(null);
        } else {
            matchText.setForeground(applicationUI.errorForeground);
            matchText.setBackground(applicationUI.errorBackground);
        }

        return errorMessage;
    }
}
