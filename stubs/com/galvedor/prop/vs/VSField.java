// Stand-in for the runtime library type com.galvedor.prop.vs.VSField (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.vs.actor.FieldActors;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

/**
 * A field of a VirtualSpace: a value (child {@link Atom#RAW}), whether it may be null
 * ({@link Atom#NULL}), an optional pattern and its field actors. A field in a {@link VSRow} is a
 * cell of a table, typed by its column. Its listeners are told of value and state changes.
 */
public class VSField extends VSComponent {
	
	public VSField() {
	}
	
	public VSField(Atom name) {
		super(name);
	}
	
	@Override
	public VSField clone() {
		return (VSField) super.clone();
	}
	
	//
	// Value
	//
	
	/**
	 * The value, or null when the field has none.
	 */
	@SuppressWarnings("rawtypes")
	public Value getRawValue() {
		ValueProp raw = getProp(Atom.RAW, ValueProp.class);
		return raw != null ? raw.getPropValue() : null;
	}
	
	/**
	 * Sets the value; through the operation when one is given (an {@link IComplexOperation}),
	 * otherwise directly.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setRawValue(Value value, Object operation) {
		IComplexOperation op = (operation instanceof IComplexOperation) ? (IComplexOperation) operation : null;
		ValueProp raw = getProp(Atom.RAW, ValueProp.class);
		if (raw != null) {
			IComplexOperation.setPropValue(op, raw, value);
		}
		else {
			IComplexOperation.addProp(op, this, new ValueProp(Atom.RAW, value));
		}
	}
	
	/**
	 * The value as text, or null when the field has no value or a null value.
	 */
	public String get_String() {
		Value v = getRawValue();
		return (v == null || v.isNull()) ? null : v.getString(null, null);
	}
	
	/**
	 * True when the field has a value and it is null.
	 */
	public boolean isNull() {
		Value v = getRawValue();
		return v != null && v.isNull();
	}
	
	/**
	 * The message text ({@link Atom#MSG}), or null when the field has no message.
	 */
	public String getMessageString() {
		PlainKStringProp p = getProp(Atom.MSG, PlainKStringProp.class);
		return p != null ? p.getString() : null;
	}
	
	/**
	 * The message ({@link Atom#MSG}), or null when the field has none.
	 */
	public PlainKString getMessage() {
		PlainKStringProp p = getProp(Atom.MSG, PlainKStringProp.class);
		KString k = (p != null) ? p.getKString() : null;
		return (k instanceof PlainKString) ? (PlainKString) k : null;
	}
	
	/**
	 * The message category ({@link Atom#MCAT}): 0 information, 1 warning, 2 error.
	 */
	public int getMessageCategory() {
		return getInt(Atom.MCAT.getAtomName(), 0);
	}
	
	/**
	 * The value type: a cell's column type, otherwise the type of the value (null when none).
	 */
	public Value.Type getValueType() {
		VSColumnHeader column = getColumn();
		if (column != null) {
			return column.getValueType();
		}
		Value v = getRawValue();
		return v != null ? v.type : null;
	}
	
	/**
	 * The name of the value type, or "?" when it is not known.
	 */
	public String getValueTypeString() {
		Value.Type t = getValueType();
		return t != null ? t.name() : "?";
	}
	
	/**
	 * Whether the value may be null: a cell follows its column, a field its {@link Atom#NULL} flag
	 * (default true).
	 */
	public boolean isNullAllowed() {
		VSColumnHeader column = getColumn();
		if (column != null) {
			return column.isNullAllowed();
		}
		return getBool(Atom.NULL.getAtomName(), true);
	}
	
	public void setNullAllowed(boolean allowed) {
		setBool(Atom.NULL.getAtomName(), allowed);
	}
	
	/**
	 * Sets whether the value may be null, through the operation when one is given.
	 */
	public void setNullAllowed(boolean allowed, IComplexOperation operation) {
		BoolProp p = getProp(Atom.NULL, BoolProp.class);
		if (p != null) {
			IComplexOperation.setPropValue(operation, p, allowed);
		}
		else {
			IComplexOperation.addProp(operation, this, new BoolProp(Atom.NULL, allowed));
		}
	}
	
	//
	// Pattern
	//
	
	public PatternProp getPatternProp() {
		return getProp(Atom.PATTERN, PatternProp.class);
	}
	
	public PlainKString getPatternPlainKString() {
		PatternProp p = getPatternProp();
		return p != null ? p.getPlainKString() : null;
	}
	
	/**
	 * The pattern text, or null when the field has no pattern.
	 */
	public String getPattern() {
		PlainKString p = getPatternPlainKString();
		return p != null ? p.getRawPLAINString() : null;
	}
	
	/**
	 * Sets the pattern (null removes it), through the operation when one is given.
	 */
	public void setPattern(PlainKString pattern, IComplexOperation operation) {
		PatternProp p = getPatternProp();
		if (pattern == null) {
			if (p != null) {
				IComplexOperation.removeProp(operation, p);
			}
		}
		else if (p != null) {
			IComplexOperation.setPropValue(operation, p, pattern);
		}
		else {
			IComplexOperation.addProp(operation, this, new PatternProp(Atom.PATTERN, pattern));
		}
	}
	
