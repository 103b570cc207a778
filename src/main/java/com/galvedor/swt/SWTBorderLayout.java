package com.galvedor.swt;

import java.util.Arrays;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A layout that arranges widgets along the edges of a container and in the
 * center. The widgets can be assigned to any of the five following regions:
 * north, south, east, west, center (default).
 */
public class SWTBorderLayout extends org.eclipse.swt.widgets.Layout {

    /**
     * These region indexes are used directly as array slots 0 to 4 in regions and regionSizes.
     */
    public static final int NORTH = 0;
    public static final int SOUTH = 1;
    public static final int CENTER = 2;
    public static final int EAST = 3;
    public static final int WEST = 4;

    public static class Layout {
        public final int region;
        public Layout() {
            region = CENTER;
        }

        public Layout(final int region) {
            this.region = region;
        }
    }

    /**
     * The controls arranged by region.
     */
    private final Control[] regions = new Control[5];

    /**
     * The sizes of the different regions.
     */
    private Point[] regionSizes;

    /**
     * The minimum size (well, an optimal estimate) of the container.
     */
    private int preferredWidth, preferredHeight;

    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint,
        final boolean flushCache) {
        if ((regionSizes == null) || flushCache) {
            updateRegions(composite.getChildren());
        }
        // A hint of -1 (SWT.DEFAULT) is replaced by the preferred size; any other hint is returned
        // unchanged.
        return new Point(wHint == -1 ? preferredWidth : wHint,
            hHint == -1 ? preferredHeight : hHint);
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
        if (flushCache || (regionSizes == null)) {
            updateRegions(composite.getChildren());
        }
        final Rectangle bounds = composite.getClientArea();
        if (regions[NORTH] != null) {
            // North and south span the full width; west, east and center fill the height left
            // between them.
            regions[NORTH].setBounds(bounds.x, bounds.y, bounds.width, regionSizes[NORTH].y);
        }
        if (regions[SOUTH] != null) {
            regions[SOUTH].setBounds(bounds.x, bounds.y + bounds.height - regionSizes[SOUTH].y,
                bounds.width, regionSizes[SOUTH].y);
        }
        if (regions[WEST] != null) {
            regions[WEST].setBounds(bounds.x, bounds.y + regionSizes[NORTH].y, regionSizes[WEST].x,
                bounds.height - regionSizes[NORTH].y - regionSizes[SOUTH].y);
        }
        if (regions[EAST] != null) {
            regions[EAST].setBounds(bounds.x + bounds.width - regionSizes[EAST].x,
                bounds.y + regionSizes[NORTH].y, regionSizes[EAST].x,
                bounds.height - regionSizes[NORTH].y - regionSizes[SOUTH].y);
        }
        if (regions[CENTER] != null) {
            // If the client area is smaller than the side sizes, the center's computed width or
            // height can go negative.
            regions[CENTER].setBounds(bounds.x + regionSizes[WEST].x,
                bounds.y + regionSizes[NORTH].y,
                bounds.width - regionSizes[WEST].x - regionSizes[EAST].x,
                bounds.height - regionSizes[NORTH].y - regionSizes[SOUTH].y);
        }
    }

    /**
     * Update the region arrays, e.g. after children were added or removed.
     *
     * @param children All children of the layout control.
     */
    private void updateRegions(final Control[] children) {
        Arrays.fill(regions, null);
        for (int i = 0; i < (children.length); ++i) {
            // Children without a Layout data object are not placed; a later child with the same
            // region replaces an earlier one.
            if ((children[i] != null) && (children[i].getLayoutData() instanceof Layout)) {
                final Layout cld = (Layout) children[i].getLayoutData();
                if ((cld.region >= 0) && (cld.region <= 4)) {
                    // All slots are cleared before this loop, so a removed or moved child does
                    // not keep its old slot.
                    regions[cld.region] = children[i];
                }
            }
        }
        preferredWidth = 0;
        preferredHeight = 0;
        if (regionSizes == null) {
            regionSizes = new Point[5];
        }
        for (int i = 0; i < (regions.length); ++i) {
            final Control c = regions[i];
            // Each size is a preferred size with no hints, and an empty region counts as 0 by 0.
            regionSizes[i] = (c == null) ? new Point(0, 0) : c.computeSize(-1, -1, true);
        }
        // North and south dominate in width.
        preferredWidth = Math.max(Math.max(regionSizes[NORTH].x,
            regionSizes[WEST].x + regionSizes[CENTER].x + regionSizes[EAST].x),
            regionSizes[SOUTH].x);
        // Height is the tallest of the middle row plus north and south. For example, west 40,
        // center 100, east 60, north 20 and south 30 give 150.
        preferredHeight = Math.max(Math.max(regionSizes[WEST].y, regionSizes[EAST].y),
            regionSizes[CENTER].y) + regionSizes[NORTH].y + regionSizes[SOUTH].y;
    }

}
