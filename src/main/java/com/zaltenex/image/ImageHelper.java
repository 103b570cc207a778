package com.zaltenex.image;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.image.prop.ILastVerified;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.image.AbstractImageDefinition;
import com.galvedor.prop.image.AbstractImageResolution;
import com.galvedor.prop.image.IImageStyle;
import com.galvedor.prop.image.SVGInfo;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.internal.ide.dialogs.IDEResourceInfoUtils;

/**
 * Contains helper functions to show, verify, query image resources and SVG definitions.
 */
public class ImageHelper {
    private static final Set<String> imageExtensions = Set.of("jpg", "jpeg", "png", "gif");
    private static final String[] stateNames = new String[] {"RTL", "LTR", "disabled", "enabled", "pressed", "released", "selected", "unselected", "focused", "unfocused", "hovering", "outside", "captured", "uncaptured"};

    /**
     * Check if some file extension as known image file extension.
     * @param ext File extension, can NULL or empty
     * @param allowSVG True to allow SVG file (.svg)
     * @return TRUE if image extension
     */
    public static boolean isImageExtension(String ext, boolean allowSVG) {
        if (ext == null)
            return false;

        // Matching ignores case, so "PNG" and "png" are both accepted.
        ext = ext.toLowerCase();

        if (imageExtensions.contains(ext))
            return true;

        // Allow SVG file extension?
        if (allowSVG && ext.equals("svg"))
            return true;

        return false;
    }

    /**
     * Check if resource is existing file with an image file extension.
     * @param res Resource to check, can be NULL
     * @param allowSVG True to allow SVG file (.svg)
     * @return TRUE if is existing image file, false otherwise
     */
    public static boolean isImageExtension(IResource res, boolean allowSVG) {
        // Folders and projects are rejected even if their name ends in an image extension.
        if (res != null && res.getType() == IResource.FILE) {
            if (isImageExtension(res.getFileExtension(), allowSVG))
                return true;
        }
        return false;
    }

    /**
     * Check if file name of property container is valid image file.
     * @param fnCnr FileName prop container
     * @param allowSVG True to allow SVG file (.svg)
     * @return TRUE if image extension
     */
    public static boolean isImageExtension(FilePropCnr fnCnr, boolean allowSVG) {
        // fnCnr must not be null.
        return isImageExtension(fnCnr.getIFile(), allowSVG);
    }

