// Stand-in for the runtime library type com.galvedor.prop.IClassReferenceOwnerUpdates (no registry serves it).
package com.galvedor.prop;

/**
 * A container told when its class reference changes or its class is renamed.
 */
public interface IClassReferenceOwnerUpdates {

	void onClassReferenceChanged(ClassReference reference);

	void onClassRefactored(ClassReference reference, String oldClass, String newClass);

}
