/*
 * Adds an export action and a certificate summary to the PKCS#12 identity property editor.
 * initialize stores the editor and creates the export menu item, and the other callbacks rely on
 * that having run, since they use the stored editor and menu item. fillTooltip opens the keystore
 * with the password of the enclosing EditorLetsEncryptDomain. It builds an HTML tooltip with one
 * block per certificate and a comma-separated list of common names, and caches the result by the
 * identity of the value array. exportKeyStore serves both as the enabled-state check for the menu
 * item and, when asked to write, as the save-to-file action.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.text.HTMLUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * An editor extender for the PKCS12 identity property editor.
 */
class PKCS12IdentityEditorExtender implements IPropEditorExtender
{
	/**
	 * Set by addExportMenuItem; getTooltipText and exportKeyStore dereference it, so they fail if
	 * called before initialize.
	 */
	private PKCS12IdentityPropEditor editor;
	/**
	 * The value array last described by tooltipText, compared by reference, so a new array holding
	 * equal bytes is read again.
	 */
	private byte[] cachedKeyValue;
	private String tooltipText;
	private IzMenuItem exportMenuItem;

	@Override
	public void initialize(BaseEditor baseEditor, IzMenu menu)
	{
		addExportMenuItem((PKCS12IdentityPropEditor) baseEditor, menu);
	}

