// Stand-in for the runtime library type com.galvedor.prop.ui.mlist.MLGroup (no registry serves it).
package com.galvedor.prop.ui.mlist;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.UIContainer;

/**
 * A group of items of a mobile list.
 */
public class MLGroup extends UIContainer {

	public MLGroup() {
		super();
	}

	public MLGroup(Atom name) {
		super(name);
	}

	/**
	 * @return the kind of the items of the group ({@link Atom#TYPE}).
	 */
	public MLItemType getDefaultType() {
		return MLItemType.fromType(getInt(Atom.TYPE.getAtomName(), 0));
	}

	/**
	 * @return the props the items of the group take by default, or null.
	 */
	public MLDefaultItemProp getDefaultItemProp() {
		MLDefaultItemProp[] props = getProps(MLDefaultItemProp.class);
		return props.length > 0 ? props[0] : null;
	}

	/**
	 * Adds the styles of the items and of their descriptions, and the props the items take by
	 * default, too.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createDefaultItemsStyles());
		maybeAddProp(createDefaultDescriptionStyles());
		maybeAddProp(createDefaultItemProp());
	}

	protected Styles createDefaultItemsStyles() {
		return new Styles(Atom.get("$itemStyles"));
	}

	protected Styles createDefaultDescriptionStyles() {
		return new Styles(Atom.get("$descrStyles"));
	}

	/**
	 * @return the props the items of a new group take by default.
	 */
	protected MLDefaultItemProp createDefaultItemProp() {
		return new MLDefaultItemProp(Atom.get("$default"));
	}

	/**
	 * The class of a group (its "iconProvider") need not implement an interface.
	 */
	public String getClassReferenceImplementsInterface(String name) {
		return null;
	}

	/**
	 * The class of a group need not carry an annotation.
	 */
	public String getClassReferenceRequiredAnnotation(String name) {
		return null;
	}

	public boolean isClassReferenceAnnotationBackReferenceRequired(String name) {
		return false;
	}
}
