/*
 * Command handler that takes its enablement from the selection's link flag and, when run, hands
 * the shell and the current selection to PropHelper's link routine.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;

import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Links the current selection.
 */
public class Link extends CommonHandler
{
    public static final String ID = Link.class.getName();

    private static Link instance;
    /**
     * Returns the last constructed handler; when none exists yet a new one is built, and its
     * constructor records it as the instance.
     */
    public static Link getInstance() { return (instance!=null) ? instance : new Link(); }

    public static CommandContributionItem create(final IServiceLocator serviceLocator,
            final ImageRegistry imgReg)
    {
        // The class name serves as both the item id and the command id.
        final CommandContributionItemParameter paramCCI = new CommandContributionItemParameter
                (serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

        return new CommandContributionItem(paramCCI);
    }

    public Link()
    {
        instance = this;
    }

    @Override
    protected void setEnabled(final SelectionEnabler selEnab)
    {
        setBaseEnabled(selEnab.canLink);
    }

    @Override
    protected void doExecute() {
        PropHelper.doLink(getShell(), null, getCurrentSelection());
    }
}
