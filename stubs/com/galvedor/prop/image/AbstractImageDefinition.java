// Stand-in for the runtime library type com.galvedor.prop.image.AbstractImageDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.Size;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The data container of an image definition file: a single image, a styled image, multiple
 * images, an SVG or font icons.
 */
public abstract class AbstractImageDefinition extends PropCnr {

	/** Name of the asset reference child of every image property with a file. */
	static final String FILE_NAME = "fileName";

	public AbstractImageDefinition() {
	}

	public AbstractImageDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the "fileName" asset reference child of cnr, or null
	 */
	static AssetReference getAssetReference(PropCnr cnr) {
		return cnr.getProp(FILE_NAME, AssetReference.class);
	}

	/**
	 * @return the local file an asset reference points at, or null when it does not resolve
	 */
	static File getFile(AssetReference assetReference) {
		if (assetReference == null) {
			return null;
		}
		FileURIPropCnr target = assetReference.getFileURIPropCnr();
		return target != null ? target.getFile() : null;
	}

	/**
	 * @return the size given by two int properties of cnr, or null when either is missing or not
	 *         positive
	 */
	static Size getSize(PropCnr cnr, String widthName, String heightName) {
		IntProp width = cnr.getProp(widthName, IntProp.class);
		IntProp height = cnr.getProp(heightName, IntProp.class);
		if (width == null || height == null || width.getInt() <= 0 || height.getInt() <= 0) {
			return null;
		}
		return new Size(width.getInt(), height.getInt());
	}

	/**
	 * @return the resource path of an asset for a client, "module:/path" becoming "module$/path";
	 *         null without a reference
	 */
	static String getResource(AssetReference assetReference) {
		String reference = assetReference != null ? assetReference.getReference() : null;
		return reference == null || reference.isEmpty() ? null : reference.replace(":/", "$/");
	}

	/**
	 * The pixel size of an asset's image file, read from the file's header and kept until the file
	 * changes.
	 */
	static final class FileSize {
		private File file;
		private long modified;
		private long length;
		private Size size;

		/**
		 * @return a new size of the image file the asset reference points at; null if it does not
		 *         resolve or cannot be read as an image
		 */
		synchronized Size get(AssetReference assetReference) {
			File f = getFile(assetReference);
			if (f == null || !f.isFile()) {
				clear();
				return null;
			}
			if (!f.equals(file) || f.lastModified() != modified || f.length() != length) {
				file = f;
				modified = f.lastModified();
				length = f.length();
				size = read(f);
			}
			return size != null ? new Size(size.width, size.height) : null;
		}

		/** Forgets the size read. */
		synchronized void clear() {
			file = null;
			size = null;
		}

		/**
		 * Reads width and height from the image header without decoding the pixels.
		 */
		private static Size read(File f) {
			try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
				if (in == null) {
					return null;
				}
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext()) {
					return null;
				}
				ImageReader reader = readers.next();
				try {
					reader.setInput(in, true, true);
					return new Size(reader.getWidth(0), reader.getHeight(0));
				} finally {
					reader.dispose();
				}
			} catch (IOException | RuntimeException e) {
				return null;
			}
		}
	}
}
