/*
 * Command handler for pasting at the current selection, enabled from the selection's paste flag.
 * Its static run can be called without a handler instance, taking the selection and undo/redo
 * support as arguments.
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
 * Pastes at the current selection.
 */
public class Paste extends CommonHandler
{
    public static final String ID = Paste.class.getName();

    private static Paste instance;
    /**
     * Returns the last constructed handler, or a new one that stores itself when none exists.
     */
    public static Paste getInstance() { return (instance!=null) ? instance : new Paste(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

        return new CommandContributionItem(paramCCI);
    }

    public Paste()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canPaste);
    }


    @Override
    protected void doExecute() {
        run(getCurrentSelection(), getUndoRedo());
    }

    public static void run(final ISelection selection, final IPropUndoRedo undoRedo)
    {
        // The middle argument 0 is what this class passes for pasting at the selection, against 1
        // in PasteAfter and -1 in PasteBefore.
        PropHelper.doPaste(selection, 0, undoRedo);
    }
}
