// Stand-in for the runtime library type com.galvedor.server.prop.IServerApplicationSetupProvider (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;

/**
 * Provides a plug-in's server setups.
 */
public interface IServerApplicationSetupProvider {
	IServerApplicationSetup[] getServerApplicationSetupInstances(PropCnr serverPropertiesCopy);
}
