/*
 * Edits a date/time property as text, with a menu on the more button that opens a chooser dialog
 * or picks the date/time type the text is parsed as. The allowed types come from the editor
 * options. They are replaced by the list a single parent container reports when it implements
 * IDateTimeTypesProvider. syncSupportedTypes reads that list again before most operations and
 * rebuilds the radio items only when it changed. currentType controls parsing, the tooltip and the
 * checked radio item, and it follows the type of each value that is set or updated.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.DateTimeDialog;
import com.galvedor.prop.DateTimeProp;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.GDateTime.Type;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

public class DateTimePropEditor extends BaseEditor<DateTimeProp, GDateTime> {
	/**
	 * Indexed by Type ordinal in getToolTipText, so the entries must stay in the same order as the
	 * Type constants.
	 */
	private static String[] tooltips = {
			"LocalTime '10:15:30'\n"
					+ "   HH:mm:ss\n"
					+ "   HH:mm:ss.SSS\n"
					+ "   HH:mm:ss.SSSSSS\n"
					+ "   HH:mm:ss.SSSSSSSSS\n"
					+ "where 'S' is either milli-, micro- or nanoseconds",
			"OffsetTime '10:15:30+01:00'\n"
					+ "   HH:mmXXXXX\n"
					+ "   HH:mm:ssXXXXX\n"
					+ "   HH:mm:ss.SSSXXXXX\n"
					+ "   HH:mm:ss.SSSSSSXXXXX\n"
					+ "   HH:mm:ss.SSSSSSSSSXXXXX\n"
					+ "where 'S' is either milli-, micro- or nanoseconds\n"
					+ "and 'X' is the offset as [+|-]HH:MM",
			"LocalDate '2007-12-03'\n"
					+ "   uuuu-MM-dd\n"
					+ "where 'u' is the 4 digit year",
			"LocalDateTime '2007-12-03T10:15:30'\n"
					+ "   uuuu-MM-dd'T'HH:mm\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSS\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSS\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS\n"
					+ "where 'u' is the 4 digit year\n"
					+ "and 'S' is either milli-, micro- or nanoseconds",
			"OffsetDateTime '2007-12-03T10:15:30+01:00'\n"
					+ "   uuuu-MM-dd'T'HH:mmXXXXX\n"
					+ "   uuuu-MM-dd'T'HH:mm:ssXXXXX\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSXXXXX\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSSXXXXX\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSSXXXXX\n"
					+ "where 'u' is the 4 digit year,\n"
					+ "'S' is either milli-, micro- or nanoseconds\n"
					+ "and 'X' is the offset as [+|-]HH:MM",
			"ZonedDateTime '2007-12-03T10:15:30+01:00[America/Los_Angeles]'\n"
					+ "   uuuu-MM-dd'T'HH:mmXXXXX'['Z']'\n"
					+ "   uuuu-MM-dd'T'HH:mm:ssXXXXX'['Z']'\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSXXXXX'['Z']'\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSSXXXXX'['Z']'\n"
					+ "   uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSSXXXXX'['Z']'\n"
					+ "where 'u' is the 4 digit year,\n"
					+ "'S' is either milli-, micro- or nanoseconds\n"
					+ "'X' is the offset as [+|-]HH:MM\n"
					+ "'Z' is the zone name without spaces (use underscore)",
			"ZoneId  '[America/Los_Angeles]'",
	};

	private final HashSet<Type> allowedTypes = new HashSet<Type>();
	private Type defaultType;
	private GDateTime initialValue;
	private Type currentType;
	IzMenu typeMenu;
	/**
	 * Holds one slot per Type ordinal, and a null slot means that type is not offered in the menu.
	 * The length must cover every Type constant, or rebuildTypeItems would index past the end.
	 */
	private IzMenuItem[] typeItems = new IzMenuItem[7];
	private IzMenuItem chooserItem;
	/**
	 * True while radio selections are changed from code, so the item listeners do not call
	 * selectType in response.
	 */
	private boolean updatingMenu;
	/**
	 * Holds the last list received from the provider; Arrays.equals against it avoids rebuilding
	 * the menu when nothing changed.
	 */
	private Type[] supportedTypes;

	@Override
	protected void create() {
		if (options != null) {
			for (String value : options) {
				// Type.valueOf throws for an option that is not a constant name, and the first
				// valid option becomes the default type.
				Type type = Type.valueOf(value);
				if (defaultType == null) {
					defaultType = type;
				}
				allowedTypes.add(type);
			}
		}

		// The default property value is either a type name or "Type,value", where a value of "now"
		// uses GDateTime.now. For example, "LocalDate,2007-12-03" makes LocalDate the default type
		// and parses that date as the initial value.
		String value = info.defaultPropertyValue;
		if (value != null && !value.isEmpty()) {
			int comma = value.indexOf(',');
			if (comma < 0) {
				defaultType = Type.valueOf(value);
			} else {
				defaultType = Type.valueOf(value.substring(0, comma));

				String dateTime = value.substring(comma + 1);
				if (dateTime.equals("now")) {
					initialValue = GDateTime.now(defaultType, null);
				} else {
					initialValue = GDateTime.fromString(defaultType, dateTime);
				}
			}
		}
		if (defaultType == null) {
			defaultType = Type.LocalDate;
		}
		currentType = defaultType;
		createGridLayout(2, 0);
		createMoreButton("Opens the date/time chooser or selects the date/time type");
		createText();
		typeMenu = createMoreIzMenu();
		typeMenu.omitDisabled();
		chooserItem = new IzMenuItem(typeMenu, SWT.PUSH, "Open date/time chooser...");
		chooserItem.addListener(SWT.Selection, e -> openChooser());
		typeMenu.addSeparator();
		// When syncSupportedTypes rebuilt the items it returns true, so the items are built here
		// only in the other case.
		if (!syncSupportedTypes()) {
			rebuildTypeItems();
		}
	}

	private boolean syncSupportedTypes() {
		// The provider is consulted only when exactly one parent container is edited; with several
		// parents the types from the options stay in force.
		PropCnr[] parents = propController.getParents();
		if (parents.length != 1) {
			return false;
		}
		PropCnr cnr = parents[0];
		if (cnr instanceof IDateTimeTypesProvider) {
			Type[] types = ((IDateTimeTypesProvider) cnr).getSupportedDataTypes(info.atom);
			// A null list keeps the current allowed types.
			if (types != null && !Arrays.equals(types, supportedTypes)) {
				supportedTypes = types;
				allowedTypes.clear();
				for (Type type : types) {
					allowedTypes.add(type);
				}
				rebuildTypeItems();
				return true;
			}
		}
		return false;
	}

	private void rebuildTypeItems() {
		for (int i = typeItems.length; --i >= 0;) {
			if (typeItems[i] != null) {
				typeItems[i].dispose();
				typeItems[i] = null;
			}
		}
		for (Type type : Type.values()) {
			// An empty allowed set means no restriction, so every type gets a radio item.
			if (allowedTypes.isEmpty() || allowedTypes.contains(type)) {
				final IzMenuItem item = typeItems[type.ordinal()] = new IzMenuItem(typeMenu, SWT.RADIO);
				item.setText(type.toString());
				item.addListener(SWT.Selection, e -> {
					if (!updatingMenu && item.getSelection()) {
						selectType(type);
					}
				});
			}
		}
		// Skipped when the rebuild ran from inside updateTypeSelection, which sets the selection
		// itself right after syncing.
		if (!updatingMenu) {
			updateTypeSelection();
		}
	}

	private void updateTypeSelection() {
		// Syncing first may rebuild the items. The flag stops that rebuild from calling back into
		// this method and keeps the radio listeners quiet while selections are set.
		updatingMenu = true;
		syncSupportedTypes();
		for (int i = typeItems.length; --i >= 0;) {
			if (typeItems[i] != null) {
				typeItems[i].setSelection(currentType.ordinal() == i);
			}
		}
		updatingMenu = false;
	}

	@Override
	public void onF4List() {
		openChooser();
	}

	@Override
	protected void onDoubleClick(Event e) {
		e.doit = false;
		openChooser();
	}

	private void openChooser() {
		syncSupportedTypes();

		GDateTime value = getCurrentValue();
		// The dialog starts at currentType and is limited to the allowed types; a null result
		// leaves the value unchanged.
		DateTimeDialog dialog = new DateTimeDialog(shell, value, currentType, allowedTypes);
		value = dialog.open();
		if (value != null) {
			setCurrentValue(value);
			// setInputValue also moves currentType to the type of the chosen value.
			setInputValue(value);
		}
	}

	private void syncTypeFrom(GDateTime value) {
		syncSupportedTypes();
		if (value != null) {
			setCurrentType(value.getType());
		}
	}

	/**
	 * Returns true only when the type actually changed, so the caller checks the input again only
	 * in that case.
	 */
	private boolean setCurrentType(Type type) {
		syncSupportedTypes();
		if (currentType != type) {
			currentType = type;
			updateTypeSelection();
			return true;
		} else {
			return false;
		}
	}

	private void selectType(Type type) {
		if (setCurrentType(type)) {
			// The entered text is checked again because getValue parses it with the new
			// currentType.
			checkInput(true);
		}
		syncSupportedTypes();
	}

	@Override
	protected String getToolTipText() {
		return currentType != null ? tooltips[currentType.ordinal()] : "Select date/time type and enter the value";
	}

	@Override
	public GDateTime getDefaultValue() {
		// An initial value taken from the defaults makes its type current and is returned.
		// Otherwise the default type is selected and a fresh GDateTime.now value of that type is
		// returned.
		syncTypeFrom(initialValue);
		if (initialValue != null) {
			return initialValue;
		}
		setCurrentType(defaultType);
		return GDateTime.now(defaultType, null);
	}

	@Override
	protected void setInputValue(GDateTime value) {
		syncTypeFrom(value);
		super.setInputValue(value);
	}

	@Override
	protected GDateTime getValue(String inputValue) throws Exception {
		syncSupportedTypes();
		// The same text can be accepted under one type and rejected under another, because parsing
		// depends on currentType.
		return GDateTime.fromString(currentType, inputValue);
	}

	@Override
	public String formatValue(GDateTime value) {
		syncSupportedTypes();
		return value.getValueString();
	}

	@Override
	public void onUpdate(GDateTime gDateTime) {
		syncTypeFrom(gDateTime);
		super.onUpdate(gDateTime);
	}
}
