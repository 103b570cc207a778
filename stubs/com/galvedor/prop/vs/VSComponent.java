// Stand-in for the runtime library type com.galvedor.prop.vs.VSComponent (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the components held in a VirtualSpace tree. Keeps the listeners that references of
 * other containers register when they resolve to this component, and tells them of state changes.
 */
public abstract class VSComponent extends PropCnr implements IVSComponent {
	
	/**
	 * The registered listeners; never shared with a clone.
	 */
	private CopyOnWriteArrayList<Object> listenerList = new CopyOnWriteArrayList<>();
	
	public VSComponent() {
	}
	
	public VSComponent(Atom name) {
		super(name);
	}
	
	@Override
	public VirtualSpace getVirtualSpace() {
		for (PropCnr p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof VirtualSpace) {
				return (VirtualSpace) p;
			}
		}
		return null;
	}
	
	/**
	 * The relative VS references held in a VirtualSpace are relative to that VirtualSpace: a
	 * reference to it.
	 */
	@Override
	public VSReference getVSReference(Atom name) {
		VirtualSpace vs = getVirtualSpace();
		return vs != null ? vs.getSelfReference() : null;
	}
	
	@Override
	public String getVSRef() {
		VirtualSpace vs = getVirtualSpace();
		if (vs == null) {
			throw new IllegalStateException("'" + getFullPropName() + "' is not inside a VirtualSpace");
		}
		return getRelativePropName(vs);
	}
	
	/**
	 * The description ({@link Atom#DESCR}), or null.
	 */
	public String getDescription() {
		return getString(Atom.DESCR);
	}
	
	@Override
	public boolean isEnabled() {
		return getBool(Atom.ENABLED.getAtomName(), true);
	}
	
	@Override
	public boolean isReadOnly() {
		return getBool(Atom.READONLY.getAtomName(), false);
	}
	
	@Override
	public boolean isVisible() {
		return getBool(Atom.VISIBLE.getAtomName(), true);
	}
	
	@Override
	public boolean isSelected() {
		return getBool(Atom.SELECTED.getAtomName(), false);
	}
	
	/**
	 * Null when the UI focus may be set to this component; otherwise why not: the component, or
	 * with checkParents one of its VirtualSpace parents, ignores the UI focus.
	 */
	@Override
	public String couldRequestFocusIfVirtualized(boolean checkParents) {
		if (getBool(ATOM_IGNORE_UI_FOCUS.getAtomName(), false)) {
			return "'" + getPropName() + "' ignores the UI focus";
		}
		if (checkParents) {
			for (PropCnr p = getParent(); p instanceof VSComponent; p = p.getParent()) {
				if (p.getBool(ATOM_IGNORE_UI_FOCUS.getAtomName(), false)) {
					return "parent '" + p.getPropName() + "' of '" + getPropName() + "' ignores the UI focus";
				}
			}
		}
		return null;
	}
	
	@Override
	public VSComponent clone() {
		try {
			VSComponent c = (VSComponent) super.clone();
			c.listenerList = new CopyOnWriteArrayList<>();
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
	 * Tells the listeners of a change of the enabled, read-only, visible and selected flags, and
	 * the listeners of the components below of a change of this one.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		GProp<?> child;
		if (event instanceof PropCnrEvent) {
			if (((PropCnrEvent) event).getContainer() != this) {
				return;
			}
			child = ((PropCnrEvent) event).getProperty();
		}
		else if (event.getEventID() == 1) {
			child = event.getEventTarget();
			if ((child == null) || (child.getParent() != this)) {
				return;
			}
		}
		else {
			return;
		}
		IVSComponentState.State state = toState(child.getPropAtom());
		if (state != null) {
			boolean isSet = isStateSet(state);
			fireStateChanged(state, isSet);
			fireParentStateChanged(this, state, isSet);
		}
		else {
			onChildChanged(event, child);
		}
	}
	
	private boolean isStateSet(IVSComponentState.State state) {
		switch (state) {
		case ENABLED:
			return isEnabled();
		case READONLY:
			return isReadOnly();
		case VISIBLE:
			return isVisible();
		default:
			return isSelected();
		}
	}
	
	/**
	 * A direct child other than a state flag was changed, added or removed.
	 */
	void onChildChanged(GEvent event, GProp<?> child) {
	}
	
	private static IVSComponentState.State toState(Atom atom) {
		if (Atom.ENABLED.equals(atom)) {
			return IVSComponentState.State.ENABLED;
		}
		if (Atom.READONLY.equals(atom)) {
			return IVSComponentState.State.READONLY;
		}
		if (Atom.VISIBLE.equals(atom)) {
			return IVSComponentState.State.VISIBLE;
		}
		if (Atom.SELECTED.equals(atom)) {
			return IVSComponentState.State.SELECTED;
		}
		return null;
	}
	
	/**
	 * Tells the listeners of this component that its state changed.
	 */
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		for (IVSGenericComponentListener l : vsListeners(IVSGenericComponentListener.class)) {
			l.onStateChanged(this, state, isSet);
		}
	}
	
	/**
	 * Tells the listeners of the components below that a parent's state changed.
	 */
	void fireParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (GProp<?> p : getProps()) {
			if (p instanceof VSComponent) {
				VSComponent c = (VSComponent) p;
				c.onParentStateChanged(parent, state, isSet);
				c.fireParentStateChanged(parent, state, isSet);
			}
			else if (p instanceof VSRows || p instanceof VSRow) {
				fireParentStateChangedBelow((PropCnr) p, parent, state, isSet);
			}
		}
	}
	
	private static void fireParentStateChangedBelow(PropCnr cnr, IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (GProp<?> p : cnr.getProps()) {
			if (p instanceof VSComponent) {
				VSComponent c = (VSComponent) p;
				c.onParentStateChanged(parent, state, isSet);
				c.fireParentStateChanged(parent, state, isSet);
			}
			else if (p instanceof VSRow) {
				fireParentStateChangedBelow((PropCnr) p, parent, state, isSet);
			}
		}
	}
	
	/**
	 * Tells this component's own listeners that a parent's state changed.
	 */
	void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (IVSGenericComponentListener l : vsListeners(IVSGenericComponentListener.class)) {
			l.onParentStateChanged(parent, state, isSet);
		}
	}
	
	//
	// Listeners
	//
	
	/**
	 * Registers a listener; false when it was registered already.
	 */
	final boolean addVSListener(Object listener) {
		if (listener == null || !listenerList.addIfAbsent(listener)) {
			return false;
		}
		listenerChanged(listener);
		return true;
	}
	
	/**
	 * Unregisters a listener; false when it was not registered.
	 */
	final boolean removeVSListener(Object listener) {
		if (!listenerList.remove(listener)) {
			return false;
		}
		listenerChanged(listener);
		return true;
	}
	
	/**
	 * Called after a listener was registered or unregistered.
	 */
	void listenerChanged(Object listener) {
	}
	
	/**
	 * The registered listeners of the type; listeners that are disposed properties are dropped.
	 */
	@SuppressWarnings("unchecked")
	final <L> L[] vsListeners(Class<L> type) {
		ArrayList<L> result = new ArrayList<>();
		for (Object l : listenerList) {
			if ((l instanceof GProp) && ((GProp<?>) l).isDisposed()) {
				listenerList.remove(l);
			}
			else if (type.isInstance(l)) {
				result.add((L) l);
			}
		}
		return result.toArray((L[]) Array.newInstance(type, result.size()));
	}
	
	/**
	 * A reference of the owner container resolved to this component: registers the owner when it
	 * is a listener of this kind of component and tells it.
	 */
	void onReferenceResolved(VSRelativeReference<?> reference, Object owner) {
		if ((owner instanceof IVSGenericComponentListener) && (reference instanceof VSComponentReference)) {
			addVSListener(owner);
			((IVSGenericComponentListener) owner).onResolved((VSComponentReference) reference, this);
		}
	}
	
	/**
	 * A reference of the owner container no longer resolves to this component: unregisters the
	 * owner and tells it.
	 */
	void onReferenceBroken(VSRelativeReference<?> reference, Object owner) {
		if ((owner instanceof IVSGenericComponentListener) && (reference instanceof VSComponentReference)) {
			removeVSListener(owner);
			((IVSGenericComponentListener) owner).onBroken((VSComponentReference) reference, this);
		}
	}
	
}
