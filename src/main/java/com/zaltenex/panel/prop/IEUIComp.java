package com.zaltenex.panel.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.ui.IUIComponentLinkEnabler;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;

/**
 * implementation methods for UIComp properties that can be used in broad class of components.
 *
 */

public interface IEUIComp extends IUIComponentLinkEnabler, IEUICompCommon {

	@Override
	public UICompDesignerProp getDesigner();

	@Override
	public IStatus isLinkCapable(LinkData linkData);
	
	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData);
	
	@Override
	default public String getDragDropText() {
		// Uses the designer's first CN text as the drag label.
		return getDesigner().getCNText(0);
	}

}
