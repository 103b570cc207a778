// Stand-in for the runtime library type com.galvedor.prop.vs.VSColumnHeader (no registry serves it).
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PatternProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ValueTypeProp;
import com.galvedor.prop.vs.actor.FieldActors;
import com.galvedor.text.PlainKString;

/**
 * A column of a VS table, held in the table's header row: the value type of its cells (child
 * {@link Atom#TYPE}), whether they may be null ({@link Atom#NULL}), an optional pattern and the
 * field actors of the cells.
 */
public class VSColumnHeader extends VSComponent {
	
	public VSColumnHeader() {
	}
	
	public VSColumnHeader(Atom name) {
		super(name);
	}
	
	@Override
	public VSColumnHeader clone() {
		return (VSColumnHeader) super.clone();
	}
	
	/**
	 * The table of the column, or null.
	 */
	public VSTable getTable() {
		PropCnr p = getParent();
		return (p instanceof VSRow) ? ((VSRow) p).getTable() : null;
	}
	
	/**
	 * The index of the column in its table, or -1.
	 */
	public int getColumnIndex() {
		PropCnr p = getParent();
		if (p instanceof VSRow) {
			VSColumnHeader[] headers = ((VSRow) p).getColumnHeaders();
			for (int i = 0; i < headers.length; i++) {
				if (headers[i] == this) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * The value type of the cells, or null when not set.
	 */
	public Value.Type getValueType() {
		ValueTypeProp p = getProp(Atom.TYPE, ValueTypeProp.class);
		return p != null ? p.getValueType() : null;
	}
	
	/**
	 * The name of the value type, or "?" when it is not set.
	 */
	public String getValueTypeString() {
		Value.Type t = getValueType();
		return t != null ? t.name() : "?";
	}
	
	/**
	 * Whether the cells may be null (default true).
	 */
	public boolean isNullAllowed() {
		return getBool(Atom.NULL.getAtomName(), true);
	}
	
	public void setNullAllowed(boolean allowed) {
		setBool(Atom.NULL.getAtomName(), allowed);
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
	 * The pattern text, or null when the column has no pattern.
	 */
	public String getPattern() {
		PlainKString p = getPatternPlainKString();
		return p != null ? p.getRawPLAINString() : null;
	}
	
	//
	// Actors
	//
	
	protected FieldActors createFieldActors() {
		return new FieldActors(Atom.ACTORS);
	}
	
	/**
	 * The field actors of the cells; created when missing.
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
	// Cells
	//
	
	public VSField createUninitializedField() {
		return new VSField();
	}
	
	public VSField createUninitializedField(Atom name) {
		return new VSField(name);
	}
	
	/**
	 * A new cell of the column without a name: the null value of the column type when null is
	 * allowed, otherwise its default value.
	 */
	public VSField createEmptyField() {
		return initEmptyField(createUninitializedField());
	}
	
	/**
	 * A new cell of the column, named name, with the empty value (see {@link #createEmptyField()}).
	 */
	public VSField createEmptyField(Atom name) {
		return initEmptyField(createUninitializedField(name));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private VSField initEmptyField(VSField field) {
		Value.Type type = getValueType();
		if (type != null) {
			Value value = isNullAllowed() ? type.nullValue : type.createDefault();
			field.addProp2(new ValueProp(Atom.RAW, value));
		}
		return field;
	}
	
	//
	// Listeners
	//
	
	public void addListener(IVSColumnListener listener) {
		addVSListener(listener);
	}
	
	public void removeListener(IVSColumnListener listener) {
		removeVSListener(listener);
	}
	
	/**
	 * The registered column listeners.
	 */
	public IVSColumnListener[] getColumnListeners() {
		return vsListeners(IVSColumnListener.class);
	}
	
	/**
	 * Called after a column listener was registered or unregistered.
	 */
	protected void onListenerChanged(IVSColumnListener listener) {
	}
	
	@Override
	void listenerChanged(Object listener) {
		if (listener instanceof IVSColumnListener) {
			onListenerChanged((IVSColumnListener) listener);
		}
	}
	
	@Override
	void onReferenceResolved(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSColumnListener) {
			addVSListener(owner);
			((IVSColumnListener) owner).onResolved(reference, this);
		}
		super.onReferenceResolved(reference, owner);
	}
	
	@Override
	void onReferenceBroken(VSRelativeReference<?> reference, Object owner) {
		if (owner instanceof IVSColumnListener) {
			removeVSListener(owner);
			((IVSColumnListener) owner).onBroken(reference, this);
		}
		super.onReferenceBroken(reference, owner);
	}
	
	@Override
	void fireStateChanged(IVSComponentState.State state, boolean isSet) {
		for (IVSColumnListener l : getColumnListeners()) {
			l.onStateChanged(this, state, isSet);
		}
		super.fireStateChanged(state, isSet);
	}
	
	@Override
	void onParentStateChanged(IVSComponent parent, IVSComponentState.State state, boolean isSet) {
		for (IVSColumnListener l : getColumnListeners()) {
			l.onParentStateChanged(parent, state, isSet);
		}
		super.onParentStateChanged(parent, state, isSet);
	}
	
}
