// Stand-in for the runtime library type com.galvedor.event.PropErrorAttrEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 0 with attribute 6: the error state of a property changed.
 */
public class PropErrorAttrEvent extends PropAttrEvent {

	public final int oldMaxErrorLevel;
	public final int newMaxErrorLevel;

	public PropErrorAttrEvent(GProp<?> prop, int oldMaxErrorLevel, int newMaxErrorLevel) {
		super(prop, 6);
		this.oldMaxErrorLevel = oldMaxErrorLevel;
		this.newMaxErrorLevel = newMaxErrorLevel;
	}

}
