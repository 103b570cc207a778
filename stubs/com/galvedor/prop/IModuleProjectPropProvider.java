// Stand-in for the runtime library type com.galvedor.prop.IModuleProjectPropProvider (no registry serves it).
package com.galvedor.prop;

public interface IModuleProjectPropProvider {
}
