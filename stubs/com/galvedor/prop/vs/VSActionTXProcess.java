// Stand-in for the runtime library type com.galvedor.prop.vs.VSActionTXProcess (no registry serves it).
package com.galvedor.prop.vs;

/**
 * The processing of one invocation of a VS action, as told to its listeners. Actions are invoked
 * by the runtime server, not in the editor.
 */
public class VSActionTXProcess {
	
	private VSActionTXProcess() {
	}
	
}
