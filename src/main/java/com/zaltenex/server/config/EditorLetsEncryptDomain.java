/*
 * Adds designer support to a LetsEncryptDomain: each instance owns a ServerConfigDesignerProp,
 * shares one fixed tooltip layout, and hands out an extender for PKCS12 identity editors. The
 * tooltip rows read from the inherited domain properties.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.IPropEditorExtenderProvider;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.server.acme.LetsEncryptDomain;

import java.util.List;

public class EditorLetsEncryptDomain extends LetsEncryptDomain
		implements 
			IPropDesigner,
			IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>,
			ITooltipPropList {

	/**
	 * Built with this instance as its owner; clone builds a new one for each copy.
	 */
	private ServerConfigDesignerProp designer = new ServerConfigDesignerProp(this);

	public EditorLetsEncryptDomain() {
		super();
	}

	public EditorLetsEncryptDomain(Atom typeAtom) {
		super(typeAtom);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorLetsEncryptDomain clone() {
		var editLetsEncrypt = (EditorLetsEncryptDomain)super.clone();
		// The copy gets its own designer, bound to the copy rather than to the object it was
		// cloned from.
		editLetsEncrypt.designer = new ServerConfigDesignerProp(editLetsEncrypt);
		return editLetsEncrypt;
	}

	// Tool tip
	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal(
			"Description",
			Atom.DESCR),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal(
			"Renew day count before expiry",
			(String)null,
			(cnr, prop, value) -> Integer.toString(((LetsEncryptDomain)cnr).getExpirationDayCount())),
		TooltipItem.newNormal(
			"Terms of Service",
			"tosURI"),
		TooltipItem.SPACER_8PX,
		TooltipItem.newNormal(
			"Accept Terms of Service",
			"acceptTosURI"),
		TooltipItem.newNormal(
			"Current identity", "idPKCS12",
			(cnr, prop, value) -> describeIdentity(prop)));
	
	/**
	 * Returns the one static list shared by every instance. The renew row casts the container to
	 * LetsEncryptDomain and prints getExpirationDayCount as a decimal string. The identity row
	 * goes through describeIdentity.
	 */
	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipList;
	}

	/**
	 * Gives the identity description only when the property is a PKCS12IdentityProp. Null or any
	 * other property type gives "(None)", since instanceof is false for null.
	 */
	static String describeIdentity(GProp<?> prop) {
		return prop instanceof PKCS12IdentityProp idPKCS12
			? idPKCS12.getIdentityDescription()
			: "(None)";
	}

	@Override
	public IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> getEditorExtender(
			PKCS12IdentityPropEditor editor, Atom propAtom) {
		// Both arguments are ignored; every call returns a new PKCS12IdentityEditorExtender.
		return new PKCS12IdentityEditorExtender();
	}

}
