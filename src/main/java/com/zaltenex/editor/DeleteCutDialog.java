/*
 * Modal SWT dialog that shows a message above a checkable table built from the property containers
 * of the given designer props, with OK and Cancel buttons. open builds the shell and runs a nested
 * event loop until the shell is disposed, then reports whether OK was pressed. On OK the caller's
 * list is replaced in place by the designer props of the checked rows. Cancel or closing the
 * window leaves the list unchanged and returns false.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.jface.CheckboxTableViewerEx;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.LineWidget;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class DeleteCutDialog extends Dialog {

    /**
     * Shared with the caller: it supplies the rows and, on OK, receives the checked selection.
     */
    private final ArrayList<DesignerProp> designerProps;
    private final String message;
    private final Image image;
    private Shell shell;
    /**
     * Set only by the OK handler; stays false for Cancel or window close.
     */
    private boolean confirmed;

    public DeleteCutDialog(String title, String message, Image image, Shell parent, ArrayList<DesignerProp> designerProps) {
       super(parent, 0);
       setText(title);
       this.message = message;
       this.image = image;
       this.designerProps = designerProps;
    }

    /**
     * Blocks the caller until the dialog shell is disposed by either button or by closing it.
     */
    public boolean open() {
	 buildShell();
	 shell.open();
	 shell.layout();
	 Display display = getParent().getDisplay();
	 while (!shell.isDisposed()) {
	    // Sleeps when no event is pending, so the nested loop does not spin.
	    if (!display.readAndDispatch()) display.sleep();
	 }
	 return confirmed;
    }

    private void buildShell() {
       ApplicationUI appUI = ApplicationUI.getInstance();
	 // PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
	 shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
	 shell.setText(getText());
	 shell.setImage(image);
	 appUI.center(shell, 450, 339);

	 GridLayout gridLayout = new GridLayout(1, true);
	 gridLayout.verticalSpacing = 0;
	 gridLayout.marginHeight = 0;
       gridLayout.marginWidth = 0;
	 gridLayout.marginTop = 0;
	 gridLayout.horizontalSpacing = appUI.s10();
	 shell.setLayout(gridLayout);
	 int spacing = gridLayout.horizontalSpacing;

	 Composite left = new Composite(shell, SWT.NONE);
	 GridLayout mainLayout = new GridLayout(1, false);
	 mainLayout.marginHeight = spacing;
	 mainLayout.marginWidth = spacing;
	 left.setLayout(mainLayout);
	 left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	 Label lbl1 = new Label(left, SWT.NONE);
	 // Doubling each ampersand makes SWT show it literally instead of treating it as a mnemonic
	 // marker.
	 lbl1.setText(message.replace("&","&&"));

	 Table table = new Table(left, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
	 table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	 // Rows come from the property containers of the caller's designer props.
	 CheckboxTableViewerEx tv = new CheckboxTableViewerEx(table, Activator.getPropCnrs(designerProps));

	 LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
	 lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

	 Composite bottom = new Composite(shell, SWT.NONE);
	 GridData gridData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
	 bottom.setLayoutData(gridData);
	 GridLayout gridLayout2 = new GridLayout(2, true);
	 gridLayout2.marginBottom = spacing;
	 gridLayout2.marginTop = spacing;
	 gridLayout2.verticalSpacing = 0;
	 gridLayout2.marginHeight = 0;
	 gridLayout2.marginRight = appUI.s5();
	 bottom.setLayout(gridLayout2);

	 Button buttonOk = new Button(bottom, SWT.PUSH);
	 // Being the default button lets Enter trigger OK.
	 shell.setDefaultButton(buttonOk);
	 gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
	 gridData.widthHint = appUI.cx(80);
	 buttonOk.setLayoutData(gridData);
	 buttonOk.setText("OK");
	 buttonOk.addListener(SWT.Selection, ev -> {
	    // The list is cleared before the checked props are added, so unchecked rows drop out of
	    // the caller's list.
	    designerProps.clear();
	    designerProps.addAll(PropHelper.getDesignerProps(tv.getCheckedProps()));
          confirmed = true;
	    shell.dispose();
	 });

	 Button buttonCancel = new Button(bottom, SWT.PUSH);
	 buttonCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	 buttonCancel.setText("Cancel");
	 // Cancel only disposes the shell, so confirmed stays false.
	 buttonCancel.addListener(SWT.Selection, ev -> shell.dispose());
   }
}
