/*
 * Base for the steps that build a UI component from one VSAction. The constructor stores the
 * action and computes its name relative to its own virtual space, which subclasses put in their
 * titles and in the VSActionReference they attach. The final methods fix the required virtual
 * space, the common texts and the images. The title and builder image come from each subclass, so
 * the navigator node shows the component kind being built.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.ImageRegistry;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVirtualSpace;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public abstract class VSActionBuilderSubOp extends UIBuilderSubOperation {
    
    protected final EditorVSAction action;
    /**
     * Computed once in the constructor and never changed. It is the action's name relative to the
     * virtual space that getRequiredVirtualSpace returns.
     */
    protected final String reference;
    
    public VSActionBuilderSubOp(IEUIContainer container, EditorVSAction action) {
        super("ActionBuilder", container, action);
        this.action = action;
        reference = action.getRelativePropName(action.getVirtualSpace());
    }
    
    @Override
    public final EditorVirtualSpace getRequiredVirtualSpace() {
        return action.getVirtualSpace();
    }
    
    @Override
    public final String getCommonTitle() {
        // Returns the title that the subclass constructor set, so the common title and the step
        // title stay the same.
        return getTitle();
    }
    
    @Override
    public final String getCommonDescription() {
        return "Select the UI action to create from the VSAction '" + reference + "'.";
    }
    
    @Override
    public final Image getTreeImage() {
        return appUI.getWizardImage(appUI.imageVSAction);
    }
    
    @Override
    public final ImageDescriptor getLargeImage() {
        return ImageRegistry.getInstance().get("large/vs_action.png");
    }
    
    @Override
    public final ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent) {
        // The node image comes from the subclass's getBuilderImage, such as a button image, rather
        // than the action image that getTreeImage uses.
        return new ItemNavigatorPresentation(getTitle(), appUI.getWizardImage(getBuilderImage()), parent);
    }
}
