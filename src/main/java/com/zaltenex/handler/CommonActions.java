/*
 * Builds up to eight edit actions (undo, redo, cut, copy, paste, delete, select all, rename)
 * picked by a bit mask, stores them by index, and keeps their enabled state in step with the
 * selection. Selection changes, events for the owning part and sync-state notifications all end in
 * updateEnablement, which lets the SelectionEnabler compute its flags, copies them onto the
 * created actions and refreshes the action bars. Undo and redo come from workbench handlers when a
 * part is given, otherwise from shell-based handlers. The other actions hand the stored selection
 * to the static run methods of Cut, Copy, Paste, Delete and Rename and then re-evaluate
 * enablement. Disposal starts when the composite is disposed or the part closes.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.java.ISyncStateListener;
import com.zaltenex.java.SyncState;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

public class CommonActions implements Runnable, ISelectionChangedListener {
	public static final int CREATE_UNDO_REDO = 1;
	public static final int CREATE_EDIT_CUT_COPY_PASTE = 2;
	public static final int CREATE_EDIT_DELETE = 4;
	/**
	 * 6 is CREATE_EDIT_CUT_COPY_PASTE (2) | CREATE_EDIT_DELETE (4), so it creates cut, copy, paste
	 * and delete but not undo or redo.
	 */
	public static final int CREATE_STANDARD_EDIT = 6;
	public static final int CREATE_SELECT_ALL = 8;
	public static final int CREATE_RENAME = 0x10;

	/**
	 * These indices are slots in actions and in actionIds, so both must keep the same order.
	 */
	public static final int INDEX_UNDO = 0;
	public static final int INDEX_REDO = 1;
	public static final int INDEX_CUT = 2;
	public static final int INDEX_COPY = 3;
	public static final int INDEX_PASTE = 4;
	public static final int INDEX_DELETE = 5;
	public static final int INDEX_SELECT_ALL = 6;
	public static final int INDEX_RENAME = 7;

	/**
	 * Ordered to match the INDEX_ constants; createAction passes the entry for its index as the id
	 * of each PartAction it builds.
	 */
	private static final String[] actionIds = new String[] {
		"org.eclipse.ui.edit.undo",
		"org.eclipse.ui.edit.redo",
		"org.eclipse.ui.edit.cut",
		"org.eclipse.ui.edit.copy",
		"org.eclipse.ui.edit.paste",
		"org.eclipse.ui.edit.delete",
		"org.eclipse.ui.edit.selectAll",
		"org.eclipse.ui.edit.rename"
	};

	private final IWorkbenchPart part;
	private ActionsPartListener partListener;
	private Composite composite;
	private final IUndoContext undoContext;
	private IActionBars actionBars;
	/**
	 * One slot per INDEX_ constant; a slot stays null when its flag was not passed to the
	 * constructor.
	 */
	private final IAction[] actions = new IAction[8];
	/**
	 * Last structured selection seen by updateEnablement; the action runners pass it to Cut, Copy,
	 * Paste, Delete and Rename.
	 */
	private ISelection selection;
	private final ISelectionProvider selectionProvider;
	private final SelectionEnabler selectionEnabler;
	private final Runnable updateCallback;
	private UndoActionHandler undoHandler;
	private IzUndoActionHandler izUndoHandler;
	private RedoActionHandler redoHandler;
	private IzRedoActionHandler izRedoHandler;
	private ISyncStateListener syncStateListener;

	/**
	 * A null selectionEnabler is replaced by a default one. A null part skips the part listener,
	 * the sync-state listener and the action bars.
	 */
	public CommonActions(
		IWorkbenchPart part,
		Composite composite,
		IPropUndoRedo undoRedo,
		IUndoContext undoContext,
		ISelectionProvider selectionProvider,
		SelectionEnabler selectionEnabler,
		Runnable updateCallback,
		int flags
	) {
		this.part = part;
		this.composite = composite;
		this.undoContext = undoContext;
		this.selectionProvider = selectionProvider;
		this.updateCallback = updateCallback;

		// Disposing the composite tears down the handlers and listeners registered below.
		composite.addDisposeListener(event -> dispose());

		if (part != null) {
			partListener = new ActionsPartListener(part);

			SyncState.addSyncStateListener(syncStateListener = state -> updateStates());

			// Only view and editor parts provide action bars; for any other part this stays null
			// and the updateActionBars calls are skipped.
			actionBars = part instanceof IViewPart ? ((IViewPart) part).getViewSite().getActionBars()
				: part instanceof IEditorPart ? ((IEditorPart) part).getEditorSite().getActionBars() : null;
		}

		// The default enabler starts with an empty selection and no selection provider argument.
		if (selectionEnabler == null) selectionEnabler = new SelectionEnabler(composite.getShell(), part, null, undoRedo, undoContext, StructuredSelection.EMPTY);
		this.selectionEnabler = selectionEnabler;

		// Each flag is tested on its own, so flags = 7 (1|2|4) creates undo, redo, cut, copy,
		// paste and delete.
		if ((flags & CREATE_UNDO_REDO) != 0) {
			createAction(INDEX_UNDO);
			createAction(INDEX_REDO);
		}
		if ((flags & CREATE_EDIT_CUT_COPY_PASTE) != 0) {
			createAction(INDEX_CUT);
			createAction(INDEX_COPY);
			createAction(INDEX_PASTE);
		}
		if ((flags & CREATE_EDIT_DELETE) != 0) createAction(INDEX_DELETE);
		if ((flags & CREATE_SELECT_ALL) != 0) createAction(INDEX_SELECT_ALL);
		if ((flags & CREATE_RENAME) != 0) createAction(INDEX_RENAME);

		// Registered after every requested action exists, so the first selection event finds the
		// slots filled.
		selectionProvider.addSelectionChangedListener(this);

		if (actionBars != null) actionBars.updateActionBars();
	}

	public void dispose() {
		// A null composite marks the object as disposed, which makes repeated calls return here
		// and makes updateEnablement do nothing.
		if (composite == null) return;

		composite = null;

		selectionProvider.removeSelectionChangedListener(this);

		if (undoHandler != null)  undoHandler.dispose();
		if (redoHandler != null) redoHandler.dispose();
		if (izUndoHandler != null)  izUndoHandler.dispose();
		if (izRedoHandler != null)  izRedoHandler.dispose();

		// With no part, no PartAction disposal, part listener or sync-state cleanup is done.
		if (partListener == null) return;

		for (IAction action : actions) {
			if (action instanceof PartAction) ((PartAction) action).dispose();
		}

		part.getSite().getSelectionProvider().removeSelectionChangedListener(this);

		partListener.unregister();
		partListener = null;

		if (syncStateListener != null) SyncState.removeSyncStateListener(syncStateListener);
	}

	public SelectionEnabler getSelectionEnabler() {
		return selectionEnabler;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		updateEnablement(event.getSelection());
	}

	/**
	 * Re-reads the provider's current selection. The sync-state listener, the part listener and
	 * run() all use this.
	 */
	public void updateStates() {
		updateEnablement(selectionProvider.getSelection());
	}

	private void updateEnablement(ISelection selection) {
		if (composite == null || composite.isDisposed()) return;

		// A selection that is not structured is treated as empty, so the enabler always gets a
		// structured selection.
		IStructuredSelection structuredSelection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection : StructuredSelection.EMPTY;
		this.selection = structuredSelection;

		selectionEnabler.update(structuredSelection);

		// Cut, copy and paste are always created together, so a filled cut slot means copy and
		// paste exist too.
		if (actions[INDEX_CUT] != null) {
			actions[INDEX_CUT].setEnabled(selectionEnabler.canCut);
			actions[INDEX_COPY].setEnabled(selectionEnabler.canCopy);
			actions[INDEX_PASTE].setEnabled(selectionEnabler.canPaste);
		}

		if (actions[INDEX_DELETE] != null) actions[INDEX_DELETE].setEnabled(selectionEnabler.canDelete);

		if (actions[INDEX_SELECT_ALL] != null) {
			final Control focusControl = SWTHelper.getFocusControl(composite);
			// Select All is enabled only for a focused Tree, Table or List without SWT.SINGLE; a
			// Table created with SWT.SINGLE leaves it disabled.
			final boolean isListControl = (focusControl instanceof Tree || focusControl instanceof Table || focusControl instanceof List) && (focusControl.getStyle() & SWT.SINGLE) == 0;
			actions[INDEX_SELECT_ALL].setEnabled(isListControl);
		}

		if (actions[INDEX_RENAME] != null) actions[INDEX_RENAME].setEnabled(selectionEnabler.canRename);

		if (actionBars != null) actionBars.updateActionBars();
	}

	/**
	 * Undo and redo become operation-history handlers. Every other index becomes a PartAction with
	 * label, tooltip, icons and, except for rename, an accelerator.
	 */
	private void createAction(int index) {
		IAction action;
		final PartAction partAction;
		final ImageRegistry imageRegistry = ImageRegistry.getInstance();
		ImageDescriptor image = null, disabledImage = null;
		String text = null, toolTip = null;
		action = null;
		// -1 means no accelerator; rename keeps it.
		int key = -1;

		switch (index) {
		case INDEX_UNDO:
			if (part != null) {
				UndoActionHandler handler = undoHandler = new UndoActionHandler(part.getSite(), undoContext);
				handler.setPruneHistory(true);
				action = handler;
			} else {
				IzUndoActionHandler handler = izUndoHandler = new IzUndoActionHandler(composite.getShell(), undoContext);
				handler.setPruneHistory(true);
				action = handler;
			}
			break;
		case INDEX_REDO:
			if (part != null) {
				RedoActionHandler handler = redoHandler = new RedoActionHandler(part.getSite(), undoContext);
				handler.setPruneHistory(true);
				action = handler;
			} else {
				IzRedoActionHandler handler = izRedoHandler = new IzRedoActionHandler(composite.getShell(), undoContext);
				handler.setPruneHistory(true);
				action = handler;
			}
			break;
		case INDEX_CUT:
			image = imageRegistry.idCut;
			disabledImage = imageRegistry.idCutDisabled;
			text = "Cu&t";
			toolTip = "Cut";
			// The CTRL modifier bit is OR-ed with the character code to form a single accelerator
			// value.
			key = SWT.CTRL | 'X';
			break;
		case INDEX_COPY:
			image = imageRegistry.idCopy;
			disabledImage = imageRegistry.idCopyDisabled;
			text = "&Copy";
			toolTip = "Copy";
			key = SWT.CTRL | 'C';
			break;
		case INDEX_PASTE:
			image = imageRegistry.idPaste;
			disabledImage = imageRegistry.idPasteDisabled;
			text = "&Paste";
			toolTip = "Paste";
			key = SWT.CTRL | 'V';
			break;
		case INDEX_DELETE:
			image = imageRegistry.idDelete;
			disabledImage = imageRegistry.idDeleteDisabled;
			text = "&Delete";
			toolTip = "Delete";
			key = SWT.DEL;
			break;
		case INDEX_SELECT_ALL:
			image = imageRegistry.idSelectAll;
			disabledImage = imageRegistry.idSelectAllDisabled;
			text = "Select &All";
			toolTip = "Select All";
			key = SWT.CTRL | 'A';
			break;
		case INDEX_RENAME:
			image = imageRegistry.idRename;
			disabledImage = imageRegistry.idRenameDisabled;
			text = "&Rename...";
			toolTip = "Rename";
			break;
		}
		// Still null here only for indices other than undo and redo; each gets its own adapter on
		// the shared undo context.
		if (action == null) {
			PropUndoRedoAdapter adapter = new PropUndoRedoAdapter(composite.getShell(), undoContext);
			partAction = new PartAction(adapter, actionIds[index], text, toolTip, image, disabledImage);
			action = partAction;
			partAction.with(() -> {
				// Ignores the invocation while the action is disabled and the composite is still
				// alive.
				if (!partAction.isEnabled() && !composite.isDisposed()) return;

				switch (index) {
				// Cut, Copy and Delete receive this object as their update runnable, so run()
				// refreshes the states after they finish.
				case INDEX_CUT: Cut.run(selection, adapter, this); break;
				case INDEX_COPY: Copy.run(composite.getShell(), selection, this); break;
				case INDEX_PASTE: Paste.run(selection, adapter); break;
				case INDEX_DELETE: Delete.run(selection, adapter, this); break;
				case INDEX_SELECT_ALL:
					final Control control = SWTHelper.getFocusControl(composite);
					// Applies the same multi-select test that updateEnablement uses to enable the
					// action.
					if ((control.getStyle() & SWT.SINGLE) == 0) {
						if (control instanceof Tree) ((Tree) control).selectAll();
						else if (control instanceof Table) ((Table) control).selectAll();
						else if (control instanceof List) ((List) control).selectAll();
					}
					break;
				case INDEX_RENAME: Rename.run(selection, adapter); break;
				}

				// Re-evaluates enablement, because the operation may have changed the selection or
				// the clipboard.
				updateStates();
			});
		}
		if (key != -1) action.setAccelerator(key);

		actions[index] = action;
	}

	/**
	 * Returns null for actions whose flag was not given; an index outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IAction get(int index) {
		return actions[index];
	}

	/**
	 * Runnable passed to Cut, Copy and Delete: refreshes enablement, then calls the optional
	 * callback given to the constructor.
	 */
	@Override
	public void run() {
		if (composite.isDisposed()) return;

		updateStates();
		if (updateCallback != null) updateCallback.run();
	}

	/**
	 * Registers with the window's part service when constructed and ignores events for other
	 * parts. Open, activate, bring-to-top and deactivate refresh the states, and close disposes
	 * the whole CommonActions.
	 */
	private class ActionsPartListener implements IPartListener {
		private final IWorkbenchPart part;
		private IPartService partService;

		private ActionsPartListener(IWorkbenchPart part) {
			this.part = part;
			partService = part.getSite().getWorkbenchWindow().getPartService();
			partService.addPartListener(this);
		}

		private void unregister() {
			// A null part service means the listener is already removed, so unregister can be
			// called more than once.
			if (partService == null) return;

			partService.removePartListener(this);
			partService = null;
		}

		@Override
		public void partOpened(IWorkbenchPart part) {
			if (part != this.part) return;

			updateStates();
		}

		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part != this.part) return;

			updateStates();
		}

		@Override
		public void partBroughtToTop(IWorkbenchPart part) {
			if (part != this.part) return;

			updateStates();
		}

		@Override
		public void partDeactivated(IWorkbenchPart part) {
			if (part != this.part) return;

			updateStates();
		}

		@Override
		public void partClosed(IWorkbenchPart part) {
			if (part != this.part) return;

			dispose();
		}
	}
}
