// Stand-in for the runtime library type com.galvedor.api.vs.VSDestroyEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The destroy event of a VirtualSpace component, handed to its @OnVSDestroy method.
 */
public class VSDestroyEvent {
}
