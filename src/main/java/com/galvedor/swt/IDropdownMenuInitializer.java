package com.galvedor.swt;

/**
 * Interface for a drop-down menu initializer
 */
@FunctionalInterface
public interface IDropdownMenuInitializer
{
	/**
	 * Initialize a drop-down menu, that is called if the menu is about to be shown.
	 *
	 * @param dropdownSelectionListener the DropdownSelectionListener, that represents the menu-elements.
	 */
	public void onInitialize(DropdownSelectionListener dropdownSelectionListener);
}
