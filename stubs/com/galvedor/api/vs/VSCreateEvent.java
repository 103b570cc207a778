// Stand-in for the runtime library type com.galvedor.api.vs.VSCreateEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The create event of a VirtualSpace component, handed to its @OnVSCreate method.
 */
public class VSCreateEvent {
}
