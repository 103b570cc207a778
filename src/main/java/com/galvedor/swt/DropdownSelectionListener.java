package com.galvedor.swt;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Bind a ToolItem to a menu, where the last selected menu-entry can be kept as default and the tool item is bound to that one (if {@code stickyDefault} is set).<br>
 * Selecting the tool item runs the default entry; selecting the dropdown-arrow, or having no usable default, shows the {@linkplain #showMenu() menu}.
 *
 * By providing a {@link #addMenuListener(Runnable)} or {@link #addInitializer(IDropdownMenuInitializer, int)} the menu can be filled on the fly.
 */
public class DropdownSelectionListener implements Listener
{
	/**
	 * With stickyDefault the tool item runs the last chosen entry; without it, selecting the tool
	 * item only opens the menu.
	 */
	private ToolItem toolItem;
	private IzMenu menu;
	private IzMenuItem defaultItem;
	private boolean stickyDefault;

	/**
	 * Create a dropdown-selection-listener without sticky default, that shows a menu on dropdown.
	 */
	public DropdownSelectionListener(ToolItem toolItem)
	{
		this(toolItem, false);
	}

	/**
	 * Create a dropdown-selection-listener, that shows a menu on dropdown and sets the default to the last selection if initialised with {@code stickyDefault}.
	 *
	 * @param stickyDefault - when setting to {@code true} be aware of modality:
	 *            The default item will be sticky, even when the last selected item makes no sense any more.
	 */
	public DropdownSelectionListener(ToolItem toolItem, boolean stickyDefault)
	{
		this.toolItem = toolItem;
		this.stickyDefault = stickyDefault;
		menu = new IzMenu(toolItem.getParent());
		toolItem.addListener(SWT.Selection, this);
	}

	public IzMenu getMenu()
	{
		return menu;
	}

	public void addMenuListener(Runnable list)
	{
		menu.addMenuListener(list);
	}

	public IzMenuItem add(String label, Listener listener)
	{
		return add(label, null, SWT.PUSH, listener, false);
	}

	public IzMenuItem add(String label, Image icon, Listener listener)
	{
		return add(label, icon, SWT.PUSH, listener, false);
	}

	public IzMenuItem add(String label, int style, Listener listener)
	{
		return add(label, null, style, listener, false);
	}

	public IzMenuItem add(String label, Image icon, int style, Listener listener)
	{
		return add(label, icon, style, listener, false);
	}

	public IzMenuItem add(String label, Listener listener, boolean isDefault)
	{
		return add(label, null, SWT.PUSH, listener, isDefault);
	}

	public IzMenuItem add(String label, Image icon, Listener listener, boolean isDefault)
	{
		return add(label, icon, SWT.PUSH, listener, isDefault);
	}

	public IzMenuItem add(String label, int style, Listener listener, boolean isDefault)
	{
		return add(label, null, style, listener, isDefault);
	}

	public IzMenuItem add(String label, Image icon, int style, Listener listener, boolean isDefault)
	{
		IzMenuItem item = new IzMenuItem(menu, style, label, icon, listener);
		if (stickyDefault)
		{
			// The menu entry also reports to this listener, so choosing it makes it the new
			// default.
			item.addListener(SWT.Selection, this);
			if (isDefault)
			{
				defaultItem = item;
				if (icon != null)
					toolItem.setImage(icon);
			}
		}
		// New check items start out checked.
		if ((style & SWT.CHECK) != 0)
			item.setSelection(true);
		return item;
	}

	public void addSeparator()
	{
		menu.addSeparator();
	}

	public IzMenuItem add(IAction action)
	{
		IzMenuItem item = new IzMenuItem(menu, action);
		if (stickyDefault)
		{
			item.addListener(SWT.Selection, this);
		}
		return item;
	}

	/** Set the selection to the default value. Cannot be unset! */
	public void setDefaultSelected(IzMenuItem item)
	{
		setDefaultSelected(item, false);
	}

	public void setDefaultSelected(IzMenuItem item, boolean radio)
	{
		// Without stickyDefault only the tool item's image changes, and defaultItem stays as it
		// was.
		if (stickyDefault)
			defaultItem = item;
		toolItem.setImage(item.getImage());
	}

	@Override
	public void handleEvent(Event event)
	{
		if (event == null || !event.doit)
			return;
		IzMenuItem itemFromEvent;
		// A selection coming from a menu entry only records the default; the entry's own listener
		// runs the action.
		if (stickyDefault && (itemFromEvent = IzMenuItem.fromEvent(event)) != null)
		{
			setDefaultSelected(itemFromEvent);
			return;
		}
		// The arrow, a missing default, or a disabled or disposed default all open the menu
		// instead.
		if (event.detail != SWT.ARROW && defaultItem != null && defaultItem.isEnabled() && !defaultItem.isDisposed())
		{
			if (event.widget == toolItem && stickyDefault && defaultItem != null && !defaultItem.isDisposed())
			{
				// Marks the event as handled, then forwards it to the default entry's other
				// listeners with the menu item as widget, so their handlers see the entry they
				// belong to.
				event.doit = false;
				MenuItem swtDefaultItem = defaultItem.getSWTMenuItem();
				if (swtDefaultItem != null)
				{
					event.widget = swtDefaultItem;
					for (Listener listener : swtDefaultItem.getListeners(SWT.Selection))
						if (listener != this)
							listener.handleEvent(event);
					// Restores the widget so that later listeners of the tool item see the
					// original source.
					event.widget = toolItem;
				}
				else
				{
					defaultItem.fireSelectionEvent(null);
				}
			}
			return;
		}
		showMenu();
	}

	/** Remove all entries from the menu. */
	public void clearMenu()
	{
		clearMenu(0);
	}

	/** Remove all entries, starting at the item given by index, from the menu. */
	public void clearMenu(int from)
	{
		// Index 0 clears through the menu, which also hides an open popup; other indexes dispose
		// items from the end down to from, so indexes stay valid while removing.
		if (from == 0)
		{
			menu.clear();
			return;
		}
		for (int i = menu.getItemCount(); --i >= from;)
		{
			menu.getItem(i).dispose();
		}
	}

	/**
	 * Add the initializer to the menu, to be called automatically before the menu is shown.
	 *
	 * @param initializer - The actual initializer to be fired
	 * @param clearIndex - index to start cleaning the menu from
	 */
	public void addInitializer(final IDropdownMenuInitializer initializer, final int clearIndex)
	{
		// Uses the menu's single listener slot; a second addInitializer or addMenuListener throws
		// InternalError.
		menu.addMenuListener(() ->
		{
			// A negative clearIndex keeps the current entries and lets the initializer append to
			// them.
			if (clearIndex >= 0)
				clearMenu(clearIndex);
			initializer.onInitialize(this);
		});
	}

	public void showMenu()
	{
		SWTHelper.showPopupMenu(menu, toolItem);
	}

}
