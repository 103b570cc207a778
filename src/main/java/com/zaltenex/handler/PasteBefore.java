/*
 * Command handler for pasting before the current selection, enabled from the selection's
 * paste-before flag. Its static run can be called without a handler instance, taking the selection
 * and undo/redo support as arguments.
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
 * Pastes before the current selection.
 */
public class PasteBefore extends CommonHandler
{
    public static final String ID = PasteBefore.class.getName();

    private static PasteBefore instance;
    /**
     * Returns the last constructed handler, or a new one that stores itself when none exists.
     */
    public static PasteBefore getInstance() { return (instance!=null) ? instance : new PasteBefore(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

        return new CommandContributionItem(paramCCI);
    }

    public PasteBefore()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canPasteBefore);
    }


    @Override
    protected void doExecute() {
        run(getCurrentSelection(), getUndoRedo());
    }

    public static void run(final ISelection selection, final IPropUndoRedo undoRedo)
    {
        // The middle argument -1 is what this class passes for pasting before, against 0 in Paste
        // and 1 in PasteAfter.
        PropHelper.doPaste(selection, -1, undoRedo);
    }
}
