/*
 * Editor-side runtime builder properties. They add a designer, a module model and an
 * IRuntimeBuilder link set by setup, and they supply Android code-signing extenders for the two
 * keystore atoms. Remote events, verification and the tooltip list go to runtimeBuilder when it is
 * set and fall back to base behaviour otherwise. setup must run before getOutputIFolder, which
 * uses moduleModel without a null check.
 */
package com.zaltenex.run.prop;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.IPropEditorExtenderProvider;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.run.IRuntimeBuilder;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFolder;

public class EditorRuntimeBuilderProps extends RuntimeBuilderProps implements
        IPropDesigner,
        IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>,
        ITooltipPropList
{
  /**
   * The designer is bound to this instance; clone replaces it so a copy's designer does not point
   * at the original.
   */
  private EditorRuntimeBuilderDesignerProp designer = new EditorRuntimeBuilderDesignerProp(this);

  IRuntimeBuilder runtimeBuilder;
  private ModuleModel moduleModel;
  private File projectDirectory;

  public EditorRuntimeBuilderProps() {}
  
  public EditorRuntimeBuilderProps(Atom acn)
  {
    super(acn);
  }

  public void setup(ModuleModel mm, IRuntimeBuilder rtb)
  {
    this.runtimeBuilder = rtb;
    this.moduleModel = mm;
    // The project location is captured once here.
    this.projectDirectory = mm.getProject().getLocation().toFile(); 
  }

  @Override
  public EditorRuntimeBuilderDesignerProp getDesigner()
  {
    return designer;
  }

  public ModuleModel getModuleModel()
  {
    return moduleModel;
  }

  public File getAssetsDirectory()
  {
    try
    {
      // A null anywhere in the chain, such as no model or no assets folder, is caught and yields
      // null.
      return moduleModel.getAssetsModuleFolder().getDirectory().getLocation().toFile(); 
    }
    catch(NullPointerException npe)
    {
      return null;
    }
  }

  public File getAssetsSubFolder()
  {
    // For example, "." yields the assets directory, "icons" yields assets/icons, and an empty or
    // missing value yields null. If the assets directory is unknown, the result is null.
    String sub = getString("assets_folder");
    if(sub != null && !sub.isEmpty())
    {
      File af = getAssetsDirectory();
      if(af != null && !sub.equals("."))
      {
        af = new File(af, sub);
      }
      return af;
    }
    return null;
  }

  public IFolder getOutputIFolder()
  {
    return moduleModel.getProject().getFolder(this.getOutputPath());
  }

  @Override
  public TextTable getTextTable()
  {
    TextTable tt = super.getTextTable();
    // The reference lookup runs only when the base has no table and a model is known; a referenced
    // prop that is not a TextTable leaves the result null.
    if(tt == null && this.moduleModel != null)
    {
      TextTableReference ttr = this.getProp("app_textTable", TextTableReference.class);
      if(ttr != null)
      {
        String ref = ttr.getReference();
        if(ref != null)
        {
          GProp tp = this.moduleModel.getRootContainer().getPropFromReference(ref);
          if(tp instanceof TextTable)tt = (TextTable)tp;
        }
      }
    }
    return tt;
  }

  @Override
  public EditorRuntimeBuilderProps clone()
  {
    EditorRuntimeBuilderProps c = (EditorRuntimeBuilderProps)super.clone();
    c.designer = new EditorRuntimeBuilderDesignerProp(c);
    return c;
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList()
  {
    return this.runtimeBuilder != null ? this.runtimeBuilder.getTooltipPropertyList() : null;
  }

  @Override
  public void onRemoteEvent(RemoteEvent event)
  {
    // The builder gets the event first; base handling runs only when there is no builder or it
    // returns false.
    if(runtimeBuilder == null || !runtimeBuilder.processRemoteEvent(this, this.projectDirectory, event))
    {
      super.onRemoteEvent(event);
    }
  }
  
  @Override
  public IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>
    getEditorExtender(PKCS12IdentityPropEditor editor, Atom propAtom)
  {
    
    // The atom name selects debug or release, with a fresh extender each call; any other atom gets
    // none.
    switch(propAtom.getAtomName())
    {
      case "android_cert_debug_p12":
        return new AndroidCodeSigningExtender(false);

      case "android_cert_release_p12":
        return new AndroidCodeSigningExtender(true);

      default:
        break;
    }
    return null;
  }

  @Override
  public boolean verify(PropVerification verification)
  {
    // Builder checks run only after base verification passes, and the method then returns true
    // either way.
    if(!super.verify(verification))return false;
    if(this.runtimeBuilder != null)this.runtimeBuilder.verify(this, this.projectDirectory, verification);
    return true;
  }
}
