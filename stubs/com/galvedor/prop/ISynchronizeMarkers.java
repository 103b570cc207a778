// Stand-in for the runtime library type com.galvedor.prop.ISynchronizeMarkers (no registry serves it).
package com.galvedor.prop;

public interface ISynchronizeMarkers {
}
