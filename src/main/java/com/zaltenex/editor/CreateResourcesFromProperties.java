/*
 * Builds an undoable workspace operation that writes files and folders generated from property
 * containers, and runs it through the workbench operation history. The static entry points fill
 * three index-aligned lists: target resources, their new bytes, and a null old-content slot per
 * target. They fill these either by walking a property tree recursively or from one serialized
 * container, then hand the operation to runOperation. execute creates missing folders and files,
 * or, when overwrite is set, replaces an existing file after saving its bytes. undo walks the
 * lists backwards, deleting what was new and restoring what was saved. Both refresh the container
 * and update all editor states on the display thread, and failures reach the caller as a message
 * string.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.FolderPropCnr;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

/**
 * CreateResourcesFromProperties is a new operation for the workspace
 * undo implementation.
 */
public class CreateResourcesFromProperties extends AbstractOperation {

   /**
    * Root folder or project under which targets are created; execute and undo refresh it to
    * infinite depth.
    */
   private final IContainer container;
   /**
    * Targets in insertion order; collectPropResources adds a folder before recursing into it, so a
    * parent always precedes its children here.
    */
   private final ArrayList<IResource> resources = new ArrayList<>();
   /**
    * Bytes to write for each file at the same index as resources; folders get a null entry.
    */
   private final ArrayList<byte[]> newContents = new ArrayList<>();
   /**
    * A null entry means the resource did not exist before execute, so undo deletes it; a non-null
    * entry holds the bytes to restore, or for a folder marks that it already existed.
    */
   private final ArrayList<byte[]> oldContents = new ArrayList<>();
   /**
    * Consulted only for files that already exist; an existing folder is reused whatever this is.
    */
   private final boolean overwrite;

   /**
    * Registering the workspace undo context lets the workbench's undo and redo for workspace
    * changes pick up this operation.
    */
   private CreateResourcesFromProperties(String label, IContainer folder, boolean overwrite) {
      super(label);
      this.container = folder;
      this.overwrite = overwrite;
      addContext(WorkspaceUndoUtil.getWorkspaceUndoContext());
   }

   /**
    * Processes targets in list order, so each folder is created before the files inside it.
    */
   @Override
   public IStatus execute(IProgressMonitor monitor, IAdaptable uiInfo) throws ExecutionException {
      int n = resources.size();
      for (int i = 0; i < n; i++) {
         IResource resource = resources.get(i);
         if (resource instanceof IFolder folder) {
            if (!resource.exists()) {
               try {
                  folder.create(true, true, monitor);
               } catch (CoreException e) {
                  throw new ExecutionException("Failed creating folder " + resource.getFullPath(), e);
               }
            } else {
               // An empty but non-null marker tells undo to leave this pre-existing folder in
               // place rather than delete it.
               oldContents.set(i, new byte[0]);
            }
         } else {
            if (resource.exists()) {
               try {
                  // Without overwrite, an existing file aborts execute with an error status.
                  if (!overwrite) throw new CoreException(Activator.createErrorStatus("Resource '" + resource.getFullPath() + "' already exists"));
                  // Bytes are captured only while the slot is still null, so a redo keeps the
                  // first captured contents instead of reading them again.
                  if (oldContents.get(i) == null) {
                     try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                        try (BufferedInputStream bis = new BufferedInputStream(((IFile) resource).getContents(true))) {
                           int b;
                           byte[] buf = new byte[4096];
                           while ((b = bis.read(buf)) > 0) baos.write(buf, 0, b);
                           oldContents.set(i, baos.toByteArray());
                        }
                     }
                  }
                  ((IFile) resource).setContents(new ByteArrayInputStream(newContents.get(i)), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
               } catch (CoreException | IOException e) {
                  // Wrapping keeps the CoreException as cause, which runOperation unwraps to
                  // report its original status.
                  throw new ExecutionException(e.getMessage(), e);
               }
            } else {
               // A file that did not exist keeps a null old-content slot, so undo deletes it.
               try {
                  ((IFile) resource).create(new ByteArrayInputStream(newContents.get(i)), true, monitor);
               } catch (CoreException e) {
                  throw new ExecutionException("Failed creating file " + resource.getFullPath(), e);
               }
            }
         }
      }
      // Refreshes so the workspace tree reflects everything written in the loop.
      try {
         // A failed refresh is ignored because the resources themselves were already written.
         container.refreshLocal(IResource.DEPTH_INFINITE, null);
      } catch (CoreException ignored) {
      }
      // syncExec runs the editor state update on the display thread and waits for it to finish.
      Display.getDefault().syncExec(() -> PropEditorPart.updateAllStates());
      return Status.OK_STATUS;
   }

