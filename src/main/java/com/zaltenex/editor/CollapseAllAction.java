package com.zaltenex.editor;

import com.zaltenex.ImageRegistry;
import com.zaltenex.jface.PartAction;
import com.galvedor.IDisposedPart;

import org.eclipse.jface.viewers.TreeViewer;

/**
 * The Class CollapseAllAction.
 *
 */
public class CollapseAllAction extends PartAction {
	private TreeViewer treeViewer;
	private Runnable callback;

	/**
	 * Instantiates a new collapse all action.
	 *
	 * @param disposedPart the disposed part
	 */
	public CollapseAllAction(IDisposedPart disposedPart) {
		super(disposedPart, "Collapse all", "Collapses all items", ImageRegistry.getInstance().idCollapseAll);
	}

	/**
	 * Instantiates a new collapse all action.
	 *
	 * @param disposedPart the disposed part
	 * @param viewer the viewer
	 */
	public CollapseAllAction(IDisposedPart disposedPart, TreeViewer viewer) {
		this(disposedPart);
		this.treeViewer = viewer;
	}

	/**
	 * Instantiates a new collapse all action.
	 *
	 * @param disposedPart the disposed part
	 * @param callback the callback
	 */
	public CollapseAllAction(IDisposedPart disposedPart, Runnable callback) {
		this(disposedPart);
		this.callback = callback;
	}
	
	/**
	 * Sets the tree viewer.
	 *
	 * @param viewer the new tree viewer
	 */
	public void setTreeViewer(TreeViewer viewer) {
		this.treeViewer = viewer;
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.jface.PartAction#run()
	 */
	@Override
	public void run() {
		// Once disposed, the action does nothing.
		if (isDisposed)
			return;
		// A disposed part or tree disposes the action instead of acting on dead widgets.
		if (part != null && part.isDisposed()) {
			dispose();
			return;
		}
		if (treeViewer != null) {
			if (treeViewer.getTree().isDisposed()) {
				dispose();
				return;
			}
			treeViewer.collapseAll();
		}
		// The callback runs even without a viewer, so callback-only instances still work.
		if (callback != null)
			callback.run();
	}
}
