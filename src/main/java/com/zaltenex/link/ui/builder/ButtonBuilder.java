/*
 * Offers push-button creation for VSAction items. getVSComponentClass binds the builder to
 * EditorVSAction, and getUIBuildComponents names EUIButton as its product. addSubOperations adds
 * one ButtonBuilderSubOp for the given container and action to the caller's collection.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.link.ui.IUIBuilderFromVS;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.panel.prop.EUIButton;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.ui.UIComp;

import java.util.Collection;

public class ButtonBuilder implements IUIBuilderFromVS<EditorVSAction> {
    
    public ButtonBuilder() { }
    
    @Override
    public Class<EditorVSAction> getVSComponentClass() {
        return EditorVSAction.class;
    }
    
    /**
     * The array is static and returned by reference, so every call and every instance share it.
     * Its EUIButton is made without an Atom, unlike the button the sub-operation builds.
     */
    private static final UIComp[] buttonComponents = { new EUIButton() };
    
    @Override
    public UIComp[] getUIBuildComponents() {
        return buttonComponents;
    }
    
    @Override
    public String getBuildDescription(IEUIContainer container) {
        return "Create push button from VSAction";
    }
    
    @Override
    public void addSubOperations(IEUIContainer container, EditorVSAction vsAction, Collection<UIBuilderSubOperation> subOps) {
        subOps.add(new ButtonBuilderSubOp(container, vsAction));
    }
}
