// Stand-in for the runtime library type com.galvedor.prop.vs.VSReferenceOwnerData (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.function.BiFunction;

/**
 * A container that holds (or is to hold) a relative VS reference under a given name, with the
 * means to create that reference.
 */
public class VSReferenceOwnerData<T extends VSComponent, R extends VSRelativeReference<T>> {
	
	/** The container holding the reference. */
	public final PropCnr owner;
	/** The name of the reference in the owner. */
	public final Atom referenceName;
	
	private final Class<R> referenceClass;
	private final BiFunction<Atom, String, R> factory;
	
	/**
	 * @param factory creates a reference from its name and relative reference, such as
	 *            {@code VSTableReference::new}.
	 */
	public VSReferenceOwnerData(PropCnr owner, Atom referenceName, Class<R> referenceClass, BiFunction<Atom, String, R> factory) {
		this.owner = owner;
		this.referenceName = referenceName;
		this.referenceClass = referenceClass;
		this.factory = factory;
	}
	
	/**
	 * The reference held by the owner, or null.
	 */
	public R getReferenceProp() {
		return owner.getProp(referenceName, referenceClass);
	}
	
	/**
	 * A new reference (not added to the owner) to the relative reference.
	 */
	public R createReferenceProp(String reference) {
		return factory.apply(referenceName, reference);
	}
	
	/**
	 * The component the owner's reference resolves to, or null.
	 */
	public T getVSComponent() {
		R ref = getReferenceProp();
		return ref != null ? ref.getVSTarget() : null;
	}
	
}
