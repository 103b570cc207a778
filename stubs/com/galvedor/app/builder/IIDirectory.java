// Stand-in for the runtime library type com.galvedor.app.builder.IIDirectory (no registry serves it).
package com.galvedor.app.builder;

import java.io.IOException;
import java.util.List;

public interface IIDirectory extends IIResource {
	List<IIResource> listDirectory(Object monitor) throws IOException;
}
