/*
 * Lists the media component's properties once. The list serves both the quote/unquote transfer
 * that EUIMedia.getTransferProps returns and the edit properties built from it.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIMedia0 extends EUIComp0 {
	static final Object[] transferProps = new Object[] {
			"$",
			"%extends", "%extendsPrivate", "%extendsFinal", 
			Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
			"$OnUICreate", "$OnUIDestroy", "$OnUIFocus",
			Atom.ENABLED, Atom.VISIBLE, Atom.CSS_CLASSNAME,
			"mediaType", "source", "controls", "autoplay", "playsinline", "loop", "muted",
			"preload", "poster",
		};

	/**
	 * Created once at class load and shared by every instance, so both uses see the same list.
	 */
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel,
			transferProps);

	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}

}
