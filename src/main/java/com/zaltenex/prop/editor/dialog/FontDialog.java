/*
 * Modal dialog that edits a font's family, size, weight, style and variant, and returns a new
 * GFont built from the edited values. The constructor only stores the input font. open() builds
 * the widgets with createShell(), then runs an event loop until the shell is disposed and returns
 * selectedFont. Only the OK handler sets selectedFont, so selectedFont stays null unless OK was
 * pressed. Every edit of the family or size field runs updateOkEnabled(), which keeps OK disabled
 * while either field is empty.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.GFont;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * WEIGHTS entries after the first two start with a number and a space. One prefix match in
 * populateCombo therefore finds "700 - bold" for a stored weight of "700", and the OK handler
 * turns that entry back into "700".
 */
public class FontDialog extends Dialog
{
    /** The weight options. */
    private static final String[] WEIGHTS = new String[] {
            "normal",
            "bold",
            "thin",
            "200 - extra light/ultra light",
            "300 - light",
            "400 - normal",
            "500 - medium",
            "600 - semi bold/demi bold",
            "700 - bold",
            "800 - extra bold",
            "900 - black/heavy" };

    /** The style options. */
    private static final String[] STYLES = new String[] {
            "normal",
            "italic",
            "oblique" };

    /** The variant options. */
    private static final String[] VARIANTS = new String[] {
            "normal",
            "small-caps" };

    /** The application UI. */
    private final ApplicationUI appUI;

    /** This dialog window. */
    private Shell shell;

    /** Font data passed in. */
    private GFont font;

    /** The selected font on ok exit. */
    private GFont selectedFont;

    /** The ok-button. */
    private Button okButton;

    /** The family text. */
    private IZ_Text familyText;

    /** The size text. */
    private IZ_Text sizeText;

    /**
     * Populate combo.
     * 
     * @param combo
     *            the combo
     * @param values
     *            the values
     * @param selected
     *            the selected value
     */
    private static void populateCombo(Combo combo, String[] values, String selected)
    {
        // i counts the position being added, and j keeps the index of the last value that starts
        // with selected; j stays 0, the first entry, when no value matches.
        int i = 0;
        int j = 0;
        for (String value : values)
        {
            combo.add(value);
            // This is a prefix match, so a stored weight "bold" selects index 1 and "700" selects
            // "700 - bold". A stored "normal" matches only the first entry, because "400 - normal"
            // does not start with it. When several values match, the later one wins because j is
            // overwritten.
            if (value.startsWith(selected))
                j = i;
            i++;
        }
        // The selection is made after all values are added, so the combo shows an entry even when
        // nothing matched.
        combo.select(j);
    }

    /**
     * Instantiates a new font dialog for the specified font.
     * 
     * @param parent
     *            the parent
     * @param font
     *            the font
     */
    public FontDialog(Shell parent, GFont font)
    {
        // SWT.NONE applies only to the Dialog base; the style of the window itself is set in
        // createShell().
        super(parent, SWT.NONE);
        appUI = ApplicationUI.getInstance();

        // The input font is only read, in createShell(), to fill the fields; the edits produce a
        // new GFont instead of changing this one.
        this.font = font;
        setText("Font chooser");
    }

    /**
     * Opens this font dialog.
     * 
     * @return the result
     */
    public GFont open()
    {
        createShell();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        // This nested loop blocks the caller until OK or Cancel disposes the shell or the user
        // closes the window. PRIMARY_MODAL keeps input away from the parent meanwhile.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // This is null unless the OK handler ran.
        return selectedFont;
    }

