package com.zaltenex.prop;

import com.zaltenex.project.ModuleFolderPropCnr;
import com.galvedor.prop.PropCnr;

/**
 * Represents an resource designer property, which may represent an file, folder
 * or other resource based property base.
 */
public class ResourceDesignerProp extends DesignerProp {

	/**
	 * Creates a new resource designer property
	 *
	 * @param filePropCnr the property container
	 */
	public ResourceDesignerProp(PropCnr filePropCnr) {
		super(filePropCnr);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		// Returns null, so callers looking up a designer's editor setup get none for resource
		// properties.
		return null;
	}

	/**
	 * If the underlying property container is an file prop container, then
	 * get it as the file prop container; otherwise null.
	 *
	 * @return null or the file prop container
	 */
	public FilePropCnr getFilePropCnr() {
		return (this.propertyContainer instanceof FilePropCnr)?(FilePropCnr)this.propertyContainer:null;
	}

	/**
	 * If the underlying property container is an folder prop container, then
	 * get it as the folder prop container; otherwise null.
	 *
	 * @return null or the folder prop container
	 */
	public FolderPropCnr getFolderPropCnr() {
		return (this.propertyContainer instanceof FolderPropCnr)?(FolderPropCnr)this.propertyContainer:null;
	}

	@Override
	public int getCNCategory() {
		// Module folders take their category from the module folder; other containers use the
		// inherited category.
		return (this.propertyContainer instanceof ModuleFolderPropCnr)?
					((ModuleFolderPropCnr)this.propertyContainer).getModuleFolder().category:
					super.getCNCategory();
	}

	@Override
	public String getCNDescriptionType() {
		var data = getDataDesignerProp();
		// Delegates to the data designer property when one exists and is not this object, avoiding
		// recursion into itself.
		return (data!=null && data!=this)?data.getCNDescriptionType():super.getCNDescriptionType();
	}
}
