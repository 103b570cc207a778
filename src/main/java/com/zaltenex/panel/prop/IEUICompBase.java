package com.zaltenex.panel.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.swt.graphics.Image;

/**
 * Interfaces required to be implemented by all editable IGProp that holds support for the editor.
 *
 */
public interface IEUICompBase extends IPropDesigner  {
	
	/**
	 * Returns an Image object for the component.
	 * @param mobile true for the image of the mobile variant (the editor passes its mobile mode)
	 * @return
	 */
	public Image getCNImage(boolean mobile);
	
	/**
	 * Returns a short description of the component
	 * @return
	 */
	public 	String getCNDescriptionType();
	
	/**
	 * Returns possible parent class object for the component.
	 * When null is returned, any container is accepted.
	 * @return
	 */
	default public Class<?>[] getPossibleContainerParents() {
		// Null means any container is accepted; an empty array accepts none.
		return null;
	}
	
	/**
	 * Supporting method that check whether the container is valid parent if the UIComp
	 * @param container
	 * @return true if the container is allowed to container this UIComp
	 */
	default public boolean isValidContainer(UIContainer container) {
		// A null list accepts every container, including null.
		Class<?>[] classList = getPossibleContainerParents();
		if (classList == null)
			return true;
		
		for (Class<?> cl : classList) {
			if (cl.isInstance(container))
				return true;
		}
		
		return false;
	}

}
