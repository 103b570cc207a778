/*
 * Offers combobox creation for VSField items. getVSComponentClass binds the builder to
 * EditorVSField, and getUIBuildComponents names EUIComboBox as its product. addSubOperations
 * queues one ComboBoxBuilderSubOp for the given container and field.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.link.ui.IUIBuilderFromVS;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.panel.prop.EUIComboBox;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.prop.ui.UIComp;

import java.util.Collection;

public class ComboBoxBuilder implements IUIBuilderFromVS<EditorVSField> {
    
    public ComboBoxBuilder() { }
    
    @Override
    public Class<EditorVSField> getVSComponentClass() {
        return EditorVSField.class;
    }
    
    /**
     * The array is static and shared by every call and instance. Its EUIComboBox has no Atom,
     * unlike the combobox that executeOperation creates.
     */
    private static final UIComp[] comboBoxComponents = { new EUIComboBox() };
    
    @Override
    public UIComp[] getUIBuildComponents() {
        return comboBoxComponents;
    }
    
    @Override
    public String getBuildDescription(IEUIContainer container) {
        return "Create combobox from VSField";
    }
    
    @Override
    public void addSubOperations(IEUIContainer container, EditorVSField vsField, Collection<UIBuilderSubOperation> subOps) {
        subOps.add(new ComboBoxBuilderSubOp(container, vsField));
    }
}
