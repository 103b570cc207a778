// Stand-in for the runtime library type com.galvedor.prop.AbstractReference (no registry serves it).
package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.event.ResolveReferencesEvent;

/**
 * A property whose value names another property ({@link ReferenceString}); the target is looked up by
 * that name across the module when references are resolved (event 14) and when the value changes.
 */
public abstract class AbstractReference<TARGET extends IPropCnr> extends GProp<ReferenceString> {

	private TARGET target;

	protected AbstractReference() {
		super();
	}

	protected AbstractReference(Atom atom) {
		super(atom);
	}

	protected AbstractReference(Atom atom, String reference) {
		super(atom, reference != null ? new ReferenceString(reference) : null);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { ReferenceString.class };
	}

	@Override
	public String toElementString(ReferenceString v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public ReferenceString fromElementString(String s) {
		return s != null ? new ReferenceString(s) : null;
	}

	/**
	 * Takes a reference name as its setPropValue(String) does.
	 */
	@Override
	ReferenceString adaptValue(Object newValue) {
		return newValue instanceof String s ? new ReferenceString(s) : super.adaptValue(newValue);
	}

	/**
	 * Sets the reference name.
	 */
	public void setPropValue(String reference) throws PropException {
		setPropValue(reference != null ? new ReferenceString(reference) : null);
	}

	/**
	 * @return the reference name, or null.
	 */
	public String getString() {
		ReferenceString v = getPropValue();
		return v != null ? v.toString() : null;
	}

	/**
	 * @return the reference name, or def when none.
	 */
	public String getString(String def) {
		String s = getString();
		return s != null ? s : def;
	}

	@Override
	public AbstractReference<TARGET> clone() throws CloneNotSupportedException {
		AbstractReference<TARGET> c = (AbstractReference<TARGET>) super.clone();
		c.target = null;
		return c;
	}

	/**
	 * @return the classes the target may be of (any property here).
	 */
	protected Class<?>[] getTargetClasses() {
		return new Class<?>[] { IPropCnr.class };
	}

	/**
	 * @return the target found by the last resolve, or null.
	 */
	public TARGET getTargetReference() {
		if (target instanceof GProp<?> g && g.isDisposed()) {
			target = null;
		}
		return target;
	}

	/**
	 * @return true when the value names a property of the module (false for names of Java elements).
	 */
	boolean namesProp() {
		return true;
	}

	/**
	 * Looks the target up by the reference name.
	 *
	 * @return true when found.
	 */
	@SuppressWarnings("unchecked")
	boolean resolveTarget() {
		if (!namesProp()) {
			return false;
		}
		String ref = getString();
		GProp<?> found = ref != null && !ref.isEmpty() ? getPropFromReference(ref) : null;
		if (found instanceof PropCnr file && file.isPropFile() && !isTarget(found)) {
			// a reference naming a file stands for the file's data container
			for (GProp<?> child : file.getProps()) {
				if (isTarget(child)) {
					found = child;
					break;
				}
			}
		}
		if (found != null && !isTarget(found)) {
			found = null;
		}
		TARGET old = target;
		target = (TARGET) found;
		if (found != null) {
			informResolved();
		}
		else if (ref != null && !ref.isEmpty() && isPropReferenceTreeValidHere()) {
			informError();
		}
		else if (old != null) {
			onReferenceDisposed();
		}
		return found != null;
	}

	private boolean isTarget(GProp<?> prop) {
		for (Class<?> c : getTargetClasses()) {
			if (c.isInstance(prop)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPropReferenceTreeValidHere() {
		PropCnr root = getRootParent();
		return root != null && root.isPropReferenceTreeValid();
	}

	/**
	 * Called when the target was found.
	 */
	protected void informResolved() {
		informClearError();
	}

	/**
	 * Called when no target of that name is found; puts an error "ref" on the property.
	 */
	protected void informError() {
		addPropError(new PropErrorItem("ref", "Reference '" + getString() + "' not found", 2));
	}

	/**
	 * Called to clear the error of a reference not found.
	 */
	protected void informClearError() {
		if (getPropError("ref") != null) {
			removePropError("ref");
		}
	}

	/**
	 * Called when the target was disposed or the reference emptied.
	 */
	protected void onReferenceDisposed() {
		informClearError();
	}

	/**
	 * Resolves on event 14 and after a change of the own value.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		if (event instanceof ResolveReferencesEvent r) {
			if (r.doReCheck() || getTargetReference() == null) {
				resolveTarget();
			}
		}
		else if (event.getEventID() == 1 && event.getSource() == this) {
			resolveTarget();
		}
	}

}
