/*
 * Holds a fixed list of property entries and wraps it once, when the class loads, in a static
 * PropCnrEditorProperties built with Activator.setupPanel, which getComponentEditProperties
 * returns to every caller.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUICalendar0 extends EUIComp0 {

	/**
	 * Must stay declared above editProperties, because static fields initialize in order and that
	 * initializer reads this array.
	 */
	static final Object[] editorPropNames = new Object[] {
			
			// Standard start
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			
			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,
			Atom.BADGE,
			Atom.CONTEXT_MENU_REF,
			
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUIFocus",
			"$OnUIValueChange",
			
			Atom.ENABLED,
			Atom.VISIBLE,

			// Data
			Atom.VSFIELD,
			"$value=calDate",
			"startDate=calStartDate",
			"endDate=calEndDate",
			
			Atom.CSS_CLASSNAME,
			"dayWidth",
			};
	
	private static final PropCnrEditorProperties editProperties =
		new PropCnrEditorProperties(Activator.setupPanel, editorPropNames);
	
	public EUICalendar0() {
	}

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
