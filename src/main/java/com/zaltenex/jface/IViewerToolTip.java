package com.zaltenex.jface;

import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.graphics.Point;

/**
 * We need to expose the getViewerRow method
 */
public interface IViewerToolTip {

    /**
     * Gives tooltip support the viewer row under a point, which the viewers otherwise keep
     * protected.
     */
    public ViewerRow getViewerRow(Point point);
}