	public void addExportMenuItem(PKCS12IdentityPropEditor editor, IzMenu menu)
	{
		this.editor = editor;
        editor.getNativeToolTip().setHideTimeout(false); 		

		menu.addSeparator();
		exportMenuItem = new IzMenuItem(menu, "Export PKCS#12 keystore",
				PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ETOOL_SAVE_EDIT), e -> exportKeyStore(true));
	}

	@Override
	public void updateMenuItemStates()
	{
		// Runs exportKeyStore in check mode, which returns true whenever an edited prop with an
		// EditorWebServerPortConfig parent exists, whether or not a password is set, because the
		// password is only checked when writing.
		exportMenuItem.setEnabled(exportKeyStore(false));
	}

	@Override
	public void updateTooltip(IzToolTip tooltip, GProp[] props)
	{
		// The array cast succeeds only if the runtime array is a PKCS12IdentityProp[] or a
		// subtype; a plain GProp[] throws ClassCastException.
		fillTooltip(tooltip, (PKCS12IdentityProp[])props);
	}
	
	public void fillTooltip(IzToolTip tooltip, PKCS12IdentityProp[] props)
	{
		if (props.length == 0 || props[0] == null)
		{
			cachedKeyValue = null;
			tooltipText = "No server identity is specified";
			return;
		}
		
		final PKCS12IdentityProp prop = props[0];
		final byte[] keyValue = prop.getPropValue();		
		// Skips all work when the same array instance was already described; the early returns
		// below also set cachedKeyValue, so their messages are cached too.
		if (keyValue == cachedKeyValue && tooltipText != null) return;
		
		cachedKeyValue = keyValue;
		
		final EditorLetsEncryptDomain domain = prop.getParent(EditorLetsEncryptDomain.class);
		if (domain == null)
		{
			tooltipText = "Unknown server identity state";
			return;
		}
		
		final String pwd = domain.getKeyStorePassword();
		if (pwd == null)
		{
			tooltipText = "Missing server identity keystore password";
			return;
		}	
		
		final char[] pwdChars = pwd.toCharArray();
		// names collects common names for the short label text; tipText collects the HTML blocks
		// for the tooltip widget.
		String names = "", tipText = "";
		
		try 
		{
			final KeyStore ks = prop.getKeyStore(pwdChars);
			int index = 0;
            for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();)
            {
            	final X509Certificate crt = (X509Certificate) ks.getCertificate(aliases.nextElement());
				final Date expire = crt.getNotAfter();
				final int expiresInDays = domain.getExpirationDayCount();
				// Renewal starts the domain's day count before expiry; e.g. 30 days subtracts
				// 30*24*3600*1000 = 2,592,000,000 ms, which would overflow int arithmetic without
				// the long literals.
				final Date renew = new Date(expire.getTime() - expiresInDays * 24L * 3600L * 1000L);
				final String text = 
						"Issued to: <b>" + HTMLUtilities.escapeString(crt.getSubjectX500Principal().toString(), false) + 
						"</b><br>Issued by: <b>" + HTMLUtilities.escapeString(crt.getIssuerX500Principal().toString(), false) + 
						"</b><br>&nbsp;<br>Valid to: <b>" + expire +
						"</b> from <i>" + crt.getNotBefore() + 
						"</i><br>&nbsp;<br>Automatic renewal starts: " +
						renew;
				// Blocks after the first are separated by a dashed rule.
				if (!tipText.isEmpty())
					tipText += "\n\n---\n\n";
				tipText += text;
				
				if (index > 0)
					names += ", ";
				
				String cn = null;
				String subj = crt.getSubjectX500Principal().getName();
				// Takes the value after the first CN= in the RFC 2253 name, up to the next comma;
				// e.g. CN=example.com,O=Org yields example.com, and a missing or empty CN is shown
				// as <unknown CN>.
				final int p = subj.indexOf("CN=");
				if (p >= 0)
				{
					subj = subj.substring(p + 3);
					final int q = subj.indexOf(',');					
					cn = q < 0 ? subj : subj.substring(0, q).trim();					
				}
				names += cn != null && !cn.isEmpty() ? cn : "<unknown CN>";
				
				++index;
            }
            // Only this path updates the widget; the early returns and the catch change
            // tooltipText but leave the widget text as it was.
            tooltip.setText(index > 0 ? tipText : "No server identity", SWT.ICON_INFORMATION);
            tooltipText = index == 0 ? "No server identity" : names;
		}
		catch (Exception e)
		{
			// A wrong password or unreadable keystore ends here; the value stays cached, so this
			// error text is kept until a different array arrives.
			tooltipText = "Error: " + e.getMessage();
		}
	}

	@Override
	public String getLabelText(GProp[] props)
	{
		return getTooltipText((PKCS12IdentityProp[])props);
	}

	public String getTooltipText(PKCS12IdentityProp[] props)
	{
		// Refreshes the cache through fillTooltip, then returns the short text, which is the
		// common-name list on success.
		fillTooltip(editor.getNativeToolTip(), props);
		return tooltipText;
	}

	/**
	 * Exports the keystore through the GUI.
	 * @param write should the file be written now
	 * @return <code>true</code> for success
	 */
	private boolean exportKeyStore(boolean write)
	{
		final PKCS12IdentityProp prop = editor.getEditedProp();
		if (prop == null) return false;
		
		final EditorWebServerPortConfig config = prop.getParent(EditorWebServerPortConfig.class);
		if (config == null) return false;
		
		// In check mode a null password still yields true; it is only rejected when writing.
		final String pwd = config.getKeyStorePassword();
		try 
		{
			if (write)
			{
				if (pwd == null) throw new Exception("password is not set");

				final Shell shell = editor.getShell();
				final FileDialog fileDlg = new FileDialog(shell);
				fileDlg.setText("Specify keystore");
				// Both extensions go in one filter entry, joined by a semicolon.
				fileDlg.setFilterExtensions(new String[] { "*.p12;*.pfx" });
				// null means the file dialog was cancelled; nothing is written and the method
				// still returns true.
				final String pathStr = fileDlg.open();
				if (pathStr != null)
				{
					final File file = new File(pathStr);
					final char[] pwdChars = pwd.toCharArray();
					// The keystore is decoded and stored with the same password, so the saved file
					// opens with the configured password.
					final KeyStore ks = prop.getKeyStore(pwdChars);
					
					try (FileOutputStream fos = new FileOutputStream(file)){
						try {
							ks.store(fos, pwdChars);
							
						} finally {
							fos.close();
						}
					}
					
					MessageDialog.openInformation(editor.getShell(), "Exported Keystore",
							"The server identity keystore is successfully saved in " + file.getPath() + ".");
				}
			}
			return true;
			
		}
		catch (Exception e)
		{
			// In check mode the try body only returns true, so failures here come from the write
			// path and are shown to the user.
			if (write)
				MessageDialog.openError(editor.getShell(), "Keystore Error", "Failed saving the keystore: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean isUndefinedOperationAllowed(Shell shell)
	{
		return true;
	}

	public boolean isReplaceAllowed(Shell shell, PKCS12IdentityProp prop, byte[] keyStore)
	{		
		return true;
	}

	@Override
	public boolean isReplaceOperationAllowed(Shell shell, GProp prop, Object newValue)
	{
		// The replace check passes for any new keystore bytes.
		return isReplaceAllowed(shell, (PKCS12IdentityProp) prop, (byte[]) newValue);
	}
	
}
