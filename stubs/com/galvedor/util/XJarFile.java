// Stand-in for the runtime library type com.galvedor.util.XJarFile (no registry serves it).
package com.galvedor.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.jar.JarFile;

/**
 * A Jar file that is remembered once opened, so all Jar files loaded for a build can be closed
 * together.
 */
public class XJarFile extends JarFile {

	private static final ArrayList<XJarFile> LOADED = new ArrayList<>();

	public XJarFile(File file) throws IOException {
		super(file);
		synchronized (LOADED) {
			LOADED.add(this);
		}
	}

	/**
	 * Closes every Jar file opened so far and forgets them.
	 */
	public static void clearLoadedFilesList() {
		ArrayList<XJarFile> files;
		synchronized (LOADED) {
			files = new ArrayList<>(LOADED);
			LOADED.clear();
		}
		for (XJarFile f : files) {
			try {
				f.close();
			} catch (IOException e) {
				com.galvedor.ILog.WARNING(XJarFile.class, "Failed closing Jar file " + f.getName(), e);
			}
		}
	}

}
