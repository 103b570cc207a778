// Stand-in for the runtime library type com.galvedor.api.vs.VSActionEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The action event of a VirtualSpace action, handed to its @OnVSAction method.
 */
public class VSActionEvent {
}
