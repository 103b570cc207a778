/*
 * Links a property container to its designer. Adapter lookups return the container itself when it
 * is of the requested type and otherwise defer to the designer. Resource lookup walks up the
 * parent chain to the nearest file or folder container.
 */
package com.zaltenex.prop;

import com.galvedor.prop.IPropCnr;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

public interface IPropDesigner extends IPropCnr, IAdaptable {

	public DesignerProp getDesigner();

	@Override
	public default <T> T getAdapter(Class<T> adapterClass) {
		if (adapterClass.isInstance(this))
			return adapterClass.cast(this);
		return getDesigner().getAdapter(adapterClass);
	}

	default IResource findIResource() {
		PropCnr p = (PropCnr) this;
		// Starts at this container itself; null when no ancestor is a file or folder container.
		while (p != null) {
			if (p instanceof FilePropCnr f) {
				return f.getIFile();
			} else if (p instanceof FolderPropCnr f) {
				return f.getIFolder();
			}
			p = p.getParent();
		}
		return null;
	}
	
}
