// Stand-in for the runtime library type com.galvedor.server.prop.IServerApplicationSetupProvider (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;

/**
 * Provides a plug-in's server setups.
 */
public interface IServerApplicationSetupProvider {

	/** The empty result when no setup provider exists. */
	IServerApplicationSetup[] EMPTY_SETUP = new IServerApplicationSetup[0];

	IServerApplicationSetup[] getServerApplicationSetupInstances(PropCnr serverPropertiesCopy);
}
