/*
 * Shows a modal dialog that pairs a tree of available selectors, taken from the module model's
 * selector folder through its filter, with a tree for the application's selectors. The Add button
 * is enabled only while the available selection holds an EditorSelector that is not already in the
 * added list. The Remove button follows the application tree's selection. open blocks in its own
 * event loop until the shell is disposed, and returns true only if confirm ran with OK enabled.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ModuleApp;

import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

class SelectorsDialog extends Dialog
{
    /**
     * Selectors already added, checked so that the same selector cannot enable Add twice.
     */
    private final ArrayList<EditorSelector> addedSelectors = new ArrayList<>();

    private final ApplicationUI app = ApplicationUI.getInstance();
    private final ModuleApp moduleApp;
    private final ModuleModel moduleModel;

    private Shell                    dialogShell;
    private Button                   okButton;
    private boolean                  result;

    private Button                   removeButton;
    private Button                   addButton;

    private CommonViewerEx           availableViewer;
    private CommonViewerEx           applicationViewer;

    private CLabel                   errorLabel;

    private boolean                  valid = true;

    //-----------------------------------------------------------------------

    SelectorsDialog (Shell parent, ModuleApp moduleApp, ModuleModel moduleModel)
    {
        super(parent, SWT.NONE);

        this.moduleApp = moduleApp;
        this.moduleModel = moduleModel;
    }

    //-----------------------------------------------------------------------

    boolean open ()
    {
        // Runs a local event loop until OK or Cancel disposes the shell, so this call blocks the
        // caller.
        createShell();
        dialogShell.open();
        dialogShell.layout();

        Display display = getParent().getDisplay();
        while (!dialogShell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }

        // Stays false on Cancel or when the window is closed.
        return result;
    }

    //-----------------------------------------------------------------------

    private void createShell ()
    {
        // Primary modal, so the parent window gets no input while the dialog is open.
        dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
        dialogShell.setText("Configured application languages");
        dialogShell.setImage(app.imageSelectors);

        GridLayout layout = new GridLayout(1, true);
        layout.marginTop = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        dialogShell.setLayout(layout);

        GridLayout grayout = new GridLayout(2, false);
        grayout.marginHeight = 10;
        grayout.marginWidth = 10;
        grayout.horizontalSpacing = 10;
        grayout.verticalSpacing = 5;
        Composite composite = new Composite(dialogShell, SWT.NONE);
        composite.setLayout(grayout);
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Add labels
        Label label = new Label(composite, SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));
        label.setText("Add all selectors that the application must support for all VirtualSpaces.");

        GridData grData = new GridData(GridData.FILL, SWT.TOP, true, false);
        grData.verticalIndent = 10;
        label = new Label(composite, SWT.NONE);
        label.setLayoutData(grData);
        label.setText("Application selectors:");

        grData = new GridData(GridData.FILL, SWT.TOP, true, false);
        grData.verticalIndent = 10;
        label = new Label(composite, SWT.NONE);
        label.setLayoutData(grData);
        label.setText("Available selectors:");

        // MULTI selection lets several selectors be handled at once in either tree.
        applicationViewer = new CommonViewerEx(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        ViewerToolTipSupport.enableFor(applicationViewer);
        Tree tree = applicationViewer.getTree();
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

        availableViewer = new CommonViewerEx(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        ViewerToolTipSupport.enableFor(availableViewer);
        tree = availableViewer.getTree();
        tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        ModuleFolder selectorModuleFolder = moduleModel.getSelectorModuleFolder();

        // The available tree shows the container's designer, limited by the selector folder's own
        // filter.
        availableViewer.setInput(selectorModuleFolder.getContainer().getDesigner());
        availableViewer.setFilters(new ViewerFilter[] { selectorModuleFolder.createFilter() } );

        GridData buttonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The chained assignment keeps the width so that the other buttons match.
        int buttonWidth = buttonData.widthHint = app.cx(80);
        buttonData.verticalIndent = 5;

        removeButton = new Button(composite, SWT.PUSH);
        removeButton.setLayoutData(buttonData);
        removeButton.setText("&Remove");
        removeButton.setEnabled(false);
        removeButton.addListener(SWT.Selection, event -> Activator.getSelectedGProps(applicationViewer.getSelection()));

        // Remove is enabled whenever anything in the application tree is selected.
        applicationViewer.addSelectionChangedListener(event -> removeButton.setEnabled(!event.getSelection().isEmpty()));

        buttonData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        buttonData.widthHint = buttonWidth;
        buttonData.verticalIndent = 5;

        addButton = new Button(composite, SWT.PUSH);
        addButton.setLayoutData(buttonData);
        addButton.setText("&Add");
        addButton.setEnabled(false);
        addButton.addListener(SWT.Selection, event ->
        {
            for (GProp selectedProp : Activator.getSelectedGProps(availableViewer.getSelection()))
            {
                if (selectedProp instanceof EditorSelector)
                    if (addedSelectors.contains(selectedProp))
                        continue;
            }

            // Clearing the selection fires the selection listener below, which disables Add again.
            availableViewer.setSelection(StructuredSelection.EMPTY);
        });

        availableViewer.addSelectionChangedListener(event ->
        {
            boolean enable = false;

            for (GProp selectedProp : Activator.getSelectedGProps(event.getSelection()))
            {
                // Each selected item is mapped to its data first, so a selected file that holds an
                // EditorSelector counts as one.
                GProp data = Activator.fileToData(selectedProp);
                if (data instanceof EditorSelector)
                {
                    // One selector not yet added is enough to enable Add.
                    if (!addedSelectors.contains(data))
                    {
                        enable = true;
                        break;
                    }
                }
            }

            addButton.setEnabled(enable);
        });


        // Add horizontal line
        LineWidget line = new LineWidget(dialogShell, true, 0, 1);
        line.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        // Add cancel and OK buttons
        GridLayout buttonsLayout = new GridLayout(3, false);
        buttonsLayout.marginTop = 10;
        buttonsLayout.marginBottom = 10;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.verticalSpacing = 0;
        buttonsLayout.marginRight = 5;

        composite = new Composite(dialogShell, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        composite.setLayout(buttonsLayout);

        errorLabel = new CLabel(composite, SWT.NONE);
        errorLabel.setImage(app.imageError);
        errorLabel.setVisible(false);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        buttonData = new GridData(GridData.FILL, SWT.CENTER, false, false);
        buttonData.widthHint = buttonWidth;

        okButton = new Button(composite, SWT.PUSH);
        okButton.setLayoutData(buttonData);
        okButton.setText("OK");
        okButton.setEnabled(false);
        okButton.addListener(SWT.Selection, event -> confirm());
        // Enter triggers OK, which is why confirm checks that OK is enabled.
        dialogShell.setDefaultButton(okButton);

        buttonData = new GridData(GridData.FILL, SWT.CENTER, false, false);
        buttonData.widthHint = buttonWidth;
        Button cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setLayoutData(buttonData);
        cancelButton.setText("Cancel");
        // Disposes the shell without setting result, so open returns false.
        cancelButton.addListener(SWT.Selection, event -> dialogShell.dispose());

        app.center(dialogShell, 850, 695);
    }

    //------------------------------------------------------------------------

    private void confirm ()
    {
        // Only acts while OK is enabled, which matters when Enter reaches the default button.
        if (okButton.isEnabled())
        {
            result = true;
            dialogShell.dispose();
        }
    }
}
