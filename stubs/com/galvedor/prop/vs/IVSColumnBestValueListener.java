// Stand-in for the runtime library type com.galvedor.prop.vs.IVSColumnBestValueListener (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;

/**
 * Proposes the value type of a column created for a reference.
 */
public interface IVSColumnBestValueListener {
	
	/**
	 * The best value type for a column referenced by the reference, or null for no preference.
	 */
	default Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> reference) {
		return null;
	}
	
}
