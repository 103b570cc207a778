// Stand-in for the runtime library type com.galvedor.api.vs.VSFieldEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The event of a VirtualSpace field actor, handed to its @OnVSField or @OnVSFieldStatic method.
 */
public class VSFieldEvent {
}
