// Stand-in for the runtime library type com.galvedor.api.ui.UIConnectEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The connect event of a UI panel, handed to its @OnUIConnect method.
 */
public class UIConnectEvent {
}
