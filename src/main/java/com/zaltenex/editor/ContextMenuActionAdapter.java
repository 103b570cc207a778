package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;

/**
 * This Adapter class implements the methods of the IContextMenuAction interface. It allows a programmer not to have to implement the methods which are
 * not used.
 */
public abstract class ContextMenuActionAdapter implements IContextMenuAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zaltenex.editor.IContextMenuAction#isEnabled(com.zaltenex.prop.DesignerProp)
	 */
	@Override
	public boolean isEnabled(DesignerProp targetProp) {
		// Every action is enabled by default; subclasses override this to restrict it.
		return true;
	}
}
