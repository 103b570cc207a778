/*
 * Holds the tab container's transfer property list and the editor properties built once from it
 * with the setup panel; EUITabContainer.getTransferProps returns this same array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Properties of Tab container component extended property.
 */
public class EUITabContainer0 extends EUIComp0
{
	/**
	 * Entries are atoms or strings, some as two names joined by =; both classes share this array.
	 */
	static final Object transferProps[] = new Object[] 
     { "$",
       "%extends",
       "%extendsPrivate",
       "%extendsFinal",
       Atom.TITLE,
       Atom.TOOLTIP,
       Atom.MESSAGE,
       "vsSF",
       "$OnUICreate",
       "$OnUIDestroy",
       "$OnUIFocus",
       "$OnUISelection",
       "tab=openTab",
       Atom.ENABLED, Atom.VISIBLE,
       Atom.CSS_CLASSNAME,
       "autoHistory", "tabPosition", "tabMenu", "tabSlider", "tabNested", "warnEmpty",
     };

	/**
	 * Built at class load and shared by every instance.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProperties;
	}
}
