// Stand-in for the runtime library type com.galvedor.event.ResolveReferencesEvent (no registry serves it).
package com.galvedor.event;

import com.galvedor.IPropProgressMonitor;
import com.galvedor.prop.GProp;

/**
 * Event 14: resolve the references in a property tree. Sent twice: a first pass, then a post-resolving
 * pass for references that need others resolved first.
 */
public class ResolveReferencesEvent extends SinkEvent {

	private final boolean postResolving;
	private final boolean reCheck;

	public ResolveReferencesEvent(GProp<?> root, boolean postResolving, boolean reCheck, IPropProgressMonitor monitor) {
		super(root, 14, monitor);
		this.postResolving = postResolving;
		this.reCheck = reCheck;
	}

	public boolean isPostResolving() {
		return postResolving;
	}

	/**
	 * @return true if references resolved earlier are to be checked again.
	 */
	public boolean doReCheck() {
		return reCheck;
	}

}
