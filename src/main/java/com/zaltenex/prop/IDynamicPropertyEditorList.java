/*
 * Reports whether an event changed which properties an editor edits.
 */
package com.zaltenex.prop;

import com.galvedor.event.GEvent;

public interface IDynamicPropertyEditorList {
	
	public boolean hasEditedPropertyListChanged(GEvent event);
}
