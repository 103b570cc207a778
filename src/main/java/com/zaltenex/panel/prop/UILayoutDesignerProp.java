/*
 * Designer node for a container's layout manager. It sits in category 50, uses the manager's own
 * description as both its type and its text, and takes its visibility from the manager. The node
 * refuses move and delete. A paste of anything other than a single layout manager at transfer
 * index 0 is passed up to the parent container's designer. This means drops on the layout node
 * reach UIContainerDesignerProp.paste.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PasteFeedback;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.ui.LayoutMgr;

import org.eclipse.swt.graphics.Image;

public class UILayoutDesignerProp extends UIDesignerProp {
	
	public UILayoutDesignerProp (final LayoutMgr<?> layout) {
		super (layout);
		assert (layout instanceof IELayoutMgr) : "Not implementing IELayoutMgr";
	}
	
	@Override
	public boolean isCNVisible (final int usage) {
		return (((IELayoutMgr) propertyContainer).isCNVisible ());
	}

	@Override
	public String canPerform (final int action) {
		switch (action) {
			case OP_MOVE: return ("Cannot move the Layout");
			case OP_DELETE: return ("Cannot delete the Layout");
		}
		return (super.canPerform (action));
	}

	@Override
	public int getCNCategory () {
		return (50);
	}

	@Override
	public Image getCNImage (final int usage) {
		return (((IELayoutMgr) propertyContainer).getCNImage (false));
	}

	@Override
	public String getCNDescriptionType () {
		return (((IELayoutMgr) propertyContainer).getCNDescriptionType ());
	}
	
	@Override
	public String getCNText (final int usage) {
		return (((IELayoutMgr) propertyContainer).getCNDescriptionType ());
	}

	@Override
	public PasteFeedback paste (final boolean apply, final int transferIndex, final GProp<?>[] props, final int operation, final String description, final IPropUndoRedo undoRedo) {
		// Only a single LayoutMgr pasted with transferIndex 0 is handled by this node itself.
		if ((transferIndex == 0) && 
			(props.length == 1) && 
			(props[0] instanceof LayoutMgr<?>)) {
			// Only this single-LayoutMgr case is handled by the superclass here.
			return (super.paste (apply, transferIndex, props, operation, description, undoRedo));
		}
		// let the parent container designer handle the paste
		final DesignerProp parentDesigner = ((IPropDesigner) propertyContainer.getParent ()).getDesigner ();
		// Pastes are accepted only when the parent's designer is a container designer. Otherwise
		// they are refused.
		return ((parentDesigner instanceof UIContainerDesignerProp) ? parentDesigner.paste (apply, transferIndex, props, operation, description, undoRedo) : PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION);
	}

}
