package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Undoable operation moving properties to a target container.
 */
class MoveOperation extends AbstractOperation {

  /**
   * Props are held by path and atom rather than by reference so undo and redo locate them again in
   * the current tree.
   */
  private final PropCnr rootContainer;
  private final Atom[] targetAtoms;
  private final Atom[] sourceAtoms;
  private final String[] sourcePaths;
  /**
   * Snapshot of child order for the target and every source parent, taken at construction; it
   * guards execute and redo and gives undo the order to restore.
   */
  private final HashMap<String, Atom[]> containerIndexes = new HashMap<>();
  /**
   * Taken on the first perform only, after the move, and checked before undo so undo runs only on
   * the state the move produced.
   */
  private HashMap<String, Atom[]> undoContainerIndexes;
  private final String targetPath;
  private final Atom referenceAtom;
  private final boolean insertAfter;
  private final IPropUndoRedo undoRedo;
  private final Object viewer;

  /**
   * Move constructor.
   *
   * @param label      Operation label for undo and redo the operation
   * @param container  Target container for the move
   * @param reference  Reference property for move or null
   * @param after      Move after condition false=before
   * @param props      Source properties to move
   * @param atoms      New atoms for the source properties
   * @param undoRedo   Undo and redo support providing the target viewer
   */
  MoveOperation(String label, PropCnr container, Atom reference, boolean after, GProp<?>[] props, Atom[] atoms, // NOSONAR Many arguments
      IPropUndoRedo undoRedo) {

    super(label);
    this.undoRedo = undoRedo;
    viewer = undoRedo.getTargetViewer();
    rootContainer = container.getRootParent();
    targetPath = container.getFullPropName();
    referenceAtom = reference;
    insertAfter = after;
    // Store paths to source props.
    int count = props.length;
    sourcePaths = new String[count];
    sourceAtoms = new Atom[count];
    // Index i of sourcePaths, sourceAtoms and targetAtoms must describe the same prop; atoms must
    // be at least as long as props.
    while (--count >= 0) {
      GProp<?> prop = props[count];
      sourcePaths[count] = prop.getFullPropName();
      sourceAtoms[count] = prop.getPropAtom();
    }
    targetAtoms = atoms;
    // Store indexes of all containers to be modified.
    recordContainers(container, props, containerIndexes);
  }

  /**
   * Record indexes of all containers to be modified.
   *
   * @param target    Target container
   * @param props     Propeties to be moved
   * @param indexes   Records container indexes
   */
  public static void recordContainers(PropCnr target, GProp<?>[] props, HashMap<String, Atom[]> indexes) {
    // Each source parent is recorded once even when several props share it; the target is recorded
    // even if it is also a source parent.
    HashSet<PropCnr> checked = new HashSet<>();
    indexes.put(target.getFullPropName(), target.getPropIndexes());
    for (GProp<?>prop: props) {
      PropCnr parent = prop.getParent();
      if (checked.add(parent)) {
        indexes.put(parent.getFullPropName(), parent.getPropIndexes());
      }
    }
  }

  /**
   * Validate that all containers that might be modified are unchanged since recorded..
   *
   * @param root      The root container
   * @param indexes   Indexes of all containers to validate
   * @return Null if all ok otherwise problem description
   */
  public String validateContainers(PropCnr root, HashMap<String, Atom[]> indexes) {
    for (Map.Entry<String, Atom[]> entry: indexes.entrySet()) {
      String path = entry.getKey();
      GProp<?> prop = root.getPropFromPath(path);
      if (prop == null) {
        return "Move container " + path + " not found";
      }
      if (prop.isPropReadOnly()) {
        return "Move container " + path + " is read-only";
      }
      if (!(prop instanceof PropCnr)) {
        return "Move container " + path + " is not a container";
      }
      PropCnr container = (PropCnr)prop;
      // Any add, remove or reorder since recording changes the index array and blocks the
      // operation.
      if (!Arrays.equals(entry.getValue(), container.getPropIndexes())) {
        return "Move container " + path + " has changed";
      }
    }
    return null;
  }

  /**
   * @see AbstractOperation#canExecute()
   */
  @Override
  public boolean canExecute() {
    try {
      String problem = moveProps(false);
      return problem == null;
    } catch (PropException e) {
      return false;
    }
  }

