/*
 * Paints an image from a shared ImageInfo, scaled by the zoom and centred, and draws a dashed
 * rectangle at the location of every item. setItems must have been called before a valid image is
 * painted or hovered, because painting and findItemAt use the locator and items. Each paint draws
 * into an off-screen image and copies it to the control in one step; while the image is valid, a
 * 300 ms timer shifts the dash pattern and redraws, so the marks appear to move. The tooltip shows
 * content for the item under the pointer, or for the editor image elsewhere. A change of the image
 * triggers a redraw, and a relayout callback when its size differs from the last painted size.
 */
package com.zaltenex.image;

import com.zaltenex.ApplicationUI;
import com.zaltenex.image.prop.IEditorImage;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/** UI control displaying an image with marked item regions. */
public class ImagesControl<T extends PropCnr>
	extends Composite
	implements IImageInfoChanged, IZoomCapable, Runnable,
	DisposeListener, PaintListener
{
	/**
	 * Not owned by the control: only a listener is added and removed, and the instance is never
	 * released or disposed here.
	 */
	final ImageInfo info;
	private double zoom;
	/**
	 * Size last seen when painting; onChanged compares against it to decide whether to relayout.
	 */
	private int imageWidth;
	private int imageHeight;
	private final ILayoutListener layoutListener;
	private T[] items;
	private IEditedImageLocation<T> locator;
	private final DefaultToolTip toolTip;
	private final IEditorImage editorImage;

	private int offsetX;
	private int offsetY;
	/**
	 * Length of the moving dash pattern; dashPhase cycles from 0 to dashPeriod-1.
	 */
	private int dashPeriod = 7;
	private int dashPhase;
	/**
	 * True while a timer run is scheduled, so repeated paints do not stack timers.
	 */
	private boolean animating;

	/** Instantiate control on specified image. Use specified editor image
	* for tooltip content outside the items. */
	public ImagesControl(Composite parent, int style, int zoom, ImageInfo info, ILayoutListener listener, IEditorImage editorImage)
	{
		// No background is requested because paintControl fills the whole client area itself.
		super(parent, style|SWT.NO_BACKGROUND);

		this.editorImage = editorImage;
		layoutListener = listener;
		this.info = info;
		info.addListener(this);
		this.zoom = zoom;
		imageWidth = this.info.getWidth();
		imageHeight = this.info.getHeight();
		addDisposeListener(this);
		addPaintListener(this);

		toolTip = new DefaultToolTip(this)
		{
			@Override
			protected boolean shouldCreateToolTip(Event event)
			{
				// A tooltip is wanted at every pointer position; getToolTipArea decides what it
				// shows.
				return true;
			}

			/** Get area to inspect and connect tooltip instance to. Not connected for
			* location outside images (returning editor). */
			@SuppressWarnings("unchecked")
			@Override
			protected Object getToolTipArea(Event e)
			{
				T item = findItemAt(e.x, e.y);
				// Returning a different area object when the pointer moves to another item makes
				// the JFace tooltip rebuild its content.
				return item != null ? item : ImagesControl.this.editorImage;
			}

			/** Create tooltip content. */
			@Override
			protected Composite createToolTipContentArea(Event e, Composite parent)
			{
				try
				{
					T item = findItemAt(e.x, e.y);
					return item != null
						? locator.createToolTip(parent, item)
						: ImagesControl.this.editorImage.createTooltip(parent);
				}
				catch (SWTError err)
				{
					// A failure while building the content is logged and replaced by a label with
					// the message, so the hover still shows something.
					ILog.SEVERE(getClass(), "Failed tooltip creation", err);
					Composite c = new Composite(parent, SWT.NONE);
					c.setLayout(new FillLayout());
					new Label(c, SWT.NONE).setText("Failed tooltip creation: "+err.getMessage());
					return c;
				}
			}
		};
		toolTip.setShift(new Point(0, 8));
	}

	/** Do forced image refresh. Triggers relayout, if size changes. */
	@Override
	public void onChanged(ImageInfo info)
	{
		// Always repaints; relayout only when the size changed, e.g. from 64x64 to 128x64.
		redraw();
		if (layoutListener != null && (imageWidth != info.getWidth() || imageHeight != info.getHeight()))
		{
			layoutListener.onLayout();
		}
	}

	@Override
	public void setZoom(double zoom)
	{
		this.zoom = zoom;
		redraw();
	}

	/** Remove image listener in dispose event. */
	@Override
	public void widgetDisposed(DisposeEvent event)
	{
		// Detaches from the shared info so later changes do not redraw a disposed widget.
		info.removeListener(this);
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
			// A temporary GC measures the error text and is disposed straight away.
			GC gc = new GC(this);
			Point pt = gc.stringExtent(info.getError());
			gc.dispose();
			width = pt.x;
			height = pt.y;
		}
		else
		{
			width = (int) Math.round(info.getWidth()*zoom);
			height = (int) Math.round(info.getHeight()*zoom);
		}
		// Adds 10 pixels, 5 per side, matching the error box inset in paint: a 100x50 image at
		// zoom 2 asks for 210x110 before trim.
		Rectangle trim = computeTrim(0, 0, width+10, height+10);
		return new Point(trim.width, trim.height);
	}

	/** Paint image and item marks, or the error text. */
	@Override
	public void paintControl(PaintEvent e)
	{
		// The client area is used as the buffer size, so the buffer covers the whole control and
		// is copied at 0,0.
		Rectangle clip = getClientArea();
		Image image = new Image(getDisplay(), clip.width, clip.height);
		GC imageGC = new GC(image);
		ApplicationUI ui = ApplicationUI.getInstance();

		imageGC.setBackground(ui.background);
		imageGC.fillRectangle(0, 0, clip.width, clip.height);
		Rectangle clientArea = getClientArea();

		if (info.isValid())
		{
			// The four lengths always sum to dashPeriod+4, so the pattern keeps its length while
			// moving: phase 0 gives 7,2,1,1 and phase 3 gives 4,2,4,1.
			imageGC.setLineDash(new int[]{dashPeriod-dashPhase, 2, 1+dashPhase, 1});

			// Image
			imageWidth = info.getWidth();
			imageHeight = info.getHeight();
			int w = (int) Math.round(imageWidth*zoom);
			int h = (int) Math.round(imageHeight*zoom);
			// Centres the scaled image; the offsets are kept for findItemAt. A 100-pixel image at
			// zoom 2 in a 300-pixel client area gives w 200 and offsetX 50.
			offsetX = (clientArea.width-w)/2;
			offsetY = (clientArea.height-h)/2;
			int x = offsetX-clip.x;
			int y = offsetY-clip.y;

			imageGC.drawImage(info.getImage(), 0, 0, imageWidth, imageHeight, x, y, w, h);

			// Item marks
			Size size = locator.getImageSize();
			// drawRectangle covers width+1 pixels, so subtracting one makes the mark span exactly
			// the scaled item size: 16 at zoom 2 gives 31, drawn as 32 pixels.
			int sizeX = (int) Math.round(size.width*zoom)-1;
			int sizeY = (int) Math.round(size.height*zoom)-1;
			imageGC.setForeground(ui.disabledForeground);
			for (T item : items)
			{
				Position pos = locator.getLocation(item);
				imageGC.drawRectangle((int) Math.round(x+pos.x*zoom), (int) Math.round(y+pos.y*zoom), sizeX, sizeY);
			}
			// At most one timer is pending; run clears the flag and its redraw schedules the next
			// step.
			if (!animating)
			{
				animating = true;
				Display.getDefault().timerExec(300, this);
			}
		}
		else
		{
			// Stops the animation; a timer already pending will not redraw while the image is
			// invalid.
			animating = false;
			int x = 5-clip.x;
			int y = 5-clip.y;
			imageGC.setBackground(ui.errorBackground);
			imageGC.fillRectangle(x, y, clientArea.width-10, clientArea.height-10);
			imageGC.setForeground(ui.errorForeground);
			String s = info.getError();
			if (s != null)
			{
				imageGC.drawString(s, x, y);
			}
		}
		e.gc.drawImage(image, 0, 0);
		imageGC.dispose();
		image.dispose();
	}

	/** Provide image locator and items to examine mouse location. */
	void setItems(IEditedImageLocation<T> locator, T[] items)
	{
		// The array is kept as given, not copied.
		this.locator = locator;
		this.items = items;
	}

	/** Tooltip helper to find image item by mouse location, or {@code null}. */
	private T findItemAt(int x, int y)
	{
		if (info.isValid())
		{
			// Reverses the paint mapping: a pointer at x 90 with offsetX 50 and zoom 2 gives
			// imageX 20.
			int imageX = (int) Math.round((x-offsetX)/zoom);
			int imageY = (int) Math.round((y-offsetY)/zoom);
			Size size = locator.getImageSize();
			int sizeX = size.width;
			int sizeY = size.height;
			for (T item : items)
			{
				Position pos = locator.getLocation(item);
				// Items without a location never match; the first matching item in array order
				// wins.
				if (pos != null
					&& imageX >= pos.x
					&& imageX < pos.x+sizeX
					&& imageY >= pos.y
					&& imageY <= pos.y+sizeY)
				{
					return item;
				}
			}
		}
		return null;
	}

	/** Advance the dash animation of the item marks. */
	@Override
	public void run()
	{
		// The timer can fire after the widget is gone.
		if (!isDisposed())
		{
			// Cleared before redrawing so the next paint schedules the following step.
			animating = false;
			if (items != null && items.length > 0 && info.isValid())
			{
				dashPhase++;
				// Wraps the phase, giving a cycle of 0 to 6 with the period of 7.
				if (dashPhase == dashPeriod)
				{
					dashPhase = 0;
				}
				redraw();
			}
		}
	}
}
