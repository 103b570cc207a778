// Stand-in for the runtime library type com.galvedor.prop.IProxyEditController (no registry serves it).
package com.galvedor.prop;

/**
 * What controls the changes made through a {@link ProxyPropCnr} (e.g. records them for undo).
 */
public interface IProxyEditController {
}
