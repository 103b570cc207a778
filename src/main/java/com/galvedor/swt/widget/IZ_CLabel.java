/*
 * A CLabel that keeps CSS-supplied colors apart from colors set by other code. It tells them apart
 * by checking whether the direct caller is the CSS color helper class. An explicit color always
 * takes precedence. A CSS color is stored, and it is applied only when no explicit color is held
 * or when the explicit one is cleared with null.
 */
package com.galvedor.swt.widget;

import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class IZ_CLabel extends CLabel {

    public IZ_CLabel(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The empty body allows subclassing CLabel, which SWT's default check forbids.
     */
    @Override
    protected void checkSubclass() {
    }

    private Color cssForeground;
    private Color cssBackground;

    @Override
    public void setForeground(Color color) {
        boolean fromCSS = StackWalker
                .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getName()
                .equals("org.eclipse.e4.ui.css.swt.helpers.CSSSWTColorHelper");

        if (fromCSS) {
            this.cssForeground = color;
        } else {
            this.foreground = color;
        }

        // Example: code sets red, then CSS sets blue. Blue is only stored because red is held, so
        // the label stays red. A later setForeground(null) clears red and applies blue.
        if (fromCSS) {
            if (foreground != null)
                return;
        } else {
            if (color == null)
                color = this.cssForeground;
        }
        super.setForeground(color);
    }

    @Override
    public void setBackground(Color color) {
        boolean fromCSS = StackWalker
                .getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getName()
                .equals("org.eclipse.e4.ui.css.swt.helpers.CSSSWTColorHelper");

        if (fromCSS) {
            this.cssBackground = color;
        } else {
            this.background = color;
        }

        if (fromCSS) {
            if (background != null)
                return;
        } else {
            if (color == null)
                color = this.cssBackground;
        }
        super.setBackground(color);
    }

    private Color foreground;
    private Color background;
}
