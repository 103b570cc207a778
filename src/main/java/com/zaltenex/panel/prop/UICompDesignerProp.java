package com.zaltenex.panel.prop;

import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

/**
 * Designer property implementation for {@link UIComp}.
 * 
 */
public class UICompDesignerProp extends UIDesignerProp {
	
	/**
	 * Default constructor with designer implementation.
	 * 
	 * @param uiComp User interface component
	 */
	public UICompDesignerProp(UIComp uiComp) {
		super(uiComp);
	}

	/**
	 * Get the image for this type description.
	 * 
	 * @param viewFlags as for other methods
	 * @return Image of this description
	 */
	@Override
	public Image getCNImage(int viewFlags) {
		// The component image depends on whether it is a mobile component; viewFlags is not used.
		return ((IEUIComp)propertyContainer).getCNImage(((UIComp)propertyContainer).isMobile());
	}

	@Override
	public boolean doSortIndexOnCategories() {
		return true;
	}

	@Override
	public String getCNDescriptionType() {
		return ((IEUIComp)propertyContainer).getCNDescriptionType();
	}
}
