package com.zaltenex.quickfix.fixer;

import com.galvedor.prop.GProp;

/**
 * A quick fixer for opening an Editor where an invalid Property is located.
 * 
 * 
 */
public class OpenProperty extends GotoProperty {
	/**
	 * Identifier this fixer is registered under, returned by getID.
	 */
	public final static String ID = "OpenProp";

	// Constructor for marker.
	public OpenProperty() {
	}

	/**
	 * Constructor with property element required.
	 * 
	 * @param prop
	 */
	public OpenProperty(GProp<?> prop) {
		super(prop);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.QuickFixAdapter#getID()
	 */
	@Override
	public String getID() {
		return ID;
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.quickfix.QuickFixAdapter#isMarkerRequired()
	 */
	@Override
	public boolean isMarkerRequired() {
		// The marker is required because setMarker sets the flags that getLabel and run depend on.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IMarkerResolution#getLabel()
	 */
	@Override
	public String getLabel() {
		// The checks follow the same order as setMarker: root, then folder, then named editor.
		if (isRoot)
			return "Show the Property Reference, the Module project Root, in the IIZI Explorer";
		if (isFolder)
			return "Show the Property Reference, a folder, in the IIZI Explorer";
		// editorName is set only for a non-folder property in a module folder, so location is also
		// set here.
		if (editorName != null)
			return "Open the Property Reference in the " + editorName + " Editor, located in " + location;
		return "Open the Property Reference in an Editor";
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.IMarkerResolution#getDescription()
	 */
	@Override
	public String getDescription() {
		return "A resource name must follow a certain pattern in an IIZI Module project. The file or folder extension depends on the file type and cannot be different. A limitation on valid characters also applies.";
	}
}
