// Stand-in for the runtime library type com.galvedor.prop.IPropRoot (no registry serves it).
package com.galvedor.prop;

public interface IPropRoot {
}
