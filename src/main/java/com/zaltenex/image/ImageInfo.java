/*
 * Keeps a reference-counted cache of loaded images keyed by asset reference, and reloads an image
 * whenever its file or the file's modification stamp changes. grab returns the cached instance, or
 * creates one, and counts the reference; release uncounts it and, at zero, queues the instance. A
 * single display timer, started 10 000 ms after the queue first fills, removes every queued
 * instance from the cache and disposes it, unless a grab has taken it back in the meantime.
 * Property events on the reference are merged into one asyncExec on the UI thread, which refreshes
 * the instance and notifies listeners when something changed. The cache, the queue and the root
 * container are static fields shared by all instances, with no locking.
 */
package com.zaltenex.image;

import com.zaltenex.prop.FilePropCnr;
import com.galvedor.Size;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/** An utility which maintains information for images on file level. An instance
 * refresh key image properties when source file changes (by the user or other
 * programs). Can also signal listeners about changes. */
public class ImageInfo
	implements EventListener, Runnable
{
	/**
	 * Holds one shared instance per asset reference; entries leave it only through releaseTask.
	 */
	private static final HashMap<AssetReference,ImageInfo> cache = new HashMap<>();
	/**
	 * Instances whose count has dropped to zero and that are waiting for disposal; a set, so
	 * queueing one instance twice keeps a single entry.
	 */
	private static final HashSet<ImageInfo> releaseQueue = new HashSet<>();
	/**
	 * Runs on the display thread through timerExec; clearing the queue at the end lets the next
	 * scheduleRelease start a fresh timer.
	 */
	private static final Runnable releaseTask = () ->
	{
		for (ImageInfo ii : releaseQueue)
		{
			cache.remove(ii.getAssetReference());
			ii.dispose();
		}
		releaseQueue.clear();
	};

	/**
	 * Used by refresh to resolve the file of an asset reference; each grab that creates an
	 * instance overwrites it for all instances.
	 */
	private static PropCnr rootPropCnr;

	/**
	 * A linked set notifies in registration order and ignores a listener added twice.
	 */
	private LinkedHashSet<IImageInfoChanged> listeners = new LinkedHashSet<>();
	private AssetReference assetReference;
	private Image image;
	private int width;
	private int height;
	/**
	 * Compared in refresh to detect edits to the same file.
	 */
	private long modificationStamp;
	private IFile file;
	/**
	 * Read and written only under this instance's monitor in onEvent and run.
	 */
	private boolean refreshPending;
	private boolean valid;
	private String error;
	/**
	 * Number of grab calls not yet matched by release; instances built from a file are never
	 * counted.
	 */
	private int refCount;

	private static void scheduleRelease(ImageInfo ii)
	{
		// Only the empty-to-filled transition starts a timer, so one timer serves every instance
		// queued during its wait: an instance queued 9 s after the first is disposed about 1 s
		// later.
		if (releaseQueue.isEmpty())
		{
			Display.getDefault().timerExec(10000, releaseTask);
		}
		releaseQueue.add(ii);
	}

	/** Grab cached instance referencing specified asset file reference. The root
	* container is taken from {@code editedProp} when a new instance is created. */
	public static ImageInfo grab(AssetReference ref, GProp<?> editedProp)
	{
		ImageInfo ii = cache.get(ref);
		if (ii != null)
		{
			// Taking the instance off the queue cancels its pending disposal, so a reference
			// grabbed again within the delay reuses the loaded image.
			releaseQueue.remove(ii);
		}
		else
		{
			// Set before construction because the constructor's first refresh reads it.
			rootPropCnr = editedProp.getRootParent();
			cache.put(ref, ii = new ImageInfo(ref, null));
		}
		// Each grab must be paired with exactly one release.
		ii.refCount++;
		return ii;
	}

	/** Create instance loading specified file. */
	public ImageInfo(IFile file)
	{
		// No asset reference is set, so no events arrive and the file is never reloaded; the owner
		// must call dispose.
		loadFile(file);
	}

	/** Create instance referencing specified asset file reference. */
	private ImageInfo(AssetReference ref, IImageInfoChanged listener)
	{
		assetReference = ref;
		// Registered before the first refresh so that later changes of the reference reach
		// onEvent.
		ref.addPropListener(this);
		// No notification, since no listener is registered yet.
		refresh(false);
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	public void addListener(IImageInfoChanged listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IImageInfoChanged listener)
	{
		listeners.remove(listener);
	}

	private void clearImage()
	{
		// Cleared even when no image exists, so getSize returns null until a load succeeds.
		valid = false;
		if (image != null)
		{
			image.dispose();
			image = null;
		}
	}

	public void dispose()
	{
		clearImage();
		if (assetReference != null)
		{
			assetReference.removePropListener(this);
			assetReference = null;
		}
	}

	public void release()
	{
		// An unmatched release is only logged with a stack trace; the count stays at zero and
		// nothing is queued.
		if (refCount == 0)
		{
			System.err.println(this+": ASSERT: refCount==0 and was not previously grabbed!");
			new Exception().printStackTrace(System.err);
		}
		else
		{
			if (--refCount == 0)
			{
				scheduleRelease(this);
			}
		}
	}

	@Override
	public void onEvent(GEvent event)
	{
		// Coalesce events into one pending refresh
		synchronized (this)
		{
			// Events that arrive while a run is queued are dropped; that run reads the current
			// state, so their effect is still picked up.
			if (refreshPending)
			{
				return;
			}
			refreshPending = true;
		}
		Display.getDefault().asyncExec(this);
	}

	@Override
	public void run()
	{
		// After dispose the reference is null, so a queued run does nothing.
		if (assetReference != null && !assetReference.isDisposed())
		{
			synchronized (this)
			{
				// Cleared before loading, so an event arriving during the refresh queues another
				// run.
				refreshPending = false;
			}
			refresh(true);
		}
	}

	/** Check existence and load image file, if referenced file has changed. */
	private void refresh(boolean notify)
	{
		boolean changed = false;
		IFile newFile = null;
		if (assetReference.isDisposed())
		{
			if (file != null)
			{
				changed = true;
				file = null;
			}
			clearImage();
			error = "Reference missing";
		}
		else
		{
			FilePropCnr fileProp = (FilePropCnr) assetReference.getFileURIPropCnr(rootPropCnr);
			newFile = fileProp != null ? fileProp.getIFile() : null;
		}
		if (newFile == null)
		{
			if (file != null)
			{
				changed = true;
				file = null;
			}
			clearImage();
			error = "File not found";
		}
		else
		{
			// Reloads on a different file or on a new stamp of the same file, as when the file is
			// saved again.
			changed = !newFile.equals(file) || modificationStamp != newFile.getModificationStamp();
			if (changed)
			{
				loadFile(newFile);
			}
		}
		// Only refreshes triggered by run notify; the constructor's first refresh does not.
		if (changed && notify)
		{
			for (IImageInfoChanged listener : listeners)
			{
				listener.onChanged(this);
			}
		}
	}

	/** Update internal information for image file. */
	private void loadFile(IFile newFile)
	{
		// The old image is disposed first, so a failed load leaves no image and valid false.
		clearImage();

		file = newFile;
		modificationStamp = newFile.getModificationStamp();
		// Collects the message that becomes the error text when loading returns no image.
		StringBuilder err = new StringBuilder();
		image = ImageHelper.loadImage(file, err);
		valid = image != null;
		// On failure width and height keep the values of the last successful load; callers should
		// check isValid.
		if (image != null)
		{
			ImageData imageData = image.getImageData();
			width = imageData.width;
			height = imageData.height;
			error = null;
		}
		else
		{
			error = err.toString();
		}
	}

	public boolean isValid()
	{
		return valid;
	}

	public Image getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public Size getSize()
	{
		return isValid() ? new Size(width, height) : null;
	}

	public IFile getFile()
	{
		return file;
	}

	public String getError()
	{
		return error;
	}

	/** Asset file reference for underlying image file. */
	public AssetReference getAssetReference()
	{
		return assetReference;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("ImageInfo[")
			.append("file=").append(file)
			.append(",width=").append(width)
			.append(",height=").append(height)
			.append(",stamp=").append(modificationStamp)
			.append(",isValid=").append(valid)
			.append(",error=").append(error)
			.append(",refCount=").append(refCount)
			.append(",image=").append(image)
			.append(",listeners.size()=").append(listeners.size())
			.append(",ref=").append(assetReference)
			.append(']')
			.toString();
	}
}
