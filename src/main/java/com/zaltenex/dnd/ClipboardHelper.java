package com.zaltenex.dnd;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * This class is a helper class to use the {@link org.eclipse.swt.dnd.Clipboard} for text and properties. The properties
 * are transferred in a native form, and a plain text form is added when available.
 * <p>
 * The plain text can be accessed from anywhere using a {@link TextTransfer}.
 */
public class ClipboardHelper {
  /**
   * Get the text from the clipboard.
   * @return String, or <code>null</code> if not available.
   */
  public static String getClipboardText() {
    return (String) Activator.getClipboard().getContents(TextTransfer.getInstance());
  }

  /**
   * Check if the clipboard contains any text
   * @param acceptEmptyString If <code>true</code> an empty string is also accepted
   * @return <code>true</code> if a {@link TextTransfer} is available that exactly matches the <code>acceptEmptyString</code>
   *         requirement.
   */
  public static boolean doesClipboardContainText(boolean acceptEmptyString) {
    String text = getClipboardText();
    // A null clipboard text is never counted; an empty string counts only when acceptEmptyString
    // is true.
    return text == null ? false : acceptEmptyString || !text.isEmpty();
  }

  /**
   * Get the properties from the clipboard.
   * @return Properties array, or <code>null</code> if not available.
   */
  public static GProp<?>[] getClipboardProps() {
    return (GProp<?>[]) Activator.getClipboard().getContents(PropertiesTransfer.getInstance());
  }

  /**
   * Set the text into the clipboard.
   * @param text String to copy.
   */
  public static void setClipboard(String text) {
    Activator.getClipboard().setContents(
        new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
    // The clipboard is disposed right after each write, so every access goes through
    // Activator.getClipboard again.
    Activator.disposeClipboard();
  }

  /**
   * <p>
   * Copy the {@link GProp}s to the clipboard. The {@link GProp}s are always copied using the
   * {@link PropertiesTransfer#getInstance()} transfer.
   * </p>
   * <p>
   * If they are {@link IPropDesigner}s having an {@link IResource}, the resources are added using the
   * {@link ResourceTransfer}, their file system paths using the {@link FileTransfer} and their names as text. Otherwise the
   * reference names of the properties are added as text.
   * </p>
   * @param properties The {@link GProp}s to copy.
   * @param designerSelection the corresponding designer selection. If <code>null</code> the selection isn't added to the
   *          clipboard.
   * @param useAsSelection <code>true</code> to add the given designer selection using the {@link LocalSelectionTransfer}.
   */
  public static void setClipboard(GProp<?>[] properties, ISelection designerSelection, boolean useAsSelection) {
    ArrayList<Object> data = new ArrayList<>();
    ArrayList<Transfer> dataType = new ArrayList<>();
    // The selection is put on the LocalSelectionTransfer and also added as data, so a paste within
    // this workbench gets the designer selection.
    if (designerSelection != null && useAsSelection) {
      LocalSelectionTransfer.getTransfer().setSelection(designerSelection);
      data.add(designerSelection);
      dataType.add(LocalSelectionTransfer.getTransfer());
    }
    data.add(properties);
    dataType.add(PropertiesTransfer.getInstance());

    // This first pass counts the resources so the IResource array can be sized exactly before it
    // is filled.
    int resourceCount = 0;
    for (GProp<?> item : properties)
      if (item instanceof IPropDesigner && ((IPropDesigner) item).getDesigner().getIResource() != null)
        resourceCount++;

    if (resourceCount > 0) {
      IResource[] resources = new IResource[resourceCount];
      ArrayList<String> fullPaths = new ArrayList<>();
      String string = "";

      resourceCount = 0;
      for (GProp<?> item : properties) {
        if (item instanceof IPropDesigner) {
          IResource resource = ((IPropDesigner) item).getDesigner().getIResource();
          if (resource != null) {
            // A resource with no file-system location is still added as a resource and by name,
            // but has no FileTransfer path.
            IPath absolutePath = resource.getLocation();
            if (absolutePath != null)
              fullPaths.add(absolutePath.toOSString());
            resources[resourceCount++] = resource;
            if (!string.isEmpty())
              string += '\n';
            string += resource.getName();
          }
        }
      }

      // Add the resources
      data.add(resources);
      dataType.add(ResourceTransfer.getInstance());

      // Add the full paths
      if (!fullPaths.isEmpty()) {
        data.add(fullPaths.toArray(new String[fullPaths.size()]));
        dataType.add(FileTransfer.getInstance());
      }

      // Add the text
      if (!string.isEmpty()) {
        data.add(string);
        dataType.add(TextTransfer.getInstance());
      }
    } else {
      // Add the text
      String string = "";
      for (GProp<?> item : properties) {
        // A property whose reference name fails is left out of the text rather than stopping the
        // whole copy.
        try {
            String file = item.getReferencePropName();
            if (!string.isEmpty())
              string += '\n';
            string += file;
        } catch (Throwable e) {
            // Ignore this property
        }
      }
      if (!string.isEmpty()) {
        data.add(string);
        dataType.add(TextTransfer.getInstance());
      }
    }

    // The data and transfer lists are built in step, so each index pairs a data entry with its
    // Transfer.
    Activator.getClipboard().setContents(data.toArray(),
        dataType.toArray(new Transfer[dataType.size()]));
    Activator.disposeClipboard();
  }
}
