// Stand-in for the runtime library type com.galvedor.api.ui.UIFocusEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The focus event of a UI component, handed to its @OnUIFocus method.
 */
public class UIFocusEvent {
}
