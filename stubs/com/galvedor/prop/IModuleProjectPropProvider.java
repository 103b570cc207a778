// Stand-in for the runtime library type com.galvedor.prop.IModuleProjectPropProvider (no registry serves it).
package com.galvedor.prop;

/**
 * The root of a module project's properties, which client sessions resolve references against.
 */
public interface IModuleProjectPropProvider {
}
