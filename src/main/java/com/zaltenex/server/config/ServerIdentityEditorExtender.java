/*
 * Extends the server identity editor with two context menu actions: generating a self-signed
 * PKCS#12 identity and exporting the current keystore to a file. It also builds the editor's
 * tooltip and label from the certificates in that keystore. initialize stores the editor and
 * creates the menu items, and every later call relies on that stored editor. updateTooltipText
 * computes the tooltip and label text together and caches them against the prop's byte array, so
 * getLabelText returns whatever the last computation produced. Generating an identity writes new
 * password and identity props into each edited parent, then refreshes the menu state and tooltip.
 */
package com.zaltenex.server.config;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.security.GenerateKeystore;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

class ServerIdentityEditorExtender implements IPropEditorExtender {
	
	/*
	 * This class adds context menu items and tooltip to the "server identity" property editor.
	 */

	private IzMenuItem exportMenuItem;
	/**
	 * Set in addMenuItems and dereferenced by every other method, so initialize must run before
	 * anything else.
	 */
	private PKCS12IdentityPropEditor editor;

	/**
	 * Compared by reference rather than content: a new array with identical bytes triggers a
	 * rebuild, while the same array reuses cachedTooltipText.
	 */
	private byte [] cachedPropValue;
	private String cachedTooltipText;

	/**
	 * Alias under which the generated certificate is stored; it is also reported to the user in
	 * the success dialog.
	 */
	private String certificateAlias = "iizi";

