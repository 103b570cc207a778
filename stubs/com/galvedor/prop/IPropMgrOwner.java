// Stand-in for the runtime library type com.galvedor.prop.IPropMgrOwner (no registry serves it).
package com.galvedor.prop;

public interface IPropMgrOwner {
}
