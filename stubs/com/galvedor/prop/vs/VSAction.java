// Stand-in for the runtime library type com.galvedor.prop.vs.VSAction (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.actor.ActionActors;

/**
 * An action of a VirtualSpace, with the list of its action actors (child {@link Atom#ACTORS}).
 */
public class VSAction extends VSComponent {
	
	/**
	 * The action actors; the child {@link Atom#ACTORS}.
	 */
	protected ActionActors actors;
	
	public VSAction() {
		actors = createActionActors();
		addProp2(actors);
	}
	
	public VSAction(Atom name) {
		super(name);
		actors = createActionActors();
		addProp2(actors);
	}
	
	protected ActionActors createActionActors() {
		return new ActionActors(Atom.ACTORS);
	}
	
	/**
	 * The action actors.
	 */
	public ActionActors getActors() {
		ActionActors current = getProp(Atom.ACTORS, ActionActors.class);
		if (current == null) {
			current = createActionActors();
			addProp2(current);
		}
		actors = current;
		return current;
	}
	
	/**
	 * Keeps {@link #actors} on the ACTORS child when one is put in (such as when read from a file).
	 */
	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		if ((event.getEventID() == 2) && (event.getEventTarget() instanceof ActionActors)
				&& (event.getEventTarget().getParent() == this) && Atom.ACTORS.equals(event.getEventTarget().getPropAtom())) {
			actors = (ActionActors) event.getEventTarget();
		}
	}
	
	/**
	 * After the children are read: {@link #actors} is the ACTORS child read.
	 */
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		getActors();
	}
	
	@Override
	public VSAction clone() {
		VSAction c = (VSAction) super.clone();
		c.actors = c.getProp(Atom.ACTORS, ActionActors.class);
		return c;
	}
	
	//
	// Listeners
	//
	
	public void addListener(IVSActionListener listener) {
		addVSListener(listener);
	}
	
	public void removeListener(IVSActionListener listener) {
		removeVSListener(listener);
	}
	
	/**
	 * The registered action listeners.
	 */
	public IVSActionListener[] getActionListeners() {
		return vsListeners(IVSActionListener.class);
	}
	
	/**
	 * Called after an action listener was registered or unregistered.
	 */
	protected void onListenerChanged(IVSActionListener listener) {
	}
	
	@Override
	void listenerChanged(Object listener) {
		if (listener instanceof IVSActionListener) {
			onListenerChanged((IVSActionListener) listener);
		}
	}
	
	@Override
	void onReferenceResolved(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSActionListener) {
			addVSListener(owner);
			((IVSActionListener) owner).onResolved(reference, this);
		}
		super.onReferenceResolved(reference, owner);
	}
	
	@Override
	void onReferenceBroken(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSActionListener) {
			removeVSListener(owner);
			((IVSActionListener) owner).onBroken(reference, this);
		}
		super.onReferenceBroken(reference, owner);
	}
	
	@Override
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		for (IVSActionListener l : getActionListeners()) {
			l.onStateChanged(this, state, isSet);
		}
		super.fireStateChanged(state, isSet);
	}
	
	@Override
	void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (IVSActionListener l : getActionListeners()) {
			l.onParentStateChanged(parent, state, isSet);
		}
		super.onParentStateChanged(parent, state, isSet);
	}
	
}
