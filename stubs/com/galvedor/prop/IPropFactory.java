// Stand-in for the runtime library type com.galvedor.prop.IPropFactory (no registry serves it).
package com.galvedor.prop;

/**
 * The designer side of a property factory (e.g. answering designer queries on references).
 */
public interface IPropFactory {
}
