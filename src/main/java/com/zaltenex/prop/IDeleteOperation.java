package com.zaltenex.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.GProp;

import java.util.Set;

/**
 * Implemented by parts that delete properties as one step of a larger complex operation.
 */
public interface IDeleteOperation {
	
	/**
	 * Deletes the given properties within the given complex operation.
	 * 
	 * @param properties the properties to delete
	 * @param currentComplexOperation the in-progress complex operation to join
	 * @return <code>true</code> if deletion was performed
	 */
	public boolean performDelete(Set<GProp<?>> properties, ComplexOperation currentComplexOperation);

}
