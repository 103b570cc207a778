package com.zaltenex.prop;

import com.zaltenex.event.QueryPropReference;
import com.zaltenex.event.QueryReferences;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropFactory;
import com.galvedor.prop.PropReference;

/**
 * Property factory for the designer, handling designer queries on property references.
 */
public class DesignerPropFactoryInterface implements IPropFactory {

	/**
	 * Handle query designer properties
	 * @param reference reference
	 * @param event event
	 */
	public void processQueryDesignerProps(PropReference reference, GEvent event) {
		GProp prop = reference.getOwner();
		// Disposed owners and unresolved references add nothing to the query.
		if(prop != null && !prop.isDisposed() && reference.isResolved()) {
			// The cast assumes the event passed here is always a QueryReferences.
			QueryReferences eventQR = (QueryReferences) event;
			GProp targetProperty = eventQR.isReferenceValid(prop);
			if (targetProperty != null) {
				// A reference is recorded only when the query reports a non-null target for the
				// owning property.
				eventQR.add(new QueryPropReference(prop, targetProperty));
			}
		}
	}
}
