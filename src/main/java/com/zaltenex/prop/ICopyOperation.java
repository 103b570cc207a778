package com.zaltenex.prop;

import com.galvedor.prop.GProp;

/**
 * An interface for something that provides a property to be copied.
 */
public interface ICopyOperation {
	
	/**
	 * Returns the property that is to be copied.
	 * 
	 * @return the property
	 */
	public GProp<?> getCopyProperty();
}
