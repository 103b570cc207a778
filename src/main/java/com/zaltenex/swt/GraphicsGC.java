package com.zaltenex.swt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * GraphicsGC is a way to use AWT drawing code with SWT. It uses a {@link BufferedImage} as a buffer to draw into.
 * The contents of this buffer can be copied onto a GC, or used as an image.
 * <p>
 * The syntax of the model is designed to mimic SWT.
 * <p>
 * The basic scheme of usage:
 * <ol>
 * <li>Create the object</li>
 * <li>Pass a {@link GC} to the {@link #initialize(GC)} or {@link #initialize(Rectangle)} to prepare for drawing.</li>
 * <li>Fetch the {@link Graphics2D} object using {@link #getGraphics()} and paint using it in "SWT coordinates".
 * {@link Graphics2D} is initialized to draw in "SWT screen coordinates" these are rectangles based translates top-left
 * to top-left. You can move the origin using {@link Graphics2D#translate(int, int)} if needed.</li>
 * <li>If you want to draw onto a {@link GC}, call {@link #transfer(GC)}.</li>
 * <li>If you need to extract an image, call {@link #getImage()} which returns an {@link Image} object that you can use
 * in your SWT component.</li>
 * </ol>
 */
public class GraphicsGC {

	/**
	 * Supported color palette. Since we're using 24bit color, this is just the red, green and blue
	 * colors.
	 */
	public static final PaletteData PALETTE_DATA = new PaletteData(0xFF0000, 0xFF00, 0xFF);

	/**
	 * SWT background color we're mapping to transparent (unless it's -1!)
	 */
	private final int backgroundColor;

	/**
	 * The buffer is used as the render target.
	 */
	private BufferedImage buffer;

	/**
	 * SWT version of the {@link #buffer}. Is updated when we transfer.
	 */
	private Image image;

	/**
	 * Copy of the SWT buffer that we store pixels into.
	 */
	private ImageData imageData;

	/**
	 * AWT Graphics context we draw into.
	 */
	private Graphics2D graphics;

	/**
	 * Buffer for copying pixels into from the {@link #buffer}.
	 */
	private int[] pixels;

	/**
	 * Constructs a new Graphics GC bridge object, use the standard dispose methods to remove all resource usage.
	 */
	public GraphicsGC() {
		// No buffer is allocated up front and no colour is treated as transparent; allocation
		// waits for the first initialize call.
		this(0, 0, -1);
	}

	/**
	 * Constructs a new Graphics GC bridge object, use the standard dispose methods to remove all resource usage.
	 * 
	 * @param backgroundColor
	 *        standard swt color definition for a color that we will turn into a transparent color for the image. -1 =
	 *        no transparent color, so use that if you don't want <i>any</i> transparency by default.
	 */
	public GraphicsGC(final int backgroundColor) {
		this(0, 0, backgroundColor);
	}

	/**
	 * Construct and allocate space for an image. No background color is used.
	 * 
	 * @param minimumWidth
	 *        minimum allocation width (may be big enough for the image, avoids having to reallocate it!)
	 * @param minimumHeight
	 *        minimum allocation height (may be big enough for the image, avoids having to reallocate it!)
	 */
	public GraphicsGC(final int minimumWidth, final int minimumHeight) {
		this(minimumWidth, minimumHeight, -1);
	}

	/**
	 * Construct and allocate space for an image.
	 * 
	 * @param minimumWidth
	 *        minimum allocation width (may be big enough for the image, avoids having to reallocate it!)
	 * @param minimumHeight
	 *        minimum allocation height (may be big enough for the image, avoids having to reallocate it!)
	 * @param backgroundColor
	 *        standard swt color definition for a color that we will turn into a transparent color for the image. This
	 *        is the background (default) drawing color as well.
	 */
	public GraphicsGC(final int minimumWidth, final int minimumHeight, final int backgroundColor) {
		this.backgroundColor = backgroundColor;
		// A zero or negative size skips allocation, so the buffer, image data and pixel array stay
		// null until initialize is called.
		if (minimumWidth > 0 && minimumHeight > 0) {
			initialize(0, 0, minimumWidth, minimumHeight);
		}
	}

	/**
	 * Initialize the buffered image and prepare for drawing onto it using the provided GC object.
	 * 
	 * @param gc
	 *        the GC we're drawing onto. Its clipping is used as the dirty rectangle.
	 */
	public void initialize(final GC gc) {
		initialize(gc.getClipping());
	}

	/**
	 * Initialize the buffered image and prepare for drawing onto it using the provided GC object.
	 * 
	 * @param rectangle
	 *        the dirty rectangle, most often {@link GC#getClipping()}.
	 */
	public void initialize(final Rectangle rectangle) {
		initialize(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	/**
	 * Initialize the buffered image, clip it and prepare the graphics context for using it.
	 * 
	 * @param x
	 *        dirty x
	 * @param y
	 *        dirty y
	 * @param width
	 *        dirty width
	 * @param height
	 *        dirty height
	 */
	public void initialize(final int x, final int y, final int width, final int height) {
		// The buffer only grows, so after this call it may be larger than width x height, and
		// earlier content may be gone.
		ensureBufferSize(width, height);

		graphics = (Graphics2D) buffer.getGraphics();
		// Shifts the origin so the dirty rectangle's top-left lands on buffer pixel (0,0). With
		// x=100 and y=40, drawing at (100,40) writes pixel (0,0).
		graphics.translate(-x, -y);

		// fill background of dirty rectangle with background color
		if (backgroundColor >= 0) {
			// Color(int) reads the low 24 bits as 0xRRGGBB, so the alpha byte is ignored and the
			// fill is opaque.
			graphics.setColor(new Color(backgroundColor));
			graphics.fillRect(x, y, width, height);
		}
	}

	/**
	 * @return return the {@link Graphics2D} object prepared for drawing
	 */
	public Graphics2D getGraphics() {
		return graphics;
	}

	/**
	 * Transfer the drawing that was done into {@link #getGraphics()} onto the specified GC.
	 * 
	 * @param gc
	 *        the GC we're drawing onto! (dirty rectangle will be determined from the GC needs to be the same size or
	 *        larger than what was prepared using {@link #initialize(org.eclipse.swt.graphics.GC)} or
	 *        {@link #initialize(org.eclipse.swt.graphics.Rectangle)} )
	 */
	public void transfer(final GC gc) {
		transfer(gc, gc.getClipping());
	}

	/**
	 * Transfer the drawing that was done into {@link #getGraphics()} onto the specified GC.
	 * 
	 * @param gc
	 *        the GC we're drawing onto
	 * @param bounds
	 *        rectangle of the drawn area, has to fit within the {@link #initialize(int, int, int, int)} bounds.
	 */
	public void transfer(final GC gc, final Rectangle bounds) {
		// Before initialize or after dispose there is no buffer, so the call does nothing.
		if (buffer != null) {
			final int width = bounds.width;
			final int height = bounds.height;
			syncImage(width, height);
			// The source always starts at the image origin, because initialize translated the
			// dirty rectangle's top-left to (0,0).
			gc.drawImage(image, 0, 0, width, height, bounds.x, bounds.y, width, height);
		}
	}

	/**
	 * @return an SWT image representation of what was drawn.
	 */
	public Image getImage() {
		// Syncs the whole allocated area, not just the last dirty rectangle.
		syncImage(imageData.width, imageData.height);
		// The image is detached before dispose so it is not disposed. The caller then owns it, and
		// this object needs initialize again before further drawing.
		Image image = this.image;
		this.image = null;
		dispose();
		return image;
	}

	/**
	 * Updates the internal image to match what was drawn into the buffer.
	 */
	private void syncImage(final int width, final int height) {
		final int depth = imageData.depth;
		final byte[] data = imageData.data;

		// getRGB packs rows with a stride of width, so row y begins at index y * width.
		buffer.getRGB(0, 0, width, height, pixels, 0, width);
		// Output rows step by bytesPerLine, which includes any row padding in ImageData, so each
		// row start is computed separately from the input index.
		for (int y = height - 1, rowStart = y * imageData.bytesPerLine; y >= 0; y--, rowStart -= imageData.bytesPerLine) {
			int ipos = y * width;
			int opos = rowStart;
			int x = width;
			while (--x >= 0) {
				final int color = pixels[ipos++];

				// For depth 24 the shifts are 16, 8 and 0, writing red, green and blue in the byte
				// order of PALETTE_DATA's masks. The alpha byte is dropped.
				int b = depth - 8;
				while (b >= 0) {
					data[opos++] = (byte) (color >> b);
					b -= 8;
				}
			}
		}
		// The previous native image is released before it is replaced, so repeated syncs do not
		// leak handles.
		if (image != null) {
			image.dispose();
		}
		image = new Image(Display.getDefault(), imageData);
	}

	/**
	 * Make sure the buffer is big enough to fit the request width and height, otherwise reallocate it. All previous
	 * content in the buffer will be lost.
	 * 
	 * @param width
	 *        requested width
	 * @param height
	 *        requested height
	 */
	private void ensureBufferSize(final int width, final int height) {
		int currentWidth = 0;
		int currentHeight = 0;
		// The current size comes from the SWT image, so without a live image every request counts
		// as larger and forces a reallocation.
		if (image != null && !image.isDisposed()) {
			final ImageData current = image.getImageData();
			currentWidth = current.width;
			currentHeight = current.height;
		}

		if (width > currentWidth || height > currentHeight) {
			dispose();

			// Each dimension keeps the larger of the old and new values. A current size of 200x50
			// with a request of 100x80 allocates 200x80.
			final int max_w = Math.max(width, currentWidth);
			final int max_h = Math.max(height, currentHeight);

			buffer = new BufferedImage(max_w, max_h, BufferedImage.TYPE_INT_ARGB);
			imageData = new ImageData(max_w, max_h, 24, PALETTE_DATA);
			// A background of -1 sets transparentPixel to -1, which SWT treats as no transparent
			// pixel.
			imageData.transparentPixel = backgroundColor;
			pixels = new int[max_w * max_h];
		}
	}

	/**
	 * Dispose of all used resources.
	 */
	public void dispose() {
		// All fields are nulled afterwards, so transfer becomes a no-op until the next initialize.
		if (buffer != null) {
			buffer.flush();
		}
		if (image != null) {
			image.dispose();
		}
		if (graphics != null) {
			graphics.dispose();
		}
		graphics = null;
		buffer = null;
		imageData = null;
		pixels = null;
	}

}
