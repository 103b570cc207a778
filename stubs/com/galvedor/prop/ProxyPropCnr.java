// Stand-in for the runtime library type com.galvedor.prop.ProxyPropCnr (no registry serves it).
package com.galvedor.prop;

import java.util.function.Consumer;

/**
 * A container standing in a client tree for a container of the designer's tree (e.g. the panel shown
 * in a preview): it takes the target's name, resolves references through the root assigned to it, and
 * is told when the target goes away. Changes made through it are recorded in the operation set with
 * {@link #setUndo} (when one is set).
 */
public class ProxyPropCnr extends PropCnr {

	private final PropCnr target;
	private final boolean editable;
	private final boolean followTarget;
	private final Consumer<ProxyPropCnr> onTargetDisposed;
	private PropCnr resolveRoot;
	private IProxyEditController undo;

	/**
	 * @param editable true when the target may be changed through the proxy.
	 * @param followTarget true to follow the target's changes.
	 * @param onTargetDisposed called when the target is disposed (may be null).
	 */
	public ProxyPropCnr(PropCnr target, boolean editable, boolean followTarget, Consumer<ProxyPropCnr> onTargetDisposed) {
		this(target.getPropAtom(), target, editable, followTarget, onTargetDisposed);
	}

	public ProxyPropCnr(Atom atom, PropCnr target, boolean editable, boolean followTarget,
		Consumer<ProxyPropCnr> onTargetDisposed) {
		super(atom);
		this.target = target;
		this.editable = editable;
		this.followTarget = followTarget;
		this.onTargetDisposed = onTargetDisposed;
		target.addPropListener(event -> {
			if (event.getEventID() == 5 && event.getSource() == target && this.onTargetDisposed != null) {
				this.onTargetDisposed.accept(this);
			}
		});
	}

	/**
	 * Sets the root references met through the proxy are resolved against.
	 */
	public void assignRootParent(PropCnr root) {
		this.resolveRoot = root;
	}

	/**
	 * Sets what controls the changes made through the proxy (null: none).
	 */
	public void setUndo(IProxyEditController controller) {
		this.undo = controller;
	}

	@Override
	public PropCnr getRootFromName(GProp<?> prop, String rootName) {
		if (resolveRoot != null) {
			PropCnr r = resolveRoot.getRootParent();
			if (r != null && (rootName + ":").equals(r.getRootName(prop))) {
				return r;
			}
			return r != null ? r.getRootFromName(prop, rootName) : null;
		}
		return super.getRootFromName(prop, rootName);
	}

}
