// Stand-in for the runtime library type com.galvedor.app.builder.IIFile (no registry serves it).
package com.galvedor.app.builder;

import java.io.IOException;
import java.io.InputStream;

public interface IIFile extends IIResource {
	InputStream openInputStream(Object monitor) throws IOException;

	long getFileSize();

	long getLastModified();
}
