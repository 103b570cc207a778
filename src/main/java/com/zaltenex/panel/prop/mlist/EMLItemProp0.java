/*
 * Builds two tables of editor property setups at class load, one per item type, and picks one
 * setup for each list item. createEditProperties copies a field array from EMLDefaultItemProp0 and
 * drops each String entry that contains "_V_". For the list variant it first prepends two mlist
 * entries. getEditProperties reads the item's type, falls back to index 0 when that type is out of
 * range, and serves the plain table whenever the parent is a module root or read-only.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.EditedPropController;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public class EMLItemProp0 implements IPropCnrEditorProperties {
	/**
	 * Non-String entries are always kept. For example, fields {"a", "b_V_x", 5} with isList true
	 * yield {"$=mlist_$", "$type=mlist_type", "a", 5}.
	 */
	private static PropCnrEditorProperties createEditProperties(Object[] fields, boolean isList) {
		ArrayList<Object> props = new ArrayList<Object>();
		if (isList) {
			props.add("$=mlist_$");
			props.add("$type=mlist_type");
		}
		for (Object field : fields) {
			if (field instanceof String && ((String) field).contains("_V_"))
				continue;
			props.add(field);
		}
		return new PropCnrEditorProperties(Activator.setupPanel, props.toArray());
	}

	/**
	 * Both tables list typeProps0 to typeProps10 in the same order, so one index selects the same
	 * type in either table.
	 */
	final static PropCnrEditorProperties plainEditProps[] = { //
			createEditProperties(EMLDefaultItemProp0.typeProps0, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps1, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps2, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps3, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps4, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps5, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps6, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps7, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps8, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps9, false), //
			createEditProperties(EMLDefaultItemProp0.typeProps10, false), //
	};

	final static PropCnrEditorProperties listEditProps[] = { //
			createEditProperties(EMLDefaultItemProp0.typeProps0, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps1, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps2, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps3, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps4, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps5, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps6, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps7, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps8, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps9, true), //
			createEditProperties(EMLDefaultItemProp0.typeProps10, true) //
	};

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr prop) {
		// The assert only fires when assertions are enabled; without them, a wrong property fails
		// at the cast below with a ClassCastException.
		assert prop instanceof EMLItemProp : "Wrong property: " + prop;
		int type = ((EMLItemProp) prop).getType().type;

		// Only listEditProps is checked, which covers plainEditProps because both arrays have
		// eleven entries; for example, type 11 or -1 becomes 0.
		if (type < 0 || type >= listEditProps.length)
			type = 0;

		PropCnr parent = prop.getParent();
		// A null parent falls through to the list variant.
		if (parent != null && (parent instanceof ModuleRootPropCnr || EditedPropController.isPropReadOnly(parent)))
			return plainEditProps[type]; // no list props, read only
		return listEditProps[type];
	}
}
