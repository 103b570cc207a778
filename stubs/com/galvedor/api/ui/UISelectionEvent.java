// Stand-in for the runtime library type com.galvedor.api.ui.UISelectionEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The selection event of a UI component, handed to its @OnUISelection method.
 */
public class UISelectionEvent {
}
