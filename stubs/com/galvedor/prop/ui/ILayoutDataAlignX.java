// Stand-in for the runtime library type com.galvedor.prop.ui.ILayoutDataAlignX (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IntProp;

/**
 * Layout data with a horizontal alignment ("alignX": 1 left, 2 center, 3 right, 4 fill).
 */
public interface ILayoutDataAlignX {

	/**
	 * @return the alignment prop, or null when not set.
	 */
	IntProp getAlignPropX();

	/**
	 * Sets the alignment, in the operation.
	 *
	 * @return the alignment now set.
	 */
	int setAlignX(int alignment, IComplexOperation op);

}