    /**
     * Open and load image from file. Must close image after use with {@link Image#dispose()}.
     * @param file File to load
     * @param errorMsg Optional error message output (appended) if image can't be loaded
     * @return Image or NULL on error
     */
    public static Image loadImage(IFile file, StringBuilder errorMsg) {
        InputStream stream = null;
        try {
            // getContents opens a stream that must be closed. It is closed in finally whether the
            // Image constructor succeeds or throws.
            stream = file.getContents();
            // CoreException and SWT exceptions for unreadable image data are reported in errorMsg.
            return new Image(Display.getDefault(), stream);
        } catch (CoreException e) {
            if (errorMsg != null)
                errorMsg.append(e.getMessage());
        } catch (SWTException e) {
            if (errorMsg != null)
                errorMsg.append(e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        return null;
    }

    /**
     * Create image tooltip contents. Call on UI thread.
     * @param parent Parent composite
     * @param file File to open
     * @param rasterImage Raster image to show if it is not a SVG
     * @param name Name to show
     * @param label Secondary label to show below box image, can be NULL
     * @return Created composite or NULL if failed
     */
    public static Composite createImageTooltip(Composite parent, IFile file, Image rasterImage, String name, String label) {
        if (file == null)
            return null;

        if (!isImageExtension(file, true))
            return null;

        // It is a SVG definition?
        // In this case we just show a SVG control.
        if ("svg".equalsIgnoreCase(file.getFileExtension())) {
            ApplicationUI app = ApplicationUI.getInstance();
            Font font = app.getBoldFont();
            int size = app.s8();
            int halfSize = size / 2;

            Composite c = new Composite(parent, SWT.NONE);
            {
                GridLayout l = new GridLayout(2, false);
                l.verticalSpacing = halfSize / 2;
                l.marginHeight = halfSize;
                l.marginWidth = size;
                l.horizontalSpacing = size;
                c.setLayout(l);
            }

            {
                CLabel l = new CLabel(c, SWT.NONE);
                l.setText(name + ":");
                l.setFont(font);
                l.setImage(rasterImage);
                l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
            }

            // Separator spanning both columns
            {
                GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
                gd.heightHint = app.s10();
                new Label(c, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gd);
            }

            // Add SVG image info
            try {
                SVGInfo info = SVGInfo.fromDefinition(file.getLocation().toFile());
                if (info != null) {
                    final int limit = 250;
                    double width = info.getWidth();
                    double height = info.getHeight();
                    int width2, height2;
                    boolean isScaledDown = false;

                    // Too big for normal message tooltip?
                    if (!(width < limit && height < limit)) {
                        isScaledDown = true;

                        if (width > height) {
                            width2 = limit;
                            // Math.max(1, ...) guards against dividing by zero for a degenerate
                            // size.
                            height2 = (int) Math.ceil(height * limit / Math.max(1, width));
                        } else {
                            width2 = (int) Math.ceil(width * limit / Math.max(1, height));
                            height2 = limit;
                        }
                        info.setScale(width2, height2);
                    } else {
                        width2 = (int) Math.ceil(width);
                        height2 = (int) Math.ceil(height);
                    }

                    // In HTML?
                    String html = info.getSVGForHTML();
                    if (html != null) {
                        Color bgColor = app.widgetBackground;

                        StringBuilder body = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><style>html,body{width:100%;height:100%;overflow:hidden;margin:0;padding:0;background-color:rgb(");
                        body.append(bgColor.getRed()).append(',').append(bgColor.getGreen()).append(',').append(bgColor.getBlue());
                        body.append(")}#a{display:inline-block;border:1px solid #a0a0a0;padding:5px}#b{background-image:url('");
                        body.append(JSFiles.getFileUrl("svgDefinition/square-transparent-bg.png"));
                        body.append("');width:").append(width2).append("px;height:").append(height2).append("px}");
                        body.append("</style></head><body><div id=a><div id=b>").append(html).append("</div></div></body></html>");

                        // Create temporary HTML file
                        try {
                            File htmlFile = File.createTempFile("iizi-svg-preview-", ".html");
                            try (FileOutputStream fos = new FileOutputStream(htmlFile)) {
                                fos.write(body.toString().getBytes(StandardCharsets.UTF_8));
                            }

                            // Use SWT browser to show the HTML file
                            GridData gd2 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
                            gd2.verticalIndent = halfSize;
                            // The 6+6 adds the 1px border and 5px padding of div #a on each side,
                            // so the browser fits the framed SVG.
                            gd2.widthHint = app.cx(width2 + 6 + 6);
                            gd2.heightHint = app.cy(height2 + 6 + 6);
                            Browser b = SWTHelper.createBrowser(c, bgColor);
                            b.setLayoutData(gd2);
                            b.setUrl(htmlFile.toURI().toURL().toExternalForm());

                            // Need to delete temporary file later. Can be done on dispose.
                            b.addListener(SWT.Dispose, (e) -> htmlFile.delete());

                            if (isScaledDown) {
                                GridData gd3 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
                                gd3.verticalIndent = size;
                                Label l = new Label(c, SWT.NONE);
                                l.setText("Image is scaled down to " + width2 + " x " + height2 + " pixels.");
                                l.setLayoutData(gd3);
                                l.setFont(app.getItalicFont());
                            }

                        } catch (IOException e) {
                            // If the temp file fails, no preview is shown, but the size rows below
                            // are still added.
                            ILog.SEVERE(ImageHelper.class, "Failed creating temporary SVG preview file", e);
                        }

                        Label l;
                        GridData gd;

                        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                        gd.verticalIndent = size;
                        l = new Label(c, SWT.NONE);
                        l.setText("SVG size in HTML:");
                        l.setLayoutData(gd);

                        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                        gd.verticalIndent = size;
                        l = new Label(c, SWT.NONE);
                        l.setText(Activator.getByteSize(html.length()));
                        l.setLayoutData(gd);
                    }

                    // Add size infos
                    {
                        Label l;
                        GridData gd;

                        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                        gd.verticalIndent = size;
                        l = new Label(c, SWT.NONE);
                        l.setText("Width:");
                        l.setLayoutData(gd);

                        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                        gd.verticalIndent = size;
                        l = new Label(c, SWT.NONE);
                        l.setText(Utilities.getShortestDouble(width));
                        l.setLayoutData(gd);

                        l = new Label(c, SWT.NONE);
                        l.setText("Height:");

                        l = new Label(c, SWT.NONE);
                        l.setText(Utilities.getShortestDouble(height));
                    }
                }
            } catch (Throwable e) {
                ILog.WARNING(ImageHelper.class, "Failed creating SVG preview", e);
            }

            // Add info below image box, including properties if applicable.
            addImageTooltipBottomPart(null, c, null, file, label != null ? label : name, null, null);
            return c;
        }

        // Create info table with image and names
        return buildImageTooltip(null, parent, null, file, rasterImage, name, label, null);
    }

    /**
     * Create image tooltip contents. Call on UI thread.
     * @param cnr For getting parent and proper types in added information, can be from property window
     * @param parent Parent composite
     * @param ref Image asset reference to show
     * @param rasterImage Raster image to show if it is not a SVG
     * @param name Name to show
     * @param label Secondary label to show below box image, can be NULL
     * @return Created composite or NULL if failed
     */
    public static Composite createImageTooltip(PropCnr cnr, Composite parent, AssetReference ref, Image rasterImage, String name, String label) {
        return buildImageTooltip(cnr, parent, ref, null, rasterImage, name, label, null);
    }

    /**
     * Create image tooltip contents. Call on UI thread.
     * @param cnr For getting parent and proper types in added information, can be from property window
     * @param parent Parent composite
     * @param ref Image asset reference to show
     * @param rasterImage Raster image to show if it is not a SVG
     * @param name Name to show
     * @param label Secondary label to show below box image, can be NULL
     * @param sourceRect Optional source rectangle from image to show, in pixels of device
     * @return Created composite or NULL if failed
     */
    public static Composite createImageTooltip(PropCnr cnr, Composite parent, AssetReference ref, Image rasterImage, String name, String label, Rectangle sourceRect) {
        return buildImageTooltip(cnr, parent, ref, null, rasterImage, name, label, sourceRect);
    }

    /**
     * Create top part of image tooltip contents. Can be followed by more components under it.
     * @param parent Parent composite
     * @param rasterImage Raster image to add
     * @param name Name of image
     * @param label Secondary label to show below image, can be NULL
     * @return Created composite
     */
    public static Composite createImageTooltipTopPart(Composite parent, Image rasterImage, String name, String label) {
        ApplicationUI app = ApplicationUI.getInstance();
        Font font = app.getBoldFont();

        Composite c = new Composite(parent, SWT.NONE);
        {
            GridLayout l = new GridLayout(2, false);
            l.marginHeight = app.s4();
            l.verticalSpacing = l.marginHeight / 2;
            l.marginWidth = app.s8();
            l.horizontalSpacing = l.marginWidth;
            c.setLayout(l);
        }

        CLabel l;

        l = new CLabel(c, SWT.NONE);
        l.setText(name + ":");
        l.setFont(font);
        l.setImage(rasterImage);
        l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        // Separator spanning both columns
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gd.heightHint = app.s10();
        new Label(c, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gd);
        return c;
    }

    /**
     * Add image control into image tooltip contents. Call on UI thread.
     * @param parent Parent composite
     * @param ref Image asset reference to show
     * @param file File to show, can be NULL
     * @param sourceRect Optional source rectangle from image to show, in pixels of device
     * @return Created image control, can be NULL if failed
     */
    public static SingleImageControl addImageTooltipImagePart(Composite parent, AssetReference ref, IFile file, Rectangle sourceRect) {
        ApplicationUI app = ApplicationUI.getInstance();
        SingleImageControl imageControl = null;

        // Absolutely no image references? Show text about it
        if (ref == null && file == null) {
            IZ_Label l = new IZ_Label(parent, SWT.NONE);
            l.setText("(No file or asset reference)");
            l.setBackground(app.errorBackground);
            l.setForeground(app.errorForeground);

            GridData gd = new GridData(SWT.CENTER, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = app.s8();
            l.setLayoutData(gd);

        } else {
            // A direct file is preferred only when there is no asset reference; the reference wins
            // when both are given.
            imageControl = (ref == null)
                ? new SingleImageControl(parent, SWT.BORDER, file, sourceRect)
                : new SingleImageControl(parent, SWT.BORDER, 1, ref, null, sourceRect);

            final int maxWidth = 500;
            final int maxHeight = 200;
            // The preview is scaled to fit within 500x200.
            imageControl.scaleToMax(maxWidth, maxHeight);

            GridData gd = new GridData(SWT.CENTER, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = app.s8();
            imageControl.setLayoutData(gd);
        }

        return imageControl;
    }

    /**
     * Add bottom part of image tooltip contents. Can be added after {@link #addImageTooltipImagePart} has been called.
     * @param cnr For getting parent and proper types in added information, can be from property window
     * @param parent Parent composite
     * @param ref Image asset reference to show
     * @param file File to show, can be NULL
     * @param name Name to show
     * @param sourceRect Optional source rectangle from image to show, in pixels of device
     * @param imageControl Image control created in {@link #addImageTooltipImagePart}, can be NULL
     */
    public static void addImageTooltipBottomPart(PropCnr cnr, Composite parent, AssetReference ref, IFile file, String name, Rectangle sourceRect, SingleImageControl imageControl) {
        Label l;
        GridData gd;
        GridData gd1;

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = gd1.verticalIndent = ApplicationUI.getInstance().s8();

        // Row with name
        l = new Label(parent, SWT.NONE);
        l.setText("ID:");
        l.setLayoutData(gd);

        l = new Label(parent, SWT.NONE);
        // SWT labels treat '&' as a mnemonic marker, so it is doubled to show it literally. The
        // same applies to every text below.
        l.setText(name.replace("&", "&&"));
        l.setLayoutData(gd1);

        // Add extended info if supplied
        if (cnr != null) {
            new Label(parent, SWT.NONE).setText("Reference: ");
            new Label(parent, SWT.NONE).setText(cnr.getReferencePropName().replace("&", "&&"));

            String s = cnr.getString(Atom.DESCR);
            if (s != null && !s.isEmpty()) {
                new Label(parent, SWT.NONE).setText("Description:");
                new Label(parent, SWT.NONE).setText(s.replace("&", "&&"));
            }
        }

        // Asset reference?
        if (ref != null) {
            new Label(parent, SWT.NONE).setText("File reference:");
            new Label(parent, SWT.NONE).setText(ref.getReference().replace("&", "&&"));
        }

        // Use image info from image control if file was not supplied?
        if (file == null && imageControl != null)
            file = imageControl.info.getFile();

        // File exists?
        if (file != null) {
            // Add image file path
            String path = file.getFullPath().toString();
            try {
                File pathFile = file.getLocation().toFile();
                path = pathFile.getCanonicalPath();
                // The absolute path overwrites the canonical one; getCanonicalPath only has an
                // effect by throwing, which leaves the workspace path in place.
                path = pathFile.getAbsolutePath();
            } catch (Exception e) {
                // NOP
            }
            new Label(parent, SWT.NONE).setText("File path:");
            new Label(parent, SWT.NONE).setText(path.replace("&", "&&"));

            new Label(parent, SWT.NONE).setText("File size:");
            new Label(parent, SWT.NONE).setText(getSizeString(file));
        }

        // Device pixels in image
        if (imageControl != null && imageControl.info.isValid()) {
            new Label(parent, SWT.NONE).setText("Device pixels:");
            new Label(parent, SWT.NONE).setText(imageControl.info.getWidth() + " x " + imageControl.info.getHeight());
        }

        // Rectangle?
        if (sourceRect != null) {
            new Label(parent, SWT.NONE).setText("Location:");
            new Label(parent, SWT.NONE).setText(sourceRect.x + "," + sourceRect.y);

            new Label(parent, SWT.NONE).setText("Size:");
            new Label(parent, SWT.NONE).setText(sourceRect.width + " x " + sourceRect.height);
        }
    }

    /**
     * Create image tooltip contents. Call on UI thread.
     * @param cnr For getting parent and proper types in added information, can be from property window
     * @param parent Parent composite
     * @param ref Image asset reference to show
     * @param file File to show, can be NULL
     * @param rasterImage Raster image to show if it is not a SVG
     * @param name Name to show
     * @param label Secondary label to show below box image, can be NULL
     * @param sourceRect Optional source rectangle from image to show, in pixels of device
     * @return Created composite or NULL if failed
     */
    private static Composite buildImageTooltip(PropCnr cnr, Composite parent, AssetReference ref, IFile file, Image rasterImage, String name, String label, Rectangle sourceRect) {
        Composite c = createImageTooltipTopPart(parent, rasterImage, name, label);
        SingleImageControl imgCtrl = addImageTooltipImagePart(c, ref, file, sourceRect);
        // The label is passed as the name, so the "ID:" row shows the secondary label, or the
        // name when there is no label.
        addImageTooltipBottomPart(cnr, c, ref, file, label != null ? label : name, sourceRect, imgCtrl);
        return c;
    }

    /**
     * Add set of preview images into tooltip composite.
     * @param parent Parent composite
     * @param items List of image file item properties to show previews for
     * @param rects Optional rectangles inside images to show (use), must match item count
     * @param rectW Width of rectangles in images (device pixels)
     * @param rectH Height of rectangles in images (device pixels)
     * @param imageControl Image control to get required width from (can be NULL)
     */
    public static void addImageTooltipPreviews(Composite parent, ArrayList<AssetReference> items, ArrayList<Position> rects, int rectW, int rectH, SingleImageControl imageControl) {
        final int count = items.size();
        if (count == 0)
            return;

        ApplicationUI app = ApplicationUI.getInstance();
        int size = app.s8();
        int halfSize = size / 2;

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        gd.verticalIndent = halfSize;

        // Horizontal separator
        new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gd);

        // Row layout
        RowLayout layout = new RowLayout();
        layout.wrap = true;
        layout.marginWidth = 0;
        layout.marginHeight = halfSize;
        layout.spacing = size;

        // Get width to use. Avoid that it is narrower than image (if available) or too much wide.
        {
            final int maxPixels = 500;
            // The image control width plus 20 sets a lower bound, so the previews row is not
            // narrower than the main image.
            int width = (imageControl != null && imageControl.info.isValid()) ? imageControl.info.getWidth() + 20 : 0;
            // The inner term is min(1, ...), so it is never more than one tile: rectW+12 plus 28.
            // When rectW+12 is over 472 the term is 0 and only 28 remains. For example, rectW 100
            // gives 140, and the result is then capped at 500.
            width = Math.min(Math.max(width, Math.min(1, 472 / (rectW + 6 + 6)) * (rectW + 6 + 6) + 28), maxPixels);
            gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
            gd.widthHint = width;
        }

        Composite c2 = new Composite(parent, SWT.NONE);
        c2.setLayout(layout);
        c2.setLayoutData(gd);

        for (int i = 0; i < count; i++) {
            AssetReference fi = items.get(i);
            // Each item is cast to GProp, so every AssetReference passed in must also be a GProp.
            ImageInfo ii = ImageInfo.grab(fi, (GProp) fi);

            Rectangle rect = null;
            if (rects != null) {
                // rects must have at least as many entries as items, or get(i) throws.
                Position rt = rects.get(i);
                rect = new Rectangle(rt.x, rt.y, rectW, rectH);
            }

            new SingleImageControl(c2, SWT.BORDER, ii, rect);
        }
    }

    /**
     * Get file size as string.
     * @param file File reference to query
     * @return String describing size
     */
    public static String getSizeString(IFile file) {
        return IDEResourceInfoUtils.getSizeString(file);
    }

    // -----------------------------------------------------------------------------------------
    // Verification.
    // -----------------------------------------------------------------------------------------

    /**
     * Verify image file properties and related properties.
     * @param cnr Prop container
     * @param v Used for reporting errors
     * @return TRUE if should re-validate ancestors of {@link cnr} when all other children are done.
     */
    public static boolean verify(PropCnr cnr, PropVerification v) {
        boolean revalidateParent = false;
        // The container must implement ILastVerified, or this cast throws.
        LastVerified lastVerified = ((ILastVerified) cnr).getLastVerified();

        String propName = "fileName";
        AssetReference ar = cnr.getProp(propName, AssetReference.class);
        String referenceValue = null;
        if (ar != null)
            referenceValue = ar.getReference();

        // Problems with file name?
        if (ar == null || referenceValue == null) {
            // A missing property or null reference returns immediately, so no dimension check
            // runs.
            PropVerificationError err = new PropVerificationError(cnr, propName, Severity.ERROR, "File name", "Missing file name");
            v.add(err);
            return revalidateParent;
        }

        // File name property is empty?
        if (referenceValue.isEmpty()) {
            v.add(new PropVerificationError(propName, Severity.ERROR, "File name", (GProp) ar, "File name is empty"));
            return revalidateParent;
        }

        // Get filename
        FilePropCnr fnCnr = (FilePropCnr) ar.getFileURIPropCnr();
        if (fnCnr == null)
            return revalidateParent;
        String fileName = fnCnr.getFileName();

        // Updated due to file name changed?
        String text;
        boolean needVerify = false;
        // A changed file name or a changed modification stamp makes the stored base comparison
        // invalid, so it is cleared and will be redone.
        if (!fileName.equals(lastVerified.fileName)) {
            lastVerified.fileName = fileName;
            needVerify = true;
            lastVerified.againstBaseFile = null;
            lastVerified.baseStamp = -1;  // Not  yet existing

        } else if (fnCnr.getModificationStamp() != lastVerified.stamp) {
            needVerify = true;
            lastVerified.againstBaseFile = null;
            lastVerified.baseStamp = -1;  // Not  yet existing
        }

        // Resolution? Get reference to parent's resolution if not yet validated.
        LastVerified lastVerifiedBase = null;
        boolean isResolutionImage = cnr instanceof AbstractImageResolution;
        if (isResolutionImage || (cnr instanceof ILastVerified)) {

            // Loop to check if any parent falls into this category
            PropCnr parent = cnr.getParent();
            // The walk stops at the first file container, so images in other files are never used
            // as the base. Only the nearest ancestor that implements ILastVerified is used.
            while (parent != null && !(parent instanceof FilePropCnr)) {
                if (parent instanceof ILastVerified parentILV) {
                    lastVerifiedBase = parentILV.getLastVerified();

                    // The comparison is skipped only when it was last made against the same base
                    // file at the same modification stamp; any other base forces a reload.
                    if (lastVerified.againstBaseFile != null && lastVerified.againstBaseFile.equals(lastVerifiedBase.file) && lastVerified.baseStamp == lastVerifiedBase.file.getModificationStamp())
                        break;
                    needVerify = true;
                    break;
                }

                parent = parent.getParent();
            }
        }
        // The file is refreshed on every call, even when nothing is reloaded, so later stamp
        // checks look at the current file.
        lastVerified.file = fnCnr.getIFile();

        // Need to load and verify size?
        if (needVerify) {
            if (verifyDimensions(cnr, lastVerified, v)) {

                // Verify resolution?
                if (lastVerifiedBase != null && lastVerifiedBase.success && lastVerified.success) {

                    // Will be warning if out of bounds of pixel ratio
                    Severity sev = Severity.ERROR;

                    // Message to report if invalid
                    text = null;

                    // Don't allow dimensions different than default image.
                    // Set pixel ratio for resolution images.
                    if (isResolutionImage) {
                        if (lastVerifiedBase.width > 0) {
                            // Ratios are rounded to three decimals so that small pixel differences
                            // still compare equal; for example, 200/100 and 201/100 give 2.0 and
                            // 2.01, while 1999/1000 gives 1.999.
                            double ratio = Math.round(1000.0 * lastVerified.width / (double) lastVerifiedBase.width) / 1000.0;
                            // The height ratio divides by the base height without a zero guard,
                            // but the base only counts as successful when its height was non-zero.
                            double heightRatio = Math.round(1000.0 * lastVerified.height / (double) lastVerifiedBase.height) / 1000.0;

                            // Check if ratio applies to both width and height from default image
                            if (ratio != heightRatio)
                                text = "Device pixel ratio does not equally apply to width and height compared to default image";
                            else if (ratio < 0.5 || ratio > 4.0) {
                                text = "Device pixel ratio is outside normal range (0.5 to 4.0)";
                                sev = Severity.WARNING;
                            }
                            ((AbstractImageResolution) cnr).setDevicePixelRatio(ratio);
                        }
                    } else {
                        if (lastVerified.width != lastVerifiedBase.width)
                            text = "Different width (" + lastVerified.width + ") compared to default image (" + lastVerifiedBase.width + ")";
                        else if (lastVerified.height != lastVerifiedBase.height)
                            text = "Different height (" + lastVerified.height + ") compared to default image (" + lastVerifiedBase.height + ")";
                    }

                    // Had problems?
                    if (text != null)
                        v.add(new PropVerificationError(propName, sev, "Image file name", (GProp) cnr, text));
                    else {
                        // Recording the base file and its stamp only when there is no problem
                        // makes the next run skip this comparison. A run with a problem leaves
                        // these fields null, so the comparison is repeated.
                        lastVerified.againstBaseFile = lastVerifiedBase.file;
                        lastVerified.baseStamp = lastVerifiedBase.stamp;
                    }
                }
            }
        }

        return revalidateParent;
    }

    /**
     * Load the image and update the width and height properties from it. On failure an error is added to {@link v} and FALSE is returned.
     * Called synchronously on UI thread.
     *
     * @param cnr Prop container
     * @param v Verification listener
     * @param ilv Last-verified structure of current image
     * @return TRUE if no problems.
     */
    private static boolean verifyDimensions(PropCnr cnr, LastVerified ilv, PropVerification v) {
        if (cnr.isDisposed())
            return true; // Don't report any error, but we will not be able to verify either

        // Run on UI thread
        final Display display = Display.getDefault();
        // The image is loaded through SWT, so off the UI thread this method calls itself again
        // through syncExec and waits for its result.
        if (display.getThread() != Thread.currentThread()) {
            final boolean result[] = new boolean[1];
            display.syncExec(() -> {
                result[0] = verifyDimensions(cnr, ilv, v);
            });
            return result[0];
        }

        StringBuilder errorMsg = new StringBuilder();

        // Open and check size
        Image image = loadImage(ilv.file, errorMsg);
        // The stamp is taken after loading, and success is reset before the checks, so a failed
        // load is not retried until the file changes.
        ilv.stamp = ilv.file.getModificationStamp();
        ilv.success = false;

        if (image != null) {
            try {
                ImageData id = image.getImageData();
                int w = id.width;
                int h = id.height;

                // Zero?
                if (w == 0)
                    errorMsg.append("image width in file is zero");
                else if (h == 0)
                    errorMsg.append("image height in file is zero");
                else {
                    // Properties are written only when their values differ, which avoids extra
                    // change events on an unchanged image.
                    if (cnr.getInt("width") != w)
                        cnr.setInt("width", w);

                    if (cnr.getInt("height") != h)
                        cnr.setInt("height", h);

                    // Successful load
                    ilv.success = true;
                    ilv.width = w;
                    ilv.height = h;
                }

            } finally {
                // The image is only needed for its dimensions, so it is disposed right away, even
                // if reading its data throws.
                image.dispose();
            }
        }

        // Problem?
        if (errorMsg.length() != 0) {
            v.add(new PropVerificationError("fileName", Severity.ERROR, "Image file name", (GProp) cnr, "Image error: " + errorMsg));
            return false;
        }

        return true;
    }

    /**
     * Flag image definition for re-verification. Will check parents until an image definition or a file container is found.
     * @param cnr Image file or any sub-prop. If not possible to re-verify, nothing will happen.
     */
    public static void flagVerification(PropCnr cnr) {
        // Check if any parent is image definition, can contain file name
        while (cnr != null && !(cnr instanceof FilePropCnr)) {
            if (cnr instanceof AbstractImageDefinition) {
                PropHelper.queueVerify(cnr);
                break;
            }
            cnr = cnr.getParent();
        }
    }

    /**
     * Find image style type value.
     * @param typeStr Type string, can be "all" to include all types (bitset with all flags equal to 1)
     * @return Image type bit set, or -1 if {@link typeStr} is "all".
     * @throws InternalError when no known type
     */
    public static int getTypeValue(String typeStr) {
        // "all" maps to -1 so every bit is set. Other strings are '+'-separated type names matched
        // case-sensitively, and an empty string gives 0.
        if (typeStr.equalsIgnoreCase("all"))
            return -1;

        int result = 0;
        StringTokenizer enums = new StringTokenizer(typeStr, "+");
        while (enums.hasMoreTokens()) {
            String s = enums.nextToken();

            int i = IImageStyle.TYPES.length;
            // The search runs backwards and leaves i at -1 when there is no match. Index 0 is the
            // "none" type and adds no bit.
            while (--i >= 0 && !s.equals(IImageStyle.TYPES[i]))
                ;

            // Unknown type item
            if (i < 0)
                throw new InternalError("Invalid string '" + typeStr + "' item: " + s);

            // Include current type in result?
            if (i > 0)
                result |= 1 << (i - 1);
        }

        return result;
    }

    /**
     * Get derived type as string. Property container will have all persisted type flags present as children.
     * @param parent Image resolution container
     * @return String
     */
    public static String getTypeString(PropCnr parent) {
        String result = "";
        int length = IImageStyle.TYPES.length;

        // Skip none type
        for (int i = 1; i < length; i++) {
            // Only types present as children take part, and index 0 ("none") is skipped.
            BoolProp b = parent.getProp(IImageStyle.TYPES[i], BoolProp.class);

            if (b != null) {
                if (!result.isEmpty())
                    result += ", ";

                // stateNames holds a pair for each type, true first and false second; for example,
                // type index 2 with false picks entry 3, "enabled".
                result += stateNames[b.getBool() ? (i - 1) * 2 : (i - 1) * 2 + 1];
            }
        }

        if (result.isEmpty())
            result = "(default)";

        return result;
    }

    /**
     * Get image size as string.
     * @param lv Info
     * @return String for display, with device pixels width and height separated by "x"
     */
    public static String getSize(LastVerified lv) {
        // Sizes are shown only after a successful load; otherwise "?" is shown.
        if (lv.success)
            return lv.width + " x " + lv.height;

        return "?";
    }
}
