// Stand-in for the runtime library type com.galvedor.text.ITextExternalizableProp (no registry serves it).
package com.galvedor.text;

import com.galvedor.prop.IGProp;

/**
 * A property whose text can be moved into a text table and replaced by a reference to it.
 *
 * @param <VALUE> the property's value type
 */
public interface ITextExternalizableProp<VALUE> extends IGProp<VALUE> {

	/**
	 * @return the text to move into a text table, or null if there is none (e.g. it is already a
	 *         reference).
	 */
	KString getExternalizableKString();

	String getReferencePropName();

}
