// Stand-in for the runtime library type com.galvedor.api.ui.UIDestroyEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The destroy event of a UI component, handed to its @OnUIDestroy method.
 */
public class UIDestroyEvent {
}
