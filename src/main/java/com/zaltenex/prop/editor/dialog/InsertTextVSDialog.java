/*
 * Runs a modal dialog for picking or typing a reference to a VirtualSpace field of one
 * EditorVirtualSpace, plus a display text. A ValidatorManager checks the reference field and
 * reports back through setMessage and onValidate, which set the error label and the OK button.
 * open() builds the widgets, then runs an event loop until OK, Remove, Cancel or closing the
 * window disposes the shell, and returns resultCode: 1 for OK, which writes both referenceHolder
 * entries, 2 for Remove and 0 otherwise. Tree selections and double-clicks feed the same field and
 * confirm path.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.EndNodeTextFilter;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.Text;

/**
 * prop editor for selecting a virtualSpace field
 */
public class InsertTextVSDialog extends Dialog implements IValidationMessage {

    /**
     * References are resolved against this object and must be its children. Its getDesigner()
     * result is the tree input.
     */
    private final EditorVirtualSpace designer;
    private final String[] referenceHolder;
    private CommonViewerEx viewer;
    private Shell shell;
    private Text referenceText;

    /**
     * Free text written to referenceHolder[1] on OK.
     */
    private Text displayText;

    /**
     * 0 on Cancel or window close, 1 on OK, 2 on Remove.
     */
    private int resultCode = 0;
    private Button okButton;

    /**
     * Reports results through this dialog's setMessage and onValidate.
     */
    private ValidatorManager validatorManager;
    private CLabel errorLabel;

    /**
     * referenceHolder index 0 carries the reference in and out, index 1 the display text. A
     * non-null index 0 means editing, which changes the title and adds Remove.
     */
    public InsertTextVSDialog(Shell parent, EditorVirtualSpace designer, String[] referenceHolder) {
        super(parent, SWT.NONE);
        this.setText(referenceHolder[0]!= null ? "Edit VirtualSpace Field reference" : "Insert VirtualSpace Field reference");
        this.referenceHolder = referenceHolder;
        this.designer = designer;
    }

    public int open() {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return resultCode;
    }

