// Stand-in for the runtime library type com.galvedor.api.ui.UICreateEvent (no registry serves it).
package com.galvedor.api.ui;

/**
 * The create event of a UI component, handed to its @OnUICreate method.
 */
public class UICreateEvent {
}
