/*
 * Wraps an action as a menu item that is added to the given menu as soon as it is built, and shows
 * the action's tooltip when a PartAction asks for it.
 */
package com.galvedor.swt;

import com.zaltenex.jface.PartAction;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class ActionMenuItem extends ActionContributionItem {

	ActionMenuItem(final Menu parent, final IAction menuAction) {
		super(menuAction);
		// Index -1 appends the item at the end of the menu, and getWidget only returns the new
		// MenuItem after this fill.
		fill(parent, -1);

		final MenuItem widget = (MenuItem) getWidget();

		if ((menuAction instanceof PartAction) && ((PartAction) menuAction).useMenuItemTooltips())
			widget.setToolTipText(menuAction.getToolTipText());
	}

}
