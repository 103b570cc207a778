// Stand-in for the runtime library type com.galvedor.prop.IRuntimeResolver (no registry serves it).
package com.galvedor.prop;

/**
 * Resolves references of a tree at run time (e.g. in a client session).
 */
public interface IRuntimeResolver {

	/**
	 * @return the name the styles of that reference name are known by at run time, or null.
	 */
	String resolveStylesReference(String reference);

}
