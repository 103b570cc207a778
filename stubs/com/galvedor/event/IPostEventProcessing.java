// Stand-in for the runtime library type com.galvedor.event.IPostEventProcessing (no registry serves it).
package com.galvedor.event;

/**
 * Work to run once the current event has been delivered.
 */
public interface IPostEventProcessing {

}
