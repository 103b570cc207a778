// Stand-in for the runtime library type com.galvedor.prop.ui.ILayoutDataAlignY (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IntProp;

/**
 * Layout data with a vertical alignment ("alignY": 1 top, 2 middle, 3 bottom, 4 fill).
 */
public interface ILayoutDataAlignY {

	/**
	 * @return the alignment prop, or null when not set.
	 */
	IntProp getAlignPropY();

	/**
	 * Sets the alignment, in the operation.
	 *
	 * @return the alignment now set.
	 */
	int setAlignY(int alignment, IComplexOperation op);

}
