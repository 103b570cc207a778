// Stand-in for the runtime library type com.galvedor.license.ProfilePicture (no registry serves it).
package com.galvedor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A profile picture read from an image file.
 */
public class ProfilePicture {
	private final File file;
	private final byte[] data;

	public ProfilePicture(File file) throws IOException {
		this.file = file.getCanonicalFile();
		this.data = Files.readAllBytes(this.file.toPath());
	}

	public File getFile() {
		return file;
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

	/** The picture is read straight from its file, so there are no temporary files to delete. */
	public void deleteTemporaries() {
	}
}
