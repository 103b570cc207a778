package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.swt.IzMenu;

import org.eclipse.jface.viewers.Viewer;

/**
 * Specialisation of the form-control contributor for JFace viewers.
 */
public interface IContextMenuContributor extends IContextMenuContributorFormControl<Viewer>
{
	/**
	 * Adds menu items before the existing items.
	 * 
	 * @param control
	 * @param menu
	 * @param prop
	 */
	@Override
	void prependMenuItems(Viewer control, IzMenu menu, DesignerProp prop);

	/**
	 * Adds menu items after the existing items.
	 * 
	 * @param control
	 * @param menu
	 * @param prop
	 */
	@Override
	void appendMenuItems(Viewer control, IzMenu menu, DesignerProp prop);

	/**
	 * Decides whether expand-all and collapse-all items are added for this viewer and property.
	 */
	boolean doAddExpandCollapseAll(Viewer control, IzMenu menu, DesignerProp
	    prop);

	@Override
	DesignerProp getTarget();
}
