package com.galvedor.swt;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.graphics.Image;

/**
 * Sub menu.
 */
public class IzSubMenu
{
    /**
     * Text for this item.
     */
    private String text;

    /**
     * The image object.
     */
    private Image image;

    /**
     * The list of menu items: actions, sub menus, or null separators.
     */
    private final ArrayList<Object> items;

    /**
     * Whether the menu item is visible.
     */
    private boolean visible;

    /**
     * Whether the menu item is enabled.
     */
    private boolean enabled;

    /**
     * Constructor.
     * 
     * @param text The menu text, must not be null.
     * @param image The image, may be null.
     */
    public IzSubMenu(final String text, final Image image)
    {
        items = new ArrayList<>();
        this.visible = true;
        this.enabled = true;
        if (text == null) {
            throw new NullPointerException("text is null");
        }
        this.text = text;
        this.image = image;
    }

    /**
     * Sets the text.
     * 
     * @param text The text, must not be null.
     * @return This object.
     */
    public IzSubMenu setText(final String text)
    {
        if (text == null) {
            throw new NullPointerException("text is null");
        }
        this.text = text;
        return this;
    }

    /**
     * Retrieves the text.
     * 
     * @return The text.
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the image.
     * 
     * @param image The image, may be null.
     * @return This object.
     */
    public IzSubMenu setImage(final Image image)
    {
        this.image = image;
        return this;
    }

    /**
     * Retrieves the image.
     * 
     * @return The image.
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Adds a separator.<br>
     * A separator is only added if there is at least one entry and the last entry is not
     * already a separator.
     * 
     * @return This object.
     */
    public IzSubMenu addSeparator()
    {
        final int size = items.size();
        // Leading separators and back-to-back separators are dropped. For example, add(null, a,
        // null, null, b) stores [a, null, b].
        if ((size > 0) && (items.get(size - 1) != null)) {
            items.add(null);
        }
        return this;
    }

    /**
     * Adds one or more IAction objects, IzSubMenu objects or separators.<br>
     * Separators follow the same rules as in {@link #addSeparator()}.
     * 
     * @param items One or more IAction or IzSubMenu objects. Null is a separator.
     * @return This object.
     */
    public IzSubMenu add(final Object... items)
    {
        for (final Object item : items) {
            if (item == null) {
                addSeparator();
            } else if ((item instanceof IAction) || (item instanceof IzSubMenu)) {
                // Entries are stored by reference, so later changes to an action show up in the
                // next build.
                this.items.add(item);
            } else {
                throw new IllegalArgumentException("Item not null, instanceof IAction or instanceof IzSubMenu: " //$NON-NLS-1$
                        + item.getClass().getName());
            }
        }
        return this;
    }

    /**
     * The entries of this sub menu.
     * 
     * @return The entries, either IAction or IzSubMenu objects, or null for separators.
     */
    public Object[] getItems()
    {
        // A copy is returned, so callers cannot change the stored entries.
        return items.toArray();
    }

    /**
     * Enables or disables this sub menu.
     * 
     * @param enabled The new enable state.
     * @return This object.
     */
    public IzSubMenu setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    /**
     * Returns the enable state of this sub menu.
     * 
     * @return The enable state.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Makes this sub menu visible or invisible.
     * 
     * @param visible The new visibility.
     * @return This object.
     */
    public IzSubMenu setVisible(final boolean visible)
    {
        this.visible = visible;
        return this;
    }

    /**
     * Returns the visibility state of this sub menu.
     * 
     * @return The visibility state.
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Returns whether this sub menu item has any child items that are enabled.
     * 
     * @return true if any item is enabled.
     */
    public boolean hasEnabledVisibleItems()
    {
        // Separators (null) are skipped, so a sub menu holding only separators reports no enabled
        // items.
        if (!enabled || !visible) {
            return false;
        }
        for (final Object item : items) {
            if (item instanceof IAction) {
                if (((IAction)item).isEnabled()) {
                    return true;
                }
            } else if (item instanceof IzSubMenu) {
                if (((IzSubMenu)item).hasEnabledVisibleItems()) {
                    return true;
                }
            }
        }
        return false;
    }
}
