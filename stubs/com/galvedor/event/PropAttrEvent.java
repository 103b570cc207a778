// Stand-in for the runtime library type com.galvedor.event.PropAttrEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 0: an attribute of a property changed.
 */
public class PropAttrEvent extends GEvent {

	private final int attribute;

	public PropAttrEvent(GProp<?> prop, int attribute) {
		super(prop, 0);
		this.attribute = attribute;
	}

	public int getAttribute() {
		return attribute;
	}

}
