// Stand-in for the runtime library type com.galvedor.event.PropValueEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 1: the value of a property changed.
 */
public class PropValueEvent extends GEvent {

	private final Object oldValue;
	private final Object newValue;

	public PropValueEvent(GProp<?> prop, Object oldValue, Object newValue) {
		super(prop, 1);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

}
