// Stand-in for the runtime library type com.galvedor.prop.ISynchronizeMarkers (no registry serves it).
package com.galvedor.prop;

/**
 * A container that keeps the problem markers of its resource in step with its errors.
 */
public interface ISynchronizeMarkers {
}
