package com.zaltenex.editor;

import com.zaltenex.dnd.DndHelper;
import com.zaltenex.jface.IViewerToolTip;
import com.zaltenex.navigator.IProviderFlagsChangeListener;

import java.util.HashSet;

import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * A common navigator viewer with added Drag and Drop support.
 */
public class CommonViewerEx extends CommonViewer implements IViewerToolTip {
	private HashSet<IProviderFlagsChangeListener> flagsListeners = new HashSet<IProviderFlagsChangeListener>();
	private int providerFlags;

	/**
	 * Instantiates a new common viewer ex.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public CommonViewerEx(Composite parent, int style) {
		// Defaults the provider flags to 48.
		this(parent, style, 48);
	}

	/**
	 * Instantiates a new common viewer ex.
	 *
	 * @param parent the parent
	 * @param style the style
	 * @param flags the flags
	 */
	public CommonViewerEx(Composite parent, int style, int flags) {
		super("com.zaltenex.navigator", parent, style);
		this.providerFlags = flags;
		// Registers drag and drop support before content is shown.
		DndHelper.register(this);
		// Any failure from this setter is ignored and the viewer works without it.
		try {
			this.setExpandPreCheckFilters(true);
		} catch (Throwable e) {
			// ignored
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.navigator.CommonViewer#init()
	 */
	@Override
	protected void init() {
		// The content and label providers come from the navigator content service; the label
		// provider is wrapped in NavigatorDecoratingLabelProviderEx.
		this.setUseHashlookup(true);
		this.setContentProvider(getNavigatorContentService().createCommonContentProvider());
		this.setLabelProvider(new NavigatorDecoratingLabelProviderEx(getNavigatorContentService().createCommonLabelProvider()));
		initDragAndDrop();
	}

	/**
	 * Adds a listener for provider flag changes.
	 *
	 * @param listener the listener
	 */
	public void addFlagsListener(IProviderFlagsChangeListener listener) {
		flagsListeners.add(listener);
	}

	/**
	 * Removes a listener for provider flag changes.
	 *
	 * @param listener the listener
	 */
	public void removeFlagsListener(IProviderFlagsChangeListener listener) {
		flagsListeners.remove(listener);
	}

	/**
	 * Notify flags changed.
	 */
	private void notifyFlagsChanged() {
		// Listeners see the new flags before the viewer refreshes with them.
		for (IProviderFlagsChangeListener listener : flagsListeners) {
			listener.onNewFlags(providerFlags);
		}
		refresh(true);
	}

	/**
	 * Sets the provider flags, notifying listeners on change.
	 *
	 * @param newFlags the new flags
	 */
	public void setProviderFlags(int newFlags) {
		// Setting the same value again neither notifies listeners nor refreshes.
		if (newFlags != providerFlags) {
			providerFlags = newFlags;
			notifyFlagsChanged();
		}
		
	}

	/**
	 * Gets the provider flags.
	 *
	 * @return the provider flags
	 */
	public int getProviderFlags() {
		return providerFlags;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.StructuredViewer#getViewerRow(org.eclipse.swt.graphics.Point)
	 */
	@Override
	public ViewerRow getViewerRow(Point point) {
		return super.getViewerRow(point);
	}
}
