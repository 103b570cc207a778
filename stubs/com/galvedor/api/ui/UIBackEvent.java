// Stand-in for the runtime library type com.galvedor.api.ui.UIBackEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The back event of a UI panel, handed to its @OnUIBack method.
 */
public class UIBackEvent {
}
