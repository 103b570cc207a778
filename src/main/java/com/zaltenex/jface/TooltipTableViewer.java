/*
 * This table viewer makes getViewerRow and getViewerRowFromItem public, so tool-tip support can
 * find the row under a point or for an item. It adds no other behavior.
 */
package com.zaltenex.jface;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/**
 * A tableviewer that uses tooltips and a viewer row
 */
public class TooltipTableViewer
    extends TableViewer implements IViewerToolTip
{
    /**
     * @see org.eclipse.jface.viewers.TableViewer#TableViewer(org.eclipse.swt.widgets.Composite, int)
     */
    public TooltipTableViewer(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    public ViewerRow getViewerRow(Point point) {
        // Makes the protected base method public for IViewerToolTip and returns the base result.
        return super.getViewerRow(point);
    }

    @Override
    public ViewerRow getViewerRowFromItem(Widget widget) {
        return super.getViewerRowFromItem(widget);
    }

}
