// Stand-in for the runtime library type com.galvedor.api.vs.VSFocusEvent (no registry serves it).
package com.galvedor.api.vs;

/**
 * The focus event of a VirtualSpace component, handed to its @OnVSFocus method.
 */
public class VSFocusEvent {
}
