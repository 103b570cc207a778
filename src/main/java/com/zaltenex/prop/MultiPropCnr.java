/*
 * Merges one multi-part property, held under the same atom in several parent containers, into
 * per-part slots p0 to pMax, and feeds edits back. refreshValues reads every parent and works out,
 * for each slot, either a common value, a common error or a mixed summary. It then hands only the
 * changed slots to their own controllers. Events on this container reach onEventSelf, which
 * collects the p props it holds into values and errors for the main controller. That controller
 * calls back through the IEditedPropControllerOwner methods, and its update, error and undefine
 * callbacks each end in refreshValues.
 */
package com.zaltenex.prop;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.MultiProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemValue;
import com.galvedor.prop.PropException;

import java.util.HashMap;

public class MultiPropCnr extends PropCnr implements IEditedPropControllerOwner {

	private final int maxIndex; // inclusive
	private final EditedPropController controller;
	private final Slot[] slots;
	private final PropertyEditor.Node node;
	/**
	 * Holds the highest error severity found on the parents' props at the last refreshValues;
	 * getErrorSeverity also folds in this container's own tree.
	 */
	private int errorSeverity;

	/**
	 * Per-part state: the atom, editor, label and controller are set once, while value, inputText,
	 * message and showAsError are rebuilt by each refreshValues.
	 */
	private static class Slot {

		private final Atom atom;
		private EditedPropController controller; // of edit part (not the parent controller)
		private IEditedPropertyEntryMultiProp editor;
		private PropLabel label; // null for the first entry (p0)
		private Object value;
		private String inputText;
		private String message;
		private boolean showAsError;

		private Slot(final int index) {
			atom = Atom.get("p" + index); //$NON-NLS-1$
		}

		/**
		 * Copies only the fixed parts and leaves value, inputText, message and showAsError at
		 * their defaults, so refreshValues fills them from scratch.
		 */
		private Slot(final Slot slot) {
			atom = slot.atom;
			editor = slot.editor;
			label = slot.label;
			controller = slot.controller;
		}

		/**
		 * Compares only the refreshed fields, treating two nulls as equal; a slot whose state has
		 * not changed is not pushed to its controller again.
		 */
		private boolean sameStateAs(final Slot slot) {
			if (showAsError == slot.showAsError
					&& (value != null ? value.equals(slot.value) : slot.value == null)
					&& (inputText != null ? inputText.equals(slot.inputText) : slot.inputText == null)
					&& (message != null ? message.equals(slot.message) : slot.message == null)) {
				return true;
			}
			return false;
		}

		private String formatForDisplay(final Object value) {
			return controller != null ? controller.getOwner().formatValue(value) : "";
		}

		private void disposeController() {
			if (controller != null) {
				controller.dispose();
			}
		}

	}

	// // Constructor ////////////////////////////////////////////////////////

	public MultiPropCnr(final IPropertyEditorController ownerController, final PropertyEditorInfo info, final PropCnr[] parents,
			final PropertyEditor.Node node, int maxIndex) {
		super(info.atom);

		controller = new EditedPropController(ownerController, info, info.atom, parents);
		controller.bindButtonOwner(null, this);
		this.node = node;
		// The incoming maxIndex is inclusive, so it is bumped to a slot count here and lowered
		// again afterwards. Passing 3 makes four slots, p0 to p3, and leaves the field at 3.
		slots = new Slot[++maxIndex];

		for (int i = maxIndex; --i >= 0; ) {
			slots[i] = new Slot(i);
		}
		this.maxIndex = maxIndex - 1;
	}

	/**
	 * Must run for every index before refreshSlots, or a state change in refreshValues, reaches
	 * that slot, because both use slot.controller directly.
	 */
	void initSlot(final int index, final IEditedPropertyEntryMultiProp editor, final Class<? extends GProp<?>> propClass, final PropLabel label) {
		slots[index].editor = editor;
		slots[index].label = label;
		slots[index].controller = editor.assignMaster(this, propClass, label);
	}

	EditedPropController getController() {
		return controller;
	}

	int getErrorSeverity() {
		return Math.max(errorSeverity, getPropTreeErrorSeverity(false));
	}

	@Override
	protected void onPropDispose() {
		super.onPropDispose();
		controller.dispose();
		for (final Slot slot : slots) {
			slot.disposeController();
		}
	}

	String describeCollapsedValues() {
		final StringBuilder sb = new StringBuilder("Collapsed values:");

		// Starts at 1, so p0 is skipped. Each labelled row shows "(undefined)" when its current
		// value is null, "(empty)" for blank input, and otherwise the input text.
		for (int i = 1; i <= maxIndex; i++) {
			final Slot slot = slots[i];

			if (slot.label != null && slot.editor instanceof BaseEditor) {
				final BaseEditor editor = (BaseEditor) slot.editor;
				String value = editor.getCurrentValue() == null ? null : editor.getCurrentInput();

				sb.append("\n - ").append(slots[i].label.getText()).append(": ").append(value == null ? "(undefined)" : value.isEmpty() ? "(empty)" : value);
			}
		}
		return sb.toString();
	}

