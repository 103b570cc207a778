// Stand-in for the runtime library type com.galvedor.prop.IPropExtender (no registry serves it).
package com.galvedor.prop;

/**
 * Makes a container (the target) extend another one (the source, found by its reference name): the
 * source's children appear in the target as extended properties.
 */
public interface IPropExtender {

	/**
	 * @return false when already initialized for that source.
	 */
	boolean initialize(String name, PropCnr source, PropCnr target) throws PropException;

	void dispose();

}
