/*
 * Designer node for a menu component: its icon and type description come from the component's
 * IEUICompBase view, with the icon chosen by mobile state.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.ui.UIComp;

import org.eclipse.swt.graphics.Image;

public class UIMenuCompDesignerProp extends UICompDesignerProp {

	public	UIMenuCompDesignerProp (final UIComp uiComp) {
		super (uiComp);
	}

	@Override
	public Image getCNImage (final int usage) {
		return (((IEUICompBase) propertyContainer).getCNImage (((UIComp) propertyContainer).isMobile ()));
	}

	@Override
	public String getCNDescriptionType () {
		return (((IEUICompBase) propertyContainer).getCNDescriptionType ());
	}

}
