// Stand-in for the runtime library type com.galvedor.prop.IPropErrorItem (no registry serves it).
package com.galvedor.prop;

/**
 * One error or warning reported on a property. Severity: 0 information, 1 warning, 2 error (the
 * IMarker severities).
 */
public interface IPropErrorItem extends Cloneable {

	String getID();

	String getMessage();

	int getSeverity();

	/**
	 * @return the index of the entry in error in a multi value, or -1.
	 */
	int getIndex();

	/**
	 * @return the name of the child property in error, or null when the error is the property's own.
	 */
	String getChildPropName();

	boolean isChildPropError();

	/**
	 * @return the location of the error in the property, or its name.
	 */
	String getLocationOrName();

	/**
	 * @return the quick fix IDs offered for the error (may be empty).
	 */
	String[] getQuickFixes();

	/**
	 * @param withID true to prefix the text with the error ID.
	 */
	String getText(boolean withID);

	IPropErrorItem clone();

}
