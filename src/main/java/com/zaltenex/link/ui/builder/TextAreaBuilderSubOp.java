/*
 * Wizard step that turns one VSField into a text area without asking the user anything. addPages
 * and createControl do nothing, so no page or control is shown. executeOperation creates an
 * EUITextArea under a new atom built from the field's property name. It links the text area back
 * to the field through a VSFieldReference and adds it through the shared build data, converting a
 * PropException into a CoreException.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.Activator;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.LinkWizard;
import com.zaltenex.panel.prop.EUITextArea;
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

public class TextAreaBuilderSubOp extends VSFieldBuilderSubOp {
    
    TextAreaBuilderSubOp(IEUIContainer container, EditorVSField field) {
        super(container, field);
        setTitle("Create text area from VSField '" + reference + "'");
    }
    
    @Override
    public String getBuilderComponent() {
        return "Text area";
    }
    
    @Override
    public Image getBuilderImage() {
        return appUI.imageUITextArea;
    }
    
    /**
     * No wizard pages are contributed, so this step runs straight from selection to execution and
     * sets no text on the component.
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
        EUITextArea textArea = new EUITextArea(uiAtom);
        // The component refers to the field it is made from, as a field link onto it does.
        textArea.addProp2(new VSFieldReference(Atom.VSFIELD, reference));
        
        // A PropException from the add is wrapped in a CoreException carrying an error status.
        // Otherwise OK_STATUS is returned.
        try {
            getUIBuildData().addComponent(textArea, executeOp);
        } catch (PropException e) {
            throw new CoreException(Activator.createErrorStatus("Failed adding component", e));
        }
        return Status.OK_STATUS;
    }
}
