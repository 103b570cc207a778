package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.ui.UIComp;

/**
 * Interface for callback on incompatible layout data.
 * 
 */
public interface IReplaceLayoutData {

	/**
	 * Check replacing the current layout data on a component with the default one for a layout manager. Called when
	 * pasting components into a container whose layout manager implements this interface and the layout data of a
	 * pasted component is of another class.
	 * 
	 * @param complexOperation The complex operation that will be performed (not <code>null</code>)
	 * @param compWithDefaultLayoutData The component whose layout data is checked (not <code>null</code>).
	 */
	public void checkReplaceLayoutData(ComplexOperation complexOperation, UIComp compWithDefaultLayoutData);
}
