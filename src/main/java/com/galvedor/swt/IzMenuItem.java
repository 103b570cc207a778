package com.galvedor.swt;

import com.zaltenex.ApplicationUI;
import com.galvedor.GenericListener;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu item with a group of subsequent separators squashed into one.
 */
public class IzMenuItem
{
    /**
     * The generic listener to process SWT events for this menu item.
     */
    private final GenericListener<Listener> listeners;

    /**
     * The owning menu.
     */
    private final IzMenu parentMenu;

    /**
     * Has this been disposed?
     */
    private boolean disposed;

    /**
     * The list of items if a cascading menu, or null.
     */
    private IzMenu childMenu;

    /**
     * The SWT Style bits.
     */
    final int style;

    /**
     * The selection state.
     */
    private boolean selection;

    /**
     * Whether the menu item is enabled.
     */
    private boolean enabled;

    /**
     * The menu text.
     */
    private String text;

    /**
     * The menu tooltip.
     */
    private String toolTipText;

    /**
     * The accelerator.
     */
    private int accelerator;

    /**
     * The menu image.
     */
    private Image image;

    /**
     * The action object, or null.
     */
    private final IAction action;

    /**
     * The action contribution item.
     */
    private ActionContributionItem contributionItem;

    /**
     * The sub menu object, or null.
     */
    private final IzSubMenu subMenu;

    /**
     * The SWT menu item, either a plain MenuItem or a CascadeMenu.
     */
    private MenuItem swtMenuItem;

