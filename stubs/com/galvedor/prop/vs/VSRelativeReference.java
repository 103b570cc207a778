// Stand-in for the runtime library type com.galvedor.prop.vs.VSRelativeReference (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;

/**
 * A reference to a component of a VirtualSpace, by its name relative to the VirtualSpace: the one
 * holding this reference or, outside a VirtualSpace, the one the holding container is connected
 * to (see {@link PropCnr#getVSReference(Atom)}). When it resolves, the holding container is
 * registered as a listener of the target if it listens to that kind of component.
 */
public abstract class VSRelativeReference<T extends VSComponent> extends StringProp {
	
	/**
	 * The component the reference resolved to at the last resolution, or null.
	 */
	protected T currentTarget;
	
	/**
	 * The container that was registered with the current target.
	 */
	private PropCnr registeredOwner;
	
	public VSRelativeReference() {
	}
	
	public VSRelativeReference(Atom name) {
		super(name);
	}
	
	public VSRelativeReference(Atom name, String reference) {
		super(name);
		setPropValueIncognito(reference);
	}
	
	/**
	 * The class of the components this reference may name.
	 */
	abstract Class<T> getTargetClass();
	
	/**
	 * The reference relative to the VirtualSpace; empty when not set.
	 */
	public String getReference() {
		String s = getString();
		return s != null ? s : "";
	}
	
	/**
	 * The VirtualSpace the reference is relative to (see {@link PropCnr#getVSReference(Atom)}), or
	 * null.
	 */
	public VirtualSpace getVirtualSpace() {
		PropCnr parent = getParent();
		VSReference vsRef = (parent != null) ? parent.getVSReference(getPropAtom()) : null;
		return (vsRef != null) ? vsRef.getVirtualSpace() : null;
	}
	
	/**
	 * The referenced component, or null when the reference does not resolve.
	 */
	public T getVSTarget() {
		T target = isDisposed() ? null : resolveTarget();
		PropCnr owner = getParent();
		if ((target != currentTarget) || (owner != registeredOwner)) {
			T old = currentTarget;
			PropCnr oldOwner = registeredOwner;
			currentTarget = target;
			registeredOwner = owner;
			if (old != null) {
				if (oldOwner != null) {
					old.onReferenceBroken(this, oldOwner);
				}
				onRemoved(old);
			}
			if (target != null) {
				if (owner != null) {
					target.onReferenceResolved(this, owner);
				}
				onResolved(target);
			}
		}
		return target;
	}
	
	/**
	 * Resolves again when the reference changes and when the references of the tree are resolved.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if ((event instanceof ResolveReferencesEvent) || ((event.getEventID() == 1) && (event.getSource() == this))) {
			getVSTarget();
		}
	}
	
	/**
	 * Unregisters the holder from the target.
	 */
	@Override
	protected void onPropDispose() {
		super.onPropDispose();
		getVSTarget();
	}
	
	/**
	 * Looks the target up from the current reference.
	 */
	T resolveTarget() {
		String ref = getReference();
		if (ref.isEmpty()) {
			return null;
		}
		VirtualSpace vs = getVirtualSpace();
		if (vs == null) {
			return null;
		}
		GProp<?> prop = vs.getPropFromReference(ref);
		if ((prop == null) || prop.isDisposed()) {
			return null;
		}
		Class<T> type = getTargetClass();
		return type.isInstance(prop) ? type.cast(prop) : null;
	}
	
	/**
	 * The reference now resolves to the component.
	 */
	protected void onResolved(T target) {
	}
	
	/**
	 * The reference no longer resolves to the component.
	 */
	protected void onRemoved(T target) {
	}
	
	@Override
	public VSRelativeReference<T> clone() {
		try {
			@SuppressWarnings("unchecked")
			VSRelativeReference<T> c = (VSRelativeReference<T>) super.clone();
			c.currentTarget = null;
			c.registeredOwner = null;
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
	
	/**
	 * Resolves the reference; a set reference that names no component of its kind is an error.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		String ref = getReference();
		if (!ref.isEmpty() && (getVSTarget() == null)) {
			String what = getTargetClass().getSimpleName();
			verification.add(new PropVerificationError("vsref", PropVerificationError.Severity.ERROR, "VirtualSpace reference", this,
					(getVirtualSpace() == null ? "No VirtualSpace to resolve " : "Cannot find ") + what + " '" + ref + "'"));
		}
		return true;
	}
	
}
