/*
 * Offers plain-text component creation for VSField items. getVSComponentClass binds the builder to
 * EditorVSField, and getUIBuildComponents names EUIText as its product. addSubOperations queues
 * one TextBuilderSubOp for the given container and field.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.link.ui.IUIBuilderFromVS;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.panel.prop.EUIText;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSField;
import com.galvedor.prop.ui.UIComp;

import java.util.Collection;

public class TextBuilder implements IUIBuilderFromVS<EditorVSField> {
    
    public TextBuilder() { }
    
    @Override
    public Class<EditorVSField> getVSComponentClass() {
        return EditorVSField.class;
    }
    
    /**
     * The array is static and shared by every call and instance. Its EUIText is made without an
     * Atom, unlike the one that executeOperation creates.
     */
    private static final UIComp[] textComponents = {
        new EUIText()
    };
    
    @Override
    public UIComp[] getUIBuildComponents() {
        return textComponents;
    }
    
    @Override
    public String getBuildDescription(IEUIContainer container) {
        return "Create text from VSField";
    }
    
    @Override
    public void addSubOperations(IEUIContainer container, EditorVSField vsField, Collection<UIBuilderSubOperation> subOps) {
        subOps.add(new TextBuilderSubOp(container, vsField));
    }
}
