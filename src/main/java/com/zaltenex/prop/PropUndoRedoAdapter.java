/*
 * Supplies the shell, undo context and target viewer for property undo and redo. These come either
 * from an explicit shell and undo context, or by delegating to the IPropUndoRedo of a workbench
 * part. Delegation first checks that the part did not return this same adapter, which would
 * otherwise recurse into itself. isDisposed reports whether any held owner of widgets has been
 * disposed.
 */
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PropUndoRedoAdapter implements IPropUndoRedo
  {
    private Viewer targetViewer;
    private final Shell shell;
    private final IWorkbenchPartIZ workbenchPart;
    private final IUndoContext undoContext;

    /**
     * Part-backed form: shell and context stay null, so getShell and getUndoContext always
     * delegate to the part.
     */
    public PropUndoRedoAdapter(IWorkbenchPartIZ workbenchPart)
      {
        this.workbenchPart = workbenchPart;
        shell = null;
        undoContext = null;
      }

    public PropUndoRedoAdapter(Shell shell,
                               IUndoContext undoContext)
      {
        workbenchPart = null;
        this.shell = shell;
        this.undoContext = undoContext;
      }

    public PropUndoRedoAdapter(Shell shell,
                               Viewer targetViewer,
                               IUndoContext undoContext)
      {
        workbenchPart = null;
        this.shell = shell;
        this.targetViewer = targetViewer;
        this.undoContext = undoContext;
      }

    /**
     * When the part's undo-redo is this adapter, it falls back to Activator.getSomeShell instead
     * of calling itself again.
     */
    public Object getShell()
      {
        if (shell != null)
          {
            return shell;
          }
        else
          {
            IPropUndoRedo undoRedo = workbenchPart.getUndoRedo();
            return undoRedo != this ? undoRedo.getShell() : Activator.getSomeShell();
          }
      }

    /**
     * Lookup order: the explicit context, then a part implementing IPropUndoContext, then the
     * part's own undo-redo when that is a different object; otherwise null.
     */
    public final Object getUndoContext()
      {
        if (undoContext != null)
          {
            return undoContext;
          }
        if (workbenchPart instanceof IPropUndoContext)
          {
            return ((IPropUndoContext)workbenchPart).getUndoContext();
          }
        IPropUndoRedo undoRedo = workbenchPart.getUndoRedo();
        return undoRedo != this ? undoRedo.getUndoContext() : null;
      }

    public void updateStates()
      {
        // Default base does nothing
      }

    /**
     * The argument must be a JFace Viewer or null, otherwise the cast throws ClassCastException.
     */
    public final void setTargetViewer(Object targetViewer)
      {
        this.targetViewer = (Viewer)targetViewer;
      }

    public final Object getTargetViewer()
      {
        return targetViewer;
      }

    /**
     * Having no target viewer does not count as disposed, but a viewer whose control is null or
     * disposed does.
     */
    public boolean isDisposed()
      {
        if (workbenchPart != null && workbenchPart.isDisposed())
          {
            return true;
          }
        if (shell != null && shell.isDisposed())
          {
            return true;
          }
        if (targetViewer != null)
          {
            Control control = targetViewer.getControl();
            if (control == null || control.isDisposed())
              {
                return true;
              }
          }
        return false;
      }
  }
