package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.GProp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The panel used in image group editor.
 *
 */
class ImageGroupPanel extends Composite {

    final Composite imageContainer;

    private final GridLayout containerLayout;
    private final ImageDefinitionEditor parent;


    /**
     * Constructor
     *
     * @param p The editor
     * @param c The composite on which to create the panel
     * @param name The label of the panel
     * @param prop The prop
     * @param contextMenu The pop-up menu to use
     */
    ImageGroupPanel(ImageDefinitionEditor p, Composite c, String name, GProp<?> prop, IzMenu contextMenu) {
        super(c, SWT.NONE);
        parent = p;

        GridLayout layout = new GridLayout(1, true);
        layout.verticalSpacing = 10;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);

        int labelIndent = 0;

        if (name != null) {
            // With a header, the entry grid gets a 5 pixel top margin below it.
            labelIndent = 5;

            ClickHandler clickHandler = new ClickHandler(prop, contextMenu);

            // Group name container
            GridLayout lLayout = new GridLayout(1, false);
            lLayout.verticalSpacing = 10;
            lLayout.horizontalSpacing = 10;
            lLayout.marginHeight = 0;
            lLayout.marginWidth = 0;

            Composite labelC = new Composite(this, SWT.BORDER);
            labelC.setLayout(lLayout);
            labelC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            labelC.addMouseListener(clickHandler);
            // Group name
            IZ_Label label = new IZ_Label(labelC, 0);
            // Ampersands are doubled so they show literally instead of marking a mnemonic.
            label.setText("   " + name.toUpperCase().replace("&", "&&") + "   ");
            // Set label size according to font size
            int itemSize = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
            GridData gdata = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            // Header height is one and a half label lines with half a line of top indent, so it
            // scales with the font.
            gdata.verticalIndent = itemSize / 2;
            gdata.heightHint = itemSize * 3 / 2;
            label.setLayoutData(gdata);
            label.addMouseListener(clickHandler);

            ApplicationUI ui = ApplicationUI.getInstance();
            label.setForeground(ui.foreground);
            label.setBackground(ui.background);
            labelC.setBackground(ui.background);
        }

        // Create the container control
        containerLayout = new GridLayout(1, true);
        containerLayout.marginTop = labelIndent;
        containerLayout.horizontalSpacing = containerLayout.verticalSpacing = 16;
        containerLayout.marginWidth = containerLayout.marginHeight = 0;

        imageContainer = new Composite(this, SWT.NONE);
        imageContainer.setLayout(containerLayout);
        imageContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }


    /**
     * Re-layout the columns according to the allocated size.
     *
     * @param clientWidth The total width of the client
     */
    void relayoutColumns(int clientWidth) {
        // Set the width of columns
        Control[] children = imageContainer.getChildren();
        int childCount = children.length;

        // Get the longest entry width
        int maxWidth = 0;
        for (Control child : children) {
            maxWidth = Math.max(maxWidth, child.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        }

        int columns;
        // Only use several columns when at least 2 fit
        if (childCount == 0 || clientWidth < 2 * maxWidth + 32
                + 16) {
            // Restore the default columns width
            columns = 1;
        }
        else {
            // Re-layout the column sizes
            columns = Math.max(1, Math.min(childCount, 1 + (clientWidth - maxWidth - 32) / (maxWidth + 16)));
        }

        // Lays out only when the column count changes, so repeated resize calls stay cheap.
        if (containerLayout.numColumns != columns) {
            containerLayout.numColumns = columns;
            imageContainer.layout(true);
        }
    }


    /**
     * Adds one bordered entry to the grid: the reference name, then the asset image when there is
     * one, then the style text when there is one. Each part opens the prop on left click and shows
     * the menu on right click.
     */
    void addImageEntry(GProp<?> prop, ImageDefinitionEditor.ReferenceGroup group, int scaling, ILayoutListener listener, IzMenu contextMenu) {
        // Listener to open the panel entry on click
        ClickHandler clickHandler = new ClickHandler(prop, contextMenu);

        // Entry container
        GridLayout srcLayout = new GridLayout(1, true);
        srcLayout.verticalSpacing = 0;
        srcLayout.marginWidth = 5;
        srcLayout.marginHeight = 0;

        Composite src = new Composite(imageContainer, SWT.BORDER);
        src.setLayout(srcLayout);
        // No grab, so each entry keeps its computed size and the columns follow the widest child.
        src.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        src.addMouseListener(clickHandler);

        // Source name
        GridData reflabelData = new GridData(SWT.FILL, SWT.FILL, true, false);
        reflabelData.verticalIndent = 5;

        Label reflabel = new Label(src, SWT.CENTER);
        reflabel.setText(group.reference.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
        reflabel.setLayoutData(reflabelData);
        reflabel.addMouseListener(clickHandler);

        // Source from file
        if (group.assetRef != null) {
            GridData assetLabelData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            assetLabelData.verticalIndent = 5;

            // Asset container
            SingleImageControl label = new SingleImageControl(src, SWT.NONE, scaling,
                    group.assetRef, listener);
            label.setLayoutData(assetLabelData);
            label.addMouseListener(clickHandler);
        }

        // Style text
        String styleText = group.styleText();
        if (styleText != null) {
            GridData labelData = new GridData(SWT.FILL, SWT.FILL, true, false);
            labelData.verticalIndent = 5;

            Label label = new Label(src, SWT.CENTER);
            label.setText(styleText.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
            label.setLayoutData(labelData);
            label.addMouseListener(clickHandler);
        }
    }


    /**
     * Apply the size from control into layout data for its container.
     *
     * @param control The control to resize
     */
    void applySizeLayout(ImagesControl<?> control) {
        // Force it to recompute the size
        Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // Apply the maximum size required by image canvas
        GridData cdata = new GridData(SWT.LEFT, SWT.TOP, false, false);
        cdata.widthHint = size.x;
        cdata.heightHint = size.y;
        control.setLayoutData(cdata);
    }


    /**
     * Opens the prop on a left click and shows the context menu on a right click. A null menu
     * turns off the right-click action.
     */
    private class ClickHandler extends MouseAdapter {
        private final GProp<?> prop;
        private final IzMenu popupMenu;

        private ClickHandler(GProp<?> prop, IzMenu popupMenu) {
            this.prop = prop;
            this.popupMenu = popupMenu;
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            // A double click follows its mouseDown events, so open is already called from
            // mouseDown as well.
            if (e.button == 1) {
                open();
            }
        }

        @Override
        public void mouseDown(MouseEvent e) {
            switch (e.button) {
            case 1: // Open
                open();
                break;

            case 3: // Contextual menu
                if (popupMenu != null) {
                    SWTHelper.showPopupMenu(popupMenu, (Control)e.widget, e.x, e.y);
                }
                break;
            }
        }

        private void open() {
            // Double or single-click, open file
            parent.doOpen(new GProp<?>[] { prop });
        }
    }

}
