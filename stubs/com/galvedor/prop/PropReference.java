// Stand-in for the runtime library type com.galvedor.prop.PropReference (no registry serves it).
package com.galvedor.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.IPropReference.ReferenceChangeEvent;

import java.util.ArrayList;

/**
 * A reference by name to a property, resolved against a container: the name is a reference name
 * ("project:/a/b") or a path from the container; the target must be of one of the given classes
 * (any when none are given). The holder hears when the target is found, gone, renamed or moved.
 */
public class PropReference {

	private final GProp<?> owner;
	private final Class<?>[] classes;
	private final IPropReference holder;
	private String name;
	private GProp<?> property;
	private boolean disposed;
	/** The target and the containers above it: each tells of its own rename or move. */
	private GProp<?>[] watched = new GProp<?>[0];
	private final EventListener watcher = this::onWatchedEvent;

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
		watch(null);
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
			watch(null);
			return -1;
		}
		if (!force && isResolved()) {
			return 1;
		}
		GProp<?> was = property;
		GProp<?> p = cnr.getPropFromReference(name);
		if (p == null && cnr instanceof PropCnr c) {
			p = c.getPropFromPath(name);
		}
		ReferenceChangeEvent change = p != null ? ReferenceChangeEvent.FOUND : was != null ? ReferenceChangeEvent.BROKEN : null;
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
				change = ReferenceChangeEvent.FOUND_WRONG_CLASS;
			}
		}
		watch(p);
		if (change != null && holder != null) {
			holder.onReferenceEvent(this, change, event);
		}
		return p != null ? 1 : 0;
	}

	/**
	 * Listens to the target and the containers above it (none when p is null).
	 */
	private synchronized void watch(GProp<?> p) {
		for (GProp<?> w : watched) {
			w.removePropListener(watcher);
		}
		ArrayList<GProp<?>> list = new ArrayList<>();
		for (GProp<?> w = p; w != null; w = w.getParent()) {
			w.addPropListener(watcher);
			list.add(w);
		}
		watched = list.toArray(new GProp<?>[0]);
		property = p;
	}

	/**
	 * A rename (event 4) or move (event 7) of the target or of a container above it gives the reference
	 * the target's new name.
	 */
	private void onWatchedEvent(GEvent e) {
		int id = e.getEventID();
		GProp<?> p = property;
		// the event reaches the containers above its source as well: taken once, where it was raised
		if (p == null || e.getSender() != e.getSource() || (id != 4 && id != 7)) {
			return;
		}
		name = p.getReferencePropName();
		watch(p);
		if (holder != null) {
			holder.onReferenceEvent(this, id == 4 ? ReferenceChangeEvent.RENAMED : ReferenceChangeEvent.MOVED, e);
		}
	}

	public void dispose() {
		disposed = true;
		watch(null);
	}

	@Override
	public String toString() {
		return "PropReference[" + name + (holder != null ? ", " + holder.getReferenceType() : "") + "]";
	}

}
