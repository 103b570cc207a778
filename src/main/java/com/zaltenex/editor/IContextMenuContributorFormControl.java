package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.swt.IzMenu;

/**
 * Lets a component add context menu items around the existing ones for a designer property target.
 */
public interface IContextMenuContributorFormControl<COMPONENT>
{
	/**
	 * Everything prepended will be put before the existing items
	 * 
	 * @param control
	 * @param menu
	 * @param prop
	 */
	void prependMenuItems(COMPONENT control, IzMenu menu, DesignerProp prop);

	/**
	 * Everything appended will be put after all existing items
	 * 
	 * @param control
	 * @param menu
	 * @param prop
	 */
	void appendMenuItems(COMPONENT control, IzMenu menu, DesignerProp prop);

	DesignerProp getTarget();
}