  /**
   * @see AbstractOperation#execute(org.eclipse.core.runtime.IProgressMonitor, IAdaptable)
   */
  @Override
  public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    try {
      String problem = moveProps(true);
      return problem == null ? Status.OK_STATUS : Activator.createErrorStatus(problem);
    } catch (PropException e) {
      return Activator.createErrorStatus("Move operation failed", e);
    }
  }

  /**
   * @see AbstractOperation#canRedo()
   */
  @Override
  public boolean canRedo() {
    return canExecute();
  }

  /**
   * @see AbstractOperation#redo(org.eclipse.core.runtime.IProgressMonitor, IAdaptable)
   */
  @Override
  public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    try {
      String problem = moveProps(true);
      return problem == null ? Status.OK_STATUS : Activator.createErrorStatus(problem);
    } catch (PropException e) {
      return Activator.createErrorStatus("Move operation failed", e);
    }
  }

  /**
   * Move the requested properties.
   *
   * @param perform True perform false validate only
   * @return Null if ok otherwise problem description
   * @throws PropException If fail
   */
  private String moveProps(boolean perform) throws PropException { // NOSONAR Cyclomatic complexity
    GProp<?> dest = rootContainer.getPropFromPath(targetPath);
    if (dest == null) {
      return "Target is not found";
    }
    // Read-only is checked only for containers; a non-container gets the container message.
    if (!(dest instanceof PropCnr) || dest.isPropReadOnly()) {
      return dest instanceof PropCnr ? "Target is read-only" : "Target is not a container";
    }
    PropCnr container = (PropCnr)dest;
    if (referenceAtom != null) {
      if (!container.containsProp(referenceAtom)) {
        return "Move reference not found";
      }
    }
    // Get source properties.
    int count = sourcePaths.length;
    GProp<?>[] propArray = new GProp<?>[count];
    while (--count >= 0) {
      dest = rootContainer.getPropFromPath(sourcePaths[count]);
      if (dest == null) {
        return "Source element not found";
      }
      propArray[count] = dest;
      if (dest.isPropReadOnly()) {
        return "Source element is read-only";
      }
      // A prop already in the target keeps its slot, so its atom clashing with itself is not a
      // conflict.
      if (dest.getParent() != container) {
        // Unless the property already is in the target container, its new name has to be unique within it.
        if (container.containsProp(targetAtoms[count])) {
          return "Source name is already present in target";
        }
      }
    }
    // Check that all modified containers are unchanged.
    String problem = validateContainers(rootContainer, containerIndexes);
    if (problem != null) {
      return problem;
    }
    // Perform the move(s).
    if (perform) {
      // With a reference, each following property is inserted after the previously moved one.
      Atom reference = referenceAtom;
      boolean insAfter = insertAfter;
      for (int i = 0; i < propArray.length; i++) {
        propArray[i].moveProp(container, targetAtoms[i], reference, insAfter);
        if (reference != null) {
          reference = targetAtoms[i];
          insAfter = true;
        }
      }
      // First save of undo data saves info about modified containers.
      if (undoContainerIndexes == null) {
        undoContainerIndexes = new HashMap<>();
        recordContainers(container, propArray, undoContainerIndexes);
      }
      if (viewer instanceof TreeViewer) {
        PropHelper.selectPropsAndFocusTreeViewer(propArray, (TreeViewer)viewer);
      }
      undoRedo.updateStates();
    }
    return null;
  }

  /**
   * @see AbstractOperation#canUndo()
   */
  @Override
  public boolean canUndo() {
    try {
      String problem = undoMove(false);
      return problem == null;
    } catch (PropException e) {
      return false;
    }
  }

  /**
   * @see AbstractOperation#undo(org.eclipse.core.runtime.IProgressMonitor, IAdaptable)
   */
  @Override
  public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
    try {
      String problem = undoMove(true);
      return problem == null ? Status.OK_STATUS : Activator.createErrorStatus(problem);
    } catch (PropException e) {
      return Activator.createErrorStatus("Undo move operation failed", e);
    }
  }

  /**
   * Undo previous move.
   *
   * @param perform True perform false validate only
   * @return Null if ok otherwise problem description
   * @throws PropException If fail
   */
  private String undoMove(boolean perform) throws PropException { // NOSONAR Cyclomatic complexity
    GProp<?> dest = rootContainer.getPropFromPath(targetPath);
    if (dest == null) {
      return "Target is not found";
    }
    if (!(dest instanceof PropCnr) || dest.isPropReadOnly()) {
      return dest instanceof PropCnr ? "Target is read-only" : "Target is not a container";
    }
    PropCnr container = (PropCnr)dest;
    // Check that all modified containers are unchanged.
    String problem = validateContainers(rootContainer, undoContainerIndexes);
    if (problem != null) {
      return problem;
    }
    // Get source properties.
    int count = sourcePaths.length;
    GProp<?>[] propArray = new GProp<?>[count];
    while (--count >= 0) {
      dest = container.getProp(targetAtoms[count]);
      if (dest == null) {
        return "Source is not found";
      }
      propArray[count] = dest;
      if (dest.isPropReadOnly()) {
        return "Source is read-only";
      }
    }
    // Perform the undo move(s).
    if (perform) {
      int count2 = 0;
      PropCnr[] sourceContainers = new PropCnr[count = sourcePaths.length];
      String[] sourceContainerPaths = new String[count];
      for (int i = 0; i < count; i++) {
        String sourcePath = sourcePaths[i];
        // Parent path is the source path up to its last slash, so paths must contain one.
        String sourceFolderPath = sourceContainerPaths[i] = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
        PropCnr sourceContainer = sourceContainers[i] = (PropCnr)rootContainer.getPropFromPath(sourceFolderPath);
        GProp<?> prop = propArray[i];
        // Inplace move are done as part of reorder.
        if (sourceContainer == container) {
          count2 = 1;
        } else {
          propArray[i].moveProp(sourceContainer, sourceAtoms[i], null, false);
        }
      }
      HashSet<PropCnr> reorderedConatiners = new HashSet<>(count = sourcePaths.length);
      while (--count >= 0) {
        PropCnr sourceContainer = sourceContainers[count];
        // Each parent is reordered once with its order from construction; the target is reordered
        // only when it was also a source parent.
        if ((sourceContainer != container || count2 != 0) && reorderedConatiners.add(sourceContainer)) {
          Atom[] propIndexes = containerIndexes.get(sourceContainerPaths[count]);
          sourceContainer.reorderProps(propIndexes);
        }
      }
      if (viewer instanceof TreeViewer) {
        PropHelper.selectPropsAndFocusTreeViewer(propArray, (TreeViewer)viewer);
      }
      undoRedo.updateStates();
    }
    return null;
  }
}
