package com.galvedor.swt;

import java.util.ArrayList;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Improved Menu whose items are kept independently of the native menu, which is built each time the menu is shown, and which can be cleared.
 *
 * <p>
 * Like a {@link Menu} but operating on {@link IzMenuItem}s instead.
 * <ul>
 * <li>Add different types of items: {@link IAction}s, menu items, sub-menus, separators.
 * <li>Can be used as sub-menu ({@link #IzMenu(IzMenuItem)}).
 * <li>Enable/disable contextually and visually.
 * <li>Omit disabled items from visible menu (to be activated by {@link #omitDisabled()}).
 * <li>Omit top and bottom separators, and successive separators.
 * <li>A menu listener is run before the menu is shown, enabling to re-populate e.g. a view-menu.
 * </ul>
 */

public class IzMenu
{
	/**
	 * Exactly one of parent and parentItem is set: a root popup has a control, a sub-menu has a
	 * cascade item.
	 */
	private final Control parent;
	private boolean omitDisabledItems;

	// (optional) parent menu item, to which this menu may be attached as sub-menu.
	private final IzMenuItem parentItem;

	// (optional) the SWT menu,iff shown
	private Menu menu;
	// (optional) the SWT menu built when this menu is attached as cascade to a parent item
	private Menu cascadeMenu;
	private boolean disposed;
	private final ArrayList<IzMenuItem> items = new ArrayList<IzMenuItem>();

	private boolean visible;
	private boolean enabled = true;

	private int locationX, locationY; // applied at next setVisible() if the menu is not shown
	private boolean pendingLocation;

	private Runnable menuListener;

	/** Retrive the IzMenu of a Control or from one of its ancestors */
	public static IzMenu fromControl(Control control)
	{
		while (control != null)
		{
			// The search stops at the first Shell, so menus of other windows are never found.
			Object data = control.getData("izm"); //$NON-NLS-1$

			if (data instanceof IzMenu)
				return (IzMenu)data;
			else if (control instanceof Shell)
				break;
			control = control.getParent();
		}
		return null;
	}

	public IzMenu(Control parent)
	{
		if (parent == null)
			throw new NullPointerException("parent is null");
		this.parent = parent;
		this.parentItem = null;
		// A root menu lives as long as its control and is disposed together with it.
		parent.addListener(SWT.Dispose, this::onParentDispose);
	}

	void onParentDispose(Event event)
	{
		dispose();
	}

	public IzMenu(IzMenuItem parentItem)
	{
		if (parentItem == null)
			throw new NullPointerException("parent is null");
		assert (parentItem.style == SWT.CASCADE) : "Parent does not have SWT.CASCADE style";
		this.parent = null;
		this.parentItem = parentItem;
	}

	// ============================================================
	// common implementation and state handling
	// ============================================================

	/** Remove all menu items */
	public IzMenu clear()
	{
		setVisible(false);
		// Walks backwards, in case disposing an item removes it from the list through removeItem.
		for (int i = items.size(); --i >= 0;)
			items.get(i).dispose();
		items.clear();
		return this;
	}

	/** Get the control this menu is attached to */
	public Control getControl()
	{
		return parent;
	}

	/** Add this menu to a control as context menu. */
	public IzMenu setMenu(final Control control, final boolean showUnderControl)
	{
		control.setData("izm", this); //$NON-NLS-1$
		control.addListener(SWT.MenuDetect, e ->
		{
			if (showUnderControl)
				SWTHelper.showPopupMenu(this, control);
			else
				SWTHelper.showPopupMenu(this, e.x, e.y);
		});
		return this;
	}

	void onMenuDisposed(Event event)
	{
		disposeNativeMenus();
	}

	/** Dispose and render this instance not usable. */
	public void dispose()
	{
		if (!disposed)
		{
			disposed = true;
			disposeNativeMenus();
			items.clear();
		}
	}

	public boolean isDisposed()
	{
		if (disposed)
			return true;
		if (parentItem != null)
			return parentItem.isDisposed();
		return false;
	}

	/** Register an item with this menu */
	void addItem(IzMenuItem item)
	{
		items.add(item);
	}

	void removeItem(IzMenuItem item)
	{
		items.remove(item);
	}

	public int getItemCount()
	{
		return items.size();
	}

	public IzMenuItem getItem(int index)
	{
		return items.get(index);
	}

	public IzMenuItem[] getItems()
	{
		return items.toArray(new IzMenuItem[items.size()]);
	}

	public void setLocation(int x, int y)
	{
		this.locationX = x;
		this.locationY = y;
		if (menu != null)
		{
			menu.setLocation(x, y);
		}
		else
		{
			pendingLocation = true;
		}
	}

	public void setLocation(Point location)
	{
		setLocation(location.x, location.y);
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		applyEnabled(enabled);
	}

	public boolean isEnabled()
	{
		if (!enabled)
			return false;
		if (parentItem != null)
			return parentItem.isEnabled();
		// A root menu counts as disabled while its shell is disabled, e.g. under a modal dialog.
		return parent.getShell().isEnabled();
	}

	// ============================================================
	// separate root-menu and cascading menu
	// ============================================================

	public void setVisible(boolean visible)
	{
		// Showing or hiding a disposed menu raises SWT's widget-disposed error.
		if (disposed)
			SWT.error(SWT.ERROR_WIDGET_DISPOSED);

		if (visible)
		{
			if (this.visible)
				return;
			// The listener runs before the empty check, so it can fill a menu that starts out
			// empty.
			if (menuListener != null)
				menuListener.run();
			if (items.isEmpty())
				return;
			if (omitDisabledItems && !hasEnabledItems())
				return;

			// The native menu is rebuilt on every show, so item changes made since the last show
			// are picked up.
			disposeNativeMenus();
			Menu swtMenu = menu = new Menu(parent);
			swtMenu.addListener(SWT.Dispose, this::onMenuDisposed);
			if (!enabled)
			{
				swtMenu.setEnabled(false);
			}

			boolean lastSeparator = true;
			// lastSeparator starts true so that a leading separator is not created.
			for (int i = 0, n = items.size(); i < n; i++)
			{
				IzMenuItem item = items.get(i);

				// do not add a trailing separator after a separator
				if (lastSeparator && i == n - 1 && item.isSeparator())
					continue;

				lastSeparator = item.createSwtItem(swtMenu, omitDisabledItems, lastSeparator);
			}

			// if we omitted disabled items, the menu may be empty after removing separators
			if (removeEdgeSeparators(swtMenu))
			{
				swtMenu.dispose();
				return;
			}

			if (pendingLocation)
			{
				swtMenu.setLocation(locationX, locationY);
				pendingLocation = false;
			}
			this.visible = true;

			swtMenu.setVisible(true);

			Display display = swtMenu.getDisplay();
			// Blocks in a local event loop until the popup closes, so the caller resumes only
			// afterwards.
			while (!swtMenu.isDisposed() && swtMenu.isVisible())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}

			// the menu was closed
			this.visible = false;

			if (!swtMenu.isDisposed())
			{
				// Disposed later, because a menu item's selection is delivered after the menu has
				// closed.
				display.asyncExec(() ->
				{
					if (!swtMenu.isDisposed())
					{
						swtMenu.dispose();
					}
				});
			}
		}
		else if (this.visible)
		{
			this.visible = false;
			Menu menuPopup = this.menu;
			if (menuPopup != null && !menuPopup.isDisposed())
				menuPopup.dispose();
		}

	}

	/** Return true if the popup is currently showing. */
	public boolean isVisible()
	{
		return visible;
	}

	void buildCascadeMenu(MenuItem swtItem, boolean omitDisabled)
	{
		cascadeMenu = new Menu(swtItem);
		swtItem.setMenu(cascadeMenu);
		if (!enabled)
			cascadeMenu.setEnabled(false);

		// fill this menu
		boolean lastSeparator = true;
		for (int i = 0, n = items.size(); i < n; i++)
		{
			IzMenuItem item = items.get(i);

			// do not add a trailing separator after a separator
			if (lastSeparator && i == n - 1 && item.isSeparator())
				continue;

			lastSeparator = item.createSwtItem(cascadeMenu, omitDisabled, lastSeparator);
		}
		// if we omitted disabled items, the menu may be empty after removing separators
		if (removeEdgeSeparators(cascadeMenu))
		{
			// An empty sub-menu is hidden when omitDisabled is set, otherwise its parent item is
			// shown disabled.
			if (omitDisabled)
				swtItem.dispose();
			else
				swtItem.setEnabled(false);
		}
	}

	/** Remove successive, leading and trailing separators; return true if the menu is empty. */
	private static boolean removeEdgeSeparators(Menu menu)
	{
		// remove successive separators
		boolean lastSeparator = false;
		MenuItem[] menuItems = menu.getItems();
		for (MenuItem menuItem : menuItems)
		{
			if ((menuItem.getStyle() & SWT.SEPARATOR) == 0)
			{
				lastSeparator = false;
			}
			else if (!lastSeparator)
			{
				lastSeparator = true;
			}
			else
			{
				menuItem.dispose();
				// Marks the array as stale, so it is read again before the edge checks below.
				menuItems = null;
			}
		}
		int count = menu.getItemCount();
		// if menu is empty, notify our parent to disable.
		if (count == 0)
			return true;

		if (menuItems == null)
			menuItems = menu.getItems();
		int last = count - 1;
		// remove trailing separator
		if (last > 0 && (menuItems[last].getStyle() & SWT.SEPARATOR) != 0)
			menuItems[last].dispose();

		// remove first menu-entry if it is separator
		if ((menuItems[0].getStyle() & SWT.SEPARATOR) != 0)
			menuItems[0].dispose();
		return menu.getItemCount() == 0;
	}

	// ============================================================
	// Enabling and disabling
	// ============================================================

	/** A disabled state of a parent item can affect this item */
	void updateEnabled()
	{
		if (parentItem != null)
			parentItem.notifyParent();
		else
			applyEnabled(true);
	}

	void applyEnabled(boolean isEnabled)
	{
		// A menu disabled by its own setEnabled(false) stays disabled whatever its parent passes
		// down.
		isEnabled = isEnabled & this.enabled;
		if (menu != null)
			menu.setEnabled(isEnabled);
		if (cascadeMenu != null)
			cascadeMenu.setEnabled(isEnabled);
		for (IzMenuItem item : items)
			item.applyEnabled(isEnabled);
	}

	// ============================================================
	// native menu handling
	// ============================================================

	void disposeNativeMenus()
	{
		if (menu != null)
		{
			if (!menu.isDisposed())
			{
				menu.dispose();
			}
			menu = null;
		}
		if (cascadeMenu != null)
		{
			if (!cascadeMenu.isDisposed())
			{
				cascadeMenu.dispose();
			}
			cascadeMenu = null;
		}
		for (IzMenuItem item : items)
			item.disposeWidgets();
	}

	public IzMenu omitDisabled()
	{
		omitDisabledItems = true;
		return this;
	}

	public boolean hasEnabledItems()
	{
		for (IzMenuItem item : items)
			if (item.hasEnabledContent())
				return true;
		return false;
	}

	public IzMenu addMenuListener(Runnable m_menuListener)
	{
		if (this.menuListener != null)
			throw new InternalError("Only one menu listener for now!");
		this.menuListener = m_menuListener;
		return this;
	}

	// ============================================================
	// creation of items
	// ============================================================

	public IzMenu addSeparator()
	{
		// The item registers itself with this menu when it is constructed.
		new IzMenuItem(this, SWT.SEPARATOR);
		return this;
	}

	public IzMenu add(IAction action)
	{
		new IzMenuItem(this, action);
		return this;
	}

	public IzMenu add(String caption, Listener listener)
	{
		return add(SWT.PUSH, caption, null, listener);
	}

	public IzMenu add(String caption, Image icon, Listener listener)
	{
		return add(SWT.PUSH, caption, icon, listener);
	}

	public IzMenu add(int type, String caption, Listener listener)
	{
		new IzMenuItem(this, type, caption, null, listener);
		return this;
	}

	public IzMenu add(int type, String caption, Image icon, Listener listener)
	{
		new IzMenuItem(this, type, caption, icon, listener);
		return this;
	}

	public IzMenu add(IzSubMenu submenu)
	{
		new IzMenuItem(this, submenu);
		return this;
	}

	/**
	 * Add an array of {@link IAction}s or {@link IzSubMenu}s to this menu.<br>
	 * A {@code null}-entry will translate to a {@link SWT#SEPARATOR}.<br>
	 * An {@link Object}-Array (nested) will be added like simple elements.
	 * {@link IzSubMenu}s can be nested arbitrarily.
	 *
	 * @throws IllegalArgumentException if any of the elements is not {@code <IAction>},{@code <IzSubMenu>}, a nested {@code <Object[]>} or {@code null}.
	 */
	public IzMenu addItems(Object... items)
	{
		for (Object item : items)
		{
			if (item == null)
			{
				addSeparator();
				continue;
			}

			if (item instanceof IAction)
				add((IAction)item);
			else if (item instanceof IzSubMenu)
				add((IzSubMenu)item);
			else if (item instanceof Object[])
				addItems((Object[])item);
			else
				throw new IllegalArgumentException("Item not null, instanceof IAction or instanceof IzSubMenu: " + item.getClass().getName());
		}
		return this;
	}
}
