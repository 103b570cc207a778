/*
 * Extends the property editor for an Android PKCS#12 code-signing keystore, with one instance for
 * debug or release chosen at construction. initialize adds popup items to generate, copy and
 * export. updateMenuItemStates enables copy and export by running the same methods in check-only
 * mode. Label and tooltip share fillTooltip, which opens the keystore with a password from
 * RuntimeBuilderSettings and shows the certificate found under the alias with its MD5, SHA1 and
 * SHA256 fingerprints. It caches its outcome in lastPropValue and statusText. Generating, removing
 * or replacing an existing release keystore takes two confirmations, while debug goes ahead
 * without asking.
 */
package com.zaltenex.run.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.dnd.ClipboardHelper;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.run.RuntimeBuilderSettings;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

class AndroidCodeSigningExtender implements IPropEditorExtender
{
  /**
   * Set in addMenuItems; labelFor and the menu actions dereference it, so initialize must run
   * before them.
   */
  private PKCS12IdentityPropEditor editor;
  /**
   * Outcome of the last fillTooltip run, returned by labelFor and reused while the keystore value
   * is unchanged.
   */
  private String statusText;
  /**
   * Compared by identity, not content: the same array is skipped, but a new array with equal bytes
   * is processed again.
   */
  private byte[] lastPropValue;
  private boolean release;
  private final String typeName;
  private final String titleName;
  private final String alias;
  private IzMenuItem copyItem;
  private IzMenuItem exportItem;
  
  AndroidCodeSigningExtender(boolean rel)
  {
    this.release = rel;
    this.typeName = release ? "release" : "debug";
    this.titleName = release ? "Release" : "Debug";
    this.alias = release ? RuntimeBuilderSettings.getAndroidReleaseAlias() :
      RuntimeBuilderSettings.getAndroidDebugAlias();
  }
  
