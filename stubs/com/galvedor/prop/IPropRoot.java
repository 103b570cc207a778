// Stand-in for the runtime library type com.galvedor.prop.IPropRoot (no registry serves it).
package com.galvedor.prop;

/**
 * The root of a property tree (e.g. of a project).
 */
public interface IPropRoot {
}
