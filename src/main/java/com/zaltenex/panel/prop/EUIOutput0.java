/*
 * Property-editor layout for output components. It returns one fixed list through
 * getComponentEditProperties, whatever the component's container. The list is built once when the
 * class loads and is shared by all outputs.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

/**
 * Define property editor properties for output.
 */
public class EUIOutput0 extends EUIComp0 {
	
	/**
	 * Also returned by EUIOutput.getTransferProps.
	 */
	final static Object[] defaultProps = {		
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		"hint=hint_output",
		Atom.TITLE,
		Atom.TOOLTIP,
		Atom.MESSAGE,

		Atom.BADGE,
		Atom.CONTEXT_MENU_REF,

		Atom.FOCUS,
		Atom.VSFIELD,
		Atom.PATTERN,
		"$text=$outputText",
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",
		"$OnUITextChange",
		Atom.ENABLED,
		Atom.VISIBLE,
		Atom.CSS_CLASSNAME,

		"style",
		"dstyle",

		"ax=textAlignX",
		"ay=textAlignY",
		"typ=labelType",
		"labelFor",
		"onclick",
		"counter",
		"ax=textAlignX",
		"ay=textAlignY",
	};

	/**
	 * Built once from Activator.setupPanel and reused for every call below.
	 */
	private final static PropCnrEditorProperties defaultEditProperties = new PropCnrEditorProperties(Activator.setupPanel, defaultProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return defaultEditProperties;
	}
}
