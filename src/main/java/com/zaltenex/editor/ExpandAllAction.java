/*
 * Toolbar action that expands every item of an optional tree viewer and then runs an optional
 * callback. It disposes itself instead of acting once its part or tree has been disposed.
 */
package com.zaltenex.editor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.jface.PartAction;
import com.galvedor.IDisposedPart;
import com.galvedor.swt.SWTHelper;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * Action that expands all items of a tree viewer and/or runs a given callback.
 */
public class ExpandAllAction extends PartAction {

    private TreeViewer treeViewer;
    private Runnable afterExpand;

    public ExpandAllAction(IDisposedPart part) {
	super(part, "Expand all", "Expands all items", ImageRegistry.getInstance().idExpandAll);
    }

    public ExpandAllAction(IDisposedPart part, TreeViewer treeViewer) {
	this(part);
	this.treeViewer = treeViewer;
    }

    public ExpandAllAction(IDisposedPart part, Runnable afterExpand) {
	this(part);
	this.afterExpand = afterExpand;
    }

    public void setTreeViewer(TreeViewer treeViewer) {
	this.treeViewer = treeViewer;
    }

    @Override
    public void run() {
	// A disposed part makes the action dispose itself and skip both the expansion and the
	// callback.
	if (part != null && part.isDisposed()) {
	    dispose();
	    return;
	}
	if (treeViewer != null) {
	    // A disposed tree also ends the action, so afterExpand does not run.
	    if (treeViewer.getTree().isDisposed()) {
		dispose();
		return;
	    }
	    SWTHelper.expandAll(treeViewer);
	}
	// Runs after any expansion, and also when no tree viewer is set.
	if (afterExpand != null) {
	    afterExpand.run();
	}
    }

}
