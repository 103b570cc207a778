// Stand-in for the runtime library type com.galvedor.prop.IClassReferenceOwnerUpdates (no registry serves it).
package com.galvedor.prop;

public interface IClassReferenceOwnerUpdates {
}
