package com.zaltenex.push.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

public class EditorPushDesignerProp extends DesignerProp {
	EditorPushDesignerProp(PropCnr propertyContainer) {
		super(propertyContainer);
	}

	/**
	 * Return the @see PropertyEditorSetup codes, where the
	 * controls append an editor for this item is declared.
	 * @return The editor setup codes.
	 */
	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupPush;
	}

	/**
	 * Get the image corresponding to this zaltenex Cn object.
	 * @param viewFlags
	 * @return The image, or null.
	 */
	@Override
	public Image getCNImage(int viewFlags) {
		// Only the push container itself gets the icon; other containers it serves get null.
		return propertyContainer instanceof EditorPushProps ? ApplicationUI.getInstance().getImage("push.png") : null;
	}

	/**
	 * Get the text corresponding to this zaltenex Cn object.
	 * @param viewFlags
	 * @return The text, or null.
	 */
	@Override
	public String getCNText(int viewFlags) {
		if (propertyContainer instanceof EditorPushProps) {
			return "Push Notification";
		}
		return super.getCNText(viewFlags);
	}
	
	/**
	 * Get the Node Type.
	 * @return The Node Type description.
	 */
	@Override
	public String getCNDescriptionType() {
		return "Push Notification for the iiziApp";
	}

	/**
	 * Return if the action specified can be performed.
	 * <p>Overridden to restrict moving and deleting the container.
	 * @param action
	 * @return null if this is possible,
	 *         otherwise return the reason why this action is
	 *         not performable.
	 * @see IPropDesigner#canPerform(int)
	 */
	@Override
	public String canPerform(int action) {
		// Action codes: 2 is delete and 1 is move, both refused for the push container so it
		// cannot be removed or relocated in the tree.
		switch (action) {
		case OP_DELETE: return propertyContainer instanceof EditorPushProps ? "Cannot delete container" : null;
		case OP_MOVE: return propertyContainer instanceof EditorPushProps ? "Cannot move container" : null;
		}
		return super.canPerform(action);
	}
}
