/*
 * Shows one image, or a rectangle cut from it, scaled and centred, with a tooltip giving path,
 * pixel size and file size. The ImageInfo comes either from a file, owned and disposed by the
 * control, from the caller, or from the cache by asset reference; the last two are released on
 * disposal, and only the cached case listens for changes. A change updates the tooltip, repaints
 * and calls the layout listener when the size differs from the last painted size. scaleToMax
 * lowers the zoom so the shown area fits a given box.
 */
package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/** UI control displaying one image, or a part of it. */
public class SingleImageControl
	extends Composite
	implements IImageInfoChanged, IZoomCapable,
	DisposeListener, PaintListener
{
	final ImageInfo info;
	/**
	 * True when disposal must call release; false when the control created the instance and
	 * disposes it.
	 */
	private boolean grabbedInfo;
	private double zoom;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Null means the whole image; kept only when it lies inside the image.
	 */
	private Rectangle sourceRect;
	private final ILayoutListener layoutListener;

	public SingleImageControl(Composite parent, int style, IFile file, Rectangle sourceRect)
	{
		super(parent, style|SWT.NO_BACKGROUND);

		// A file-based instance never refreshes, so no listener and no relayout callback are
		// needed.
		layoutListener = null;
		// This instance is private to the control; grabbedInfo stays false, so disposal disposes it
		// rather than releasing it.
		info = new ImageInfo(file);
		initialize(sourceRect, 1);
	}

	public SingleImageControl(Composite parent, int style, ImageInfo info, Rectangle sourceRect)
	{
		super(parent, style|SWT.NO_BACKGROUND);

		layoutListener = null;
		this.info = info;
		// The caller hands over one grab reference, released on disposal; no listener is added, so
		// changes of this info are not repainted here.
		grabbedInfo = true;
		initialize(sourceRect, 1);
	}

	public SingleImageControl(Composite parent, int style, int zoom, AssetReference ref, ILayoutListener layoutListener)
	{
		this(parent, style|SWT.NO_BACKGROUND, zoom, ref, layoutListener, null);
	}

	public SingleImageControl(Composite parent, int style, int zoom, AssetReference ref, ILayoutListener layoutListener, Rectangle sourceRect)
	{
		super(parent, style|SWT.NO_BACKGROUND);

		this.sourceRect = sourceRect;
		this.layoutListener = layoutListener;
		// The reference also serves as the edited property, so a newly created instance takes its
		// root container from the reference's own root.
		info = ImageInfo.grab(ref, ref);
		grabbedInfo = true;
		info.addListener(this);
		initialize(sourceRect, zoom);
	}

	private void initialize(Rectangle sourceRect, int zoom)
	{
		this.zoom = zoom;
		// Size at construction, used to check the source rectangle and in the tooltip.
		imageWidth = info.getWidth();
		imageHeight = info.getHeight();

		updateToolTip();

		addDisposeListener(this);
		addPaintListener(this);

		if (sourceRect != null)
		{
			// A rectangle that starts outside, is empty or exceeds the image is dropped and the
			// whole image shown: in a 64x64 image, x 48 with width 32 reaches 80 and is rejected.
			// An invalid image has size 0, so any rectangle is rejected.
			this.sourceRect = sourceRect.x < 0 || sourceRect.width == 0 || sourceRect.x+sourceRect.width > imageWidth
				|| sourceRect.y < 0 || sourceRect.height == 0 || sourceRect.y+sourceRect.height > imageHeight
				? null
				: new Rectangle(sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height);
		}
	}

	/** Update tooltip information set on file level. */
	private void updateToolTip()
	{
		IFile file = info.getFile();
		String text;
		if (file == null)
		{
			// Shown when the info holds no file, as when the reference or its file is missing.
			text = "Image asset file reference not valid";
		}
		else
		{
			text = "Path: "+file.getFullPath().toString()
				+"\nImage size: "+imageWidth+" x "+imageHeight
				+"\nFile size: "+ImageHelper.getSizeString(file);
		}
		setToolTipText(text);
	}

	/** Do forced image refresh. Triggers relayout, if size changes. */
	@Override
	public void onChanged(ImageInfo info)
	{
		// Guards against a notification reaching a widget already disposed.
		if (!isDisposed())
		{
			updateToolTip();
			redraw();
			// Compares with the size stored at construction or last paint.
			if (layoutListener != null && (imageWidth != info.getWidth() || imageHeight != info.getHeight()))
			{
				layoutListener.onLayout();
			}
		}
	}

	@Override
	public void setZoom(double zoom)
	{
		this.zoom = zoom;
		redraw();
	}

	/** Scale down to fit within specified dimensions if oversized. */
	public void scaleToMax(int width, int height)
	{
		if (!info.isValid())
		{
			return;
		}
		double w;
		double h;
		if (sourceRect != null)
		{
			w = sourceRect.width;
			h = sourceRect.height;
		}
		else
		{
			w = info.getWidth();
			h = info.getHeight();
		}
		// Only shrinks, keeping the aspect ratio: 400x200 into 100x100 gives xZoom 0.25 and yZoom
		// 0.5, so zoom 0.25 shows 100x50.
		if (w > 0 && h > 0 && (w > width || h > height))
		{
			double xZoom = width/w;
			double yZoom = height/h;
			zoom = Math.min(xZoom, yZoom);
			redraw();
		}
	}

	/** Remove image listener and release or dispose the image information. */
	@Override
	public void widgetDisposed(DisposeEvent event)
	{
		info.removeListener(this);
		// Release leaves disposal to the cache's delayed queue; an owned instance is freed at
		// once.
		if (grabbedInfo)
		{
			info.release();
		}
		else
		{
			info.dispose();
		}
	}

	/** Calculate locally displayed image area, or preferred error text size.
	* (Hint arguments ignored.) */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		int width;
		int height;
		if (!info.isValid())
		{
			GC gc = new GC(this);
			Point pt = gc.stringExtent(info.getError());
			gc.dispose();
			width = pt.x;
			height = pt.y;
		}
		else if (sourceRect != null)
		{
			width = (int) Math.round(sourceRect.width*zoom);
			height = (int) Math.round(sourceRect.height*zoom);
		}
		else
		{
			width = (int) Math.round(info.getWidth()*zoom);
			height = (int) Math.round(info.getHeight()*zoom);
		}
		// Adds a 5-pixel margin per side, matching the error box inset in paint.
		Rectangle trim = computeTrim(0, 0, width+10, height+10);
		return new Point(trim.width, trim.height);
	}

	/** Paint image, or the error text. */
	@Override
	public void paintControl(PaintEvent e)
	{
		ApplicationUI ui = ApplicationUI.getInstance();
		GC gc = e.gc;
		gc.setBackground(ui.background);
		// Only the clipped region is filled, as the style suppresses the default background.
		gc.fillRectangle(gc.getClipping());
		Rectangle clientArea = getClientArea();

		if (!info.isValid())
		{
			int x = 5;
			int y = 5;
			gc.setBackground(ui.errorBackground);
			gc.fillRectangle(x, y, clientArea.width-10, clientArea.height-10);
			gc.setForeground(ui.errorForeground);
			String s = info.getError();
			if (s != null)
			{
				gc.drawString(s, x, y);
			}
		}
		else
		{
			// Image
			imageWidth = info.getWidth();
			imageHeight = info.getHeight();
			if (sourceRect == null)
			{
				int w = (int) Math.round(imageWidth*zoom);
				int h = (int) Math.round(imageHeight*zoom);
				int x = (clientArea.width-w)/2;
				int y = (clientArea.height-h)/2;

				gc.drawImage(info.getImage(), 0, 0, imageWidth, imageHeight, x, y, w, h);
			}
			else
			{
				int w = (int) Math.round(sourceRect.width*zoom);
				int h = (int) Math.round(sourceRect.height*zoom);
				int x = (clientArea.width-w)/2;
				int y = (clientArea.height-h)/2;

				// Copies only the source rectangle, scaled: 16x16 at zoom 3 is drawn as 48x48,
				// centred.
				gc.drawImage(info.getImage(), sourceRect.x, sourceRect.y, sourceRect.width, sourceRect.height, x, y, w, h);
			}
		}
	}
}
