// Stand-in for the runtime library type com.galvedor.event.PropCnrEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Event 2 (property added) or 3 (property removed), raised on the container.
 */
public class PropCnrEvent extends GEvent {

	private final PropCnr container;
	private final GProp<?> property;

	public PropCnrEvent(PropCnr container, GProp<?> property, boolean added) {
		super(container, added ? 2 : 3);
		this.container = container;
		this.property = property;
	}

	public PropCnr getContainer() {
		return container;
	}

	public GProp<?> getProperty() {
		return property;
	}

	@Override
	public GProp<?> getEventTarget() {
		return property;
	}

}
