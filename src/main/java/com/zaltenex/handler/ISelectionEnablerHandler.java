/*
 * Declares one boolean query on a SelectionEnabler, answered by each implementer.
 */
package com.zaltenex.handler;

public interface ISelectionEnablerHandler {
	boolean isSelectionEnablerProcessingEnabled(SelectionEnabler selectionEnabler);
}
