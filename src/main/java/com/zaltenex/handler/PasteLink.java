/*
 * Command handler whose enablement comes from the selection's paste-link flag and whose execution
 * links clipboard content to the selection through PropHelper. Its static run can be called
 * without a handler instance, taking the selection and undo/redo support as arguments.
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
 * Paste link command, enabled when the clipboard's selection can be linked to the selection.
 */
public class PasteLink extends CommonHandler
{
    public static final String ID = PasteLink.class.getName();

    private static PasteLink instance;
    /**
     * Returns the last constructed handler, or a new one that stores itself when none exists.
     */
    public static PasteLink getInstance() { return (instance!=null) ? instance : new PasteLink(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

        return new CommandContributionItem(paramCCI);
    }

    public PasteLink()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canPasteLink);
    }


    @Override
    protected void doExecute() {
        run(getCurrentSelection(), getUndoRedo());
    }

    public static void run(final ISelection selection, final IPropUndoRedo undoRedo)
    {
        // Unlike the paste handlers, this uses PropHelper's separate paste-link routine, which
        // takes no position argument.
        PropHelper.doPasteLink(selection, undoRedo);
    }
}
