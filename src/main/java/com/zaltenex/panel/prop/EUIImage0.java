package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.AbstractUIAction;

/**
 * Ordered property list for editing an image component, grouped a-e.
 */
public class EUIImage0 extends EUIComp0
{
	/**
	 * The event hook group matches EUIImage.annotationTypes; the action and focus atoms come
	 * before the usual state props.
	 */
	static final Object[] transferProps =
	{
	// 0 GProp Essentials a
	"$", "%extends", "%extendsPrivate", "%extendsFinal",
	// 1 GProp UI Essentials b
	"$icon=img_image", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF,
	// 2 GProp UI Event Hooks c
	"$OnUICreate", "$OnUIDestroy", "$OnUIAction", "$OnUIFocus",
	// 3 GProp UI Styles d
	Atom.ACTION, AbstractUIAction.VS_FOCUS_ATOM, Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
	// 4 UIImage specific props e
	"scale=img_scale", "overflow=img_overflow", Atom.ALIGN, "animation=actionAnimation", "lockUI", "waitMsg", Atom.DELAY
	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties()
	{
		return componentEditProps;
	}

	/**
	 * Requires transferProps to be initialized first, as its earlier declaration ensures.
	 */
	private final static PropCnrEditorProperties	componentEditProps	= new PropCnrEditorProperties( Activator.setupPanel, transferProps );
}
