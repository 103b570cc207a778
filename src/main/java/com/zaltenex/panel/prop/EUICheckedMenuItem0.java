/*
 * Picks one of two property entry layouts for a checked menu item: the general one, or a context
 * menu one that adds lead, default, bg and fg entries and drops the CSS class entry.
 * getEditProperties climbs the container's parents to decide, and both layouts are wrapped once in
 * static PropCnrEditorProperties.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

/**
 * Prop tree container <code>EUICheckedMenuItem0</code> describes tree layout of the <code>EUICheckedMenuItem</code> Edit Properties.
 */
public class EUICheckedMenuItem0 implements IPropCnrEditorProperties {
	
	/**
	 * Package-private so EUICheckedMenuItem can return it as transfer props; it must be declared
	 * before editProperties, which reads it.
	 */
	static final Object[] editorPropNames = new Object[] {
			
			// Standard start
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			
			"$text=$ksText",
			"$icon=menuImage",

			Atom.TITLE,
			Atom.TOOLTIP,
			Atom.MESSAGE,
			
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUISelection",
			"$OnUITextChange",

			Atom.VSFIELD,
			"checkedValue",
			"uncheckedValue",
			"checkNoMatch",
			
			Atom.ENABLED,
			Atom.VISIBLE,
			"checked",
			Atom.CSS_CLASSNAME,
	};

	/**
	 * Its extra lead, default, bg and fg entries are the props that EUICheckedMenuItem.verify
	 * warns about outside context menus.
	 */
	private static final Object[] contextMenuPropNames = new Object[] {
			
			// Standard start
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
			
			// Styles
			"bg=cmBgColor",
			"fg=cmFgColor",
			
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUISelection",
			"$OnUITextChange",

			Atom.VSFIELD,
			"checkedValue",
			"uncheckedValue",
			"checkNoMatch",
			
			Atom.ENABLED,
			Atom.VISIBLE,
			"checked",
	};
	
	private static final PropCnrEditorProperties editProperties =
		new PropCnrEditorProperties(Activator.setupPanel, editorPropNames);
	
	private static final PropCnrEditorProperties contextMenuEditProperties =
		new PropCnrEditorProperties(Activator.setupPanel, contextMenuPropNames);
	
	public EUICheckedMenuItem0() {
	}

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		// Use the context menu layout when the item is placed within a context menu
		PropCnr parent = cnr.getParent();
		boolean isContextMenu = false;
		// The climb stops at the first UIContextMenu, panel owner, prop file or prop folder, or at
		// the root; isContextMenu is recomputed at each step, so it ends true only when the stop
		// was a UIContextMenu.
		while (parent != null) {
			isContextMenu = (parent instanceof UIContextMenu);
			if (isContextMenu) {
				break;
				
			} else if ((Object) parent instanceof IUIPanelOwner) {
				break;
			} else if (parent.isPropFile()) {
				break;
			} else if (parent.isPropFolder()) {
				break;
			}
			
			parent = parent.getParent();
		}

		// Example: if an IUIPanelOwner is reached before any UIContextMenu, the general layout is
		// returned.
		return (isContextMenu) ? contextMenuEditProperties : editProperties;
	}

}
