/*
 * Edits a typed Value through a clickable label showing the current type, a separator line and a
 * text field. The declared type and the initial default come from defaultPropertyValue written as
 * "Type=value", where "null" yields a null value; the "allownull" option adds a checkbox item for
 * setting null. The label's popup holds one radio item per Value.Type, and picking one re-parses
 * the text or converts the current value, then assigns the result in an undo transaction. The
 * isNull flag is shared by toggleNullValue, setValueType, getValue and formatValue, and marks that
 * empty text stands for a null value rather than for no input. updateLabel recomputes valueType
 * from the value or from the selected properties on each call, and parsing and defaults then use
 * that type.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.Value;
import com.galvedor.Value.Type;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueProp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import java.text.ParseException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ValuePropEditor extends BaseEditor<ValueProp, Value> {

	private IzMenu typeMenu;
	private IzMenuItem nullMenuItem;
	/**
	 * Indexed by ordinal, so item i belongs to Value.Type.values()[i].
	 */
	private IzMenuItem[] typeMenuItems = new IzMenuItem[Value.Type.values().length];

	private IZ_Label label;
	private Value defaultValue;
	private Type valueType;
	private boolean allowNull;
	private boolean isNull;

	@Override
	protected void create() {
		createGridLayout(3, 0);

		label = new IZ_Label(parent, 0);
		label.setBackground(appUI.propEditorBackground);
		label.setLayoutData(new GridData(GridData.CENTER, GridData.FILL, false, true));
		new LineWidget(parent, false, 0, -1).setLayoutData(new GridData(GridData.CENTER, GridData.FILL, false, true));
		createText();

		// allowing null?
		if (options != null) {
			for (String option : options) {
				if (option.equalsIgnoreCase("allownull")) {
					allowNull = true;
					break;
				}
			}
		}

		// set the init default value
		String defParts = info.defaultPropertyValue;
		// For "String= abc", defType is "String" and the trimmed value "abc" is parsed as a
		// String; the type name must match exactly, and an unmatched name leaves valueType null,
		// giving a default String value.
		String defType = defParts.substring(0, defParts.indexOf('='));
		for (Value.Type type : Value.Type.values()) {
			if (defType.equals(type.name())) {
				valueType = type;
				break;
			}
		}
		try {
			// Takes everything after the first '='; the literal "null" is passed to parseValue as
			// null.
			defParts = defParts.substring(info.defaultPropertyValue.indexOf('=') + 1).trim();
			if (defParts.equals("null"))
				defParts = null;
			defaultValue = valueType != null//
					? Value.parseValue(defParts, valueType, null, null)//
					: Type.String.createDefault();
		} catch (ParseException e) {
			// On a parse failure the declared type's default is used instead, and a warning is
			// logged.
			defaultValue = valueType.createDefault();
			ILog.WARNING(getClass(), "Invalid default value for Value editor option: " + defParts + //
					", assuming default value " + defaultValue + " instead (edit item '" + info.atom + "')");

		}

		// pop-up menu
		typeMenu = new IzMenu(label);
		// Each time the menu opens, the null checkbox and radio items are resynced to the current
		// value's type, or to the declared type when no value resolves.
		typeMenu.setMenu(label, true).addMenuListener(() -> {
			if (nullMenuItem != null)
				nullMenuItem.setSelection(isNull);
			Type newType = getValueType(getCurrentValue());
			if (newType == null)
				newType = valueType;
			int i = 0;
			int index = newType != null ? newType.ordinal() : -1;
			// Every item except the one at the resolved type's index is deselected, and that item
			// is then selected.
			for (IzMenuItem item : typeMenuItems) {
				if (i == index) {
				} else
					item.setSelection(false);
				i++;
			}
			if (newType != null) {
				typeMenuItems[newType.ordinal()].setSelection(true);
			}
		});

		if (allowNull) {
			nullMenuItem = new IzMenuItem(typeMenu, SWT.CHECK, "Set to &null", (Listener) e -> {
				toggleNullValue();
			});
			typeMenu.addSeparator();
		}

		int i = 0;
		for (Type type : Type.values()) {
			final int valueIndex = i;
			// valueIndex is captured per item because i keeps changing; SWT radio items also fire
			// on deselection, which setValueType filters out.
			typeMenuItems[i] = new IzMenuItem(typeMenu, SWT.RADIO, type.name(), (Listener) e -> {
				setValueType(valueIndex);
			});
			i++;
		}

		// A press or double click on the type label opens the type menu.
		label.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
			}

			@Override
			public void mouseDown(MouseEvent e) {
				onMore();
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				onMore();
			}
		});

		Value value = getCurrentValue();
		// Shown as a hint while the property has no value.
		if (value == null)
			text.setMessage("(undefined)");
		updateLabel(value);
	}

	private void toggleNullValue() {
		Value value = getCurrentValue();
		// The checkbox has already toggled when this runs, so its selection is the new null state.
		isNull = nullMenuItem.getSelection();
		if (isNull) {
			UndoTransaction ta = new UndoTransaction("Set null value", (IUndoContext) controller.getUndoContext());
			// The null value of the current type is assigned as one undoable step.
			setCurrentValue(valueType.nullValue);
			text.setMessage("(null value)");
			ta.commit();
		} else {
			// Unchecking assigns nothing; it only refills the text with the default of the current
			// value's type and clears the hint.
			String sVal = value == null ? "" : value.type.createDefault().toString();
			text.setMessage(value == null ? "(undefined)" : "");
			text.setText(sVal);
			text.setSelection(sVal.length(), 0);
		}
		updateLabel(value);
	}

	@Override
	protected void onDoubleClick(Event e) {
		e.doit = false;
		onMore();
	}

	@Override
	public void onMore() {
		SWTHelper.showPopupMenu(typeMenu, label);
	}

	private void setValueType(final int newTypeIndex) {
		// Ignores the event fired for the radio item being deselected.
		if (typeMenuItems[newTypeIndex].getSelection()) {
			Type newType = Value.Type.values()[newTypeIndex];
			Value currValue = getCurrentValue();
			Value newValue = null;
			String sVal = null;
			String err = null;

			String sInput = text.getText();
			// A null value stays null under the new type when the text is empty.
			if (isNull && allowNull && sInput.isEmpty()) {
				newValue = newType.nullValue;
				sVal = "";

			} else {
				// Otherwise the text is parsed as the new type; failing that, the current value is
				// converted; failing both, the new type's default is assigned and an error is
				// recorded against the typed text.
				try {
					// exceptions from parse are nice
					newValue = Value.parseValue(sInput, newType, null, null);
					sVal = newValue.toString();
				} catch (Exception e1) {
					// raw casting exceptions are default
					boolean convertedOk = false;
					if (currValue != null) {
						try {
							newValue = currValue.convert(newType);
							sVal = newValue.toString();
							convertedOk = true;
						} catch (Exception e2) {
						}
					}
					if (!convertedOk) {
						newValue = newType.createDefault();
						sVal = sInput;
						err = "Conversion to " + newType + " failed";
					}
				}
			}

			// set new value to be type type...
			UndoTransaction ta = new UndoTransaction("Set " + newType + " value type",
					(IUndoContext) controller.getUndoContext());
			try {
				// The value is assigned first; then either the converted value is set, or the raw
				// text and error are recorded, all within the same transaction.
				propController.assignValue(newValue);

				text.setFocus();
				if (err == null) {
					setCurrentValue(newValue);
				} else {
					propController.assignError(sVal, err);
				}
				updateLabel(newValue);
				ta.commit();

				// isNull and the hint follow the assigned value; the text is rewritten only when
				// it differs from sVal.
				isNull = newValue.isNull();
				text.setMessage(isNull ? "(null value)" : "");
				if (!text.getText().equals(sVal))
					text.setText(sVal);
			} finally {
				// Runs in every case, and on the normal path after commit.
				ta.rollback(shell, true);
			}
		}
	}

	/**
	 * Resolves the type in this order: the value's own type, then the type shared by every
	 * selected ValueProp, then the declared valueType when types differ or none are found.
	 */
	private Type getValueType(Value currValue) {
		if (currValue != null)
			return currValue.type;

		// get the first selected value to show...
		boolean isFirst = true;
		Type newValueType = null;
		for (GProp item : propController.getCurrentProperties()) {
			if (item instanceof ValueProp) {
				ValueProp valItem = (ValueProp) item;
				Type itemType = valItem.getValueType();
				if (isFirst)
					newValueType = itemType;
				else if (newValueType != itemType) {
					newValueType = null;
					break;
				}
				isFirst = false;
			}
		}
		if (newValueType == null)
			newValueType = valueType; // fall back on declared type
		return newValueType;
	}

	private void updateLabel(Value value) {
		// valueType is overwritten here, so later parsing in getValue and getDefaultValue follow
		// the type the label shows.
		valueType = getValueType(value);
		String sLabel = valueType == null ? " (undefined) " : " " + valueType.name() + " ";
		// The layout is redone only when the label text changes, since its width depends on the
		// type name.
		if (!label.getText().equals(sLabel)) {
			label.setText(sLabel);
			parent.layout(true, true);
		}
		String sValue = valueType == null ? "Undefined" : valueType.name();
		label.setToolTipText("Change value type.\nCurrent type is " + sValue);
	}

	@Override
	protected String getToolTipText() {
		return valueType == null ? //
				"Select type and enter a value" : //
				"Enter a " + valueType.name() + " value\n" + valueType.valueObject.getDescription();
	}

	@Override
	public Value getDefaultValue() {
		Value newValue = defaultValue;
		if (valueType != null)
			newValue = isNull && allowNull ? valueType.nullValue
					: defaultValue != null && defaultValue.type == valueType ? defaultValue : valueType.createDefault();
		return newValue;
	}

	@Override
	protected boolean doUndefineIfEmpty(boolean force) {
		if (!force)
			return false;
		// When forced, empties the property if a value defined at focus gain was modified, or if
		// an undefined one was left untouched.
		if ((hasBeenModified && wasDefinedAtFocusGained) || (!hasBeenModified && !wasDefinedAtFocusGained))
			return true;
		return false;
	}

	@Override
	protected Value getValue(String value) throws ParseException {
		// Empty text in the null state is parsed as null input; any other input leaves the null
		// state.
		if (value.isEmpty() && isNull)
			value = null; // will give null value
		else
			isNull = false;
		return Value.parseValue(value, valueType, null, null);
	}

	@Override
	public String formatValue(Value value) {
		updateLabel(value);
		// A value whose inner value is null shows as empty text with a hint and switches on the
		// null state.
		if (value.value == null) {
			isNull = true;
			text.setMessage("(null value)");
			return "";
		}
		isNull = false;
		text.setMessage("");
		return value.getString(null, null);
	}

	@Override
	protected void checkInput(boolean setIt) {
		super.checkInput(setIt);
		// The label is resynced after every input check, since the check may change the current
		// value.
		updateLabel(getCurrentValue());
	}

	@Override
	public void onDefine(boolean define) {
		super.onDefine(define);
		if (!define)
			text.setMessage("(undefined)");
	}
}
