// Stand-in for the runtime library type com.galvedor.api.ui.UIValueChangeEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The value change event of a UI component, handed to its @OnUIValueChange method.
 */
public class UIValueChangeEvent {
}
