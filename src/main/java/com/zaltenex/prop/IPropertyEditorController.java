package com.zaltenex.prop;

import com.zaltenex.editor.MultiSelectionProvider;
import com.zaltenex.project.ModuleModel;
import com.galvedor.IDisposedPart;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;

/**
 * Controller through which a property editor delegates model operations.
 */
public interface IPropertyEditorController extends IDisposedPart {

	/**
	 * Sets an error on pProp.
	 * 
	 * @param pProp the property
	 * @param pMessage the error message
	 * @param pException the error item
	 */
	public void setPropertyError(
		 GProp<?> pProp, 
		 String pMessage, 
		 IPropErrorItem pException);
	
	/**
	 * Removes the value of property pProp.
	 * 
	 * @param pProp the property
	 */
	public void removePropertyValue(GProp<?> pProp);

	/**
	 * Sets the pProp property's attribute pFlag to pOn.
	 * 
	 * @param pProp the property for which the flag should be updated
	 * @param pFlag the flag attribute to set
	 * @param pOn true to activate the flag, false to deactivate
	 */
	public void setPropertyAttrFlag(
		 GProp<?> pProp, 
		 int pFlag, 
		 boolean pOn);
	
	/**
	 * Sets the pProp property's value to pValue.
	 * 
	 * @param pSource the source for property update
	 * @param pProp the property for which the value should be updated
	 * @param pValue the new value
	 */
	public void setPropertyValue(
		 PropCnr pSource,
		 GProp<?> pProp, 
		 Object pValue);

	/**
	 * The undo context is returned untyped.
	 */
	public Object getUndoContext();
	
	/**
	 * The module model behind the edited properties.
	 */
	public ModuleModel getModuleModel();
	
	/**
	 * The selection provider shared by the editor's viewers.
	 */
	public MultiSelectionProvider getMultiSelectionProvider();
	
	/**
	 * The undo/redo handler through which property changes are recorded.
	 */
	public IPropUndoRedo getUndoRedo();

	/**
	 * Turns on or off the blocking of focus changes to the viewer.
	 */
	public void setBlockViewerFocus(boolean block);

	@Override
	public boolean isDisposed(); 
}
