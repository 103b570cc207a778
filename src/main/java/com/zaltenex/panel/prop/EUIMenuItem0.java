/*
 * Chooses the property-editor layout for a menu item by walking up its ancestors. A context-menu
 * ancestor selects the list that adds the swipe properties "lead", "default", "bg" and "fg" and
 * leaves out Atom.CSS_CLASSNAME. Both PropCnrEditorProperties objects are built once, when the
 * class loads, and are shared by every item.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.AbstractUIAction;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

/**
 * Define property editor properties for menu item.
 */
public class EUIMenuItem0 implements IPropCnrEditorProperties {

	/**
	 * Also returned by EUIMenuItem.getTransferProps.
	 */
	static final Object[] defaultProps = {
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			"$text=$ksText",
			"$icon=menuImage",
			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,
			Atom.ACTION,
			AbstractUIAction.VS_FOCUS_ATOM,
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUIAction",
			"$OnUITextChange",
			Atom.ENABLED,
			Atom.VISIBLE,
			"$selected=menuItemSelected",
			Atom.CSS_CLASSNAME,
			"animation=actionAnimation",
			"lockUI",
			"waitMsg",
			Atom.DELAY,
			Atom.DELAY,
	};

	/**
	 * Its swipe entries are the properties that EUIMenuItem.verify warns about outside context
	 * menus.
	 */
	final private static Object[] contextMenuProps = {
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		"$text=$ksText",
		"$icon=menuImage",
		Atom.TITLE,
		Atom.TOOLTIP,
		Atom.MESSAGE,
		"lead=swipeLead",
		"default=swipeDefault",
		"bg=cmBgColor",
		"fg=cmFgColor",
		Atom.ACTION,
		AbstractUIAction.VS_FOCUS_ATOM,
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIAction",
		"$OnUITextChange",
		Atom.ENABLED,
		Atom.VISIBLE,
		"$selected=menuItemSelected",
		"animation=actionAnimation",
		"lockUI",
		"waitMsg",
		Atom.DELAY,
		Atom.DELAY,
	};

	/**
	 * Both layouts are built from Activator.setupPanel when the class is initialised.
	 */
	private final static PropCnrEditorProperties defaultEditProperties = new PropCnrEditorProperties(Activator.setupPanel, defaultProps);
	private final static PropCnrEditorProperties contextMenuEditProperties = new PropCnrEditorProperties(Activator.setupPanel, contextMenuProps);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		boolean context = false;

		// walk up the parents to find out whether the item is in a context menu
		PropCnr parent = cnr.getParent();
		// The walk stops at the first UIContextMenu (context layout), IUIPanelOwner, prop file or
		// folder (default layout), or at the root, where the parent is null. Example: item, then
		// UIComps, then UIContextMenu: UIComps matches no test, and the next step finds the
		// context menu.
		while (parent != null) {
			// Tested before IUIPanelOwner, so an ancestor that is both counts as a context menu.
			if (parent instanceof UIContextMenu) {
				context = true;
				break;
			}

			if (parent instanceof IUIPanelOwner)
				break; //in panel => no context menu

			if (parent.isPropFile() || parent.isPropFolder())
				break; //definitely not in context menu

			parent = parent.getParent();
		}

		return context ? contextMenuEditProperties : defaultEditProperties;
	}

}
