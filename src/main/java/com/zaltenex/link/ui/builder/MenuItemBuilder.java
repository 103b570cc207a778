/*
 * Offers menu-item creation for VSAction items. getVSComponentClass binds the builder to
 * EditorVSAction, and getUIBuildComponents names EUIMenuItem as its product. addSubOperations adds
 * one MenuItemBuilderSubOp for the given container and action.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.link.ui.IUIBuilderFromVS;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.panel.prop.EUIMenuItem;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.ui.UIComp;

import java.util.Collection;

public class MenuItemBuilder implements IUIBuilderFromVS<EditorVSAction> {
    
    public MenuItemBuilder() { }
    
    @Override
    public Class<EditorVSAction> getVSComponentClass() {
        return EditorVSAction.class;
    }
    
    /**
     * The array is static and handed out as is to every caller. Its EUIMenuItem is built without
     * an Atom, unlike the menu item that executeOperation creates.
     */
    private static final UIComp[] menuItemComponents = { new EUIMenuItem() };
    
    @Override
    public UIComp[] getUIBuildComponents() {
        return menuItemComponents;
    }
    
    @Override
    public String getBuildDescription(IEUIContainer container) {
        return "Create menu item from VSAction";
    }
    
    @Override
    public void addSubOperations(IEUIContainer container, EditorVSAction vsAction, Collection<UIBuilderSubOperation> subOps) {
        subOps.add(new MenuItemBuilderSubOp(container, vsAction));
    }
}