    /**
     * Creates the shell of this dialog.
     */
    private void createShell()
    {
        // RESIZE lets the user widen the window, and the fields grab the extra horizontal space.
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        shell.setText(getText());

        /*
         * Main layout.
         */
        {
            {
                GridLayout layout = new GridLayout(1, true);
                layout.verticalSpacing = 0;
                layout.marginWidth = 0;
                layout.marginHeight = 0;
                layout.horizontalSpacing = 0;
                shell.setLayout(layout);
            }
        }

        // The combos are declared final outside the layout blocks so that the OK listener lambda
        // can capture them.
        final Combo weightCombo;
        final Combo styleCombo;
        final Combo variantCombo;

        /*
         * Top layout.
         */
        {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            {
                {
                    // Each row has two columns: a label followed by its control.
                    GridLayout layout = new GridLayout(2, false);
                    layout.verticalSpacing = 10;
                    layout.marginWidth = 10;
                    layout.marginHeight = 10;
                    layout.horizontalSpacing = 10;
                    composite.setLayout(layout);
                }
            }

            GridData familyGd;

            /*
             * Family.
             */
            {
                {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText("Family:");
                }
                familyGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                familyGd.widthHint = appUI.cx(200);

                familyText = new IZ_Text(composite, SWT.SINGLE | SWT.BORDER);
                familyText.setText(font.family);
                // The listener is added after the initial setText. Filling the field therefore
                // does not call updateOkEnabled() while sizeText and okButton are still null.
                familyText.addModifyListener(event -> updateOkEnabled());
                familyText.setLayoutData(familyGd);
            }

            /*
             * Size.
             */
            {
                {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText("Size:");
                }

                sizeText = new IZ_Text(composite, SWT.SINGLE | SWT.BORDER);
                sizeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                sizeText.setText(font.size);
                // okButton is still null at this point, which is why this listener is also added
                // after setText.
                sizeText.addModifyListener(event -> updateOkEnabled());

                UpDownArrowSpinner.enable(sizeText, false);
            }

            /*
             * Weight.
             */
            {
                {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText("Weight:");
                }

                weightCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
                weightCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                // Shares the layout data of the family field.
                weightCombo.setLayoutData(familyGd);
                // The weight combo now uses the same GridData object as the family field,
                // including its width hint.
                this.populateCombo(weightCombo, WEIGHTS, font.weight);
            }

            /*
             * Style.
             */
            {
                {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText("Style:");
                }

                GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                gd.widthHint = appUI.cx(150);
                styleCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
                styleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                // This second setLayoutData replaces the previous one and gives the style combo
                // its own width hint.
                styleCombo.setLayoutData(gd);
                this.populateCombo(styleCombo, STYLES, font.style);
            }

            /*
             * Variant.
             */
            {
                {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText("Variant:");
                }

                variantCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
                variantCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                this.populateCombo(variantCombo, VARIANTS, font.variant);
            }
        }

        new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        /*
         * Button layout.
         */
        {
            Composite composite = new Composite(shell, SWT.NONE);
            composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            {
                {
                    // Making the two columns equal width keeps OK and Cancel the same size.
                    GridLayout layout = new GridLayout(2, true);
                    layout.marginTop = 10;
                    layout.marginBottom = 10;
                    layout.marginHeight = 0;
                    layout.verticalSpacing = 0;
                    layout.marginRight = 5;
                    composite.setLayout(layout);
                }
            }

            /*
             * OK button.
             */
            {
                okButton = new Button(composite, SWT.PUSH);
                // As the default button, OK is triggered by Enter while it is enabled.
                shell.setDefaultButton(okButton);

                GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
                gd.widthHint = appUI.cx(80);
                okButton.setLayoutData(gd);
                okButton.setText("OK");
                okButton.addListener(SWT.Selection, event ->
                {
                    // Only the leading number or keyword of the weight is kept.
                    String weight = weightCombo.getText();
                    // For "200 - extra light/ultra light" the first space is at index 3, which
                    // gives "200". "bold" has no space, so indexOf returns -1 and the text is kept
                    // whole.
                    int i = weight.indexOf(' ');
                    if (i > 0)
                        weight = weight.substring(0, i);
                    // The style and variant texts are used as they are, because their entries are
                    // bare keywords.
                    selectedFont = new GFont(familyText.getText(), sizeText.getText(), weight, styleCombo.getText(),
                            variantCombo.getText());
                    // Disposing the shell ends the loop in open(), which then returns
                    // selectedFont.
                    shell.dispose();
                });
            }

            /*
             * Cancel button.
             */
            {
                Button button = new Button(composite, SWT.PUSH);
                button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
                button.setText("Cancel");
                // Cancel only disposes the shell and leaves selectedFont unset.
                button.addListener(SWT.Selection, event -> shell.dispose());
            }
        }

        // This call runs once after all widgets exist, to set the initial OK state and field
        // colours. The modify listeners were added after the initial texts, so they never saw
        // them.
        updateOkEnabled();

        // The shell is packed to its content before centering, so the centering uses the final
        // size.
        shell.pack();
        Activator.centerDialog(shell);
    }

    /**
     * Marks empty family and size fields and enables the ok-button only when both are set.
     */
    private void updateOkEnabled()
    {
        // Only emptiness is checked here; any non-empty text, including a non-numeric size, counts
        // as set.
        boolean familyOk = !familyText.getText().isEmpty();
        boolean sizeOk = !sizeText.getText().isEmpty();
        // A null background returns the field to its default colour.
        familyText.setBackground(familyOk ? null : appUI.errorBackground);
        sizeText.setBackground(sizeOk ? null : appUI.errorBackground);
        okButton.setEnabled(familyOk && sizeOk);
    }
}
