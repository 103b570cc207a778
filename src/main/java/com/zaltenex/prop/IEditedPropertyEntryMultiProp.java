package com.zaltenex.prop;

import com.galvedor.prop.GProp;

/**
 * An entry that can act as the master editor of a MultiPropCnr.
 */
public interface IEditedPropertyEntryMultiProp<PROP extends GProp<?>, PROP_VALUE> extends IEditedPropertyEntry<PROP, PROP_VALUE> {
	
	/**
	 * Assigns the edited property as the master of the MultiPropCnr pMasterContainer.
	 * 
	 * @param pMasterContainer the master MultiPropCnr
	 * @param pClass the Class of the concerned property
	 * @param pPropLabel the property label
	 * 
	 * @return the master EditedPropController
	 */
	public EditedPropController<PROP, PROP_VALUE> assignMaster(
		MultiPropCnr pMasterContainer, Class<PROP> pClass, PropLabel pPropLabel);
}
