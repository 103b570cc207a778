package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.ui.UIComp;

/**
 * The layoutManagers that are capable to clear a component area, such as an absolute-
 * or a grid layout must implement this interface
 */
public interface IClearComponentArea {

	/**
	 * This method should do necessary actions to clear the component area
	 * @param operation
	 * @param comp
	 * @return false if the operation failed
	 */
	boolean clearComponentArea(ComplexOperation operation, UIComp comp);
}
