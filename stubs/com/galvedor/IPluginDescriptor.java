// Stand-in for the runtime library type com.galvedor.IPluginDescriptor (no registry serves it).
package com.galvedor;

import java.net.URL;
import java.util.List;

/**
 * A plug-in of the runtime: its ID, property definitions, class loader and class path.
 *
 * @param <T> the plug-in's own descriptor type
 */
public interface IPluginDescriptor<T> {

	String getID();

	/**
	 * @return the plug-in's property schema, or null.
	 */
	URL getPropertiesURL();

	ClassLoader getClassLoader();

	/**
	 * @return the plug-in's class path, or null.
	 */
	List<URL> getClasspathEntries();

}
