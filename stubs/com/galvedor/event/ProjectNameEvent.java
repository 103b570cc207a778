// Stand-in for the runtime library type com.galvedor.event.ProjectNameEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.prop.GProp;

/**
 * Event 15: a project was renamed; sinks through the project's property tree.
 */
public class ProjectNameEvent extends SinkEvent {

	private final String newName;
	private final String oldName;

	public ProjectNameEvent(GProp<?> root, String newName, String oldName) {
		super(root, 15, null);
		this.newName = newName;
		this.oldName = oldName;
	}

	public String getNewName() {
		return newName;
	}

	public String getOldName() {
		return oldName;
	}

}
