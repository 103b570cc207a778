package com.zaltenex.prop;

import com.galvedor.prop.GProp;
import com.galvedor.prop.MultiProp;

/**
 * An entry for a multi-prop that creates the editors for its members.
 */
public interface IEditedPropertyEntryMultiPropSupport<MULTI_PROP extends MultiProp<PROP_VALUE>, PROP extends GProp<?>, PROP_VALUE> extends IEditedPropertyEntry<MULTI_PROP, PROP_VALUE> {
	
	/**
	 * Creates a property editor for a multi-prop.
	 * 
	 * @return the property editor
	 */
	public IEditedPropertyEntryMultiProp<PROP, PROP_VALUE> createPropertyEditor();
}
