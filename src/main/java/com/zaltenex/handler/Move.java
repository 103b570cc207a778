/*
 * Command handler for moving the selection, plus a factory for its push-style item with a fixed
 * label, tooltip and enabled and disabled icons. Enablement follows the selection's move flag;
 * running passes the current selection and the undo/redo support to PropHelper.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;

import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Moves the current selection.
 */
public class Move extends CommonHandler
{
    /**
     * Unlike the sibling handlers, the id is a fixed command id rather than the class name, and
     * create binds the item to it.
     */
    public static final String ID = "org.eclipse.ui.edit.move";

    private static Move instance;
    /**
     * Each constructor overwrites the stored instance, so this returns the most recently built
     * handler, or a new one if none exists.
     */
    public static Move getInstance() { return (instance!=null) ? instance : new Move(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);
        paramCCI.label = "Move...";
        paramCCI.tooltip = "Move";
        paramCCI.icon = imgReg.idMove;
        paramCCI.disabledIcon = imgReg.idMoveDisabled;

        return new CommandContributionItem(paramCCI);
    }

    public Move()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canMove);
    }

    @Override
    protected void doExecute() {
        PropHelper.doMove(null, getCurrentSelection(), getUndoRedo());
    }
}
