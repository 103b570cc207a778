// Stand-in for the runtime library type com.galvedor.prop.IClassReferenceOwner (no registry serves it).
package com.galvedor.prop;

/**
 * A container holding a reference to a Java class, and telling what that class must be.
 */
public interface IClassReferenceOwner {

	/**
	 * @param name the name of the reference (null: the default one).
	 * @param create true to create the reference when missing.
	 * @return the reference, or null.
	 */
	ClassReference getClassReference(String name, boolean create);

	/**
	 * @return the interface the class must implement, or null.
	 */
	String getClassReferenceImplementsInterface(String name);

	/**
	 * @return the annotation the class must have, or null.
	 */
	String getClassReferenceRequiredAnnotation(String name);

	/**
	 * @return true when the class annotation must refer back to this container.
	 */
	boolean isClassReferenceAnnotationBackReferenceRequired(String name);

}
