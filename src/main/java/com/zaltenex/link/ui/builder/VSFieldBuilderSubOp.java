/*
 * Base for the steps that build a UI component from one VSField. The constructor stores the field
 * and computes its name relative to its own virtual space. Subclasses use that name in their
 * titles and in the VSFieldReference they attach. The final methods fix the required virtual
 * space, the common texts and the images, while the title and builder image come from each
 * subclass.
 */
package com.zaltenex.link.ui.builder;

import com.zaltenex.ImageRegistry;
import com.zaltenex.link.ui.UIBuilderSubOperation;
import com.zaltenex.navigator.ItemNavigatorPresentation;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public abstract class VSFieldBuilderSubOp extends UIBuilderSubOperation {
    
    protected final EditorVSField field;
    /**
     * Fixed in the constructor. It is the field's name relative to the virtual space that
     * getRequiredVirtualSpace returns.
     */
    protected final String reference;
    
    public VSFieldBuilderSubOp(IEUIContainer container, EditorVSField field) {
        super("FieldBuilder", container, field);
        this.field = field;
        reference = field.getRelativePropName(field.getVirtualSpace());
    }
    
    @Override
    public final EditorVirtualSpace getRequiredVirtualSpace() {
        return field.getVirtualSpace();
    }
    
    @Override
    public final String getCommonTitle() {
        // Returns the title the subclass constructor set, so the common title matches the step
        // title.
        return getTitle();
    }
    
    @Override
    public final String getCommonDescription() {
        return "Select the UI component to create from the VSField '" + reference + "'.";
    }
    
    @Override
    public final Image getTreeImage() {
        return appUI.getWizardImage(appUI.imageVSField);
    }
    
    @Override
    public final ImageDescriptor getLargeImage() {
        return ImageRegistry.getInstance().get("large/vs_field.png");
    }
    
    @Override
    public final ItemNavigatorPresentation createOperationNode(ItemNavigatorPresentation parent) {
        // The node uses the subclass's builder image, such as a combobox or text image, rather
        // than the field image that getTreeImage returns.
        return new ItemNavigatorPresentation(getTitle(), appUI.getWizardImage(getBuilderImage()), parent);
    }
}
