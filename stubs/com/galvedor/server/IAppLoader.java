// Stand-in for the runtime library type com.galvedor.server.IAppLoader (no registry serves it).
package com.galvedor.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * What an application factory loads an application with.
 */
public interface IAppLoader {
	ExecutorService getExecutorService();

	PropMgr getPropertyManager();

	PropCnr loadFile(String name, InputStream in) throws IOException, PropException;

	PropCnr loadFile(File file) throws IOException, PropException;

	List<IPluginDescriptor<?>> loadPlugins(String application) throws IOException;
}
