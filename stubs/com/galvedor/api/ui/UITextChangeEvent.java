// Stand-in for the runtime library type com.galvedor.api.ui.UITextChangeEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The text change event of a UI component, handed to its @OnUITextChange method.
 */
public class UITextChangeEvent {
}
