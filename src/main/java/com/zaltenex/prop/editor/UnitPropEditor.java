package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.UnitProp;

/**
 * Editor for a size with its unit, e.g. "10px", "1.5em" or "50%".
 * <p>
 * The default value comes from a container of the edited property that is an
 * {@link IDefaultGUnitProvider}, otherwise from the property's default value text.
 */
public class UnitPropEditor extends BaseEditor<UnitProp, GUnit> {

	@Override
	protected void create() {
		createGridLayout(1, 0);
		createText();
	}

	@Override
	protected String getToolTipText() {
		return "Enter a size with unit, e.g. 10px, 1.5em or 50%";
	}

	@Override
	public GUnit getDefaultValue() {
		// The first container, in the order of getParents, that gives a non-null value wins.
		for (PropCnr parent : propController.getParents()) {
			if (parent instanceof IDefaultGUnitProvider provider) {
				GUnit value = provider.getDefaultValue(info.atom, getCurrentValue());
				if (value != null) {
					return value;
				}
			}
		}
		try {
			// A null or unparsable default lands in the catch.
			return GUnit.createGUnit(info.defaultPropertyValue);
		} catch (Exception e) {
			// A missing or unparsable default gives 0.
			return new GUnit(0);
		}
	}

	@Override
	protected GUnit getValue(String input) throws Exception {
		// An empty input is an error, not a value of 0.
		if (input.isEmpty()) {
			throw new Exception("Size must be specified");
		}
		return GUnit.createGUnit(input);
	}

	@Override
	public String formatValue(GUnit value) {
		return value.toString();
	}
}