	public void addMenuItems (PKCS12IdentityPropEditor editor, IzMenu menu) {

		this.editor = editor;

		// Keep the tooltip from hiding on a timeout
		editor.getNativeToolTip().setHideTimeout(false);

		menu.addSeparator();
		exportMenuItem = new IzMenuItem (
				menu,
				"Generate self-signed server certificate",
				ApplicationUI.getInstance().imageWizard,
				(event)->	{generateSelfSignedCertificate();}
		);

		menu.addSeparator();
		// This second assignment replaces the reference to the generate item, so exportMenuItem
		// ends up holding the export item, and only that item's enabled state is updated later.
		exportMenuItem = new IzMenuItem (
				menu,
				"Export PKCS#12 keystore",
				PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT),
				(event)->{exportKeystore(true);}
		);

	}

	@Override
	public void updateMenuItemStates () {
		// exportKeystore(false) opens no dialog and returns true once an edited prop and its port
		// config exist, even when the password is unset.
		exportMenuItem.setEnabled(exportKeystore(false));
	}

	public void updateTooltipText (IzToolTip tip, PKCS12IdentityProp [] props) {

		if (props.length == 0 || props [0] == null) {
			cachedPropValue = null;
			cachedTooltipText = "No server identity is specified";
			return;
		}

		PKCS12IdentityProp prop = props [0];
		byte [] propValue = prop.getPropValue();

		if (propValue != cachedPropValue || cachedTooltipText == null) {

			// Stored before the checks below, so a missing port config or password is also cached
			// and not retried until the prop value changes.
			cachedPropValue = propValue;

			EditorWebServerPortConfig portConfig = prop.getParent(
					EditorWebServerPortConfig.class);

			if (portConfig == null) {
				cachedTooltipText = "Unknown server identity state";
				return;
			}

			String password = portConfig.getKeyStorePassword();

			if (password == null) {
				cachedTooltipText = "Missing server identity keystore password";
				return;
			}

			String info = "";
			String label = "";
			char [] chars = password.toCharArray();

			try {
				KeyStore keyStore = prop.getKeyStore(chars);
				int i = 0;
				for (Enumeration<String> en = keyStore.aliases(); en.hasMoreElements();) {

					X509Certificate cert = (X509Certificate)keyStore.getCertificate(en.nextElement());

					// Normalises the certificate's text dump: carriage returns are dropped, and a
					// closing bracket between blank lines is folded into the blank lines.
					String str = cert.toString()
							.replace("\r", "")
							.replace("\n\n]\n", "\n\n")
							.trim();

					while (str.startsWith("[")) str = str.substring(1).trim();
					// When "Signature:" appears after the start, everything from it onward is cut;
					// otherwise trailing closing brackets are stripped instead.
					int idx = str.lastIndexOf("Signature:");
					if (idx <= 0) {
						while (str.endsWith("]")) str = str
								.substring(0, str.length() - 1)
								.trim();
					}
					else {
						str = str.substring(0, idx).trim();
					}

					if (!label.isEmpty()) label += "\n\n---\n\n";
					label += str;

					if (i > 0) info += ", ";

					String subjectName = null;
					String name = cert.getSubjectX500Principal().getName();
					// For a subject name "CN=web.local,O=Org", the text after "CN=" up to the next
					// comma is taken, giving "web.local"; a subject with no CN, or an empty one,
					// shows as <unknown CN>.
					int idx2 = name.indexOf("CN=");
					if (idx2 >= 0) {
						name = name.substring(idx2 + 3);
						if ((idx2 = name.indexOf(',')) >= 0) name = name.substring(0, idx2).trim();
						subjectName = name;
					}
					i++;
					info += subjectName==null||subjectName.isEmpty()?"<unknown CN>":subjectName;

				}
				// The tooltip gets the full certificate dumps separated by --- lines, while the
				// cached label gets only the comma-joined CNs, for example "a, b" for two
				// certificates.
				tip.setText (i > 0 ? label : "No server identity", 1);
				cachedTooltipText = i == 0 ? "No server identity" : info;
			}
			catch (Exception e) {
				// The tooltip widget is left as it was; only the label carries the error message.
				cachedTooltipText = "Error: " + e.getMessage();
			}
		}

	}

	public String getIdentityLabel (PKCS12IdentityProp [] props) {
		// Refreshes the cache through the editor's own tooltip, which also updates that tooltip as
		// a side effect.
		updateTooltipText (editor.getNativeToolTip(), props);
		return cachedTooltipText;
	}

	private void generateSelfSignedCertificate () {

		Shell shell = editor.getShell();

		// A null principal means the dialog produced nothing, and no props are changed.
		X500Principal principal = new SelfSignedServerCertificateDialog(shell).open();
		if (principal != null) {

			try {

				String password = "changeit"; // default password

				char [] chars = password.toCharArray();

				KeyStore keyStore = GenerateKeystore.generateSelfSignedX509Certificate(
						principal, certificateAlias, password.toCharArray());

				PKCS12IdentityProp prop = new PKCS12IdentityProp (Atom.get ("idPKCS12"));
				prop.setKeyStore (keyStore, chars, "Self-signed server certificate " + new Date());

				// Each edited parent receives separate clones of both props, the password first
				// and then the identity.
				for (PropCnr cnr : editor.getEditedPropParents()) {

					cnr.setProp ((IGProp)new PasswordProp (Atom.get ("idPassword"), password).clone());

					cnr.setProp ((IGProp)prop.clone());

				}

				MessageDialog.openInformation (
						shell,
						"Self-signed server identity",
						"Successfully created the self-signed server identity.\n\n"
								+ "The certificate alias is \"" + certificateAlias + "\" and the password is \"" + password + "\"."
				);

			}
			catch (Exception e) {

				MessageDialog.openError(editor.getShell(), "Error", "Generation of self signed identity failed: " + e.getMessage());

			}

			// Runs after both success and failure, so the export item and tooltip reflect whatever
			// props now exist.
			updateMenuItemStates();
			updateTooltipText(editor.getNativeToolTip(), editor.getEditedProps());

		}

	}

	/**
	 * With openDialog false, this only reports whether an export is possible. With true, it asks
	 * for a target file and stores the keystore under the port config's password, returning false
	 * on any failure, including an unset password. Cancelling the file dialog still returns true.
	 */
	private boolean exportKeystore (boolean openDialog) {

		PKCS12IdentityProp prop = editor.getEditedProp();
		if (prop == null) return false;

		EditorWebServerPortConfig portConfig = prop.getParent(EditorWebServerPortConfig.class);
		if (portConfig == null) return false;

		String password = portConfig.getKeyStorePassword();

		if (openDialog) {
			try {
				if (password == null) throw new Exception("password is not set");
				Shell shell = editor.getShell();
				FileDialog dialog = new FileDialog (shell);
				dialog.setText ("Specify keystore");
				// SWT separates several patterns of one filter with ';'
				dialog.setFilterExtensions (new String [] {"*.p12" + ";" + "*.pfx"});
				String filename = dialog.open ();
				if (filename != null) {
					File file = new File (filename);
					char [] chars = password.toCharArray();
					KeyStore keyStore = prop.getKeyStore(chars);
					// try-with-resources closes the stream even when store throws; that exception
					// then reaches the error dialog below.
					try (FileOutputStream fos = new FileOutputStream (file)) {
						keyStore.store (fos, chars);
					}
					MessageDialog.openInformation (
							editor.getShell(),
							"Exported Keystore",
							"The server identity keystore is successfully saved in " +
									file.getPath() + "." );
				}
			}
			catch (Exception e) {
				if (openDialog) MessageDialog.openError(
						editor.getShell(),
						"Keystore Error",
						"Failed saving the keystore: " + e.getMessage());
				return false;
			}
		}

		return true;

	}

	@Override
	public boolean isUndefinedOperationAllowed (Shell shell) {
		// Permits the undefined operation unconditionally; the shell is not consulted.
		return true;
	}

	public boolean canReplaceIdentity (Shell shell, PKCS12IdentityProp prop, byte [] keyStore) {
		return true;
	}

	@Override
	public boolean isReplaceOperationAllowed (Shell shell, GProp prop, Object keyStore) {
		// The casts expect a PKCS12IdentityProp and a byte array; any other types throw
		// ClassCastException.
		return canReplaceIdentity (shell, (PKCS12IdentityProp)prop, (byte [])keyStore);
	}

	@Override
	public String getLabelText (GProp [] props) {
		// The array cast succeeds only if the caller passes an actual PKCS12IdentityProp array,
		// not merely a GProp array holding such elements.
		return getIdentityLabel ((PKCS12IdentityProp [])props);
	}

	@Override
	public void initialize (BaseEditor editor, IzMenu menu) {
		addMenuItems ((PKCS12IdentityPropEditor)editor, menu);
	}

	@Override
	public void updateTooltip (IzToolTip tip, GProp [] props) {
		updateTooltipText (tip, (PKCS12IdentityProp [])props);
	}

}
