/*
 * A fixed 23x20 label that acts as a flat toolbar button, painting a hover or pressed background
 * image with a 16x16 icon centered on top. ButtonEventHandler tracks hover and press from mouse
 * events and calls updateImage, which picks the background and the icon for the disabled,
 * highlighted or normal state and repaints at once. Releasing the left button after a single click
 * inside the button calls listener.onSelected, and a left double-click runs the double-click
 * action. When no disabled icon is supplied, one is derived from the main image and cached until
 * that image changes or the widget is disposed. Selection keeps the pressed background shown.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.galvedor.swt.widget.IZ_CLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class FlatToolbarButton extends IZ_CLabel {

    /**
     * Set only by enter and exit; the handler's own hovered also checks that the pointer lies
     * inside the client area, and both must be true to highlight.
     */
    private boolean hovered, pressed;
    private Image image, hoverImage, disabledImage, cachedDisabledImage, displayedImage, hoverButtonImage, downButtonImage;
    private boolean selection;
    private IFlatToolbarButton listener;
    private IFlatToolbarButtonIntegration integration;
    private Runnable doubleClickAction;
    private final ButtonEventHandler buttonHandler = new ButtonEventHandler();

    /**
     * The disabled icon is looked up under the same workbench name with "_DISABLED" appended.
     */
    public FlatToolbarButton(Composite parent, String workbenchImage, IFlatToolbarButton listener) {
        this(parent, ApplicationUI.getInstance().getWorkBenchImage(workbenchImage), null, ApplicationUI.getInstance()
                .getWorkBenchImage(workbenchImage + "_DISABLED"), listener);
    }

    public FlatToolbarButton(Composite parent, Image image, IFlatToolbarButton listener) {
        this(parent, image, null, null, listener);
    }

    public FlatToolbarButton(Composite parent, Image image, Image disabledImage, IFlatToolbarButton listener) {
        this(parent, image, null, disabledImage, listener);
    }

    public FlatToolbarButton(Composite parent, Image image, Image hoverImage, Image disabledImage, IFlatToolbarButton listener) {
        super(parent, SWT.NONE);
        // listener must also be non-null, since getIntegration is called on it straight away.
        if (image == null)
            throw new NullPointerException("image = null");
        this.listener = listener;
        integration = listener.getIntegration(this);

        addDisposeListener(e -> disposeCachedImage());

        ApplicationUI application = ApplicationUI.getInstance();
        hoverButtonImage = application.imageHoverButton;
        downButtonImage = application.imageDownButton;
        setBackground(application.transparent);
        addMouseListener(buttonHandler);
        addMouseMoveListener(buttonHandler);
        addMouseTrackListener(buttonHandler);
        addPaintListener(buttonHandler);
        this.image = image;
        this.hoverImage = hoverImage;
        this.disabledImage = disabledImage;

        updateImage();

        if (integration != null)
            integration.initialize(this);
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
        updateImage();
    }

    public boolean getSelection() {
        return selection;
    }

    private void onClick(MouseEvent e) {
        // The pointer must still be inside on release, and e.count == 1 keeps the second click of
        // a double-click from selecting again.
        if (listener != null && buttonHandler.hovered && e.count == 1 && e.button == 1)
            listener.onSelected(this);
    }

    public void setDoubleClickListener(Runnable listener) {
        doubleClickAction = listener;
    }

    private void onDoubleClick(MouseEvent e) {
        if (doubleClickAction != null && buttonHandler.hovered && e.button == 1)
            doubleClickAction.run();
    }

    private Image getDisabledImage() {
        return disabledImage != null ? disabledImage : createDisabledImage();
    }

    /**
     * Only this derived image is owned and disposed here; images passed in are left alone.
     */
    private Image createDisabledImage() {
        if (cachedDisabledImage == null)
            cachedDisabledImage = new Image(getDisplay(), image, SWT.IMAGE_DISABLE);
        return cachedDisabledImage;
    }

    public void setListener(IFlatToolbarButton listener) {
        checkWidget();
        this.listener = listener;
        integration = listener.getIntegration(this);

        if (integration != null)
            integration.initialize(this);
    }

    private void updateImage() {
        boolean enabled = isEnabled();
        boolean highlight = hovered && buttonHandler.hovered && enabled;

        // Selected gives the down image; otherwise a highlighted button gives the down image while
        // pressed and enabled, else the hover image; unhighlighted and unselected gives none. E.g.
        // selection false, highlight true, pressed true gives downButtonImage.
        super.setImage(highlight || selection ? selection || pressed && enabled ? downButtonImage : hoverButtonImage : null);

        // Disabled wins over everything; a highlighted button uses hoverImage only when one was
        // given.
        displayedImage = !enabled ? getDisabledImage() : !highlight ? image : hoverImage != null ? hoverImage : image;

        // update() forces the repaint now instead of waiting for the event loop.
        redraw();
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateImage();
    }

    private void disposeCachedImage() {
        if (cachedDisabledImage != null) {
            cachedDisabledImage.dispose();
            cachedDisabledImage = null;
        }
    }

    @Override
    public void setImage(Image image) {
        checkWidget();
        // The cached disabled icon was derived from the old image, so it is discarded.
        if (this.image != image) {
            this.image = image;
            disposeCachedImage();
            updateImage();
        }
    }

    public void setDisabledImage(Image disabledImage) {
        checkWidget();
        if (disabledImage != this.disabledImage) {
            this.disabledImage = disabledImage;
            disposeCachedImage();
            updateImage();
        }
    }

    public void setHoverImage(Image hoverImage) {
        checkWidget();
        // The hover image has no derived copy, so no cache is cleared.
        if (hoverImage != this.hoverImage) {
            this.hoverImage = hoverImage;
            updateImage();
        }
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Always reports 23x20, ignoring the hints, to match the background images.
        return new Point(23, 20);
    }

    private class ButtonEventHandler implements MouseListener, MouseMoveListener, MouseTrackListener, PaintListener {
        private boolean hovered;

        private void updateHover(MouseEvent e) {
            // Hover counts only while the pointer is inside the client area, so moving off the
            // button while pressed cancels the highlight.
            boolean newHover = getClientArea().contains(e.x, e.y);

            if (newHover != hovered) {
                hovered = newHover;
                updateImage();
            }
        }

        @Override
        public void mouseDoubleClick(MouseEvent e) {
            updateHover(e);
            FlatToolbarButton.this.onDoubleClick(e);
        }

        @Override
        public void mouseDown(MouseEvent e) {
            updateHover(e);
            if (e.button == 1) {
                pressed = true;
                updateImage();
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            updateHover(e);
            if (e.button == 1) {
                pressed = false;
                updateImage();
                FlatToolbarButton.this.onClick(e);
            }
        }

        @Override
        public void mouseHover(MouseEvent e) {
            updateHover(e);
        }

        /**
         * Entering sets both flags without a coordinate check; later moves refine the handler's
         * flag.
         */
        @Override
        public void mouseEnter(MouseEvent e) {
            FlatToolbarButton.this.hovered = true;
            hovered = true;
            updateImage();
        }

        @Override
        public void mouseExit(MouseEvent e) {
            FlatToolbarButton.this.hovered = false;
            hovered = false;
            updateImage();
        }

        @Override
        public void mouseMove(MouseEvent e) {
            updateHover(e);
        }

        @Override
        public void paintControl(PaintEvent e) {
            Point size = getSize();
            boolean enabled = isEnabled();

            // Offsets center the 23x20 background and the 16x16 icon, e.g. a 23x20 button puts the
            // icon at (3, 2).
            if (hovered && FlatToolbarButton.this.hovered && enabled || selection)
                e.gc.drawImage(selection || pressed && enabled ? downButtonImage : hoverButtonImage, (size.x - 23) / 2, (size.y - 20) / 2);
            if (displayedImage != null)
                e.gc.drawImage(displayedImage, (size.x - 16) / 2, (size.y - 16) / 2);
        }
    }
}
