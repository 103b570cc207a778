// Stand-in for the runtime library type com.galvedor.api.vs.VSStateEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The state event of a VirtualSpace component, handed to its @OnVSState method.
 */
public class VSStateEvent {
}
