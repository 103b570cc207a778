/*
 * Workbench view that edits one server configuration file through a ServerConfigComposite. The
 * static openFile entry point takes a reference-counted ServerConfigFile and activates any open
 * view already showing that same instance; otherwise it creates a new view instance. Saving and
 * dirty state are delegated to the composite. When the view is recreated, the "file" entry of its
 * memento reopens the file.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.editor.IActivationListener;
import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PartExtensionIZ;
import com.zaltenex.handler.SelectionEnabler;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Persistent Server configuration view
 */
public class ServerConfigView extends ViewPart implements IActivationListener, IWorkbenchPartIZ, ISaveablePart2 {
  /**
   * View id shared by every instance; the instances differ by their secondary ids.
   */
  public static final String ID = ServerConfigView.class.getName();
  
  private PartExtensionIZ partExtension;
  private ServerConfigComposite composite;
  /**
   * Kept from init until createPartControl, where its "file" entry restores the file.
   */
  private IMemento memento;
  
  /**
   * Open server configuration file if not already opened. 
   * @param fileName   Server configuration file
   * @param historyStore Set to TRUE to update history
   * @return The created or existing ServerConfigView instance
   */
  public static ServerConfigView openFile(String fileName, boolean historyStore) {
    ServerConfigFile scf;
    try {
      // Loads the file or, if it is already open, returns the shared instance with its reference
      // count incremented.
      scf = ServerConfigFile.open(fileName);
    } catch (IOException | PropException ex) {
      Activator.openError("Open Server Configuration", "Failed to open the Server Configuration.", ex);
      return null;
    }
    if (historyStore) scf.updateHistory();
    for (var window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
      for (var page : window.getPages()) {
        // Views that have not been restored return null from getPart(false) and are skipped.
        for (var reference : page.getViewReferences()) {
          if (ID.equals(reference.getId())) {
            IWorkbenchPart part = reference.getPart(false);
            if (part instanceof ServerConfigView) {
              ServerConfigView view = (ServerConfigView)part;
              // Identity comparison works because ServerConfigFile.open hands out one shared
              // instance per canonical file while it is referenced.
              if (view.composite != null && view.composite.getServerConfigFile() == scf) {
                // Drops the extra reference taken by open above, because the existing view already
                // holds its own.
                scf.release();
                // File is already open, kill new one and select old one
                view.getViewSite().getPage().activate(view);
                return view;
              }
            }
          }
        }
      }
    }
    ServerConfigView view = null;
    try {
      // A fresh secondary id makes showView create a separate view instance instead of activating
      // an existing one.
      String secondary = Long.toString(System.nanoTime() ^ System.currentTimeMillis());
      view = (ServerConfigView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ID, secondary, IWorkbenchPage.VIEW_ACTIVATE);
      // The new view's composite takes over the reference obtained from open.
      view.composite.setServerConfigFile(scf, null);
      return view;
    } catch (Exception ex) {
      // Clean up new global file property reference      
      scf.release();
      Activator.openError("Server Configuration", "Failed to create the Server Configuration view", ex);
      return null;
    }
  }
  
  @Override
  public void init(IViewSite site, IMemento viewMemento) throws PartInitException {
    super.init(site);
    partExtension = new PartExtensionIZ(this, this);
    // Stored because it is only needed once the controls exist in createPartControl.
    memento = viewMemento;
  }
  
  @Override
  public void saveState(IMemento state) {
    // Relies on createPartControl having created the composite.
    composite.saveState(state);
  }
  
  /**
   * Part name is the file name without extension and the tooltip shows the full path; placeholders
   * are used while no file is loaded.
   */
  private void updateTitle() {
    ServerConfigFile scf = composite.getServerConfigFile();
    if (scf != null) {
      setTitleToolTip("iiziServer Configuration - " + scf.getPath());
      setPartName(scf.getNameNoExt());
    } else {
      setTitleToolTip("iiziServer Configuration");
      setPartName("Server Config");
    }
  }
  
  @Override
  public void createPartControl(Composite parent) {
    partExtension.createActivationListener(parent, this, null);
    parent.setLayout(new FillLayout());
    // The callback fires PROP_DIRTY so the workbench queries isDirty again and updates the save
    // state.
    composite = new ServerConfigComposite(this, parent, memento, () -> firePropertyChange(ISaveablePart2.PROP_DIRTY));
    composite.createControls();
    getSite().setSelectionProvider(composite.getMultiSelectionProvider());
    updateTitle();
    if (memento != null) {
      String file = memento.getString("file");
      // Restoring is skipped silently when the stored path is empty or no longer names an existing
      // file.
      if (file != null && !file.isEmpty() && new File(file).isFile()) {
        composite.openServerConfigFile(file, false);
      }
    }
  }

  @Override
  public void dispose() {
    // Disposal runs on the UI thread. super.dispose is only called when the running thread has a
    // current display.
    Display.getDefault().syncExec(() -> {
      if (composite != null) {
        composite.dispose();
      }
      if (Display.getCurrent() != null) {
        super.dispose();
      }
    });
  }
  
  @Override
  public void setFocus() {
    // True means an earlier focus target was restored, so the composite's default focus is not
    // applied.
    if (partExtension.restoreLastFocus()) {
      return;
    }
    if (composite != null) {
      composite.setFocus();
    }
  }

  @Override
  public IPartExtensionIZ getExtension() {
    return partExtension;
  }

  @Override
  public IPropUndoRedo getUndoRedo() {
    return composite;
  }

  @Override
  public boolean isDisposed() {
    // Relies on the composite having been created.
    return composite.isDisposed();
  }

  @Override
  public SelectionEnabler getSelectionEnabler() {
    return composite.getSelectionEnabler();
  }

  // ISaveablePart2 methods
  public int promptToSaveOnClose() {
    if (!isDirty()) {
      return ISaveablePart2.NO;
    }
    int result = Activator.messageBox(getSite().getShell(), "Server Configuration", "The Server Configuration in file '" + composite.getServerConfigFile().getPath() + "' has changed.\n\nDo you wish to save it?", SWT.YES|SWT.NO|SWT.CANCEL|SWT.ICON_QUESTION);
    // Maps the SWT answer to ISaveablePart2 constants; any result other than YES or NO, such as
    // closing the box, counts as CANCEL.
    return result == SWT.YES ? ISaveablePart2.YES : result == SWT.NO ? NO : CANCEL;
  }

  public void doSave(IProgressMonitor monitor) {
    if (composite != null) {
      composite.doSave(monitor);
    }
  }

  /**
   * Intentionally empty, since isSaveAsAllowed returns false.
   */
  public void doSaveAs() {
  }

  public boolean isDirty() {
    // Reports clean when no composite exists yet.
    boolean dirty = false;
    if (composite != null && composite.isDirty()) {
      dirty = true;
    }
    return dirty;
  }

  public boolean isSaveAsAllowed() {
    return false;
  }

  @Override
  public boolean isSaveOnCloseNeeded() {
    return isDirty();
  }

  @Override
  public void onActivated(boolean active) {
  }

  @Override
  public void onClose() {
  }

  @Override
  public void updateStates() {
  }
}
