/*
 * Computes which edit commands apply to a structured selection and publishes the results as public
 * boolean flags for command handlers. update is the one computation path. It resolves the
 * selection into designer props and scans each element. It then narrows the flags by module roots
 * and folders, sync state, selection size and per-operation checks. get picks an enabler from a
 * command evaluation context, reusing a part's own enabler unless it has been invalidated.
 */
package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.SyncState;
import com.zaltenex.link.LinkData;
import com.zaltenex.navigator.DropAdapterAssistant;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropRenameable;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class SelectionEnabler {
	// outputs
	public boolean isHandled; // handler uses this enabler
	public boolean canCut;
	public boolean canCopy;
	public boolean canPaste;
	public boolean canPasteBefore;
	public boolean canPasteAfter;
	public boolean canPasteLink;
	public boolean canDelete;
	public boolean canRename;
	public boolean canOpen;
	public boolean canMove;
	public boolean canLink;
	public boolean isNonModuleProject;
	public boolean containsModuleRoot;
	public boolean containsModuleFolder;

	// inputs
	private final IWorkbenchPart part; // input part
	private IUndoContext undoContext;
	private final IPropUndoRedo undoRedo;
	private final ISelectionEnablerHandler handler;

	// calculated
	private boolean synced;
	private IStructuredSelection selection;
	public ArrayList<DesignerProp> targets;
	public GProp<?>[] props;
	public DesignerProp target; // equals targets.get(0) if isSingleSelect
	/**
	 * Set by invalidate; makes get build a new enabler instead of reusing this one until update
	 * clears it.
	 */
	private boolean invalidated;

	public static synchronized SelectionEnabler get(Object evaluationContext) {
		IWorkbenchPart part = null;
		SelectionEnabler enabler = null;
		IStructuredSelection selection = StructuredSelection.EMPTY;
		if (evaluationContext instanceof IEvaluationContext) {
			IEvaluationContext context = (IEvaluationContext)evaluationContext;
			Object obj = context.getVariable(ISources.ACTIVE_PART_NAME);
			if (obj instanceof IWorkbenchPart) {
				part = (IWorkbenchPart)obj;
			}
			if (obj instanceof IWorkbenchPartIZ) {
				enabler = ((IWorkbenchPartIZ)obj).getSelectionEnabler();
			}
			// The context's current selection is read only when a fresh enabler must be built; a
			// reused enabler reads its part's selection provider instead.
			if (enabler == null || enabler.invalidated) {
				obj = context.getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME);
				if (obj instanceof IStructuredSelection) selection = (IStructuredSelection)obj;
			}
		}
		if (enabler == null || enabler.invalidated) {
			// The new enabler is returned but not stored on the part, so the part's own enabler
			// keeps its invalidated state.
			enabler = new SelectionEnabler(null, part, null, null, null, selection);
		} else if (part != null) {
			ISelectionProvider provider = part.getSite().getSelectionProvider();
			if (provider != null) {
				ISelection tempSelection = provider.getSelection();
				if (tempSelection instanceof IStructuredSelection) selection = (IStructuredSelection)tempSelection;
			}
			// Refreshes the part's enabler in place; if the provider gives no structured
			// selection, it is updated with an empty one.
			enabler.update(selection);
		}
		return enabler;
	}

	public SelectionEnabler() {
		this.part = null;
		this.handler = null;
		this.undoRedo = null;
	}

	public SelectionEnabler(IWorkbenchPart part, IStructuredSelection selection) {
		this(null, part, null, null, null, selection);
	}

	public SelectionEnabler(Shell shell, IWorkbenchPart part, ISelectionEnablerHandler handler, IPropUndoRedo undoRedo, IUndoContext undoContext, IStructuredSelection selection) {
		super();
		this.part = part;
		// Defaults: the workspace undo context, and an undo/redo adapter whose shell comes from
		// the argument, then the part's site, then Activator.getSomeShell.
		if (undoContext == null) undoContext = WorkspaceUndoUtil.getWorkspaceUndoContext();
		if (undoRedo == null) {
			if (shell == null && part != null) shell = part.getSite().getShell();
			undoRedo = new PropUndoRedoAdapter(shell != null ? shell : Activator.getSomeShell(), undoContext);
		}
		this.handler = handler;
		this.undoRedo = undoRedo;
		this.undoContext = undoContext;
		update(selection);
	}

	public IStructuredSelection getSelection() {
		return selection;
	}

	public void update(IStructuredSelection selection) {
		// Cleared on each update so get can reuse this enabler again.
		invalidated = false;
		isHandled = true;
		this.selection = selection;
		targets = Activator.getSelectedProps(selection);
		props = Activator.getGProps(targets);

		containsModuleFolder = false;
		containsModuleRoot = false;
		isNonModuleProject = false;
		// With a handler, every can flag is reset first. If isSelectionEnablerProcessingEnabled
		// returns true, the method stops here with all of them false and target left unchanged.
		if (handler != null) {
			canLink = false;
			canMove = false;
			canOpen = false;
			canRename = false;
			canDelete = false;
			canPasteLink = false;
			canPasteAfter = false;
			canPasteBefore = false;
			canPaste = false;
			canCopy = false;
			canCut = false;
			if (handler.isSelectionEnablerProcessingEnabled(this)) return;
		}

		int renameableCount = 0;
		DesignerProp designerProp = null;
		int selectionCount = targets.size();
		for (Object tmp : selection) {
			if (tmp instanceof IProject) {
				IProject project = (IProject)tmp;
				if (!ProjectManager.getInstance().isRegistered(project)) isNonModuleProject = true; // contains non-designer project(s)
				// Integer.MIN_VALUE marks the selection unsupported; because it is negative, both
				// isSingleSelect and isMultiSelect become false below, whatever targets holds.
				selectionCount = Integer.MIN_VALUE; // not supported
				continue;
			}
			if (tmp instanceof DesignerProp) {
				designerProp = (DesignerProp)tmp;
				// Paste and copy start true for any DesignerProp, including roots and folders; the
				// checks after the loop narrow them.
				canPaste = true; // always paste
				canCopy = true; // always copy
				if (designerProp.isRoot) {
					containsModuleRoot = true; // contains module root container(s)
					continue;
				}
				if (designerProp.isFolder) {
					containsModuleFolder = true; // contains module folder node(s)
					continue;
				}
				canDelete = true;
				canCut = true;
				// Counts as renameable when its container is a prop file or prop folder, or
				// implements IPropRenameable and allows renaming.
				PropCnr propCnr = designerProp.getPropCnr();
				if (propCnr.isPropFile() || propCnr.isPropFolder()
					|| propCnr instanceof IPropRenameable && ((IPropRenameable)propCnr).canRenameProperty()) {
					renameableCount++;
				}
				continue;
			}
			if (tmp instanceof IResource) {
				// IStructuredSelection contains IResource(s)
				selectionCount = Integer.MIN_VALUE; // not supported
				continue;
			}

			// IStructuredSelection contains other object(s)
			selectionCount = Integer.MIN_VALUE; // not supported
		}

		if (containsModuleRoot) { // contains module root container(s)
			canPaste = false; // no paste
			canDelete = false; // no delete
			canCut = false; // no cut
			canDelete = false; // no delete
			canCopy = false; // no copy
			// A count of 2 disables rename, since canRename requires exactly one renameable item.
			renameableCount = 2; // no rename
		} else if (containsModuleFolder) { // contains module folder(s) -- no containsModuleRoot
			canDelete = false; // no delete
			canCut = false; // no cut
			canDelete = false; // no delete
			canCopy = false; // no copy
			renameableCount = 2; // no rename
		}

		// While not synchronized, cut, delete and paste are blocked; otherwise cut and delete also
		// require PropHelper.canPerform(props, DesignerProp.OP_DELETE) to return null.
		synced = SyncState.isSynchronized();
		if (!synced) {
			canDelete = false; // no delete
			canPaste = false; // no paste
			canCut = false; // no cut
			canDelete = false; // no delete
		} else if (canDelete || canCut) {
			// canPerform returns null when the delete is allowed; any non-null result blocks both
			// cut and delete.
			if (PropHelper.canPerform(props, DesignerProp.OP_DELETE) != null) {
				canCut = false; // no cut
				canDelete = false; // no delete
			}
		}

		// Example: one plain DesignerProp gives selectionCount 1, so single and multi are both
		// true; two give 2, multi only; any project, resource or other object gives MIN_VALUE,
		// neither.
		boolean isSingleSelect = selectionCount == 1;
		boolean isMultiSelect = selectionCount > 0;
		target = isSingleSelect ? targets.get(0) : null;

		canCut &= isMultiSelect;
		canCopy &= isMultiSelect;
		// Paste needs exactly one target; cut, copy and delete accept one or more.
		canPaste &= isSingleSelect;
		canDelete &= isMultiSelect;

		// Each paste variant is checked through DropAdapterAssistant against designerProp, the
		// last DesignerProp met in the loop; each result's isOK sets the matching flag.
		if (canPaste && undoRedo != null) {
			canPasteBefore = DropAdapterAssistant.paste(false, designerProp, -1, undoRedo).isOK(); // before
			canPaste = DropAdapterAssistant.paste(false, designerProp, 0, undoRedo).isOK(); // on
			canPasteAfter = DropAdapterAssistant.paste(false, designerProp, 1, undoRedo).isOK(); // after
			canPasteLink = DropAdapterAssistant.pasteLink(false, designerProp, undoRedo).isOK();
		} else {
			canPasteLink = canPasteAfter = canPasteBefore = false;
		}

		// Example: one renameable prop while synchronized gives count 1 and canRename true; two
		// renameable props give 2 and false.
		canRename = renameableCount == 1 && isMultiSelect && synced;
		// Move needs a non-null folder from PropHelper.getFolder and an allowed OP_MOVE on either
		// the data form or the file form of the props.
		canMove = PropHelper.getFolder(props) != null && (PropHelper.canPerform(Activator.fileToData(props), DesignerProp.OP_MOVE) == null
			|| PropHelper.canPerform(Activator.dataToFile(props), DesignerProp.OP_MOVE) == null);
		canOpen = PropHelper.doOpen(false, props);
		// Converted only after the move and open checks, which used the unconverted array; callers
		// reading props afterwards see the converted form.
		props = Activator.fileToData(props);
		canLink = LinkData.isLinkable(selection);
	}

	public void setUndoContext(IUndoContext undoContext) {
		this.undoContext = undoContext;
	}

	public IUndoContext getUndoContext() {
		return undoContext;
	}

	public IWorkbenchPart getWorkbenchPart() {
		return part;
	}

	/**
	 * Only sets a flag; the current flags stay as computed until update runs or get replaces the
	 * enabler.
	 */
	public void invalidate() {
		invalidated = true;
	}
}