	// // IEditedPropControllerOwner /////////////////////////////////////////

	@Override
	public String getCurrentInput() {
		return "";
	}

	@Override
	public String formatValue(final Object value) {
		return null;
	}

	@Override
	public void initialize(final GProp prop) throws PropException {
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void onUndefined() {
		// The read-only flag is read before the props are removed and set again afterwards. A
		// failed removal is logged, and the refresh still runs.
		final boolean readOnly = isPropReadOnly();

		try {
			removeAllProps();
		}
		catch (final PropException exc) {
			ILog.SEVERE(MultiPropCnr.class, "Failed onUndefined", exc);
		}
		setPropReadOnly(readOnly);
		refreshValues();
	}

	@Override
	public void onUpdate(final Object value) {
		refreshValues();
	}

	@Override
	public void onError(final String input, final String message, final int severity, final boolean ignoreMultiPropValues, final boolean resetInput) {
		refreshValues();
	}

	@Override
	public void onReadOnly(final boolean readOnly) {
		setPropReadOnly(readOnly);
	}

	void refreshSlots() {
		refreshValues();
		for (final Slot slot : slots) {
			// Runs after refreshValues, so every slot controller sees the freshly assigned state.
			slot.controller.onContainerUpdated(true);
		}
	}

	// // Methods ////////////////////////////////////////////////////////////

	void refreshValues() {
		if (isDisposed()) {
			return;
		}

		final boolean oldReadOnly = isPropReadOnly();

		// Events raised while reconciling are bracketed as this container's own, and read-only is
		// lifted so that slot values can be written. The finally block restores both.
		controller.beginOurEvent();
		setPropReadOnly(false);
		errorSeverity = 0;
		try {
			final Atom atom = getPropAtom();
			final PropCnr[] parents = controller.getParents();

			for (final PropCnr cnr : parents) {
				final GProp<?> prop = cnr.getProp(atom);

				if (prop != null) {
					errorSeverity = Math.max(errorSeverity, prop.getPropTreeErrorSeverity(false));
				}
			}

			// New slot states are built in a copy and compared with the current ones afterwards,
			// so unchanged slots trigger no controller call.
			final Slot[] slotsCopy = new Slot[maxIndex + 1];

			for (int index = maxIndex; index >= 0; index--) {
				final Slot slot = new Slot(slots[index]);

				slotsCopy[index] = slot;

				final String key = "p" + index; //$NON-NLS-1$
				boolean uniformErrors = true;
				MultiProp prop;
				IPropErrorItem itemError = null;

				// The prop at this atom in each parent is cast to MultiProp, so it must be one or
				// be absent. Parent 0's error for key "p" + index is the reference for the other
				// parents.
				prop = parents.length > 0 ? (MultiProp) parents[0].getProp(atom) : null;
				itemError = prop != null ? prop.getPropError(key) : null;
				for (int i = 1, n = parents.length; i < n; ++i) {
					prop = (MultiProp) parents[i].getProp(atom);

					final IPropErrorItem itemError2 = prop != null ? prop.getPropError(key) : null;

					if ((itemError2 != null ? !itemError2.equals(itemError) : itemError != null)) {
						uniformErrors = false;
						break;
					}
				}
				// Here at least one parent has an error for this part, so fullyValid ends false.
				// The slot is later shown through assignError, with one line per parent.
				if (!uniformErrors) {
					final StringBuilder sbError = new StringBuilder();
					final StringBuilder sbDisplay = new StringBuilder();
					boolean fullyValid = true;

					for (final PropCnr parent : parents) {
						prop = (MultiProp) parent.getProp(atom);
						final IPropErrorItem itemError2 = prop != null ? prop.getPropError(key) : null;

						if (itemError2 != null) {
							fullyValid = false;
							sbError.append("\n - ").append(itemError2.getMessage()); //$NON-NLS-1$
							if (itemError2 instanceof PropErrorItemValue) {
								if (sbDisplay.length() > 0) {
									sbDisplay.append(", "); //$NON-NLS-1$
								}
								sbDisplay.append(((PropErrorItemValue) itemError2).getInput());
							}
						}
						else {
							final Object value = prop != null ? prop.getRealPropValue(index) : null;

							if (value == null) {
								sbError.append("\n - Undefined value"); //$NON-NLS-1$
							}
							else {
								final String display = slot.formatForDisplay(value);

								sbError.append("\n - Valid input \"").append(display).append('"'); //$NON-NLS-1$
								if (sbDisplay.length() > 0) {
									sbDisplay.append(", "); //$NON-NLS-1$
								}
								sbDisplay.append(display);
							}
						}
					}
					slot.inputText = sbDisplay.length() > 0 ? sbDisplay.toString() : null;
					slot.message = sbError.toString();
					slot.showAsError = fullyValid;
				}
				else if (itemError != null) { // same error in all parents
					// The same error in every parent is shown once, with its input text when it is
					// a value error.
					slot.inputText = itemError instanceof PropErrorItemValue ? ((PropErrorItemValue) itemError).getInput() : null;
					slot.message = itemError.getMessage();
				}
				else { // no errors
					boolean uniformValues = true;
					boolean first = false;
					Object uniformValue = null;

					// The first parent's value becomes the reference. With no parents the loop is
					// skipped, and the slot ends uniform with a null value.
					for (int i = 0, n = parents.length; i < n; ++i) {
						prop = (MultiProp) parents[i].getProp(atom);

						final Object value = prop != null ? prop.getRealPropValue(index) : null;

						if (first) {

							if (value != null ? !value.equals(uniformValue) : uniformValue != null) {
								uniformValues = false;
								break;
							}
						}
						else {
							first = true;
							uniformValue = value;
						}
					}

					if (uniformValues) {
						slot.value = uniformValue;
					}
					else {
						// Example: two parents whose values format as 5 and 7 give inputText "5,
						// 7" and the message "Multiple values:\n5\n7". showAsError is set, so the
						// slot goes to its owner's onError at severity 1.
						final StringBuilder sbDisplay = new StringBuilder();
						final StringBuilder sbTooltip = new StringBuilder("Multiple values:"); //$NON-NLS-1$

						for (int i = 0, n = parents.length; i < n; ++i) {
							prop = (MultiProp) parents[i].getProp(atom);

							final Object value = prop != null ? prop.getRealPropValue(index) : null;
							final String formattedValue;

							if (value != null) {
								if (sbDisplay.length() > 0) {
									sbDisplay.append(", "); //$NON-NLS-1$
								}
								formattedValue = slot.formatForDisplay(value);
								sbDisplay.append(formattedValue);

								sbTooltip.append('\n').append(formattedValue);
							}
							else {
								sbTooltip.append("\n(undefined)");
							}
						}
						slot.inputText = sbDisplay.toString();
						slot.message = sbTooltip.toString();
						slot.showAsError = true;
					}
				}
			}

			for (int index = maxIndex; index >= 0; index--) {
				final Slot slot = slotsCopy[index];

				// A slot with no message gets its uniform value, or is undefined when that value
				// is null. Mixed values go to the owner's onError without resetting the input, and
				// errors go to assignError.
				if (!slot.sameStateAs(slots[index])) {
					slots[index] = slot;
					if (slot.message == null) {
						if (slot.value == null)
							slot.controller.undefineProperty();
						else
							slot.controller.assignValue(slot.value);
					}
					else if (slot.showAsError) {
						slot.controller.getOwner().onError(slot.inputText, slot.message, 1, true, false);
					}
					else {
						slot.controller.assignError(slot.inputText, slot.message);
					}
				}
			}
		}
		finally {
			setPropReadOnly(oldReadOnly);
			// The row label's error level is refreshed after every reconcile, including one that
			// throws.
			node.rowLabelWidget.refreshErrorLevel();
			controller.endOurEvent();
		}
	}

	public void onEventSelf(final GEvent event) {
		if (isDisposed()) {
			return;
		}

		// Only event IDs 0 to 3 push values back; any other ID returns before the event bracket is
		// opened.
		switch (event.getEventID()) {
			default:
				return;

			case 1:
			case 0:
			case 2:
			case 3:
				break;
		}

		controller.beginOurEvent();
		applyValues();
		controller.endOurEvent();
	}

	/**
	 * Gathers this container's own p props into a values array, which is allocated only when some
	 * value is non-null, and copies severity 2 errors into a map keyed "p" + index.
	 */
	private void applyValues() { // called on prop change
		if (isDisposed() || controller.isDisposed()) {
			return;
		}

		Object[] values = null;
		HashMap<String, PropErrorItemValue> itemMap = null;

		for (int index = maxIndex; index >= 0; index--) {
			final GProp<?> prop = getProp(slots[index].atom);

			if (prop != null) {
				final Object value = prop.getPropValue();

				if (value != null) {
					if (values == null) {
						values = new Object[maxIndex + 1];
					}
					values[index] = value;
				}

				// The error item is cast to PropErrorItemValue, so each p prop's error must be of
				// that type or null. The copy carries the slot key and index.
				final PropErrorItemValue item = (PropErrorItemValue) prop.getPropError(null);

				if (item != null && item.getSeverity() == 2) {
					if (itemMap == null) {
						itemMap = new HashMap<String, PropErrorItemValue>();
					}

					final String key = "p" + index; //$NON-NLS-1$
					final PropErrorItemValue itemCopy = new PropErrorItemValue(key, item.getInput(), item.getMessage(), 2);

					itemCopy.setIndex(index);
					itemMap.put(key, itemCopy);
				}
			}
		}
		// Either argument may be null, for example when there are errors but no values; with
		// neither, the property is undefined.
		if (values != null || itemMap != null) {
			controller.assignValueWithErrors(values, itemMap);
		}
		else {
			controller.undefineProperty();
		}
		if (node.multiPropEditor != null && node.multiPropEditor.label != null) {
			node.multiPropEditor.label.refreshState();
		}
		node.rowLabelWidget.refreshErrorLevel();
	}

}
