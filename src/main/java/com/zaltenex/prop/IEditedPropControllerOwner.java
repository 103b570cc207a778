package com.zaltenex.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * Interface for receiving updates from an edited property controller.
 */
public interface IEditedPropControllerOwner<PROP extends GProp<?>, PROP_VALUE> {

	/**
	 * Formats the value for display.
	 * 
	 * @param pValue the value to display
	 * @return the String to display
	 */
	public String formatValue(PROP_VALUE pValue);

	/**
	 * Initializes the owner with the managed property.
	 *  
	 * @param pProp the managed property
	 * @throws PropException on failure
	 */
	public void initialize(PROP pProp) throws PropException;

	/**
	 * Returns the default value as a PROP_VALUE.
	 * 
	 * @return the default value
	 */
	public PROP_VALUE getDefaultValue();

	/**
	 * The property was updated with pValue.
	 * 
	 * @param pValue the updated value
	 */
	public void onUpdate(PROP_VALUE pValue);

	/**
	 * The property was set to undefined.
	 */
	public void onUndefined();

	/**
	 * An error was reported for the property.
	 * 
	 * @param pInput input text
	 * @param pMessage descriptive information
	 * @param pSeverity severity
	 * @param pIgnoreMultiPropValues true to show the input as a multiple-value warning
	 * @param pResetInput true to show the property as undefined
	 */
	public void onError(String pInput, String pMessage,
			int pSeverity, boolean pIgnoreMultiPropValues, boolean pResetInput);

	/**
	 * Notifies about the read-only state of the property.
	 * 
	 * @param pIsReadOnly true if the property is read only
	 */
	public void onReadOnly(boolean pIsReadOnly);

	/**
	 * Returns the current input.
	 * 
	 * @return the current input
	 */
	public String getCurrentInput();

}
