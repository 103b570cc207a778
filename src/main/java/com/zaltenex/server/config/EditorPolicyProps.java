/*
 * Adapts PolicyProps for the designer. Each instance owns a ServerConfigDesignerProp bound to
 * itself, and all instances share one fixed tooltip layout of the password rule properties.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PolicyProps;

import java.util.List;

public class EditorPolicyProps extends PolicyProps 
	implements 
		IPropDesigner,
		ITooltipPropList {

	/**
	 * Constructed with this object as owner; clone builds a fresh one for the copy.
	 */
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorPolicyProps() {
		super();
	}

	public EditorPolicyProps(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorPolicyProps clone() {
		EditorPolicyProps editPolicyProps = (EditorPolicyProps)super.clone();
		// Rebinds the copy's designer to the copy so it does not refer back to the source.
		editPolicyProps.designer = new ServerConfigDesignerProp(editPolicyProps);
		return editPolicyProps;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = List.of (
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Description",Atom.DESCR),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Minimum length","minLength"),
		TooltipItem.newNormal("Digit required","hasDigit"),
		TooltipItem.newNormal("Symbol required","hasQSymbol"),
		TooltipItem.newNormal("Lower/upper case letter required","hasUpperLower"),
		TooltipItem.newNormal("Advanced password entropy","advanced"),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal("Minimum password histroy","history")
	);

	/**
	 * Returns the same immutable List.of instance for every object.
	 */
	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}
	

}
