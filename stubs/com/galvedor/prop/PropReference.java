// Stand-in for the runtime library type com.galvedor.prop.PropReference (no registry serves it).
package com.galvedor.prop;

import com.galvedor.event.GEvent;

/**
 * A reference by name to a property, resolved against a container: the name is a reference name
 * ("project:/a/b") or a path from the container; the target must be of one of the given classes
 * (any when none are given).
 */
public class PropReference {

	private final GProp<?> owner;
	private final Class<?>[] classes;
	private final IPropReference holder;
	private String name;
	private GProp<?> property;
	private boolean disposed;

	/**
	 * @param owner the property holding the reference (may be null).
	 * @param classes the classes the target may be of (null: any).
	 * @param holder the object the reference belongs to (may be null).
	 */
	public PropReference(GProp<?> owner, String name, Class<?>[] classes, IPropReference holder) {
		this.owner = owner;
		this.name = name;
		this.classes = classes;
		this.holder = holder;
	}

	public GProp<?> getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	/**
	 * Changes the name; the reference is to be resolved again.
	 */
	public void setName(String name) {
		this.name = name;
		this.property = null;
	}

	/**
	 * @return the target found by the last resolve, or null.
	 */
	public GProp<?> getProperty() {
		return property;
	}

	public boolean isResolved() {
		return property != null && !property.isDisposed();
	}

	/**
	 * Resolves the name against a container.
	 *
	 * @param force true to look the target up again even when resolved.
	 * @return 1 when resolved, 0 when not found (or of a wrong class), -1 when disposed or without name.
	 */
	public int resolve(GProp<?> cnr, boolean force, GEvent event) {
		if (disposed || name == null || cnr == null) {
			property = null;
			return -1;
		}
		if (!force && isResolved()) {
			return 1;
		}
		GProp<?> p = cnr.getPropFromReference(name);
		if (p == null && cnr instanceof PropCnr c) {
			p = c.getPropFromPath(name);
		}
		if (p != null && classes != null && classes.length > 0) {
			boolean ok = false;
			for (Class<?> cls : classes) {
				if (cls.isInstance(p)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				p = null;
			}
		}
		property = p;
		return p != null ? 1 : 0;
	}

	public void dispose() {
		disposed = true;
		property = null;
	}

	@Override
	public String toString() {
		return "PropReference[" + name + (holder != null ? ", " + holder.getReferenceType() : "") + "]";
	}

}
