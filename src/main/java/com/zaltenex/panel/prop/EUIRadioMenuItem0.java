/*
 * Chooses which property list the radio menu item editor shows, based on whether the item sits
 * inside a context menu. Both lists are wrapped once in static PropCnrEditorProperties instances.
 * getEditProperties walks up the parent chain and returns the context-menu or the default
 * instance.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

public class EUIRadioMenuItem0 implements IPropCnrEditorProperties {
	
	/**
	 * Default list, also used as the transfer list by EUIRadioMenuItem.getTransferProps.
	 */
	static final Object[] defaultProps = new Object[] {
		"$",
		"%extends",	"%extendsPrivate", "%extendsFinal",
		"$text=$ksText", "$icon=menuImage", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
		"$OnUICreate", "$OnUIDestroy", "$OnUISelection",
		Atom.VSFIELD,
		"selValue", "selNoMatch",
		"rgrp",
		Atom.ENABLED, Atom.VISIBLE,
		"selected=menuItemSelected",
		Atom.CSS_CLASSNAME
	};

	/**
	 * Context-menu list: adds the lead, default, bg and fg entries that verify warns about
	 * elsewhere, and has no CSS class name entry.
	 */
	private static final Object[] contextMenuProps = new Object[] {
		"$",
		"%extends",	"%extendsPrivate", "%extendsFinal",
		"$text=$ksText", "$icon=menuImage", Atom.TITLE, Atom.TOOLTIP, Atom.MESSAGE,
		"lead=swipeLead",
		"default=swipeDefault",
		"bg=cmBgColor",
		"fg=cmFgColor",				
		"$OnUICreate", "$OnUIDestroy", "$OnUISelection",
		Atom.VSFIELD,
		"selValue", "selNoMatch",
		"rgrp",
		Atom.ENABLED, Atom.VISIBLE,
		"selected=menuItemSelected"
	};	
	
	private static final PropCnrEditorProperties defaultEditProperties = new PropCnrEditorProperties(
			Activator.setupPanel, defaultProps);
	
	private static final PropCnrEditorProperties contextMenuEditProperties = new PropCnrEditorProperties(
			Activator.setupPanel, contextMenuProps);
	
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// Stays false unless a UIContextMenu ancestor is found before the walk stops.
		boolean isContextMenu = false;
		// finds parent context menu
		PropCnr parent = propCnr.getParent();
		// Stops at the first context menu (true), or at a panel owner, prop file or prop folder
		// (false), or at the root. Example: item, then UIComps, then UIContextMenu gives the
		// context list; item, then menu, then panel owner gives the default one.
		while( parent != null ) {
			if( parent instanceof UIContextMenu ) {
				isContextMenu = true; break;
			} else if( parent instanceof IUIPanelOwner || parent.isPropFile() || parent.isPropFolder() ) {
				break;
			}
			parent = parent.getParent();
		}
		return isContextMenu 
				? contextMenuEditProperties
				: defaultEditProperties;
	}

}
