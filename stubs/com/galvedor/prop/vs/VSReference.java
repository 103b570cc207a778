// Stand-in for the runtime library type com.galvedor.prop.vs.VSReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * A reference to a VirtualSpace by its reference name ("project:/vs/name").
 */
public class VSReference extends AbstractReference<VirtualSpace> {
	
	/**
	 * The VirtualSpace of a reference made by a VirtualSpace to itself (not held in a tree).
	 */
	VirtualSpace fixedTarget;
	
	public VSReference() {
	}
	
	public VSReference(Atom name) {
		super(name);
	}
	
	public VSReference(Atom name, String reference) {
		super(name, reference);
	}
	
	@Override
	public VSReference clone() {
		try {
			VSReference c = (VSReference) super.clone();
			c.fixedTarget = null;
			return c;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			// the clone of a property is always supported
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	@Override
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { VirtualSpace.class };
	}
	
	/**
	 * The reference name of the VirtualSpace; empty when not set.
	 */
	public String getReference() {
		if (fixedTarget != null) {
			return fixedTarget.getReferencePropName();
		}
		return getString("");
	}
	
	/**
	 * The referenced VirtualSpace: the one found by the last resolution, otherwise looked up now;
	 * null when the reference does not name one.
	 */
	@Override
	public VirtualSpace getTargetReference() {
		if (fixedTarget != null) {
			return fixedTarget.isDisposed() ? null : fixedTarget;
		}
		VirtualSpace vs = super.getTargetReference();
		if ((vs == null) && !getReference().isEmpty() && !isDisposed()) {
			GProp<?> p = getPropFromReference(getReference());
			if (p instanceof PropCnr file && file.isPropFile()) {
				// a reference naming a file stands for the file's VirtualSpace
				p = java.util.Arrays.stream(file.getProps()).filter(VirtualSpace.class::isInstance).findFirst().orElse(null);
			}
			vs = (p instanceof VirtualSpace) ? (VirtualSpace) p : null;
		}
		return vs;
	}
	
	/**
	 * The referenced VirtualSpace, or null when the reference does not resolve to one.
	 */
	public VirtualSpace getVirtualSpace() {
		return getTargetReference();
	}
	
}
