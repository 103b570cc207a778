// Stand-in for the runtime library type com.galvedor.api.IBackReferenceProvider (no registry serves it).
package com.galvedor.api;

import com.galvedor.prop.PropCnr;

/**
 * A property that a Java annotation references and that can tell whether it refers back to the
 * annotated class or method.
 */
public interface IBackReferenceProvider {
	
	/**
	 * The property the Java references are taken relative to.
	 */
	PropCnr getBaseJavaReference();
	
	/**
	 * Null when this property refers back to the class or method, otherwise the error text.
	 */
	String isBackReferenceValid(AnnotationType annotationType, String reference, boolean createIfNotFound);
	
}
