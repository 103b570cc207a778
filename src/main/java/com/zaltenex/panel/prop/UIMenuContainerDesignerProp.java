/*
 * Designer node for a menu container: it keeps all container paste, layout and verification
 * behavior, but takes its icon and type description from IEUICompBase.
 */
package com.zaltenex.panel.prop;

import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.swt.graphics.Image;

public class UIMenuContainerDesignerProp extends UIContainerDesignerProp {

	public	 UIMenuContainerDesignerProp (UIContainer uiContainer) {
		super (uiContainer);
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
