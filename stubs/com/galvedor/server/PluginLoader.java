// Stand-in for the runtime library type com.galvedor.server.PluginLoader (no registry serves it).
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the plug-ins on a class path, the IPluginDescriptor services (META-INF/services) of the
 * class loader, and registers each with the property factory.
 */
public class PluginLoader {
	private final PropFactory propFactory;
	private final ClassLoader classLoader;

	public PluginLoader(PropFactory propFactory, ClassLoader classLoader) {
		this.propFactory = propFactory;
		this.classLoader = classLoader;
	}

	/**
	 * @param application the application (or plug-in path) the plug-ins are loaded for, for messages
	 * @return the plug-ins found
	 * @throws IOException if a plug-in's property definitions cannot be read
	 */
	@SuppressWarnings("rawtypes")
	public List<IPluginDescriptor<?>> loadPlugins(String application) throws IOException {
		ArrayList<IPluginDescriptor<?>> list = new ArrayList<>();
		for (IPluginDescriptor plugin : ServiceLoader.load(IPluginDescriptor.class, classLoader)) {
			try {
				propFactory.registerPlugIn(plugin.getID(), plugin.getPropertiesURL(), plugin.getClassLoader(), plugin);
			} catch (IOException e) {
				throw new IOException("Plug-in " + plugin.getID() + " of " + application + ": " + e.getMessage(), e);
			}
			list.add(plugin);
		}
		return list;
	}
}
