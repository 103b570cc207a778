// Stand-in for the runtime library type com.galvedor.prop.IPropExtender (no registry serves it).
package com.galvedor.prop;

public interface IPropExtender {
}
