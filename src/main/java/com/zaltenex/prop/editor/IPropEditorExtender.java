package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.GProp;
import com.galvedor.swt.IzMenu;

import org.eclipse.swt.widgets.Shell;

/**
 * Create an extension for a property editor based on the content of the editor
 * @param <EDITOR>
 * @param <PROP>
 * @param <VALUE>
 */
public interface IPropEditorExtender<EDITOR extends BaseEditor<PROP, VALUE>, PROP extends GProp<VALUE>, VALUE> {

	/**
	 * Initializes the extender for the given editor and menu.
	 * @param editor
	 * @param menu
	 */
	void initialize(EDITOR editor, IzMenu menu);

	/**
	 * Updates the states of the extender's menu items.
	 */
	void updateMenuItemStates();

	/**
	 * Find out if an undefined operation is permitted for the current selection
	 * @param shell
	 * @return true if the operation is permitted
	 */
	boolean isUndefinedOperationAllowed(Shell shell);

	/**
	 * Find out if a replace operation is permitted for the specified value
	 * @param shell
	 * @param prop
	 * @param value - the replacement value
	 * @return true if replacement is permitted
	 */
	boolean isReplaceOperationAllowed(Shell shell, PROP prop, VALUE value);

	/**
	 * Add more information for the tooltip over the property type label
	 * @param tooltip
	 * @param props the given properties
	 */
	void updateTooltip(IzToolTip tooltip, PROP[] props);

	/**
	 * Extend property name, e.g. by adding a suffix
	 * @param props
	 * @return label (can be null if extender does not change label)
	 */
	String getLabelText(PROP[] props);
}
