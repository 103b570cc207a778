// Stand-in for the runtime library type com.galvedor.prop.IPropReference (no registry serves it).
package com.galvedor.prop;

/**
 * The holder of a {@link PropReference}: tells what kind of reference it is.
 */
public interface IPropReference {

	/**
	 * A kind of reference.
	 */
	interface IRefType {
	}

	/**
	 * The kinds of reference the library knows.
	 */
	enum RefType implements IRefType {
		Annotation
	}

	IRefType getReferenceType();

}
