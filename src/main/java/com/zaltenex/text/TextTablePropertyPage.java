/*
 * Property page that edits a text table's settings through a SettingsComposite and, on OK or
 * Apply, applies them and saves the table through TextTableEditor.saveIfNotOpen. The table comes
 * from adapting the page element. When that fails, the page shows only a label naming the element,
 * and Apply and OK do nothing. Validation results arrive through onValidate and gate every apply.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.validator.IValidationMessage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * Property page for the text table.
 */
public class TextTablePropertyPage extends PropertyPage implements IValidationMessage {
    public static final String ID = TextTablePropertyPage.class.getName();

    private EditorTextTable table;
    private SettingsComposite settingsComposite;
    /**
     * Starts false, so applySettings refuses until onValidate has reported true.
     */
    private boolean valid;

    @Override
    protected Control createContents(Composite parent) {
        // Hides the Restore Defaults and Apply buttons of the preference page.
        noDefaultAndApplyButton();
        setTitle("Text Table");

        table = getElement().getAdapter(EditorTextTable.class);
        if (table == null) {
            final GridLayout layout = new GridLayout(3, false);
            layout.marginWidth = layout.marginHeight = 0;
            final Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(layout);
            final Label label = new Label(composite, SWT.NULL);
            final IAdaptable element = getElement();
            // Names the element's class and its string form, or "<null>" when there is no element.
            label.setText("Text table not found: " //$NON-NLS-1$
                    + (element != null ? element.getClass().getName() + " = " + element : "<null>"));
            return composite;
        }

        // Edits made in the composite are recorded in the workspace undo context.
        final PropUndoRedoAdapter undoContext = new PropUndoRedoAdapter(getShell(),
                WorkspaceUndoUtil.getWorkspaceUndoContext());
        settingsComposite = new SettingsComposite(parent, SWT.NONE, 0, 0, table.getDesigner().getModel(), table,
                table.getReferencePropName(), table, this, undoContext);
        ((GridLayout) settingsComposite.getLayout()).marginRight = 10;
        ((GridLayout) settingsComposite.getLayout()).marginBottom = 10;
        settingsComposite.layout(true, true);
        return settingsComposite;
    }

    @Override
    protected void performApply() {
        if (table != null) {
            applySettings();
        }
    }

    @Override
    public boolean performOk() {
        // Returning false keeps the page open, both when there is no table and when applying or
        // saving fails.
        return table != null ? applySettings() : false;
    }

    @Override
    public boolean performCancel() {
        // No applySettings().
        return true;
    }

    /**
     * Three steps run in order and stop at the first failure: validation state, composite apply,
     * then save. If saving throws a CoreException, an error dialog is shown and false is returned,
     * but the settings already applied to the model stay applied.
     */
    private boolean applySettings() {
        if (!valid) {
            // Refuse to apply to model when there are validation issues.
            return false;
        }
        if (!settingsComposite.apply()) {
            return false;
        }
        try {
            TextTableEditor.saveIfNotOpen(table);
        } catch (CoreException e) {
            Activator.openError(getShell(), "Error saving text table", e);
            return false;
        }
        return true;
    }

    /** {@link IValidationMessage} implementation. */
    @Override
    public void onValidate(boolean valid) {
        this.valid = valid;
    }
}
