/*
 * Shows an error icon beside a wrapping label holding the text, a colon, a blank line and the
 * throwable's stack trace, in a two-column grid.
 */
package com.zaltenex.swt;

import com.galvedor.Utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ExceptionComposite extends Composite {

    public ExceptionComposite(Composite parent, String text, Throwable t) {
        super(parent, SWT.NONE);

        setLayout(new GridLayout(2, false));
        Label exImage = new Label(this, SWT.NONE);
        exImage.setImage(getDisplay().getSystemImage(SWT.ICON_ERROR));

        Label label = new Label(this, SWT.WRAP);
        label.setText(text + ":\r\n\r\n" + Utilities.getStackTrace(t));
        // The label takes all the remaining space so long traces can wrap.
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }
}
