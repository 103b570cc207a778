// Stand-in for the runtime library type com.galvedor.api.vs.VSChangeEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The change event of a VirtualSpace component, handed to its @OnVSChange method.
 */
public class VSChangeEvent {
}
