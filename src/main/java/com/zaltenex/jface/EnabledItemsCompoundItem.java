/*
 * This compound contribution item keeps an ordered list of items added through the builder
 * methods. Each time it is asked for its items, it returns only the visible and enabled ones. A
 * visible separator is held back until a shown item follows it, so a run of separators collapses
 * to its last one and separators between hidden items drop out. Optional flags then strip
 * separators left at either end, and the update methods pass the call on to every held item.
 */
package com.zaltenex.jface;

import java.util.ArrayList;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.CompoundContributionItem;

/**
 * A compound contribution item that only shows enabled items
 */
public class EnabledItemsCompoundItem
    extends CompoundContributionItem
    implements IAddActionsOrContributions
{
    /**
     * Every added item in insertion order, hidden and disabled ones included; filtering happens
     * only when items are requested.
     */
    private final ArrayList<IContributionItem> items;
    private boolean removeLeadingSeparators;
    private boolean removeTrailingSeparators;

    public EnabledItemsCompoundItem() {
        items = new ArrayList<>();
    }

    /**
     * Sets whether leading and trailing separators are removed from the shown items.
     * @param removeLeading set true to remove leading separators
     * @param removeTrailing set true to remove trailing separators
     */
    public void setRemoveSeparators(boolean removeLeading, boolean removeTrailing) {
        removeLeadingSeparators = removeLeading;
        removeTrailingSeparators = removeTrailing;
    }

    @Override
    protected IContributionItem[] getContributionItems() {
        ArrayList<IContributionItem> result = new ArrayList<>();
        IContributionItem separatorOnDeck = null;
        boolean foundItem = false;
        boolean separatorAfterItem = false;

        for (IContributionItem item : items) {
            // Each item is updated before its visible and enabled state is read.
            item.update();

            // A visible separator replaces any pending one, so [s1, s2, A] gives [s2, A].
            if (item.isSeparator() && item.isVisible()) {
                separatorOnDeck = item;
                continue;
            }

            // all enabled actions and non-separators
            if (item.isVisible() && item.isEnabled()) {
                // A pending separator goes out only when a shown item follows it;
                // separatorAfterItem records whether a shown item came before it, so a leading
                // separator leaves it false.
                if (separatorOnDeck != null) {
                    result.add(separatorOnDeck);
                    separatorOnDeck = null;
                    separatorAfterItem = foundItem;
                }
                result.add(item);
                foundItem = true;
            }
        }

        // The last held separator is kept only when the previously emitted separator followed a
        // shown item: [A, s1, B, s2] keeps s2, while [A, s2] drops it.
        if (separatorOnDeck != null && separatorAfterItem) {
            result.add(separatorOnDeck);
        }

        // remove any leading separators
        if (removeLeadingSeparators) {
            // Removing from the front repeats until a non-separator or an empty list remains.
            while (!result.isEmpty() && result.get(0).isSeparator()) {
                result.remove(0);
            }
        }

        // remove any trailing separators
        if (removeTrailingSeparators) {
            while (!result.isEmpty() && result.get(result.size() - 1).isSeparator()) {
                result.remove(result.size() - 1);
            }
        }

        return result.toArray(new IContributionItem[result.size()]);
    }

    @Override
    public EnabledItemsCompoundItem add(IContributionItem item) {
        items.add(item);

        return this;
    }

    @Override
    public EnabledItemsCompoundItem add(IAction action) {
        items.add(new ActionContributionItem(action));

        return this;
    }

    @Override
    public EnabledItemsCompoundItem addSeparator() {
        // Goes through add(IContributionItem), so the separator joins the same list and is
        // filtered like any item.
        add(new Separator());

        return this;
    }

    public void update() {
        for (IContributionItem item : items) {
            item.update();
        }
    }

    public void update(String id) {
        for (IContributionItem item : items) {
            item.update(id);
        }
    }

    /**
     * Reads the current state without calling update first, unlike getContributionItems.
     */
    public boolean hasVisibleEnabledItems() {
        for (IContributionItem item : items) {
            if (!item.isSeparator() && item.isVisible() && item.isEnabled())
                return true;
        }

        return false;
    }
}
