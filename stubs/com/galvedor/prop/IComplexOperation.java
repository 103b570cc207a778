// Stand-in for the runtime library type com.galvedor.prop.IComplexOperation (no registry serves it).
package com.galvedor.prop;

import com.galvedor.ILog;

/**
 * An undoable operation made of property changes: each change is applied when it is recorded, and
 * undone or redone by the operation. The static helpers record a change in an operation, or apply it
 * directly when there is none.
 */
public interface IComplexOperation {

	void setPropValue(GProp<?> prop, Object value);

	void addProp(PropCnr container, GProp<?> prop);

	void insertProp(PropCnr container, GProp<?> prop, int index);

	void removeProp(GProp<?> prop);

	void renameProp(GProp<?> prop, Atom newName);

	void setPropError(GProp<?> prop, PropError newError);

	void addPropError(GProp<?> prop, IPropErrorItem newErrorItem);

	void removePropError(GProp<?> prop, String errorID);

	void moveProp(GProp<?> prop, PropCnr toContainer, Atom newName, int index);

	void reorderProps(PropCnr container, Atom[] order);

	/**
	 * @return true when a change was recorded.
	 */
	boolean hasPerformedAnOperation();

	/**
	 * Sets a value through op, or directly when op is null (failures are logged).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void setPropValue(IComplexOperation op, IGProp<?> prop, Object value) {
		if (op != null) {
			op.setPropValue((GProp<?>) prop, value);
			return;
		}
		try {
			((GProp) prop).setPropValue(value);
		}
		catch (PropException e) {
			ILog.SEVERE(IComplexOperation.class, "setPropValue failed", prop, value, e);
		}
	}

	/**
	 * Adds a property through op, or directly when op is null (failures are logged).
	 */
	static void addProp(IComplexOperation op, PropCnr container, IGProp<?> prop) {
		if (op != null) {
			op.addProp(container, (GProp<?>) prop);
			return;
		}
		try {
			container.addProp((GProp<?>) prop);
		}
		catch (PropException e) {
			ILog.SEVERE(IComplexOperation.class, "addProp failed", container, prop, e);
		}
	}

	/**
	 * Removes a property through op, or directly when op is null (failures are logged).
	 */
	static void removeProp(IComplexOperation op, GProp<?> prop) {
		if (op != null) {
			op.removeProp(prop);
			return;
		}
		try {
			prop.getParent().removeProp(prop);
		}
		catch (PropException e) {
			ILog.SEVERE(IComplexOperation.class, "removeProp failed", prop, e);
		}
	}

}
