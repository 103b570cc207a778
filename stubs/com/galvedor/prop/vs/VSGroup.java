// Stand-in for the runtime library type com.galvedor.prop.vs.VSGroup (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

/**
 * A group of components (fields, actions, tables and groups) in a VirtualSpace.
 */
public class VSGroup extends VSComponent {
	
	public VSGroup() {
	}
	
	public VSGroup(Atom name) {
		super(name);
	}
	
	@Override
	public VSGroup clone() {
		return (VSGroup) super.clone();
	}
	
	/**
	 * The listeners registered through component references to this group.
	 */
	public IVSGenericComponentListener[] getComponentListeners() {
		return vsListeners(IVSGenericComponentListener.class);
	}
	
}
