package com.zaltenex.image;

import org.eclipse.core.resources.IFile;

/** Utility class to keep last performed check. */
public class LastVerified
{
	/** Verified image file. */
	public IFile file;

	/**
	 * Name of the checked file.
	 */
	public String fileName;

	/** Intrinsic image width. */
	public int width;

	/** Intrinsic image height. */
	public int height;

	/** Modification stamp of file. */
	public long stamp = -1;

	/** Successful image check. */
	public boolean success;

	/** Base image file checked against. */
	public IFile againstBaseFile;

	/** Modification stamp of base image file. */
	public long baseStamp;
}
