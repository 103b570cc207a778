/*
 * Edits a reference to an audio or video asset as a text field plus a button that opens a
 * selection dialog. onMore builds a filter that accepts only accessible files whose extension is
 * mp3, mp4, ogg, wav or webm. It then opens the dialog on the assets module folder's designer,
 * starting from the current reference, and writes the chosen value back into the text. Text is
 * stored as a ReferenceString without checks.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ReferenceString;

import org.eclipse.core.resources.IFile;

public class MediaReferencePropEditor extends BaseEditor<AssetReference,ReferenceString>
{
  /**
   * Default returned by getDefaultValue; the one static instance is shared by every editor.
   */
  private static ReferenceString emptyValue = new ReferenceString( "");
  /**
   * The types of FilePropCnr to select from.
   */
  private static final Class<?>[] fileFilterTypes = {
    FilePropCnr. class
  };

  @Override
  protected void create()
  {
    createGridLayout( 2, 0);
    createMoreButton( "Select Audio or Video Media asset");
    createText();
  }
  
  @Override
  public void onMore()
  { ModuleModel moduleModel = controller.getModuleModel();
    // The same filter types are given to the dialog as well, while this override further limits
    // which files may be chosen.
    SelectPropViewerFilter selectPropViewerFilter = new SelectPropViewerFilter( fileFilterTypes)
    { @Override
      public boolean isValidSelection( PropCnr propCnr)
      { boolean isMediaFile = false;
        if( propCnr instanceof FilePropCnr)
        { FilePropCnr filePropCnr = (FilePropCnr)propCnr;
          IFile file = filePropCnr.getIFile();
          if( file != null && file.isAccessible())
          { String extension = file.getFileExtension();
            // Lower-cases the extension and wraps it in bars so only whole entries match: "MP3"
            // becomes "|mp3|" and matches, while "mp" becomes "|mp|" and does not.
            isMediaFile = extension != null  
                && "|mp3|mp4|ogg|wav|webm|".indexOf( "|"+ extension.toLowerCase() +"|") >= 0;
          }
        }
        return isMediaFile;
      }
    };
    // Create the dialog
    ReferenceString refString = getCurrentValue();
    // Hands over the current value as starting text, or an empty string when there is none; the
    // final argument is a predicate that holds for folder entries.
    SelectPropDialog selectMediaReference = new SelectPropDialog( more.getShell(), "Select Audio or Video Media asset",
      appUI.imageAsset, moduleModel, moduleModel.getAssetsModuleFolder().getContainer().getDesigner(), selectPropViewerFilter, 
      fileFilterTypes, refString != null ? refString.toString() : "", 5
      , p-> p.getPropCnr() instanceof FolderPropCnr
    );
    // A null result leaves the text field as it was.
    String value = selectMediaReference.open();
    // Update the text input
    if( value != null)
    { setInput( value);
    }
  }

  @Override
  protected String getToolTipText()
  {
    return "Audio or Video Media asset";
  }

  @Override
  public ReferenceString getDefaultValue()
  {
    return emptyValue;
  }

  @Override
  protected ReferenceString getValue( String value)
  throws Exception
  {
    // Any text, empty included, becomes a reference, so this never throws despite the declared
    // Exception.
    return new ReferenceString( value);
  }

  @Override
  public String formatValue( ReferenceString value)
  {
    // A null value formats as empty text.
    return value != null ? value.toString() : "";
  }

}