	//
	// Actors
	//
	
	protected FieldActors createFieldActors() {
		return new FieldActors(Atom.ACTORS);
	}
	
	/**
	 * The field actors (validators and converters); created when missing.
	 */
	public FieldActors getActors() {
		FieldActors actors = getProp(Atom.ACTORS, FieldActors.class);
		if (actors == null) {
			actors = createFieldActors();
			addProp2(actors);
		}
		return actors;
	}
	
	//
	// Table cell
	//
	
	/**
	 * True when the field is a cell of a table row.
	 */
	public boolean isTableCell() {
		return getParent() instanceof VSRow;
	}
	
	/**
	 * The table of a cell, or null.
	 */
	public VSTable getTable() {
		PropCnr p = getParent();
		return (p instanceof VSRow) ? ((VSRow) p).getTable() : null;
	}
	
	/**
	 * The rows container holding the row of a cell, or null.
	 */
	public VSRows getRows() {
		PropCnr p = getParent();
		if (p instanceof VSRow) {
			PropCnr rows = p.getParent();
			return (rows instanceof VSRows) ? (VSRows) rows : null;
		}
		return null;
	}
	
	/**
	 * The column index of a cell, or -1.
	 */
	public int getColumnIndex() {
		PropCnr p = getParent();
		if (p instanceof VSRow) {
			VSField[] fields = ((VSRow) p).getFields();
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] == this) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The row index of a cell, or -1.
	 */
	public int getRowIndex() {
		PropCnr p = getParent();
		return (p instanceof VSRow) ? ((VSRow) p).getRowIndex() : -1;
	}
	
	/**
	 * The column of a cell, or null.
	 */
	public VSColumnHeader getColumn() {
		VSTable table = getTable();
		return table != null ? table.getColumnHeader(getColumnIndex()) : null;
	}
	
	//
	// Listeners
	//
	
	public void addListener(IVSFieldListener listener) {
		addVSListener(listener);
	}
	
	public void removeListener(IVSFieldListener listener) {
		removeVSListener(listener);
	}
	
	/**
	 * The registered field listeners.
	 */
	public IVSFieldListener[] getFieldListeners() {
		return vsListeners(IVSFieldListener.class);
	}
	
	/**
	 * Called after a field listener was registered or unregistered.
	 */
	protected void onListenerChanged(IVSFieldListener listener) {
	}
	
	@Override
	void listenerChanged(Object listener) {
		if (listener instanceof IVSFieldListener) {
			onListenerChanged((IVSFieldListener) listener);
		}
	}
	
	@Override
	void onReferenceResolved(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSFieldListener) {
			addVSListener(owner);
			((IVSFieldListener) owner).onResolved(reference, this);
		}
		super.onReferenceResolved(reference, owner);
	}
	
	@Override
	void onReferenceBroken(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSFieldListener) {
			removeVSListener(owner);
			((IVSFieldListener) owner).onBroken(reference, this);
		}
		super.onReferenceBroken(reference, owner);
	}
	
	/**
	 * A change of the value: the field listeners, or for a cell the table and column listeners,
	 * are told.
	 */
	@Override
	void onChildChanged(GEvent event, GProp<?> child) {
		if (!Atom.RAW.equals(child.getPropAtom())) {
			return;
		}
		Value oldValue = null;
		if (event instanceof PropValueEvent) {
			Object o = ((PropValueEvent) event).getOldValue();
			oldValue = (o instanceof Value) ? (Value) o : null;
		}
		VSTable table = getTable();
		if (table != null) {
			for (IVSTableListener l : table.getTableListeners()) {
				l.onCellValueChanged(this, oldValue, child, null);
			}
			VSColumnHeader column = getColumn();
			if (column != null) {
				for (IVSColumnListener l : column.getColumnListeners()) {
					l.onCellValueChanged(column, this, oldValue, child, null);
				}
			}
		}
		else {
			for (IVSFieldListener l : getFieldListeners()) {
				l.onValueChanged(this, oldValue, child, null);
			}
		}
	}
	
	@Override
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		VSTable table = getTable();
		if (table != null) {
			for (IVSTableListener l : table.getTableListeners()) {
				l.onCellStateChanged(this, state, isSet);
			}
			VSColumnHeader column = getColumn();
			if (column != null) {
				for (IVSColumnListener l : column.getColumnListeners()) {
					l.onStateChanged(column, this, state, isSet);
				}
			}
		}
		else {
			for (IVSFieldListener l : getFieldListeners()) {
				l.onStateChanged(this, state, isSet);
			}
		}
		super.fireStateChanged(state, isSet);
	}
	
	@Override
	void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (IVSFieldListener l : getFieldListeners()) {
			l.onParentStateChanged(parent, state, isSet);
		}
		super.onParentStateChanged(parent, state, isSet);
	}
	
}
