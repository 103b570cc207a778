/*
 * Binds a color swatch to one SWT widget (a drop-down tool item, a table item cell, or any widget
 * with a public setImage(Image)) and lets the user change that color. Pressing the drop-down arrow
 * opens a bordered popup shell holding a ColorChooser, and its changes come back through
 * onNewColor. Pressing the item itself opens a modal dialog: the alpha-capable ColorDialog when
 * useAlpha is set, otherwise SWT's RGB dialog. onNewColor is the path for user changes: it stores
 * the value, notifies the listener and repaints the swatch. setWidget must be called once before
 * painting or opening the popup; it registers shell listeners that close the popup and a dispose
 * listener that frees the swatch image.
 */
package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.ColorChooser;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.prop.GColor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ColorSelectionWidget {
    // colors are stored as int 0xrrggbb, or 0xaarrggbb when alpha is used

    private int width, height, color;
    /**
     * When false, setColor drops the top byte and a click opens SWT's RGB dialog instead of the
     * alpha-capable one.
     */
    private final boolean useAlpha;
    /**
     * Fill drawn under the swatch only when useAlpha is set, so a translucent color blends over
     * it; -1 means use the application's widget background.
     */
    private final int backgroundColor;
    /**
     * Passed to GraphicsGC as its third argument each time a swatch image is rendered.
     */
    private final int transparentColor;
    private Shell parentShell;
    private DropDown dropDown;
    private Image swatchImage;
    /**
     * True while the popup is opening, so the parent shell losing activation to the popup does not
     * make shellHandler close it at once.
     */
    private boolean suppressDeactivate;
    private IColorSelectionWidget colorListener;
    private Widget widget;
    /**
     * margin is the padding in pixels around the swatch inside its image; column is the table
     * column that receives the image and stays 0 unless the TableItem overload of setWidget sets
     * it.
     */
    private int margin, column;
    private Object attachment;
    /**
     * Set only by the Runnable overload of setWidget; when present, paintSwatch runs it instead of
     * rendering an image.
     */
    private Runnable drawer;
    private final SelectionListener selectionHandler = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
            // SWT.ARROW marks a press on the arrow part of the DROP_DOWN tool item rather than on
            // its body.
            if (event.detail == SWT.ARROW)
                showDropDown();
            else {
                // Any open popup is closed before the modal dialog takes over.
                hideDropDown();
                int newColor;
                int c = color;
                if (useAlpha) {
                    GColor selectedColor = new ColorDialog(parentShell, c, useAlpha).open();
                    if (selectedColor == null)
                        return;

                    newColor = selectedColor.getColor();
                } else {
                    org.eclipse.swt.widgets.ColorDialog dialog = new org.eclipse.swt.widgets.ColorDialog(parentShell, 0);
                    // Unpacks 0xrrggbb, e.g. 0x3366cc gives red 0x33, green 0x66, blue 0xcc.
                    dialog.setRGB(new RGB((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff));
                    RGB rgb = dialog.open();
                    // A null result means the dialog was cancelled, so the color stays unchanged.
                    if (rgb == null)
                        return;
                    newColor = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
                }

                onNewColor(newColor);
            }
        }
    };
    private final ShellListener shellHandler = new ShellListener() {
        @Override
        public void shellActivated(ShellEvent e) {
        }

        @Override
        public void shellClosed(ShellEvent e) {
            hideDropDown();
        }

        @Override
        public void shellDeactivated(ShellEvent e) {
            if (!suppressDeactivate)
                hideDropDown();
        }

        @Override
        public void shellDeiconified(ShellEvent e) {
        }

        @Override
        public void shellIconified(ShellEvent e) {
            hideDropDown();
        }
    };
    /**
     * Frees the swatch image, detaches from the parent shell and closes any popup; the shell may
     * already be disposed, hence the swallowed exception.
     */
    private final Listener disposeHandler = event -> {
        if (swatchImage != null) {
            swatchImage.dispose();
            swatchImage = null;
        }
        try {
            parentShell.removeShellListener(shellHandler);
        } catch (Exception e) {
            // widget maybe disposed, ignore
        }
        hideDropDown();
    };

    public ColorSelectionWidget(int color, boolean useAlpha, int backgroundColor, int transparentColor) {
        this.useAlpha = useAlpha;
        this.backgroundColor = backgroundColor;
        this.transparentColor = transparentColor;
        setColor(color);
    }

    public void setColor(int color) {
        // Without alpha only 24 bits are kept, e.g. 0x80ff0000 becomes 0xff0000.
        if (!useAlpha)
            color &= 0xffffff;
        this.color = color;
    }

    public void setSelectionListener(IColorSelectionWidget listener) {
        colorListener = listener;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }

    /**
     * Uses a margin of 2, and the DROP_DOWN style gives the item the separate arrow that
     * selectionHandler tests for.
     */
    public ToolItem createToolItem(ToolBar parent, int width, int height) {
        ToolItem item = new ToolItem(parent, SWT.DROP_DOWN);
        item.addSelectionListener(selectionHandler);
        setWidget(parent.getShell(), item, width, height, 2);
        return item;
    }

    public ToolBar createWidget(Composite composite, int width, int height) {
        ToolBar toolbar = new ToolBar(composite, SWT.FLAT);
        createToolItem(toolbar, width, height);
        return toolbar;
    }

    /**
     * One-shot binding: a second call to any overload throws InternalError. The swatch is painted
     * immediately.
     */
    public void setWidget(Shell shell, Widget widget, int width, int height, int margin) {
        if (this.widget != null)
            throw new InternalError("Multiple calls to setWidget() is not allowed");

        this.width = width;
        this.height = height;
        parentShell = shell;
        this.widget = widget;
        this.margin = margin;

        shell.addShellListener(shellHandler);

        widget.addListener(SWT.Dispose, disposeHandler);

        paintSwatch();
    }

    /**
     * Leaves width, height and margin unset; nothing is drawn now, and the drawer first runs on
     * the next color change through onNewColor.
     */
    public void setWidget(Shell shell, Widget widget, Runnable drawer) {
        if (this.widget != null)
            throw new InternalError("Multiple calls to setWidget() is not allowed");

        parentShell = shell;
        this.widget = widget;

        shell.addShellListener(shellHandler);

        widget.addListener(SWT.Dispose, disposeHandler);

        this.drawer = drawer;
    }

    /**
     * column is set before delegating because the delegate's paintSwatch reads it.
     */
    public void setWidget(Shell shell, TableItem item, int column, int width, int height, int margin) {
        this.column = column;
        setWidget(shell, item, width, height, margin);
    }

    private void paintSwatch() {
        if (widget.isDisposed())
            return;
        if (drawer != null) {
            drawer.run();
            return;
        }

        // The canvas includes the margin on every side, e.g. a 16x12 swatch with margin 2 gives a
        // 20x16 image.
        GraphicsGC gc = new GraphicsGC(width + margin * 2, height + margin * 2, transparentColor);
        Graphics g;
        g = gc.getGraphics();

        if (useAlpha) {
            if (backgroundColor == -1) {
                Color bg = ApplicationUI.getInstance().widgetBackground;
                g.setColor(new java.awt.Color(bg.getRed(), bg.getGreen(), bg.getBlue()));
            } else
                g.setColor(new java.awt.Color(backgroundColor));
            g.fillRect(1 + margin, 1 + margin, width - 2, height - 2);
        }

        // With useAlpha the top byte of color is taken as alpha; otherwise the color is opaque.
        g.setColor(new java.awt.Color(color, useAlpha));
        // The fill is inset by one pixel so the black outline drawn next, covering exactly width x
        // height pixels, stays visible.
        g.fillRect(1 + margin, 1 + margin, width - 2, height - 2);
        g.setColor(java.awt.Color.black);
        g.drawRect(margin, margin, width - 1, height - 1);
        // Each repaint creates a new image, so the previous one is disposed here.
        if (swatchImage != null)
            swatchImage.dispose();
        swatchImage = gc.getImage();
        // Table items get the image in their column; any other widget is reached by reflection
        // through a public setImage(Image).
        if (widget instanceof TableItem && column >= 0)
            ((TableItem) widget).setImage(column, swatchImage);
        else
            try {
                widget.getClass().getMethod("setImage", Image.class).invoke(widget, swatchImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        g.dispose();
        gc.dispose();
    }

    /**
     * Does nothing when the value is unchanged, so the listener is not notified for repeats;
     * otherwise the listener is notified before the repaint.
     */
    public void onNewColor(int color) {
        if (color != this.color) {
            this.color = color;
            if (colorListener != null)
                colorListener.onNewColor(this, color);
            paintSwatch();
        }
    }

    public int getColor() {
        return color;
    }

    /**
     * Can be called repeatedly; errors from disposing the popup shell are ignored.
     */
    public void hideDropDown() {
        if (dropDown != null) {
            try {
                dropDown.shell.dispose();
            } catch (Exception e) {
            }
            dropDown = null;
        }
    }

    public void showDropDown() {
        dropDown = new DropDown(parentShell, color);
        dropDown.openPopup();
    }

    private class DropDown extends Dialog {
        private ColorChooser chooser;
        private Shell shell;
        /**
         * The popup closes itself when it loses activation, is closed or is iconified.
         */
        private final ShellListener popupShellListener = new ShellListener() {
            @Override
            public void shellActivated(ShellEvent event) {
            }

            @Override
            public void shellClosed(ShellEvent event) {
                hideDropDown();
            }

            @Override
            public void shellDeactivated(ShellEvent event) {
                hideDropDown();
            }

            @Override
            public void shellDeiconified(ShellEvent event) {
            }

            @Override
            public void shellIconified(ShellEvent event) {
                hideDropDown();
            }
        };
        private int color;


        private DropDown(Shell parent, int color) {
            super(parent, SWT.NONE);
            this.color = color;
        }

        /**
         * The order matters: contents are built, deactivation is suppressed, the shell opens and
         * is positioned, and only then are the popup's own shell listener attached and the flag
         * cleared.
         */
        private void openPopup() {
            buildContents();
            suppressDeactivate = true;
            shell.open();
            Rectangle bounds;
            Control parent;

            try {
                Class<?> type = widget.getClass();
                // The widget's bounds are relative to its parent, so both are fetched by
                // reflection and converted to display coordinates below.
                bounds = (Rectangle) type.getMethod("getBounds").invoke(widget);
                parent = (Control) type.getMethod("getParent").invoke(widget);
            } catch (Exception e) {
                ILog.SEVERE(getClass(), "Failed getting widget info", e);
                return;
            }

            Point topLeft = parent.toDisplay(new Point(bounds.x, bounds.y));
            Dimension t = chooser.getPreferredSize();
            // Adds 20 pixels of room around the chooser's preferred size.
            int width = t.width + 20;
            int height = t.height + 20;
            if (SystemConfig.isWindows) {
                // display scaling fix
                int resolution = Toolkit.getDefaultToolkit().getScreenResolution();
                // At 144 dpi a width of 300 becomes 300 * 144 / 96 = 450.
                width = width * resolution / 96;
                height = height * resolution / 96;
            }
            // Places the popup directly below the widget, left-aligned with it.
            shell.setBounds(topLeft.x, topLeft.y + bounds.height, width, height);
            shell.addShellListener(popupShellListener);
            suppressDeactivate = false;
        }

        private void buildContents() {
            shell = new Shell(getParent(), SWT.BORDER);
            shell.setLayout(new GridLayout());
            chooser = ColorChooser.createChooser(color, useAlpha);
            // The chooser's change is passed to the SWT display thread with syncExec, which blocks
            // until it is handled; disposal is checked again inside because the widget can go away
            // in between.
            chooser.getSelectionModel().addChangeListener(e -> {
                if (widget.isDisposed())
                    return;

                Display d = shell.getDisplay();
                int iGColor = chooser.getColorNoUpdate().getRGB();
                // Without alpha the top byte is cleared, matching what setColor stores.
                int newColor = useAlpha ? iGColor : iGColor & 0x00ffffff;
                if (!d.isDisposed()) {
                    d.syncExec(() -> {
                        if (widget.isDisposed())
                            return;
                        onNewColor(newColor);
                    });
                }
            });
            chooser.wrap(shell, new GridData(SWT.FILL, SWT.FILL, true, true), 0);
        }
    }
}
