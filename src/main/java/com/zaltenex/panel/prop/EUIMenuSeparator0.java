package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.IUIPanelOwner;
import com.galvedor.prop.ui.UIContextMenu;

/**
 * Define property editor properties for menu separator.
 */
public class EUIMenuSeparator0 implements IPropCnrEditorProperties {

	/**
	 * Outside a context menu only the common "$" entry is shown.
	 */
	static final Object[] defaultProps = {
			"$",
	};

	/**
	 * Only in a context menu can a separator set swipe lead, background, width and CSS class.
	 */
	final private static Object[] contextMenuProps = {
		"$",
		"lead=swipeLead",
		"bg=cmBgColor",
		"cx=cmCX",
		Atom.CSS_CLASSNAME,
	};

	private final static PropCnrEditorProperties defaultEditProperties = new PropCnrEditorProperties(Activator.setupPanel, defaultProps);
	private final static PropCnrEditorProperties contextMenuEditProperties = new PropCnrEditorProperties(Activator.setupPanel, contextMenuProps);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
		// Same upward walk as for menu items: it stops at a context menu, a panel owner, a prop
		// file or a prop folder.
		boolean context = false;

		// walk up the parents to find out whether the separator is in a context menu
		PropCnr parent = cnr.getParent();
		while (parent != null) {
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
