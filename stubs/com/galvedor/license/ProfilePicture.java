// Stand-in for the runtime library type com.galvedor.license.ProfilePicture (no registry serves it).
package com.galvedor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A profile picture read from an image file; its data is kept, and written to a temporary file when
 * a file is asked for.
 */
public class ProfilePicture {
	private final File file;
	private final byte[] data;
	private File temporaryFile;

	public ProfilePicture(File file) throws IOException {
		this.file = file.getCanonicalFile();
		this.data = Files.readAllBytes(this.file.toPath());
	}

	/**
	 * @return a temporary file holding the picture data (made once, until {@link #deleteTemporaries()}).
	 * @throws IOException when the file cannot be written.
	 */
	public synchronized File getFile() throws IOException {
		if (temporaryFile == null || !temporaryFile.isFile()) {
			File f = File.createTempFile("profile", "." + getImageExtension());
			f.deleteOnExit();
			Files.write(f.toPath(), data);
			temporaryFile = f;
		}
		return temporaryFile;
	}

	public String getName() {
		return file.getName();
	}

	public InputStream getImageInputStream() {
		return new ByteArrayInputStream(data);
	}

	/** The image format name taken from the file extension, e.g. "png" or "jpg". */
	public String getImageExtension() {
		String name = file.getName();
		int p = name.lastIndexOf('.');
		return p >= 0 ? name.substring(p + 1).toLowerCase() : "png";
	}

	public long getImageDataSize() {
		return data.length;
	}

	/** Deletes the temporary file made by {@link #getFile()}. */
	public synchronized void deleteTemporaries() {
		if (temporaryFile != null) {
			temporaryFile.delete();
			temporaryFile = null;
		}
	}
}
