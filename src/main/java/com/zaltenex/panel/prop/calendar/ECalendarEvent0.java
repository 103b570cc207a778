/*
 * Supplies the property editor configuration for calendar events: one PropCnrEditorProperties
 * built once from the name list and returned for every container, whatever the argument.
 */
package com.zaltenex.panel.prop.calendar;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ECalendarEvent0 implements IPropCnrEditorProperties {

	private static final Object[] editorPropNames = new Object[] {
		"$",
		"$OnUICreate",
		"$OnUISelection",
		"$OnUIDestroy",
		Atom.ENABLED,
		Atom.READONLY,
		Atom.VISIBLE,
	};

	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, ECalendarEvent0.editorPropNames);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return editProperties;
	}
}