  public void addMenuItems(PKCS12IdentityPropEditor editor, IzMenu popupMenu)
  {
    this.editor = editor;
    editor.getNativeToolTip().setHideTimeout(false);
    popupMenu.addSeparator();
    new IzMenuItem(popupMenu, "Generate " + typeName + " code signing certificate", ApplicationUI.getInstance().imageWizard,
      (Event e) -> { generateCertificate(); });
    popupMenu.addSeparator();
    this.copyItem = new IzMenuItem(popupMenu, "Copy " + typeName + " code signing information to clipboard",
      PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_COPY"), (Event e) -> { checkCertificate(true); });
    this.exportItem = new IzMenuItem(popupMenu, "Export " + typeName + " code signing keystore",
      PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ETOOL_SAVE_EDIT"), (Event e) -> { exportKeyStore(true); });
  }
    
  @Override
  public void updateMenuItemStates()
  {
    // Both calls pass false, so they only test preconditions and never touch the clipboard or
    // write files. Copy can be enabled even when the password is missing, because the password is
    // checked only when copying.
    copyItem.setEnabled(checkCertificate(false));
    exportItem.setEnabled(exportKeyStore(false));
  }
  
  public void fillTooltip(IzToolTip toolTip, PKCS12IdentityProp[] props)
  {
    // Resetting the cache makes the next non-empty value be processed even if it is the earlier
    // array.
    if(props.length == 0 || props[0] == null)
    {
      this.lastPropValue = null;
      this.statusText = "No Android " + typeName + " keystore";
      return;
    }
    
    PKCS12IdentityProp keystoreProp = props[0];
    byte[] newPropValue = keystoreProp.getPropValue();
    
    // When unchanged, nothing is recomputed and the tooltip keeps its earlier text.
    if(newPropValue != this.lastPropValue)
    {
      this.lastPropValue = newPropValue;
      
      EditorRuntimeBuilderProps keystoreSettings = keystoreProp.getParent(EditorRuntimeBuilderProps.class);
      // Early returns leave lastPropValue updated, so the same array is not retried and its status
      // text stays.
      if(keystoreSettings == null)
      {
        this.statusText ="Unknown Android " + typeName + " keystore state";
        return;
      }
               
      // The release password is read from the settings, while the debug password does not depend
      // on them.
      String password = this.release ?
        RuntimeBuilderSettings.getAndroidReleasePassword(keystoreSettings) :
          RuntimeBuilderSettings.getAndroidDebugPassword();
      
      if(password == null)
      {
        this.statusText ="Missing Android " + typeName + " keystore password";
        return;
      }
      
      char[] buffer = password.toCharArray();

      KeyStore keystore;
      try
      {
        keystore = keystoreProp.getKeyStore(buffer);

        X509Certificate x509 = (X509Certificate)keystore.getCertificate(this.alias);
        // Carriage returns are dropped, and a blank line followed by a closing-bracket line loses
        // the bracket. The loops below then peel outer brackets, for example "[[\nX\n]]" becomes
        // "X".
        String subjectName = x509.toString().replace("\r", "").replace("\n\n]\n", "\n\n").trim();
        
        // Strip the enclosing brackets of the certificate dump
        while(subjectName.startsWith("["))subjectName = subjectName.substring(1).trim(); 
        while(subjectName.endsWith("]"))subjectName = subjectName.substring(0, subjectName.length() - 1).trim();

        toolTip.setText(subjectName + "\n\nCertificate fingerprints:"
            + "\n  MD5   : " + Utilities.getFingerPrint(x509, "MD5", true)
            + "\n  SHA1  : " + Utilities.getFingerPrint(x509, "SHA1", true)
            + "\n  SHA256: " + Utilities.getFingerPrint(x509, "SHA256", true)
            , 1);
        this.statusText = "Android " + typeName + " keystore specified";
        return;
      }
      catch(Exception e)
      {
        // KeyStore.getCertificate returns null for an unknown alias, so a missing alias fails at
        // toString and ends up here as the status text.
        this.statusText = "Error: " + e.getMessage();
      }
    }
  }

  public String labelFor(PKCS12IdentityProp[] props)
  {
    // Building the label also refreshes the editor's tooltip, so both reflect the same cached
    // keystore state.
    fillTooltip(this.editor.getNativeToolTip(), props);
    return statusText;
  }

  private void generateCertificate()
  {
    Shell shell = this.editor.getShell();
    
    // Confirmation is asked only when a keystore already exists; release needs a second
    // confirmation.
    if(this.editor.getEditedProp() != null)
    {
      if(!MessageDialog.openQuestion(shell, "Android " + this.titleName + " Code Signing Certificate",
        this.release ?
            "The Android release signing certificate is already present!\n\nIf you generate a new one, you will have to"
            +" create a new App definition in Google Play.\n\nDo you wish to proceed?" :
            "An Android debug signing certificate is already present. Do you wish to overwrite it?"
          ))return;
      if(this.release)
      {
        if(!MessageDialog.openConfirm(shell, "Confirm", "Really sure?"))return;
      }
    }
    
    EditorRuntimeBuilderProps runSettings = (EditorRuntimeBuilderProps)editor.getEditedPropParent(); 
    File assets = runSettings.getAssetsSubFolder();
    // An assets path that is not an existing directory is passed on as null.
    if(assets != null && !assets.isDirectory())assets = null;
    String errmsg = null;
    try
    {
      File keystore = null;
      if(this.release)
      {
        // errmsg is updated before each step, so the error dialog names the step that failed:
        // resolving the owner or generating the keystore.
        errmsg = "Release Certificate owner error";
        X500Principal owner = new RuntimeBuilderSettings(runSettings).getAndroidCertificateOwner();
        errmsg = "Failed generating Release Code Signing Certificate";
        keystore = RuntimeBuilderSettings.generateAndroidReleaseKeyStore(runSettings, owner, assets);
      }
      else
      {
        errmsg = "Failed generating Debug Code Signing Certificate";
        keystore = RuntimeBuilderSettings.generateAndroidDebugKeyStore(runSettings, assets);
      }
      if(keystore != null)
      {
        MessageDialog.openInformation(shell, "Generated Code Signing Certificate",
          "The Android " + typeName + " code signing keystore has been saved to " + keystore.getCanonicalPath() + ".");
      }
    }
    catch(Exception ex)
    {
      MessageDialog.openError(this.editor.getShell(), "Code Signing Certificate Error", errmsg + ": " + ex.getMessage());
    }
    // Runs after success and after failure, re-reading the edited props so menus and tooltip match
    // the new value.
    updateMenuItemStates();
    fillTooltip(this.editor.getNativeToolTip(), this.editor.getEditedProps());
  }

  /**
   * With doCopy false, only checks that the editor has a prop whose parent settings exist. With
   * true, it also opens the keystore and copies the tooltip-style text to the clipboard. Failures
   * are logged, not shown in a dialog.
   */
  private boolean checkCertificate(boolean doCopy)
  {
    EditorRuntimeBuilderProps runSettings = (EditorRuntimeBuilderProps)editor.getEditedPropParent();
           
    if(runSettings == null)return false;
    
    PKCS12IdentityProp keystoreProp = editor.getEditedProp();
    if(keystoreProp == null)return false;
            
    EditorRuntimeBuilderProps keystoreSettings = keystoreProp.getParent(EditorRuntimeBuilderProps.class);
    if(keystoreSettings == null)
    {
      ILog.WARNING(getClass(), "Unknown Android " + typeName + " keystore state");
      return false;
    }
    
    if(doCopy)
    {
      String password = this.release ?
        RuntimeBuilderSettings.getAndroidReleasePassword(keystoreSettings) :
          RuntimeBuilderSettings.getAndroidDebugPassword();

      if(password == null)
      {
        ILog.WARNING(getClass(), "Missing Android " + typeName + " keystore password");
        return false;
      }
      char[] buffer = password.toCharArray();
      
      KeyStore keystore = null;
      try
      {
        keystore = keystoreProp.getKeyStore(buffer);
        X509Certificate x509 = (X509Certificate)keystore.getCertificate(this.alias);
        
        String subjectName = x509.toString().replace("\r", "").replace("\n\n]\n", "\n\n").trim();

        while(subjectName.startsWith("["))subjectName = subjectName.substring(1).trim(); 
        while(subjectName.endsWith("]"))subjectName = subjectName.substring(0, subjectName.length() - 1).trim();

        String toClipBoard = subjectName + "\n\nCertificate fingerprints:"
            + "\n  MD5   : " + Utilities.getFingerPrint(x509, "MD5", true)
            + "\n  SHA1  : " + Utilities.getFingerPrint(x509, "SHA1", true)
            + "\n  SHA256: " + Utilities.getFingerPrint(x509, "SHA256", true);
        ClipboardHelper.setClipboard("Android " + this.titleName + " certificate information:\n\n" + toClipBoard);
        ILog.INFO(getClass(), "Android " + typeName + " certificate information copied to clipboard successfully");
        return true;
      }
      catch(Exception e)
      {
        ILog.SEVERE(getClass(), "Error: " + e.getMessage());
      }
      return false;
    }
    return true;
  }
  
  /**
   * Check mode needs the edited prop plus an existing assets sub-folder. Export writes there, for
   * example "android-release.p12" for release.
   */
  private boolean exportKeyStore(boolean doExport)
  {
    EditorRuntimeBuilderProps runSettings = (EditorRuntimeBuilderProps)editor.getEditedPropParent();
    if(runSettings == null)return false;
   
    PKCS12IdentityProp certificate = editor.getEditedProp();
    
    if(certificate == null)return false;
    File assets = runSettings.getAssetsSubFolder();
    if(assets == null || !assets.isDirectory())return false;
    
    if(doExport)
    {
      File keystore = new File(assets, "android-" + typeName +".p12");
      try
      {
        RuntimeBuilderSettings.writeAndroidKeyStore(runSettings, keystore, this.release);
        MessageDialog.openInformation(this.editor.getShell(), "Exported Keystore",
          "The Android " + typeName + " code signing keystore is successfully saved in " +  keystore.getCanonicalPath() + ".");
      }
      catch(Exception e)
      {
        if(doExport)
        {
          MessageDialog.openError(this.editor.getShell(), "Keystore Error", "Failed getting the keystore: " + e.getMessage());
        }
        return false;
      }
    }
    return true;
  }
  
  @Override
  public boolean isUndefinedOperationAllowed(Shell shell)
  {
    // Removing a debug keystore is always allowed.
    if(!this.release)return true;
    
    // Both dialogs must be accepted; cancelling either refuses the removal.
    if(MessageDialog.openQuestion(shell, "Remove Android " + typeName + " code signing certificate",
        "Are you shure that you wish to remove the Release Android code sigining certificate?"
        + "\n\nDoing so may result that you can no longer update your app on Google Play."
        + " All apps on Google Play must ALWAYS use the SAME code signing certificate.\n\nAre you sure to proceed?"))
    {
      if(MessageDialog.openConfirm(shell, "Confirm", "Really sure?"))return true;
    }
    return false;
  }

  public boolean confirmReplace(Shell shell, PKCS12IdentityProp prop, byte[] newValue)
  {
    if(!this.release)return true;
    // A first release keystore is set without prompting because there is none to replace.
    if(this.editor.getEditedProp() == null)return true;
    
    if(MessageDialog.openQuestion(shell, "Change Android " + typeName + " code signing certificate",
        "Are you shure that you wish to replace the Release Android code sigining certificate?"
        + "\n\nDoing so may result that you can no longer update your app on Google Play."
        + " All apps on Google Play must ALWAYS use the SAME code signing certificate.\n\nAre you sure to proceed?"))
    {
      if(MessageDialog.openConfirm(shell, "Confirm", "Really sure?"))return true;
    }
    return false;
  }

  @Override
  public boolean isReplaceOperationAllowed(Shell shell, GProp prop, Object newValue)
  {
    // The casts adapt the generic extender interface to the typed methods; a prop or value of
    // another type would throw ClassCastException.
    return confirmReplace(shell, (PKCS12IdentityProp)prop, (byte[])newValue);
  }

  @Override
  public String getLabelText(GProp[] props)
  {
    return labelFor((PKCS12IdentityProp[])props);
  }

  @Override
  public void initialize(BaseEditor editor, IzMenu popupMenu)
  {
    addMenuItems((PKCS12IdentityPropEditor)editor, popupMenu);
  }

  @Override
  public void updateTooltip(IzToolTip toolTip, GProp[] props)
  {
    fillTooltip(toolTip, (PKCS12IdentityProp[])props);
  }
}
