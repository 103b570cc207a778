/*
 * Modal SWT dialog that shows one row per pending link, each with a checkbox ticked by default and
 * the link's description and image. showAndWait builds the shell and pumps events until the shell
 * is disposed. OK copies the ticked rows into aligned lists, passes them to
 * IVSLinkEnabler.performLink with a new ComplexOperation, and sets confirmed. Cancel or closing
 * the window only disposes the shell, so confirmed stays false. The three constructor lists must
 * be parallel, with index i describing one link.
 */
package com.zaltenex.vs.link;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSComponent;

import java.util.ArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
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

class VSLinkDialog extends Dialog {

    private final PropCnr cnr;
    private final ArrayList<VSLinkInfo<?>> linkInfos;
    private final ArrayList<VSSubLinkInfo> subLinkInfos;
    private final ArrayList<ArrayList<IVSComponent>> components;
    private final IUndoContext undoContext;
    /**
     * One checkbox per link index, filled in buildShell in the same order as linkInfos.
     */
    private final Button[] buttons;
    private final int count;

    private Shell shell;
    private Button okButton;
    /**
     * Set only by the OK handler; read after the event loop ends.
     */
    private boolean confirmed;

    VSLinkDialog(Shell parent, PropCnr cnr, ArrayList<VSLinkInfo<?>> linkInfos, ArrayList<VSSubLinkInfo> subLinkInfos, ArrayList<ArrayList<IVSComponent>> components, IUndoContext undoContext) {
        super(parent, SWT.NONE);
        this.cnr = cnr;
        this.linkInfos = linkInfos;
        this.subLinkInfos = subLinkInfos;
        this.components = components;
        this.undoContext = undoContext;

        this.count = linkInfos.size();
        this.buttons = new Button[count];
        setText(count == 1 ? "Linking VirtualSpace component" : "Linking VirtualSpace components");
    }

    /**
     * Builds a new shell on each call and blocks the caller by pumping display events until OK,
     * Cancel or the window close disposes the shell. It must run on the display's UI thread.
     */
    boolean showAndWait() {
        buildShell();

        shell.open();
        shell.layout();

        Shell parent = getParent();
        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        return confirmed;
    }


