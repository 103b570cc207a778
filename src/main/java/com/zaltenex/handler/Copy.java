/*
 * Copy command handler, enabled from the enabler's canCopy flag. It passes the active shell, the
 * current selection and a state-refresh runnable to PropHelper.doCopy. CommonActions also calls
 * the static run directly.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

public class Copy extends CommonHandler {
	public static final String ID = Copy.class.getName();
	private static Copy instance;

	/**
	 * Returns the most recently constructed instance; if none exists, constructing one records it.
	 */
	public static Copy getInstance() {
		return instance != null ? instance : new Copy();
	}

	public static CommandContributionItem create(IServiceLocator serviceLocator, ImageRegistry imageRegistry) {
		CommandContributionItemParameter p = new CommandContributionItemParameter(serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);
		return new CommandContributionItem(p);
	}

	public Copy() {
		instance = this;
	}

	@Override
	protected void setEnabled(SelectionEnabler selectionEnabler) {
		setBaseEnabled(selectionEnabler.canCopy);
	}

	@Override
	protected void doExecute() {
		run(getShell(), getCurrentSelection(), getUpdateStatesRunnable());
	}

	public static void run(final Shell shell, final ISelection selection, final Runnable updateStates) {
		PropHelper.doCopy(shell, selection, updateStates);
	}
}
