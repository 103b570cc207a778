// Stand-in for the runtime library type com.galvedor.prop.IGProp (no registry serves it).
package com.galvedor.prop;

/**
 * A property (see {@link GProp}).
 */
public interface IGProp<VALUE> {

	Atom getPropAtom();

	PropCnr getParent();

	VALUE getPropValue();

	boolean isPropFolder();

}
