package com.zaltenex.panel.prop;

/** 
 * Component can implement this interface when multiple
 * components with the same EUIComp can be created.
 */
public interface IEUIComponentCreationType
{
	/**
	 * When multiple components may be created with the same EUIComp object,
	 * the user can be informed about which type that will be created next time
	 * the interface is visited by this method.
	 * @return
	 */
	public String getCreationTypeName();
}
