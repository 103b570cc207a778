/*
 * Supplies the property lists that the properties editor shows for a combobox, with one list for
 * mobile panels and one for the others. The mobile list leaves out the CSS class name, editable,
 * arrow and forced-width entries.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

public class EUIComboBox0 extends EUIComp0 {
	/**
	 * Package-visible so that EUIComboBox.getTransferProps can return the same array.
	 */
	static final Object[] props = {
		"$",
		"%extends", "%extendsPrivate", "%extendsFinal", "hint", Atom.TITLE,
		Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF,

		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",
		"$OnUISelection",
		"$OnUITextChange",

		Atom.VSFIELD,
		"$text=$efText", "selRow",
		"vsfSel",
		"vsColumn", "vsTableSel", "vsColumnX",
		"positionDD", "sort=cmbSort", "html=ddHTML",
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE,
		Atom.CSS_CLASSNAME,

		"edit=efEditable", "efAlign", "len=efLength", "maxlen=efMaxLength",
		"$charUpdate", "autoTab", "bord=efBorder", "hasArrow", "forceWidth", "trim",

		"fldType=fieldType"
	};

	private static final Object[] mobileProps = {
		"$",
		"%extends", "%extendsPrivate", "%extendsFinal", "hint", Atom.TITLE,
		Atom.TOOLTIP, Atom.MESSAGE, Atom.BADGE, Atom.CONTEXT_MENU_REF,

		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",
		"$OnUISelection",
		"$OnUITextChange",

		Atom.VSFIELD,
		"$text=$efText", "selRow",
		"vsfSel",
		"vsColumn", "vsTableSel", "vsColumnX",
		"positionDD", "sort=cmbSort", "html=ddHTML",
		Atom.ENABLED, Atom.READONLY, Atom.VISIBLE,

		"efAlign", "len=efLength", "maxlen=efMaxLength",
		"$charUpdate", "autoTab", "bord=efBorder",

		"fldType=fieldType",
		"trim", "fldType=fieldType"

	};

	@Override
	public PropCnrEditorProperties getComponentEditProperties(PropCnr cnr) {
		// Expects cnr to be a UIComp; if it has no panel, or the panel is not of mobile type, the
		// full list is used.
		UIPanelBase panel = ((UIComp) cnr).getUIPanel();
		if (panel != null && panel.isMobileType())
			return new PropCnrEditorProperties(Activator.setupPanel, mobileProps);

		return new PropCnrEditorProperties(Activator.setupPanel, props);
	}

	/**
	 * Returns null; EUIComp0.getEditProperties calls the one-argument overload above, which this
	 * class overrides.
	 */
	@Override
	protected PropCnrEditorProperties getComponentEditProperties() {
		return null;
	}

}
