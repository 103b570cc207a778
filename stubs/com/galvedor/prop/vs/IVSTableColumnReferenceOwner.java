// Stand-in for the runtime library type com.galvedor.prop.vs.IVSTableColumnReferenceOwner (no registry serves it).
package com.galvedor.prop.vs;

/**
 * A property container holding a VS table reference and column references relative to that
 * table ({@link VSTableColumnReference}).
 */
public interface IVSTableColumnReferenceOwner {
	
	/**
	 * The referenced VS table, resolved through the given VirtualSpace reference or, when null,
	 * through the owner's own; null when not set or not found.
	 */
	VSTable getVSTable(VSReference vsReference);
	
	/**
	 * The owner data of the table reference.
	 */
	VSReferenceOwnerData<VSTable, VSTableReference> getVSTableReferenceOwnerData();
	
}
