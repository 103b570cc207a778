// Stand-in for the runtime library type com.galvedor.api.ui.UIActionEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The action event of a UI component, handed to its @OnUIAction method.
 */
public class UIActionEvent {
}
