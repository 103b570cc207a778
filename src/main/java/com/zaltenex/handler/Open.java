/*
 * Command handler for opening, enabled from the selection's open flag. When run, Activator picks
 * the selected gprops out of the current selection and PropHelper's open routine receives them
 * with a true flag.
 */
package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;

import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Opens the selected gprops.
 */
public class Open extends CommonHandler
{
    public static final String ID = Open.class.getName();

    private static Open instance;
    /**
     * Falls back to a new handler, whose constructor stores itself, when none has been
     * constructed; later constructions replace the stored one.
     */
    public static Open getInstance() { return (instance!=null) ? instance : new Open(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

        return new CommandContributionItem(paramCCI);
    }

    public Open()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canOpen);
    }

    @Override
    protected void doExecute() {
        PropHelper.doOpen(true, Activator.getSelectedGProps(getCurrentSelection()));
    }
}
