/*
 * Wizard step that turns one VSField into a combobox with no user input. addPages and
 * createControl are empty, so the step contributes no page or controls. executeOperation creates
 * an EUIComboBox under a new atom built from the field's property name. It attaches a
 * VSFieldReference back to the field and adds the combobox through the shared build data, turning
 * a PropException into a CoreException.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.Activator;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSFieldReference;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class ComboBoxBuilderSubOp extends VSFieldBuilderSubOp {
    
    ComboBoxBuilderSubOp(IEUIContainer container, EditorVSField field) {
        super(container, field);
        setTitle("Create combobox from VSField '" + reference + "'");
    }
    
    @Override
    public String getBuilderComponent() {
        return "Combobox";
    }
    
    @Override
    public Image getBuilderImage() {
        return appUI.imageUIComboBox;
    }
    
    /**
     * No pages are added, so the user is asked nothing here and the combobox is created without
     * any text set on it.
     */
    @Override
    public void addPages(LinkWizard wizard) {
    }
    
    @Override
    public void createControl(Composite parent) {
    }
    
    @Override
    public IStatus executeOperation(ComplexOperation executeOp) throws CoreException {
        
        Atom uiAtom = container.getCompsCnr().createUniqueAtom(field.getPropName(), " from VSField");
        EUIComboBox comboBox = new EUIComboBox(uiAtom);
        // The component refers to the field it is made from, as a field link onto it does.
        comboBox.addProp2(new VSFieldReference(Atom.VSFIELD, reference));
        
        // A failed add surfaces as a CoreException with an error status. Otherwise OK_STATUS is
        // returned.
        try {
            getUIBuildData().addComponent(comboBox, executeOp);
        } catch (PropException e) {
            throw new CoreException(Activator.createErrorStatus("Failed adding component", e));
        }
        return Status.OK_STATUS;
    }
}
