// Stand-in for the runtime library type com.galvedor.prop.IPropFactory (no registry serves it).
package com.galvedor.prop;

public interface IPropFactory {
}
