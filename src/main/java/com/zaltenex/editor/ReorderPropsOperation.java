/*
 * Undoable reorder of the child properties of one property container. The operation stores the
 * root, the container's path and both orderings, and looks the container up by path on every
 * validation and apply, so it always works against whatever the model currently holds. Execute and
 * redo apply the new order and undo applies the old one, each only after validateReorder confirms
 * the container still exists, is writable and currently has the expected order.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;

class ReorderPropsOperation extends AbstractOperation {

 private final PropCnr rootProp;
 private final Atom[] newOrder;
 private final Atom[] oldOrder;
 private final Atom[] selectedAtoms;
 private final String fullPropName;
 private final Object targetViewer;
 private final IPropUndoRedo undoRedo;

 ReorderPropsOperation(final String operationText, final PropCnr target, final Atom[] newPropOrder,
   final Atom[] reorderedProps, final IPropUndoRedo undoRedo) {
  super(operationText);
  this.undoRedo = undoRedo;
  this.targetViewer = undoRedo.getTargetViewer();
  this.rootProp = target.getRootParent();
  this.newOrder = newPropOrder;
  // Captured at construction, so the operation has to be created before the container is
  // reordered.
  this.oldOrder = target.getPropIndexes();
  this.selectedAtoms = reorderedProps;
  this.fullPropName = target.getFullPropName();
 }
 /**
  * Returns null when the reorder may proceed, otherwise a message. With oldOrder [a,b,c], newOrder
  * [c,a,b] passes, while newOrder [a,b,d] still holds d after the old atoms are removed and is
  * reported as not found.
  */
 private static String validateReorder(final PropCnr rootProp, final String fullPropName, final Atom[] newOrder, final Atom[] oldOrder) {
	 GProp target = rootProp.getPropFromPath(fullPropName);
	 if (target instanceof PropCnr) {
	  PropCnr cnr = (PropCnr) target;
	  if(target.isPropReadOnly())
		  return "Target is read-only";
	  if (!Arrays.equals(cnr.getPropIndexes(), oldOrder))
	   return "Target has been modified";
	  HashSet<Atom> atomSet = new HashSet<>(Set.of(newOrder));
	  if(atomSet.size()!=newOrder.length)
		  return "Duplicate properties";
	  atomSet.removeAll(Set.of(oldOrder));
	  if(!atomSet.isEmpty())
		  return "Reordered property not found";
	  for(Atom propName:oldOrder)
		  if(cnr.getProp(propName)==null)
			  return "Target corrupt";
	  return null;
	 } else
	  return "Target not found";
 }
 public boolean canExecute() {
  return validateReorder(rootProp, fullPropName, newOrder, oldOrder)==null;
 }


 public boolean canRedo() {
  return canExecute();
 }

 public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
  return applyOrder( newOrder, oldOrder);
 }

 public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
  return applyOrder( newOrder, oldOrder);
 }

 private IStatus applyOrder(Atom[] targetOrder, Atom[] originalOrder) {
  // Validated again here because the model may have changed since canExecute or canUndo was
  // checked.
  String error =validateReorder(rootProp,fullPropName,targetOrder,originalOrder);
  if(error!=null)
   return Activator.createErrorStatus(error);
  PropCnr target = (PropCnr) rootProp.getPropFromPath(fullPropName);
  try {
   target.reorderProps(targetOrder);
  } catch (PropException x) {
   return Activator.createErrorStatus("Failed property reordering", x);
  }
  // The selection is rebuilt from the reordered atoms, dropping any that are no longer children,
  // and the tree viewer, if there is one, then selects and focuses them.
  ArrayList<GProp> newSelection = new ArrayList<>();
  GProp prop;
  for (Atom atom : selectedAtoms)
   if ((prop = target.getProp(atom)) != null)
    newSelection.add(prop);
  undoRedo.updateStates();
  if (targetViewer instanceof TreeViewer) {
   TreeViewer treeViewer = (TreeViewer) targetViewer;
   GProp[] selectedProps = newSelection.toArray(new GProp[newSelection.size()]);
   PropHelper.selectPropsAndFocusTreeViewer(selectedProps, treeViewer);
  }
  return Status.OK_STATUS;
 }


 /**
  * Swapping the orders makes validation require the container to currently hold newOrder before
  * oldOrder is restored.
  */
 public boolean canUndo() {
	  return validateReorder(rootProp,fullPropName,oldOrder,newOrder)==null;
  }


 public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
  return applyOrder( oldOrder, newOrder);
 }

}
