/*
 * Base for command handlers whose enablement comes from a SelectionEnabler taken from the
 * evaluation context. setEnabled stores the enabler and lets the subclass decide, or disables the
 * handler when the enabler is not handled. execute runs doExecute only while enabled, and holds
 * the event for that call only. The helpers resolve undo/redo support from the part and build a
 * runnable that refreshes selection and states afterwards.
 */
package com.zaltenex.handler;

import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.MultiSelectionProvider;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public abstract class CommonHandler extends AbstractHandler {
	protected SelectionEnabler selectionEnabler;
	/**
	 * Guards against re-entrant setEnabled calls while enablement is being computed.
	 */
	private boolean settingEnabled;
	/**
	 * Non-null only while doExecute runs; getShell and the fallback in getUndoRedo read it.
	 */
	private ExecutionEvent event;

	@Override
	public final void setEnabled(final Object evaluationContext) {
		if (settingEnabled) return;

		settingEnabled = true;

		// Replaced on every evaluation, so the getters below use the most recently evaluated
		// enabler.
		selectionEnabler = SelectionEnabler.get(evaluationContext);

		if (selectionEnabler.isHandled) setEnabled(selectionEnabler);
		else setBaseEnabled(false);

		settingEnabled = false;
	}

	@Override
	public boolean isHandled() {
		return selectionEnabler != null && selectionEnabler.isHandled;
	}

	protected IStructuredSelection getCurrentSelection() {
		return selectionEnabler != null ? selectionEnabler.getSelection() : StructuredSelection.EMPTY;
	}

	protected abstract void setEnabled(SelectionEnabler selectionEnabler);

	@Override
	public final Object execute(final ExecutionEvent event) {
		if (isEnabled()) {
			this.event = event;

			try {
				doExecute();
			} finally {
				// Cleared even when doExecute throws, so no stale event is kept.
				this.event = null;
			}
		}

		return null;
	}

	protected abstract void doExecute();

	protected IPropUndoRedo getUndoRedo() {
		// Uses the event's active part only when no enabler has been evaluated yet.
		IWorkbenchPart part = selectionEnabler != null ? selectionEnabler.getWorkbenchPart() : HandlerUtil.getActivePart(event);

		// Resolved in order: the part itself, its IWorkbenchPartIZ undo/redo, then a new adapter
		// on the part's undo context.
		if (part instanceof IPropUndoRedo) return (IPropUndoRedo) part;
		if (part instanceof IWorkbenchPartIZ) return ((IWorkbenchPartIZ) part).getUndoRedo();

		final IUndoContext undoContext = getUndoContext(part);

		return new PropUndoRedoAdapter(getShell(), undoContext);
	}

	protected Shell getShell() {
		return HandlerUtil.getActiveShell(event);
	}

	/**
	 * Checks run in this order; a part matching none of them, or null, gets the workspace undo
	 * context.
	 */
	public static IUndoContext getUndoContext(final IWorkbenchPart part) {
		return part instanceof IPropUndoRedo ? (IUndoContext) ((IPropUndoRedo) part).getUndoContext()
			: part instanceof IWorkbenchPartIZ ? (IUndoContext) ((IWorkbenchPartIZ) part).getUndoRedo().getUndoContext()
			: part instanceof IPropUndoContext ? ((IPropUndoContext) part).getUndoContext()
			: WorkspaceUndoUtil.getWorkspaceUndoContext();
	}

	/**
	 * Needs an evaluated selectionEnabler. A PropEditorPart supplies its own runner; other parts
	 * get one that re-fires their selection.
	 */
	protected Runnable getUpdateStatesRunnable() {
		final IWorkbenchPart part = selectionEnabler.getWorkbenchPart();

		if (part instanceof PropEditorPart) return ((PropEditorPart) part).updateSelectionAndStatesRunner;

		return new Runnable() {
			@Override
			public void run() {
				if (part != null) {
					IWorkbenchPartSite site = part.getSite();

					if (site != null) {
						ISelectionProvider selectionProvider = site.getSelectionProvider();

						// Setting the selection to itself makes other providers notify their
						// listeners again, and IPropUndoRedo parts then refresh their states.
						if (selectionProvider instanceof MultiSelectionProvider) ((MultiSelectionProvider) selectionProvider).fireCurrentSelection();
						else if (selectionProvider != null) {
							selectionProvider.setSelection(selectionProvider.getSelection());

							if (part instanceof IPropUndoRedo) ((IPropUndoRedo) part).updateStates();
						}
					}
				}
			}
		};
	}
}
