// Stand-in for the runtime library type com.galvedor.server.prop.IServerApplicationSetup (no registry serves it).
package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;

import java.util.List;

/**
 * A plug-in's setup of the server: its ID, description and the property containers it adds to the
 * server configuration.
 */
public interface IServerApplicationSetup {
	String getID();

	String getDescription();

	List<IServerApplicationSetupPropCnr> getSetupPropertyContainers(PropCnr serverProperties);
}