    /**
     * Retrieves an IzMenuItem from an event.
     * 
     * @param e The event.
     * @return The menu item, or null if not available.
     */
    public static final IzMenuItem fromEvent(final Event e)
    {
        // Only items built by createSwtItem carry the "izm" data key, so other menu items and
        // non-menu widgets yield null.
        if ((e.widget instanceof MenuItem) && (((MenuItem)e.widget).getData("izm") instanceof IzMenuItem)) {
            return (IzMenuItem)((MenuItem)e.widget).getData("izm");
        }
        return null;
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param style One of SWT.SEPARATOR, SWT.RADIO, SWT.CHECK, SWT.PUSH.
     */
    public IzMenuItem(final IzMenu menu, final int style)
    {
        // With no text, a PUSH, CHECK or RADIO item shows no label; a separator never needs one.
        this(menu, style, null, null, null);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param text The label to display.
     */
    public IzMenuItem(final IzMenu menu, final String text)
    {
        this(menu, SWT.PUSH, text, null, null);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param text The label to display.
     * @param listener The generic listener callback(s) to process SWT events for this menu item.
     */
    public IzMenuItem(final IzMenu menu, final String text, final Listener listener)
    {
        this(menu, SWT.PUSH, text, null, listener);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param text The label to display.
     * @param image The image to display.
     */
    public IzMenuItem(final IzMenu menu, final String text, final Image image)
    {
        this(menu, SWT.PUSH, text, image, null);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param text The label to display.
     * @param image The image to display.
     * @param listener The generic listener callback(s) to process SWT events for this menu item.
     */
    public IzMenuItem(final IzMenu menu, final String text, final Image image, final Listener listener)
    {
        this(menu, SWT.PUSH, text, image, listener);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param style One of SWT.SEPARATOR, SWT.RADIO, SWT.CHECK, SWT.PUSH.
     * @param text The label to display.
     */
    public IzMenuItem(final IzMenu menu, final int style, final String text)
    {
        this(menu, style, text, null, null);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param style One of SWT.SEPARATOR, SWT.RADIO, SWT.CHECK, SWT.PUSH.
     * @param text The label to display.
     * @param listener The generic listener callback(s) to process SWT events for this menu item.
     */
    public IzMenuItem(final IzMenu menu, final int style, final String text, final Listener listener)
    {
        this(menu, style, text, null, listener);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param style One of SWT.SEPARATOR, SWT.RADIO, SWT.CHECK, SWT.PUSH.
     * @param text The label to display.
     * @param image The image to display.
     */
    public IzMenuItem(final IzMenu menu, final int style, final String text, final Image image)
    {
        this(menu, style, text, image, null);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param style One of SWT.SEPARATOR, SWT.RADIO, SWT.CHECK, SWT.PUSH, SWT.CASCADE.
     * @param text The label to display.
     * @param image The image to display.
     * @param listener The generic listener callback(s) to process SWT events for this menu item.
     */
    public IzMenuItem(final IzMenu menu, final int style, final String text, final Image image,
        final Listener listener)
    {
        enabled = true;
        listeners = new GenericListener<>(Listener.class);
        // Style must be exactly one of these constants, so combined bits such as SWT.CHECK |
        // SWT.NO_FOCUS are rejected even though SWT would accept them.
        if ((style != SWT.PUSH) && (style != SWT.CHECK) && (style != SWT.RADIO) && (style != SWT.SEPARATOR)
                && (style != SWT.CASCADE))
        {
            throw new IllegalArgumentException("Illegal style = 0x" + Integer.toHexString(style));
        }
        parentMenu = menu;
        this.style = style;
        action = null;
        subMenu = null;
        this.text = text;
        this.image = image;
        if (listener != null) {
            listeners.addListener(listener);
        }
        // Registration happens last, so the owner menu only receives an item whose fields are all
        // set.
        menu.addItem(this);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param action The action to call once the menu is selected.
     */
    public IzMenuItem(final IzMenu menu, final IAction action)
    {
        enabled = true;
        listeners = new GenericListener<>(Listener.class);
        if (action == null) {
            throw new NullPointerException("action is null");
        }
        parentMenu = menu;
        // A style of 0 marks an action-backed item; its look comes from the
        // ActionContributionItem, not from these style bits.
        style = 0;
        this.action = action;
        subMenu = null;
        menu.addItem(this);
    }

    /**
     * Constructor.
     * 
     * @param menu The owner menu.
     * @param subMenu The sub menu.
     */
    public IzMenuItem(final IzMenu menu, final IzSubMenu subMenu)
    {
        enabled = true;
        listeners = new GenericListener<>(Listener.class);
        if (subMenu == null) {
            throw new NullPointerException("subMenu is null");
        }
        parentMenu = menu;
        // Sub menu items are always cascades; their text, image and enablement are read from the
        // IzSubMenu at build time.
        style = SWT.CASCADE;
        action = null;
        this.subMenu = subMenu;
        menu.addItem(this);
    }

    /**
     * Is this a separator?
     * 
     * @return true if this is a separator, false otherwise.
     */
    public boolean isSeparator()
    {
        if ((style & SWT.SEPARATOR) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Set the menu used as cascade menu for this menu item.
     * 
     * @param cascade the cascade menu
     * @return This object.
     */
    public IzMenuItem setMenu(final IzMenu cascade)
    {
        // Action and sub menu items build their own cascades, so a manual child menu is refused
        // for them, and it can be set only once.
        if ((action != null) || (subMenu != null)) {
            throw new IllegalArgumentException("Action or submenu is used");
        }
        if (childMenu != null) {
            throw new IllegalArgumentException("setMenu has already been called");
        }
        childMenu = cascade;
        return this;
    }

    /**
     * Disposes this item.
     */
    public void dispose()
    {
        // Disposing a second time does nothing, so the owner menu sees removeItem only once.
        if (!disposed) {
            disposed = true;
            if (swtMenuItem != null) {
                swtMenuItem.dispose();
                swtMenuItem = null;
            }
            parentMenu.removeItem(this);
            disposeWidgets();
        }
    }

    /**
     * Returns whether this item has been disposed.
     * 
     * @return true if this has been disposed, false otherwise.
     */
    public boolean isDisposed()
    {
        // An item also counts as disposed once its owner menu is disposed, even if dispose() was
        // never called on it.
        if (!disposed && !parentMenu.isDisposed()) {
            return false;
        }
        return true;
    }

    /**
     * Enables this menu item.
     * 
     * @param enabled The new enabled state.
     * @return This object.
     */
    public IzMenuItem setEnabled(final boolean enabled)
    {
        // Action and sub menu items take their enablement from the action or sub menu, so a local
        // flag would be ignored.
        if ((action != null) || (subMenu != null)) {
            throw new IllegalArgumentException("Action or submenu is used");
        }
        this.enabled = enabled;
        // Passing the new state as the parent state means the owner menu's state is not combined
        // in until its next applyEnabled pass.
        applyEnabled(enabled);
        return this;
    }

    /**
     * Retrieve the enabled state of this menu item.<br>
     * This does not check the hierarchy.
     * 
     * @return The enabled state.
     */
    public boolean getEnabled()
    {
        if (action != null) {
            return action.isEnabled();
        }
        if (subMenu != null) {
            // A sub menu counts as enabled only while it is enabled, visible and has at least one
            // enabled action somewhere below it, so an empty sub menu reads as disabled.
            return subMenu.hasEnabledVisibleItems();
        }
        return enabled;
    }

    /**
     * Retrieve the full enabled state of this menu item.<br>
     * This does check the hierarchy.
     * 
     * @return The full enabled state.
     */
    public boolean isEnabled()
    {
        if (!getEnabled()) {
            return false;
        }
        return parentMenu.isEnabled();
    }

    /**
     * Set the selection for toggle buttons only.
     * 
     * @param selection The new selection state.
     * @return This object.
     */
    public IzMenuItem setSelection(final boolean selection)
    {
        if ((action != null) || (subMenu != null)) {
            throw new IllegalArgumentException("Action or submenu is used");
        }
        // Selection is stored only for CHECK and RADIO items; on other styles the call does
        // nothing.
        if ((style & (SWT.CHECK | SWT.RADIO)) != 0) {
            this.selection = selection;
            // The widget is touched only when its state differs, which avoids needless native
            // updates.
            if (swtMenuItem != null && !swtMenuItem.isDisposed() && swtMenuItem.getSelection() != selection) {
                swtMenuItem.setSelection(selection);
            }
        }
        return this;
    }

    /**
     * Retrieve the selection state for toggle buttons only.
     * 
     * @return The selection state.
     */
    public boolean getSelection()
    {
        if (action != null) {
            return action.isChecked();
        }
        return selection;
    }

    /**
     * Sets the image.
     * 
     * @param image the new image.
     * @return This object.
     */
    public IzMenuItem setImage(final Image image)
    {
        if ((action != null) || (subMenu != null)) {
            throw new IllegalArgumentException("Action or submenu is used");
        }
        // A disposed image fails with ERROR_INVALID_ARGUMENT; null is allowed and clears the
        // image.
        if ((image != null) && image.isDisposed()) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        this.image = image;
        if (swtMenuItem != null && !swtMenuItem.isDisposed()) {
            swtMenuItem.setImage(image);
        }
        return this;
    }

    /**
     * Retrieves the image.
     * 
     * @return The image.
     */
    public Image getImage()
    {
        if (action != null) {
            final ImageDescriptor imgDescr = action.getImageDescriptor();
            if (imgDescr != null) {
                // The descriptor is turned into an image through the application-wide
                // ApplicationUI instance.
                return ApplicationUI.getInstance().getImage(imgDescr);
            }
        }
        if (subMenu != null) {
            return subMenu.getImage();
        }
        return image;
    }

    /**
     * Sets the text.
     * 
     * @param text The new text.
     * @return This object.
     */
    public IzMenuItem setText(final String text)
    {
        if ((action != null) || (subMenu != null)) {
            throw new IllegalArgumentException("Action or submenu is used");
        }
        if (text == null) {
            SWT.error(SWT.ERROR_NULL_ARGUMENT);
        }
        this.text = text;
        if (swtMenuItem != null && !swtMenuItem.isDisposed()) {
            swtMenuItem.setText(text);
        }
        return this;
    }

    /**
     * Retrieves the text.
     * 
     * @return The text.
     */
    public String getText()
    {
        if (action != null) {
            return action.getText();
        }
        if (subMenu != null) {
            return subMenu.getText();
        }
        return text;
    }

    /**
     * Sets the tooltip text.
     * 
     * @param text The new tooltip text.
     * @return This object.
     */
    public IzMenuItem setToolTipText(final String text)
    {
        this.toolTipText = text;
        if (swtMenuItem != null && !swtMenuItem.isDisposed()) {
            swtMenuItem.setToolTipText(text);
        }
        return this;
    }

    /**
     * Retrieves the tooltip text.
     * 
     * @return The tooltip text.
     */
    public String getToolTipText()
    {
        return toolTipText;
    }

    /**
     * Sets the accelerator.
     * 
     * @param acc The new accelerator.
     * @return This object.
     */
    public IzMenuItem setAccelerator(final int acc)
    {
        // The accelerator is only used when the widget is next built, and only as the label
        // suffix, so changing it on a live item has no visible effect.
        this.accelerator = acc;
        return this;
    }

    /**
     * Adds a listener for events on this item.
     * 
     * @param eventType Only supports SWT.Selection.
     * @param listener The listener, not supported on sub menu items.
     * @return This object.
     */
    public IzMenuItem addListener(final int eventType, final Listener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("Listener is null");
        }
        if (subMenu != null) {
            throw new IllegalArgumentException("Listener on submenu");
        }
        // Selection is the only event type accepted, because listeners are only ever invoked from
        // the widget's Selection handler or fireSelectionEvent.
        if (eventType != SWT.Selection) {
            throw new IllegalArgumentException("Only SWT.Selection supported");
        }
        listeners.addListener(listener);
        return this;
    }

    /**
     * Whether there are selection listeners registered.
     * 
     * @return true if there are listeners.
     */
    public boolean hasSelectionListeners()
    {
        return listeners.hasListeners();
    }

    /**
     * Fires a selection event to any listeners.
     * 
     * @param e The event.
     */
    public void fireSelectionEvent(final Event e)
    {
        listeners.forEach((Listener l) -> l.handleEvent(e));
    }

    /**
     * Creates the SWT menu item, or menu item group if separators are involved.
     * 
     * @param menu The SWT menu to add to.
     * @param skipDisabled Whether to skip all disabled items.
     * @param lastWasSeparator Whether the last item was a separator.
     * @return Whether the item on the provided menu was a separator.
     */
    boolean createSwtItem(final Menu menu, final boolean skipDisabled, final boolean lastWasSeparator)
    {
        // Returns the separator state for the next item, so a run of separators and skipped items
        // yields at most one separator widget. For example, the sequence "A, sep, (disabled B
        // skipped), sep, C" produces "A, sep, C".
        final boolean en = isEnabled();
        if (!en && skipDisabled) {
            return lastWasSeparator;
        }
        // The count is taken before building, because an action can add more than one widget;
        // every added widget is tagged below.
        int oldItemCount = menu.getItemCount();
        if (action != null) {
            contributionItem = new ActionMenuItem(menu, action);
        } else if (subMenu != null) {
            if (childMenu != null) {
                // A cascade from an earlier build is thrown away and rebuilt from the sub menu's
                // current entries.
                childMenu.dispose();
                childMenu = null;
            }
            assert (swtMenuItem == null) : "Menu item already created";
            if (!subMenu.isVisible()) {
                // Hidden sub menus produce no widget and leave the separator state unchanged.
                return lastWasSeparator;
            }
            swtMenuItem = new MenuItem(menu, SWT.CASCADE);
            if (!en) {
                swtMenuItem.setEnabled(false);
            }
            swtMenuItem.setText(subMenu.getText());
            final Image image = subMenu.getImage();
            if (image != null) {
                swtMenuItem.setImage(image);
            }
            childMenu = new IzMenu(this);
            childMenu.addItems(subMenu.getItems());
            childMenu.buildCascadeMenu(swtMenuItem, skipDisabled);
        } else {
            assert (swtMenuItem == null) : "Menu item already created";
            if (isSeparator()) {
                // The separator is suppressed when the previous item was also a separator, but
                // true is returned either way so the run stays collapsed.
                if (!lastWasSeparator) {
                    swtMenuItem = new MenuItem(menu, style);
                }
                return true;
            }
            swtMenuItem = new MenuItem(menu, style);
            if (getSelection()) {
                swtMenuItem.setSelection(true);
            }
            if (!en) {
                swtMenuItem.setEnabled(false);
            }
            if (image != null) {
                swtMenuItem.setImage(image);
            }
            if (toolTipText != null) {
                swtMenuItem.setToolTipText(toolTipText);
            }
            String txt;
            // A tab separates the label from the accelerator text, which menus show right-aligned.
            // For example, "Open" with Ctrl+O shows "Open\tCtrl+O".
            if ((accelerator != 0) && (text != null)) {
                txt = text + "\t" + Action.convertAccelerator(accelerator);
            } else {
                txt = text;
            }
            if (txt != null) {
                swtMenuItem.setText(txt);
            }
            final boolean withSelection = (style & (SWT.CHECK | SWT.RADIO)) != 0;
            // Toggle changes first refresh the parent's enablement, so listeners see menus that
            // already match the new state.
            swtMenuItem.addListener(SWT.Selection, (final Event e) -> {
                // Notify the parent when a checkbox or radio button is changed.
                if (withSelection) {
                    notifyParent();
                }
                listeners.forEach((Listener l) -> l.handleEvent(e));
            });
            if (childMenu != null) {
                childMenu.buildCascadeMenu(swtMenuItem, skipDisabled);
            }
        }
        // Record the menu item in the SWT menu item using setData()
        for (int i = menu.getItemCount(); oldItemCount < i; ++oldItemCount) {
            // Tags every widget created since oldItemCount so fromEvent can map any of them back
            // to this item.
            menu.getItem(oldItemCount).setData("izm", this);
        }
        // Any item that creates a widget resets the separator state, so a following separator is
        // kept.
        return false;
    }

    /**
     * Notify the parent that a change in selection has happened.
     */
    void notifyParent()
    {
        parentMenu.updateEnabled();
    }

    /**
     * Set the enabled state of this item.<br>
     * This does not return anything because none or any of the children may be enabled.
     * 
     * @param parentEnabled The parent enabled state.
     */
    void applyEnabled(final boolean parentEnabled)
    {
        // An item is effectively enabled only when both its own flag and the parent's state are
        // true.
        final boolean effEnabled = parentEnabled & enabled;
        if (swtMenuItem != null && !swtMenuItem.isDisposed()) {
            if ((style & (SWT.CHECK | SWT.RADIO)) != 0) {
                // Update the selection state here to support the linked selection behavior of radio buttons.
                selection = swtMenuItem.getSelection();
            }
            swtMenuItem.setEnabled(effEnabled);
        }
        if (childMenu != null) {
            childMenu.applyEnabled(effEnabled);
        }
    }

    /**
     * Dispose any top-level widget objects.
     */
    void disposeWidgets()
    {
        if (swtMenuItem != null) {
            if (!swtMenuItem.isDisposed()) {
                swtMenuItem.dispose();
            }
            swtMenuItem = null;
        }
        if (contributionItem != null) {
            contributionItem.dispose();
            contributionItem = null;
        }
        if (childMenu != null) {
            // Only the child's native menus are released; the IzMenu object stays so the next
            // build can reuse it.
            childMenu.disposeNativeMenus();
        }
    }

    /**
     * Returns whether this menu item has any child items that are enabled.
     * 
     * @return true if any item is enabled.
     */
    boolean hasEnabledContent()
    {
        // Separators and disabled items never count, and a cascade counts only if its child menu
        // has enabled items.
        if (!getEnabled() || isSeparator()) {
            return false;
        }
        if (childMenu != null) {
            return childMenu.hasEnabledItems();
        }
        return true;
    }

    /**
     * Retrieve the SWT menu item for listener registration.
     *
     * @return SWT menu item.
     */
    public MenuItem getSWTMenuItem()
    {
        return (swtMenuItem == null || swtMenuItem.isDisposed()) ? null : swtMenuItem;
    }
}
