/*
 * Implements the context-menu contributor with no effect: nothing is prepended or appended, the
 * expand/collapse-all check always returns true, and no target prop is reported, so subclasses
 * override only what they need.
 */
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.swt.IzMenu;

import org.eclipse.jface.viewers.Viewer;

/**
 * The Class ContextMenuContributorAdapter.
 */
public class ContextMenuContributorAdapter implements IContextMenuContributor {

	@Override
	public void prependMenuItems(Viewer viewer, IzMenu contextMenu, DesignerProp targetProp) {
	}

	@Override
	public void appendMenuItems(Viewer viewer, IzMenu contextMenu, DesignerProp targetProp) {
	}

	@Override
	public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu contextMenu, DesignerProp targetProp) {
		return true;
	}

	@Override
	public DesignerProp getTarget() {
		// Subclasses that supply a target must override this; the base reports none.
		return null;
	}
}
