/*
 * Holds the empty component's one-entry transferable property list and the setup-panel editor
 * properties built from it, declared after the list so they receive it.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;

public class EUIEmpty0 extends EUIComp0
{
	static final Object[] transferProps =
	{
	// 0 GProp Essentials a
	"$"
	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProps;
	}

	private final static PropCnrEditorProperties	componentEditProps	= new PropCnrEditorProperties( Activator.setupPanel, transferProps );
}
