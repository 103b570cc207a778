// Stand-in for the runtime library type com.galvedor.event.EventListener (no registry serves it).
package com.galvedor.event;

/**
 * Receives property events.
 */
@FunctionalInterface
public interface EventListener {

	void onEvent(GEvent event);

}
