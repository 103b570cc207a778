/*
 * Delete command handler, enabled from the enabler's canDelete flag. It passes the current
 * selection, the part's undo/redo support and a state-refresh runnable to PropHelper.doDelete.
 * CommonActions also calls the static run directly.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

public class Delete extends CommonHandler {
	public static final String ID = Delete.class.getName();
	private static Delete instance;

	/**
	 * Returns the most recently constructed instance; if none exists, constructing one records it.
	 */
	public static Delete getInstance() {
		return instance != null ? instance : new Delete();
	}

	public static CommandContributionItem create(IServiceLocator serviceLocator, ImageRegistry imageRegistry) {
		CommandContributionItemParameter p = new CommandContributionItemParameter(serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);
		return new CommandContributionItem(p);
	}

	public Delete() {
		instance = this;
	}

	@Override
	protected void setEnabled(SelectionEnabler selectionEnabler) {
		setBaseEnabled(selectionEnabler.canDelete);
	}

	@Override
	protected void doExecute() {
		run(getCurrentSelection(), getUndoRedo(), getUpdateStatesRunnable());
	}

	public static void run(final ISelection selection, final IPropUndoRedo undoRedo, final Runnable updateStates) {
		PropHelper.doDelete(selection, undoRedo, updateStates);
	}
}
