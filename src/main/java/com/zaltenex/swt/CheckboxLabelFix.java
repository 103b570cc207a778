package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * If a label is associated with a checkbox, the label can be made to toggle the checkbox when pressed, this class adds
 * this behavior.
 */

public class CheckboxLabelFix {

    /**
     * Only left-mouse-down on the label is handled; a null label makes this a no-op, so callers
     * need not check for one.
     */
    public static void fix(final Button button, final Label label) {
        if (label != null)
            label.addListener(SWT.MouseDown, event -> {
                if (button.isEnabled()) {
                    button.setFocus();
                    button.setSelection(!button.getSelection());
                    // setSelection does not fire Selection itself, so listeners are notified by
                    // hand to behave like a real click.
                    button.notifyListeners(SWT.Selection, null);
                }
            });
    }

}
