// Stand-in for the runtime library type com.galvedor.app.builder.IIResource (no registry serves it).
package com.galvedor.app.builder;

import java.io.File;
import java.io.IOException;

public interface IIResource {
	String getFullPath() throws IOException;

	File getFile(Object monitor) throws IOException;

	boolean isDirectory();

	String getName();
}