    private void createContents() {

        ApplicationUI applicationUI = ApplicationUI.getInstance();

        // shell
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
        shell.setImage(applicationUI.imageInsertTextVS);
        shell.setText(getText());

        applicationUI.center(shell, this.getClass(),696,795);

        GridData data;
        GridLayout layout;

        // shell layout
        layout = new GridLayout(1, true);
        layout.marginTop = layout.marginHeight = layout.marginWidth = layout.verticalSpacing = layout.horizontalSpacing = 0;

        shell.setLayout(layout);

        // properties
        layout = new GridLayout(2, false);
        layout.marginHeight = layout.marginWidth = 10;

        layout.verticalSpacing = 5;
        layout.horizontalSpacing = 10;

        // main composite
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // init validators
        validatorManager = new ValidatorManager(this);

        // reference label
        Label label = new Label(composite, SWT.NONE);
        label.setText("Reference:");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // reference text
        referenceText = new Text(composite, SWT.BORDER);
        referenceText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // test if control is already bound
        String reference = referenceHolder[0];

        // restore reference text
        if (reference != null) {
            referenceText.setText(reference);
        }

        // validate the reference
        validatorManager.newValidator(referenceText, "VirtualSpace Field reference", true)
                        .setValidatorCallback((iValidator, text) -> {

            GProp prop = designer.getPropFromReference(text);
            if(prop == null){
                iValidator.setErrorMessage("Reference not found");
                return false;
            }
            if (!prop.isPropChildOf(designer)){
                iValidator.setErrorMessage("Reference is not a child in the virtualSpace");
                return false;
            }

            if(prop instanceof EditorVSField) return true;
            iValidator.setErrorMessage("Reference is not a VirtualSpace Field");
            return false;
        });

        // display label
        label = new Label(composite, SWT.NONE);
        label.setText("Display:");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // display text
        displayText = new Text(composite, SWT.BORDER);
        displayText.setMessage("type text displayed for editing panels");
        displayText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // restore display text
        if (referenceHolder[1] != null) {
            displayText.setText(referenceHolder[1]);
        }

        validatorManager.newValidator(referenceText, "Display", false);


        // filter layout data
        GridData filterDataLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(composite, SWT.NONE);
        label.setText("&Filter:");
        label.setLayoutData(filterDataLabel);

        GridData filterDataText = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Its text is applied to the tree through the EndNodeTextFilter.
        IzFilter textFilter = new IzFilter(composite, null, 0, true);
        textFilter.setLayoutData(filterDataText);

        // label layout data
        GridData labelData = new GridData(SWT.FILL, SWT.BOTTOM, false, false);
        labelData.verticalIndent = 5;

        // label
        label = new Label(composite, SWT.NONE);
        label.setText("Select VirtualSpace Field:");
        label.setLayoutData(labelData);
        label.setFont(applicationUI.getBoldFont());

        data = new GridData(SWT.RIGHT, SWT.FILL, true, false);
        data.verticalIndent = 5;

        ViewerToolbar toolbar = new ViewerToolbar(composite, SWT.FLAT | SWT.RIGHT);
        toolbar.toolBar.setLayoutData(data);

        // main layout
        data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        viewer = new CommonViewerEx(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.SINGLE);
        viewer.setComparator(new ViewerComparator());
        toolbar.createExpandAll(viewer);
        toolbar.createCollapseAll(viewer);
        ViewerToolTipSupport.enableFor(viewer);
        viewer.getTree().setLayoutData(data);

        EndNodeTextFilter textPropFilter = new EndNodeTextFilter(viewer, textFilter);

        // An element shows only when the text filter and the EditorVSField prop filter both select
        // it.
        viewer.setFilters(textPropFilter, new SelectPropViewerFilter(new Class[]{EditorVSField.class}));
        viewer.setAutoExpandLevel(4);

        // The input is a one-element array, so the designer object is the single root.
        viewer.setInput(new Object[]{designer.getDesigner()});

        // Tree elements are DesignerProp wrappers, so the selection is unwrapped to the underlying
        // PropCnr. setText is skipped when the field already holds the reference, so an unchanged
        // value is not rewritten.
        viewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Object element = selection.getFirstElement();
            if (element instanceof DesignerProp) {
                PropCnr prop = ((DesignerProp) element).getPropCnr();

                if (prop instanceof EditorVSField) {
                    String ref = prop.getReferencePropName();
                    if (!referenceText.getText().equals(ref)) {
                        referenceText.setText(ref);
                    }
                }
            }
        });

        // Does nothing while validation keeps OK disabled.
        viewer.addDoubleClickListener(doubleClickEvent -> confirm() );

        LineWidget lineWidget = new LineWidget(shell, true, 0, 1);
        lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Columns for the error label, OK, Cancel and, in edit mode, Remove.
        int containerLength = reference!=null ? 4 : 3;

        // button container
        layout = new GridLayout(containerLength, false);
        layout.marginBottom = layout.marginTop = 10;
        layout.marginLeft = 0;
        layout.marginRight = 5;
        layout.verticalSpacing = layout.marginHeight = 0;
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        buttonComposite.setLayout(layout);

        // error label
        errorLabel = new CLabel(buttonComposite, SWT.NONE);
        errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Hidden until onValidate reports an invalid state.
        errorLabel.setVisible(false);
        errorLabel.setImage(ApplicationUI.getInstance().imageError);

        int buttonWidth = applicationUI.cx(80);

        // ok button layout
        GridData buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        buttonLayoutData.widthHint = buttonWidth;
        okButton = new Button(buttonComposite, SWT.PUSH);
        okButton.setLayoutData(buttonLayoutData);
        okButton.setText("OK");
        // Enabled only through onValidate(true).
        okButton.setEnabled(false);
        okButton.addListener(SWT.Selection, event->confirm() );
        shell.setDefaultButton(okButton);

        if (reference != null) {
            // remove button layout
            buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
            buttonLayoutData.widthHint = buttonWidth;
            Button removeButton = new Button(buttonComposite, SWT.PUSH);
            removeButton.setLayoutData(buttonLayoutData);
            removeButton.setText("Remove");
            removeButton.addListener(SWT.Selection, event->{
                // Marks removal and leaves referenceHolder untouched.
                resultCode = 2;
                shell.dispose();
            });
        }

        // cancel button layout
        buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        buttonLayoutData.widthHint = buttonWidth;
        Button cancelButton = new Button(buttonComposite, SWT.PUSH);
        cancelButton.setLayoutData(buttonLayoutData);
        cancelButton.setText("Cancel");
        cancelButton.addListener(SWT.Selection, event->shell.dispose() );

        // Preselects the current reference. A reference that does not resolve to an EditorVSField
        // leaves the tree without a selection.
        if(reference!= null){
            GProp prop = designer.getPropFromReference(reference);
            if(prop instanceof EditorVSField vsField){
                PropHelper.setNearestSelection(viewer, vsField.getDesigner());
            }
        }
    }

    /**
     * Copies both fields into referenceHolder, and only while OK is enabled.
     */
    private void confirm(){
        if(okButton.isEnabled()){
            resultCode = 1;
            referenceHolder[0] = referenceText.getText();
            referenceHolder[1] = displayText.getText();
            shell.dispose();
        }
    }

    @Override
    public void setMessage(String message, int messageType) {
        errorLabel.setText(message);
        errorLabel.setToolTipText(message);
    }

    @Override
    public void onValidate(boolean valid) {
        errorLabel.setVisible(!valid);
        okButton.setEnabled(valid);
    }
}
