package com.zaltenex.push;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.editor.StringPropEditor;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.StringProp;
import com.galvedor.push.VAPIDKeys;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;

/**
 * A property editor that is capable of generating new VAPID Server Key Pairs.
 */
public class VAPIDKeyPropEditor extends StringPropEditor {
	/**
	 * Setup controls in the editor.
	 */
	@Override
	protected void create() {
		parseOptions();
		createGridLayout(2, 0);
		createMoreButton("Generate new VAPID Key Pair");
		createText();
		// MouseDown, not Selection, triggers generation from the extra button.
		more.addListener(SWT.MouseDown, e -> generateKeyPair());
	}

	private void generateKeyPair() {
		// See if Private Key need to be regenerated.
		String privKey = getCurrentInput();
		// A null input counts as an empty key.
		if (privKey!=null) {
			privKey=privKey.trim();
		}
		else {
			privKey="";
		}
		// The keys live in the first parent container, next to the edited property.
		PropCnr env = propController.getParents()[0];
		String pubKey = env.getString("VPubKey", "").trim();
		String msg = "Generation of VAPID keys";
		// Confirmation is asked only when either key already has text.
		if (!privKey.isEmpty() || !pubKey.isEmpty()) {
			if (!MessageDialog.openConfirm(shell, msg, "Please confirm overwriting existing VAPID keys.")) {
				return;
			}
		}
		// Generate the new public and private VAPID key pair.
		String[] keys = VAPIDKeys.generateKeys();
		// generateKeys returns the public key first and the private key second.
		pubKey = keys[0];
		privKey = keys[1];
		// Both replacements go into one operation so a single undo restores both keys.
		ComplexOperation cop = new ComplexOperation(msg, null, controller.getUndoRedo());
		try {
			// Set the public key
			Atom atom = Atom.get("VPubKey");
			GProp prop = env.getProp(atom);
			// An existing key prop is removed first, so the container ends with one prop per key
			// atom.
			if (prop!=null) {
				cop.removeProp(prop);
			}
			cop.addProp(env, new StringProp(atom, pubKey));
			// Set the private key
			atom = Atom.get("VPrivKey");
			prop = env.getProp(atom);
			if (prop!=null) {
				cop.removeProp(prop);
			}
			cop.addProp(env, new StringProp(atom, privKey));
			
			// Execute the operation with the two changes.
			PropHelper.executeOperation(shell, cop);
			// Give feedback message after making the undo-able changes.
			MessageDialog.openInformation(shell, msg, "The VAPID keys were generated successfully.");
		} catch (PropValidateException e) {
			ILog.SEVERE(getClass(), "Failed setting generated VAPID keys", e);
		}
	}
}