   @Override
   public IStatus redo(IProgressMonitor monitor, IAdaptable uiInfo) throws ExecutionException {
      // Re-running execute works because old contents saved on the first run are kept and targets
      // deleted by undo are simply created again.
      return execute(monitor, uiInfo);
   }

   @Override
   public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
      // Walks indices from last to first, so children are deleted before their parent folder.
      // Example: new folder A, new file A/x, existing file y with saved bytes: undo restores y,
      // deletes A/x, then deletes A.
      int n = resources.size();
      while (--n >= 0) {
         IResource resource = resources.get(n);
         try {
            // Null means created by execute, so delete. Bytes on a file mean restore them. The
            // empty marker on a folder means do nothing.
            byte[] bytes = oldContents.get(n);
            if (bytes == null) {
               resource.delete(true, monitor);
            } else if (resource instanceof IFile) {
               ((IFile) resource).setContents(new ByteArrayInputStream(bytes), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
            }
         } catch (CoreException e) {
            // Stops at the first failure, leaving entries with lower indices untouched.
            throw new ExecutionException("Failed removing resource " + resource.getFullPath(), e);
         }
      }
      try {
         container.refreshLocal(IResource.DEPTH_INFINITE, null);
      } catch (CoreException ignored) {
      }
      Display.getDefault().syncExec(() -> PropEditorPart.updateAllStates());
      return Status.OK_STATUS;
   }

