// Stand-in for the runtime library type com.galvedor.server.prop.IServerApplicationSetupPropCnr (no registry serves it).
package com.galvedor.server.prop;

/**
 * A property container a plug-in adds to the server configuration (a PropCnr).
 */
public interface IServerApplicationSetupPropCnr {
}
