// Stand-in for the runtime library type com.galvedor.event.PropReorderEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.PropCnr;
import com.galvedor.prop.GProp;

/**
 * Event 8: the children of a container were reordered.
 */
public class PropReorderEvent extends GEvent {

	private final GProp<?>[] oldPropertyArray;

	/**
	 * @param oldPropertyArray the children in their order before the reorder.
	 */
	public PropReorderEvent(PropCnr container, GProp<?>[] oldPropertyArray) {
		super(container, 8);
		this.oldPropertyArray = oldPropertyArray;
	}

	public GProp<?>[] getOldPropertyArray() {
		return oldPropertyArray;
	}

}
