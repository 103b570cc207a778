// Stand-in for the runtime library type com.galvedor.prop.IClassReferenceOwner (no registry serves it).
package com.galvedor.prop;

public interface IClassReferenceOwner {
}
