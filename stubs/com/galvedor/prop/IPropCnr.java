// Stand-in for the runtime library type com.galvedor.prop.IPropCnr (no registry serves it).
package com.galvedor.prop;

import com.galvedor.event.EventListener;

/**
 * A property container (see {@link PropCnr}).
 */
public interface IPropCnr extends IGProp<Object> {

	GProp<?>[] getProps();

	@SuppressWarnings("rawtypes")
	GProp getProp(String name);

	@SuppressWarnings("rawtypes")
	GProp getProp(Atom atom);

	<T> T getProp(String name, Class<T> cls);

	<T> T getProp(Atom atom, Class<T> cls);

	boolean addProp2(IGProp<?> prop);

	boolean removeProp2(String name);

	boolean isChild(IGProp<?> prop);

	Atom createUniqueAtom(String base);

	String getString(String name);

	String getDescription();

	void setString(String name, String value);

	String getReferencePropName();

	String getRelativePropName(PropCnr cnr);

	PropCnr getRootParent();

	boolean isDisposed();

	void addPropListener(EventListener listener);

	void removePropListener(EventListener listener);

	void getErroredPropItems(java.util.ArrayList<PropErrorItemOrigin> list, boolean children);

}