   /**
    * Appends one entry per resource for prop, named name plus the module folder's extension. Props
    * that are neither file nor folder containers add nothing, and prop must be a PropCnr for the
    * cast below to succeed.
    */
   private void collectPropResources(ModuleFolder mf, IFolder folder, GProp<?> prop, String name) throws CloneNotSupportedException, IOException, TransformerException, PropException, CoreException{
      PropCnr pc = (PropCnr) prop;

      if (prop instanceof FilePropCnr fpc) {
         DesignerProp dp = fpc.getDesigner();
         IFile file = folder.getFile(name + mf.extension);
         byte[] bytes;

         // A data container, when present, supplies the file content; otherwise the existing
         // designer resource's bytes are copied.
         PropCnr dataContainer = pc.getProp(Atom.DATA_CONTAINER, PropCnr.class);

         if (dataContainer != null) {
            // Renaming the clone to the new name, rather than the source container, leaves the
            // model's container as it was.
            PropCnr resource = dataContainer.clone();
            resource.renameProp(Atom.get(name));
            bytes = Activator.createInputData(resource);
         } else {
            int n;
            IResource resource = dp.getIResource();
            // The cast to IFile below relies on the designer resource being a file; this check
            // only runs with assertions enabled.
            assert (resource instanceof IFile resourceFile) && resourceFile.exists(): "Resource is not a file";
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
               try(BufferedInputStream bis = new BufferedInputStream(((IFile) resource).getContents(true))){
                  byte[] buf = new byte[4096];
                  while ((n = bis.read(buf)) > 0) {
                     baos.write(buf, 0, n);
                  }
                  bytes = baos.toByteArray();
               }
            }
         }
         resources.add(file);
         newContents.add(bytes);
         // Null marks the file as not yet existing; execute fills it in if the file turns out to
         // exist and may be overwritten.
         oldContents.add(null);

      } else if (pc instanceof FolderPropCnr) {
         // Folders get the same extension as files.
         IFolder newFolder = folder.getFolder(name + mf.extension);
         resources.add(newFolder);
         // Folders carry no content, so this slot stays null.
         newContents.add(null);
         oldContents.add(null);
         for (GProp<?> gProp : pc.getProps()) {
            if (gProp instanceof FilePropCnr || gProp instanceof FolderPropCnr) {
               // Children use their own property names, not the name passed in for the top-level
               // prop.
               collectPropResources(mf, newFolder, gProp, gProp.getPropName());
            }
         }
      }
   }

   /**
    * Execute the workspace operation and report any errors to the user.
    */
   private String runOperation(Shell shell, String title, boolean showErrorDialog) {
      try {
         // AVOID_UPDATE lets the workspace batch resource change notifications for everything the
         // operation writes.
         ResourcesPlugin.getWorkspace().run(model -> {
            try {
               IStatus status = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().execute(this, model, WorkspaceUndoUtil.getUIInfoAdapter(shell));
               // A non-OK status is logged and turned into a CoreException so the single catch
               // below reports it.
               if (!status.isOK()) {
                  ILog.SEVERE(this.getClass(), "performOperations failed", status);
                  throw new CoreException(status);
               }
            } catch (ExecutionException e) {
               ILog.SEVERE(this.getClass(), "performOperations", e);
               // A CoreException cause is rethrown unchanged so its own status reaches the dialog;
               // other causes are wrapped in an error status.
               Throwable cause = e.getCause();
               if (cause instanceof CoreException)
                  throw (CoreException) cause;
               throw new CoreException(new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e));
            }
         }, null, IWorkspace.AVOID_UPDATE, null);
      } catch (CoreException e) {
         String message = e.getMessage();
         if (showErrorDialog) {
            ErrorDialog.openError(shell, title, message, e.getStatus());
         }
         // Any failure returns the exception message; null is returned only on success.
         return message;
      }
      return null;
   }

   /**
    * Create the requested resources.
    *
    * @param shell   the shell
    * @param label   the label for the command
    * @param folder  the parent folder
    * @param props   properties to create resources from
    * @param names   names of the file to create
    * @return an error message or null
    */
   public static String createResources(Shell shell, String label, DesignerProp folder, GProp<?>[] props, String[] names) {
      // Same as the six-argument form with the error dialog enabled.
      return createResources(shell, label, folder, props, names, true);
   }

   /**
    * Precondition checks return a message without running anything. Overwrite is false, so any
    * target file that already exists makes execute fail. names is read at the same index as props,
    * and only for file or folder containers.
    */
   public static String createResources(Shell shell, String label, DesignerProp folderDp, GProp<?>[] props, String[] names, boolean showErrorDialog) {
      IResource rootResource = folderDp.getIResource();
      if (rootResource instanceof IFolder rootFolder) {
         if (!rootFolder.exists()) return "Parent folder does not exist";
         ModuleFolder mf = folderDp.getFolder();
         if (mf == null) return "No Module folder found";
         CreateResourcesFromProperties op = new CreateResourcesFromProperties(label, rootFolder, false);
         try {
            // Stays false if no prop is a file or folder container, so nothing is run in that
            // case.
            boolean found = false;
            for (int i = 0; i < props.length; i++) {
               GProp<?> prop = props[i];
               if (prop instanceof FilePropCnr || prop instanceof FolderPropCnr) {
                  op.collectPropResources(mf, rootFolder, prop, names[i]);
                  found = true;
               }
            }
            if (!found) return "No resource based properties";
         } catch (CoreException | CloneNotSupportedException | IOException | TransformerException
                  | PropException e) {
            String msg = label + ": failed creating resources";
            ILog.SEVERE(CreateResourcesFromProperties.class, msg, e);
            // A CoreException keeps its own status; other failures are wrapped in an error status
            // carrying the plugin id.
            IStatus status = (e instanceof CoreException) ? ((CoreException) e).getStatus() :
                     new Status(IStatus.ERROR, "com.zaltenex", e.getMessage(), e);
            if (showErrorDialog) ErrorDialog.openError(shell, label, "Failed creating resources", status);
            return msg;
         }
         // Collection succeeded, so the operation itself is executed and its result returned.
         return op.runOperation(shell, label, showErrorDialog);
      }
      return "Parent not instanceof IFolder";
   }

   public static String createFile(Shell shell, String label, IContainer container, PropCnr pc, String filename, boolean overwrite) {
      // Same as the seven-argument form with the error dialog enabled.
      return createFile(shell, label, container, pc, filename, overwrite, true);
   }

   /**
    * Serializes pc into a single file named filename directly in container. With overwrite, an
    * existing file is replaced and its bytes are saved for undo; without it, execute fails.
    */
   public static String createFile(Shell shell, String label, IContainer container, PropCnr pc, String filename, boolean overwrite, boolean showErrorDialog) {

      CreateResourcesFromProperties op = new CreateResourcesFromProperties(label, container, overwrite);

      try {
         // Serialization happens before the target is resolved, so a serialization failure is
         // reported before the container type is checked.
         op.newContents.add(Activator.createInputData(pc));
      } catch (IOException | TransformerException e) {
         String msg = label + ": failed creating resource";
         ILog.SEVERE(CreateResourcesFromProperties.class, msg, e);
         if (showErrorDialog) ErrorDialog.openError(shell, label, "Failed creating resource.", Activator.createErrorStatus(msg, e));
         return msg;
      }

      IFile file;
      if (container instanceof IProject project) file = project.getFile(filename);
      else if (container instanceof IFolder folder) file = folder.getFile(filename);
      else return "folder parameter is not IProject or IFolder";
      op.resources.add(file);
      op.oldContents.add(null);

      return op.runOperation(shell, label, showErrorDialog);
   }
}