    private void buildShell() {
        ApplicationUI appUI = ApplicationUI.getInstance();
        int smallLayoutSpacing = appUI.s5();
        int layoutSpacing = appUI.s10();
        int indent = smallLayoutSpacing;

        // PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
        this.shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
        shell.setText(getText());
        shell.setImage(ApplicationUI.getInstance().imageLinkProps);

        GridLayout layout = new GridLayout();
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;

        shell.setLayout(layout);

        {
            Composite composite = new Composite(shell, SWT.NONE);
            GridData gd1 = new GridData(SWT.FILL, SWT.FILL, true, true);
            composite.setLayoutData(gd1);
            GridLayout layout1= new GridLayout(2, false);
            layout1.marginHeight = layoutSpacing;
            layout1.marginWidth = layoutSpacing;
            layout1.verticalSpacing = layoutSpacing;
            layout1.horizontalSpacing = smallLayoutSpacing;
            composite.setLayout(layout1);

            {
                Label titleLabel = new Label(composite, SWT.NONE);
                titleLabel.setText(linkInfos.size() == 1
                        ? "Select OK to perform the operation below."
                        : "Select OK to perform the operations below.");
                titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            }

            // OK is enabled only while at least one checkbox is ticked; every checkbox shares this
            // listener.
            Listener selectedListener = event -> {
                boolean anySelected = false;
                for (Button button : buttons) {
                    if (button.getSelection()) {
                        anySelected = true;
                        break;
                    }
                }

                okButton.setEnabled(anySelected);
            };
            int index = 0;
            for (VSLinkInfo<?> info : linkInfos) {
                // Only the first component of each group is described. Each group must be
                // non-empty, which attempVSLink ensures by creating a list only when it adds a
                // component.
                IVSComponent component = components.get(index).get(0);
                {
                    GridData gd2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                    // Only the first row gets the small top indent, because indent is reset to
                    // zero after it.
                    gd2.verticalIndent = indent;

                    Button button = new Button(composite, SWT.CHECK);
                    button.setSelection(true);
                    button.addListener(SWT.Selection, selectedListener);
                    button.setLayoutData(gd2);
                    buttons[index] = button;
                }

                {
                    GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
                    gd2.verticalIndent = indent;

                    CLabel componentDescription = new CLabel(composite, SWT.SIMPLE);
                    componentDescription.setText(info.describeOperation(cnr, component));
                    componentDescription.setImage(info.getOperationImage(cnr, component));
                    componentDescription.setLayoutData(gd2);
                }

                index++;
                indent = 0;
            }

            GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            gd2.verticalIndent = layoutSpacing;
            // Parented to the shell, not the inner composite, so the separator sits between the
            // rows and the button bar.
            new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(gd2);
        }

        {
            // Equal-width columns make Cancel as wide as OK, whose width hint is set below.
            GridLayout layout2 = new GridLayout(2, true);
            layout2.marginBottom = layoutSpacing;
            layout2.marginTop = layoutSpacing;
            layout2.verticalSpacing = 0;
            layout2.marginHeight = 0;
            layout2.marginRight = smallLayoutSpacing;

            Composite buttonComposite = new Composite(shell, SWT.NONE);
            GridData gd2 = new GridData(SWT.END, SWT.CENTER, false, false);
            buttonComposite.setLayoutData(gd2);
            buttonComposite.setLayout(layout2);


            GridData gd3 = new GridData(SWT.FILL, SWT.CENTER, false, false);
            gd3.widthHint = appUI.cx(80);
            okButton = new Button(buttonComposite, SWT.PUSH);
            okButton.setLayoutData(gd3);
            okButton.setText("OK");
            okButton.addListener(SWT.Selection, event -> {
                // The undo adapter pairs the dialog shell with the caller's undo context.
                PropUndoRedoAdapter undoRedo = new PropUndoRedoAdapter(shell, undoContext);
                ComplexOperation finOperation = new ComplexOperation("Link VirtualSpace", null, undoRedo);
                // Applies only the links whose checkbox is ticked.
                ArrayList<VSLinkInfo<?>> selectedLinkInfos = new ArrayList<>();
                ArrayList<VSSubLinkInfo> selectedSubLinkInfos = new ArrayList<>();
                ArrayList<ArrayList<IVSComponent>> selectedComponents = new ArrayList<>();
                // Only ticked indices are copied, in order, so the three new lists stay aligned.
                for (int i = 0; i < count; i++) {
                    if (buttons[i].getSelection()) {
                        selectedLinkInfos.add(linkInfos.get(i));
                        selectedSubLinkInfos.add(subLinkInfos.get(i));
                        selectedComponents.add(components.get(i));
                    }
                }
                IVSLinkEnabler.performLink(shell, cnr, selectedLinkInfos, selectedSubLinkInfos, selectedComponents, finOperation);

                confirmed = true;
                // Disposing the shell ends the loop in showAndWait, which then returns true.
                shell.dispose();
            });
            // Pressing Enter triggers OK.
            shell.setDefaultButton(okButton);

            GridData gd4 = new GridData(SWT.FILL, SWT.CENTER, false, false);
            Button cancelButton = new Button(buttonComposite, SWT.PUSH);
            cancelButton.setLayoutData(gd4);
            cancelButton.setText("Cancel");
            // Leaves confirmed false, so attempVSLink returns OPERATION_CANCELED.
            cancelButton.addListener(SWT.Selection, event -> shell.dispose());
        }

        // Sizes the shell to its preferred size before centring it.
        shell.pack();
        Activator.centerDialog(shell);
    }

}
