/*
 * Shows custom tooltips in column viewers, only while Shift is held. shouldCreateToolTip first
 * defers to the standard JFace check. Otherwise, when the viewer implements IViewerToolTip, it
 * finds the row and cell under the pointer, asks the element whether it has a tooltip, applies
 * that element's delays and shift, and stores the cell under a data key.
 * createViewerToolTipContentArea reads that cell back, or finds it again from the event, and
 * builds the content the same way. The element is handled as a GProp (through DesignerProp
 * statics), an INavigatorTooltip, or a DesignerProp adapter, with the default content as fallback.
 */
package com.zaltenex.jface;

import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class ViewerToolTipSupport {

	public static final void enableFor(FilteredCommonViewer viewer) {
		// The instance need not be kept, because the JFace tooltip constructor attaches it to the
		// viewer's control.
		new ColumnToolTipSupport(viewer);
	}

	public static final void enableFor(ColumnViewer viewer) {
		new ColumnToolTipSupport(viewer);
	}

	private static class ColumnToolTipSupport extends ColumnViewerToolTipSupport {

		private final IViewerToolTip viewerTip;

		private ColumnToolTipSupport(ColumnViewer viewer) {
			// NO_RECREATE keeps the open tooltip while the pointer stays in the same area, and
			// false means the tooltip activates automatically.
			super(viewer, ToolTip.NO_RECREATE, false);
			// Stays null when the viewer does not implement IViewerToolTip, and then only the
			// standard JFace check can produce a tooltip.
			this.viewerTip = viewer instanceof IViewerToolTip ? (IViewerToolTip) viewer : null;
		}

		@Override
		protected boolean shouldCreateToolTip(Event event) {
			// tooltips are only shown while the shift key is held down
			if ((event.stateMask & SWT.SHIFT) != SWT.SHIFT) {
				return false;
			}
			// When this default check succeeds, the element-specific delays and shift below are
			// not applied.
			if (super.shouldCreateToolTip(event)) {
				return true;
			}
			// The cast assumes any IViewerToolTip implementer is also a Viewer.
			if (viewerTip != null && !((Viewer) viewerTip).getControl().isDisposed()) {
				Point p = new Point(event.x, event.y);
				ViewerRow row = viewerTip.getViewerRow(p);
				if (row == null) {
					return false;
				}
				Object element = row.getItem().getData();
				ViewerCell cell = row.getCell(p);
				if (cell == null) {
					return false;
				}
				Point shift = null;
				if (element instanceof GProp) {
					GProp<?> prop = (GProp<?>) element;
					if (!DesignerProp.hasCNToolTip(prop, cell)) {
						return false;
					}
					setPopupDelay(DesignerProp.getCNToolTipDisplayDelayTime(prop, cell));
					setHideDelay(DesignerProp.getCNToolTipTimeDisplayed(prop, cell));
					shift = DesignerProp.getCNToolTipShift(prop, cell);
				} else if (element instanceof INavigatorTooltip) {
					INavigatorTooltip onp = (INavigatorTooltip) element;
					if (!onp.hasCNToolTip(cell)) {
						return false;
					}
				} else {
					DesignerProp onp = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
					if (onp != null && onp.hasCNToolTip(cell)) {
						setPopupDelay(onp.getCNToolTipDisplayDelayTime(cell));
						setHideDelay(onp.getCNToolTipTimeDisplayed(cell));
						shift = onp.getCNToolTipShift(cell);
					} else {
						return false;
					}
				}
				try {
					// The native tooltip text is cleared so it does not appear alongside the
					// custom popup.
					cell.getControl().setToolTipText("");
				} catch (Exception ex) {
					// ignore
				}
				// The default offset is 10 pixels right and 0 down. The INavigatorTooltip branch
				// always ends up with it, since it never sets a shift.
				setShift(shift != null ? shift : new Point(10, 0));
				// createViewerToolTipContentArea reads this key back when JFace passes it no cell.
				setData("org.eclipse.jface_VIEWER_CELL_KEY", cell);
				return true;
			}

			return false;
		}

		@Override
		protected Composite createViewerToolTipContentArea(Event event, ViewerCell cell, Composite parent) {
			try {
				if (parent == null || parent.isDisposed()) {
					return null;
				}
				if (cell == null) {
					cell = (ViewerCell) getData("org.eclipse.jface_VIEWER_CELL_KEY");
				}
				if (cell == null) {
					if (viewerTip == null) {
						return null;
					}
					Point p = new Point(event.x, event.y);
					ViewerRow row = viewerTip.getViewerRow(p);
					if (row != null) {
						Control control = row.getControl();
						if (control != null && !control.isDisposed()) {
							cell = row.getCell(p);
							if (cell == null) {
								return null;
							}
						} else {
							return null;
						}
					} else {
						return null;
					}
				}
				final Control control = cell.getControl();
				if (control == null || control.isDisposed()) {
					return null;
				}
				try {
					control.setToolTipText("");
				} catch (Exception ex) {
					// ignore
				}

				// The parent is checked again because setting the tooltip text may let events run
				// before this point.
				if (parent.isDisposed()) {
					return null;
				}

				Object element = cell.getElement();

				Composite comp = null;
				if (element instanceof GProp) {
					GProp<?> prop = (GProp<?>) element;
					comp = DesignerProp.createCNToolTip(prop, event, cell, parent);
				} else if (element instanceof INavigatorTooltip) {
					INavigatorTooltip onp = (INavigatorTooltip) element;
					comp = onp.createCNToolTip(event, cell, parent);
				} else {
					DesignerProp onp = Platform.getAdapterManager().getAdapter(element, DesignerProp.class);
					if (onp != null) {
						comp = onp.createCNToolTip(event, cell, parent);
					}
				}

				if (comp == null) {
					// This is reached when none of the three element kinds produced content, for
					// example when an adapted DesignerProp is missing.
					return super.createViewerToolTipContentArea(event, cell, parent);
				}

				return comp;
			} catch (Throwable e) {
				// Any failure is logged and null is returned, so a broken tooltip never propagates
				// into SWT event handling.
				ILog.SEVERE(this.getClass(), "Failed tooltip creation", e);
			}
			return null;
		}

	}

}
