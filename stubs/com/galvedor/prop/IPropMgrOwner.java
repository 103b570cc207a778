// Stand-in for the runtime library type com.galvedor.prop.IPropMgrOwner (no registry serves it).
package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

/**
 * The owner of a property manager's client session (e.g. a panel preview).
 */
public interface IPropMgrOwner {

	/**
	 * Called when an event of the client was queued for the owner to process.
	 */
	void onRemoteEventQueued();

	/**
	 * @return the reference the client knows a context menu by, or null.
	 */
	default String getClientContextMenuReference(UIContextMenu menu) {
		return null;
	}

}
