package com.zaltenex.event;

import com.galvedor.prop.GProp;

import org.eclipse.jdt.core.IJavaElement;

/**
 * Specifies that a Java element is referenced from a specific property.
 */
public class QueryJavaReference {

	/**
	 * Record of a Java element referenced from a property; the element is required, source and
	 * reference may be null.
	 */
	private final IJavaElement javaElement;
	private final GProp<?> source;
	private final GProp<?> reference;
	
	
	public QueryJavaReference(final IJavaElement javaElement,GProp<?> reference,GProp<?> source) {
		// Only javaElement is checked here; reference and source are stored as given.
		if (javaElement == null) throw new NullPointerException("javaElement=null");
		this.javaElement = javaElement;
		this.source = source;
		this.reference = reference;
	}
	
	
	
	public GProp<?> getSource() {
		return this.source;
	}
	
	
	
	/**
	 * The property that is referenced.
	 * @return the reference
	 */
	public GProp<?> getReference() {
		return reference;
	}



	public IJavaElement getJavaElement() {
		return this.javaElement;
	}
	

}
