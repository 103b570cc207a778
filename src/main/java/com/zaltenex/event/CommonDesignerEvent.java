package com.zaltenex.event;

import com.galvedor.event.BubbleEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

/**
 * Common base class for designer events that bubble from a property container.
 */
public class CommonDesignerEvent extends BubbleEvent {
	   
	/**
	 * Constructor
	 * @param prop the container the event starts from
	 * @param type the event type
	 */
	public CommonDesignerEvent(final PropCnr prop,final int type) {
		// The false argument is fixed for all designer events built from this class.
		super(prop,type,false);       
	}

}
