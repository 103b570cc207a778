/*
 * Supplies the rename command: a static factory builds its menu push item, enablement follows the
 * shared SelectionEnabler's canRename flag, and execution passes the current selection and
 * undo/redo to PropHelper.doRename.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Handler for Edit|Rename popup menu action.
 */
public class Rename extends CommonHandler {
	public static final String ID = "org.eclipse.ui.edit.rename";

	private static Rename instance; // last created instance

	public static Rename getInstance() {
		// Returns the last constructed handler or builds one; because the constructor stores
		// itself, later calls reuse that new instance.
		return instance != null ? instance : new Rename();
	}

	public static CommandContributionItem create(IServiceLocator serviceLocator, ImageRegistry registry) {
		CommandContributionItemParameter par = new CommandContributionItemParameter(serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);
		par.label = "Rename...";
		par.tooltip = "Rename";

		par.icon = registry.idRename;
		par.disabledIcon = registry.idRenameDisabled;
		return new CommandContributionItem(par);
	}

	public Rename() {
		instance = this;
	}

	@Override
	protected void setEnabled(SelectionEnabler enabler) {
		// Enabled only when SelectionEnabler found exactly one renameable item in a supported
		// selection while synchronized.
		setBaseEnabled(enabler.canRename);
	}

	@Override
	protected void doExecute() {
		run(getCurrentSelection(), getUndoRedo());
	}

	/**
	 * Callable without a handler instance; doExecute uses it with the workbench's current
	 * selection and undo/redo.
	 */
	public static void run(ISelection selection, IPropUndoRedo undoRedo) {
		PropHelper.doRename(selection, undoRedo);
	}
}
