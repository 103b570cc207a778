package com.zaltenex.push.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorPushProps0 implements IPropCnrEditorProperties {
	/**
	 * Order of names here is the order the properties appear in the push editor.
	 */
	public static final Object[] setup = new Object[] {
	Atom.DESCR,

	"TTL", // TTL
	
	"VPrivKey", // VAPID Private Key
	"VPubKey", // VAPID Public key
	
	"appleID",  // Apple Identifier
	"devAPNs",  // Apple Push Notification Service key, Development
	"prodAPNs",  // Apple Push Notification Service key, Production
	};
	
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPush, setup);

	/**
	* Returns the @see PropCnrEditorProperties for editing.
	*/
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return editProperties;
	}
}
