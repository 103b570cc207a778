/*
 * Link operation that asks a container's layout manager to place a list of newly created
 * components. The manager is fetched once in the constructor, so the container must already have
 * one. executeOperation passes the stored list and the ComplexOperation to it and returns its
 * status. The operation always reports itself enabled and makes no navigator node.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.panel.prop.IELayoutMgr;
import com.zaltenex.panel.prop.IEUIContainer;
import com.galvedor.prop.ui.UIComp;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LayoutNewComponentsOperation implements ILinkOperation {
    
    private final IELayoutMgr<?> layoutManager;
    private final List<UIComp> newComponents;
    
    public LayoutNewComponentsOperation(IEUIContainer container, List<UIComp> newComponents) {
        this.newComponents = newComponents;
        layoutManager = (IELayoutMgr<?>) container.getLayoutMgr();
        // The cast requires the container's manager to be an IELayoutMgr. With assertions off, a
        // null manager passes here and only fails when executeOperation calls it.
        assert layoutManager != null: "No layout manager";
    }
    
    @Override
    public ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent) {
        return null;
    }
    
    @Override
    public IStatus isOperationEnabled() {
        return Status.OK_STATUS;
    }
    
    @Override
    public boolean equalsOp(ILinkOperation otherOp) {
        // Two operations are equal only when they hold the very same list object. Two lists with
        // equal contents still count as different.
        if (otherOp instanceof LayoutNewComponentsOperation)
            return newComponents == ((LayoutNewComponentsOperation) otherOp).newComponents;
        return false;
    }
    
    @Override
    public IStatus executeOperation(ComplexOperation executeOp) throws CoreException {
        return layoutManager.layoutNewComponents(newComponents, executeOp);
    }
}
