// Stand-in for the runtime library type com.galvedor.prop.vs.IVSAccessor (no registry serves it).
package com.galvedor.prop.vs;

/**
 * Gives access to a connected VirtualSpace.
 */
public interface IVSAccessor {
	
	/**
	 * The connected VirtualSpace, or null when none is connected.
	 */
	VirtualSpace getVirtualSpace();
	
}
