/*
 * Keeps one property, identified by its atom, edited across several parent containers at once.
 * Edits from the editor (assignValue, assignValueWithErrors, assignErrorWithID, undefineProperty)
 * go through the editor controller for each parent. A parent with no local property, or only an
 * extended one, gets a new property built by createProp, and the button and severity are then
 * updated. Changes reported by the containers arrive in onContainerUpdated, which merges every
 * parent's value and error into one owner callback: onUpdate, onUndefined or onError. The
 * eventDepth counter is shared by all of these paths, and bindButtonOwner must run before any of
 * them, because owner is dereferenced without a null check.
 */
package com.zaltenex.prop;

import com.zaltenex.editor.UndoTransaction;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropEditorReadOnly;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropErrorItemValue;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.commands.operations.IUndoContext;

public class EditedPropController<PROP extends GProp<?>, PROP_VALUE>
	implements IContainerListenerOwner {
	private final IPropertyEditorController editor;
	private MultiPropCnr multiContainer;
	private Class<PROP> propClass;
	private Atom atom;
	/**
	 * Holds the edited parent containers, parallel by index to listeners.
	 */
	private final PropCnr[] parents;
	private final ContainerListener[] listeners;
	/**
	 * A null value means the flag is not yet computed; onContainerUpdated resets it on set events.
	 */
	private Boolean	readOnlyCache;
	private IEditedPropControllerOwner<PROP, PROP_VALUE> owner;
	private DefinedButton button;
	/**
	 * Counts nested events that this controller is running; hasEventProcessing reports true while
	 * it is above zero.
	 */
	private	int	eventDepth;
	private	boolean	disposed;
	private	boolean	extended;
	/**
	 * Holds the last computed severity: -1 after undefining with no errors, 2 after
	 * assignErrorWithID, and otherwise the maximum found; getSeverity clamps it to at least 0.
	 */
	private	int		severity;
	private	final PropertyEditorInfo	info;

	@SuppressWarnings({"unchecked", "rawtypes"})
	public EditedPropController(IPropertyEditorController editor,
		PropertyEditorInfo info,
		Atom atom, PropCnr[] parents) {
		this.editor = editor;
		this.info = info;
		this.atom = atom;
		this.parents = parents;
		multiContainer = null; //set later by the multi-editor
		// A raw cast, so the class is not checked here; setMultiContainer may replace it.
		this.propClass = (Class<PROP>) (Class) info.propertyClass;
		//prepare container change and removal listeners for all containers
		int i = parents.length;
		listeners = new ContainerListener[i];
		while(--i >= 0) {
			PropCnr parent = parents[i];
			// Each listener is bound to the parent at the same index and to this atom.
			listeners[i] = new ContainerListener(parent, atom, this);
		}
	}
	public boolean isDisposed() {
		return disposed;
	}
	public boolean isPropReadOnly() {
		// The result is computed once: true if any parent is read-only, checked with the static
		// overload below.
		if (readOnlyCache == null) {
			boolean propReadOnly = false;
			for (PropCnr parent : parents) {
				if (isPropReadOnly(parent)) {
					propReadOnly = true;
					break;
				}
			}
			readOnlyCache = propReadOnly;
		}
		return readOnlyCache;
	}
	public static boolean isPropReadOnly(PropCnr container) {
		// Because && binds tighter than ||, a container is read-only if it is itself read-only, or
		// if it is extended and its extension is final or private in root, or if it implements
		// IPropEditorReadOnly and reports itself read-only.
		return container.isPropReadOnly() || (container.isPropExtended() &&
			(container.isPropExtendsFinal() || container.isPropExtendsPrivateInRoot())) ||
			(container instanceof IPropEditorReadOnly roPropContainer) &&
			roPropContainer.isPropertyEditorReadOnly();
	}
	public boolean isExtended() {
		 if (multiContainer != null)
			 return multiContainer.getController().isExtended();
		// Parents lacking the property are ignored. For example, A extended with B absent gives
		// true, A extended with B local gives false, and no parent holding it gives false.
		boolean foundParentProperty = false;
		boolean evaluatedExtended = true;
		GProp<?> currentProperty;
		for (PropCnr parent : parents) {
			currentProperty = parent.getProp(atom);
			if (currentProperty != null) { //otherwise don't make statement about extended
				foundParentProperty = true;
				evaluatedExtended &= currentProperty.isPropExtended();
			}
		}
		return foundParentProperty && evaluatedExtended;
	}
	public PropCnr[] getParents() {
		return parents;
	}
	public GProp<?>[] getCurrentProperties() {
		// Entries are null where a parent has no property for the atom.
		GProp<?>[] currentProperties = new GProp<?>[parents.length];
		int i = parents.length;
		while(--i >= 0) {
			currentProperties[i] = parents[i].getProp(atom);
		}
		return currentProperties;
	}
	public IEditedPropControllerOwner<PROP, PROP_VALUE> getOwner() {
		return owner;
	}
	void setMultiContainer(MultiPropCnr multiContainer, Class<PROP> propClass) {
		this.multiContainer = multiContainer;
		this.propClass = propClass;
	}
	void bindButtonOwner(DefinedButton button, IEditedPropControllerOwner<?, ?> owner) {
		this.button = button;
		@SuppressWarnings("unchecked")
		IEditedPropControllerOwner<PROP, PROP_VALUE> propCnrOwner =
			(IEditedPropControllerOwner<PROP, PROP_VALUE>) owner;
		this.owner = propCnrOwner;
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected PROP createProp(PROP_VALUE value) {
		try {
			Constructor<PROP> ctor = propClass.getConstructor(Atom.class);
			PROP prop = ctor.newInstance(atom);
			IEditedPropControllerOwner<PROP, PROP_VALUE> propCnrOwner = owner;
			propCnrOwner.initialize(prop);
			if (value != null)
				((GProp) prop).setPropValue(value);
			if (info != null && info.isPrivate)
				prop.setPropPrivate(true);
			return prop;
		} catch(Exception e) {
			String s = "Failed creating property class " + propClass.getName() +
				" named " + atom;
			ILog.SEVERE(getClass(), s, e);
			throw new InternalError(s, e);
		}
	}
	public void beginOurEvent() {
		eventDepth++;
	}
	public void endOurEvent() {
		eventDepth--;
	}
	@Override
	public boolean hasEventProcessing() {
		if (eventDepth > 0)
			return true;
		return false;
	}
	public void assignValue(PROP_VALUE value) {
		eventDepth++;
		assert(!isPropReadOnly()) : "Properties are read-only!"; //should not occur
		// One transaction groups every parent's change into a single undo step.
		UndoTransaction tx = new UndoTransaction("Define value", (IUndoContext) editor.getUndoContext());
		severity = 0;
		String errors = null;
		GProp<?> parentProperty;
		editor.setBlockViewerFocus(true);
		for (PropCnr parent : parents) {
			parentProperty = parent.getProp(atom);
			// A missing or inherited property is replaced by a new local one; an existing local
			// one is reused and its error is cleared first.
			if (parentProperty == null || parentProperty.isPropExtended()) {
				parentProperty = createProp(value);
			} else {
				if (parentProperty.getPropError(null) != null)
					editor.setPropertyError(parentProperty, null, null); //reset the error
			}
			editor.setPropertyValue(parent, parentProperty, value);
			//inspect the error state of the updated property
			parentProperty = parent.getProp(atom);
			assert(parentProperty != null) : "Property " + parentProperty + " has not been set in " + parent;
			PropError err = parentProperty.getPropError();
			if (err != null) {
				// Severity is the maximum over all parents, while the messages come only from the
				// first parent that has errors.
				severity = Math.max(severity, err.getSeverity());
				if (errors == null) { //collect the messages of the first erroneous container
					for (IPropErrorItem error : err.getAll()) {
						if (errors == null)
							errors = error.getMessage();
						else
							errors += "\n" + error.getMessage();
					}
				}
			}
		}
		tx.commit();
		if (button != null) {
			button.setDefined(severity);
		}
		// Decrementing before onContainerUpdated lets a top-level call run it at depth 1, so it
		// does the full refresh instead of returning early as a nested event.
		eventDepth--;
		if (errors != null) {
			String input = owner.formatValue(value);
			owner.onError(input, errors, severity, false, false);
		} else {
			onContainerUpdated(true);
		}
		editor.setBlockViewerFocus(false);
	}
	@SuppressWarnings("unchecked")
	void assignValueWithErrors(Object[] indices, HashMap<String,PropErrorItemValue> tableErrors) {
		eventDepth++;
		assert(!isPropReadOnly()) : "Properties are read-only!"; //should not occur
		severity = 0;
		if (tableErrors != null) {
			for (PropErrorItemValue error : tableErrors.values()) {
				severity = Math.max(severity, error.getSeverity());
			}
		}
		GProp<?> parentProperty;
		editor.setBlockViewerFocus(true);
		for (PropCnr parent : parents) {
			parentProperty = parent.getProp(atom);
			// On an existing local property, errors whose IDs are not in the table are removed,
			// all table errors are set, and severity is raised by the subtree severity; new
			// properties receive only the value.
			if (parentProperty != null && !parentProperty.isPropExtended()) {
				PropError err = parentProperty.getPropError();
				if (err != null) {
					for (IPropErrorItem item : err.getAll()) {
						if (tableErrors != null && tableErrors.containsKey(item.getID()))
							continue; //do not remove
						editor.setPropertyError(parentProperty, item.getID(), null);
					}
				}
				if (tableErrors != null) {
					for (PropErrorItemValue error : tableErrors.values()) {
						editor.setPropertyError(parentProperty, error.getID(), error);
					}
				}
				severity = Math.max(severity, parentProperty.getPropTreeErrorSeverity(false));
			} else {
				parentProperty = createProp((PROP_VALUE) indices);
			}
			editor.setPropertyValue(parent, parentProperty, indices);
		}
		if (button != null) {
			button.setDefined(severity);
		}
		eventDepth--;
		editor.setBlockViewerFocus(false);
	}
	public void undefineProperty() {
		eventDepth++;
		// -1 stands for no error; parents that keep no local property still contribute their child
		// error severity.
		severity = -1;
		UndoTransaction tx = new UndoTransaction("Undefine value", (IUndoContext) editor.getUndoContext());
		for (PropCnr parent : parents) {
			GProp<?> parentProperty = parent.getProp(atom);
			if (parentProperty == null || parentProperty.isPropExtended()) {
				severity = Math.max(severity, parent.getChildPropErrorSeverity(atom));
				continue;
			}
			editor.removePropertyValue(parentProperty);
		}
		tx.commit();
		if (button != null) {
			button.setUndefined(severity);
		}
		eventDepth--;
	}
	public void assignError(String input, String error) {
		assignErrorWithID(null, input, error);
	}
	public void assignErrorWithID(String id, String input, String error) {
		// Does nothing once the editor is disposed; a null input falls back to the owner's current
		// input, and a null id becomes an empty id.
		if (editor.isDisposed())
			return;
		editor.setBlockViewerFocus(true);
		if (input == null)
			input = owner.getCurrentInput();
		if (id == null)
			id = "";
		eventDepth++;
		UndoTransaction tx = new UndoTransaction("Edit value", (IUndoContext) editor.getUndoContext());
		GProp<?> parentProperty;
		for (PropCnr parent : parents) {
			PropErrorItemValue itemError = new PropErrorItemValue(id, input, error);
			parentProperty = parent.getProp(atom);
			// The error needs a property to attach to, so a parent without a local one first gets
			// a property holding the owner's default value.
			if (parentProperty == null || parentProperty.isPropExtended()) {
				PROP_VALUE value = owner.getDefaultValue();
				parentProperty = createProp(value);
				editor.setPropertyValue(parent, parentProperty, value);
				parentProperty = parent.getProp(atom);
				assert(parentProperty != null) : "Property just added not found";
			}
			editor.setPropertyError(parentProperty, id, itemError);
		}
		tx.commit();
		// 2 is the level at which onContainerUpdated stops scanning subtrees.
		severity = 2;
		if (button != null) {
			button.setDefinedError();
		}
		eventDepth--;
		editor.setBlockViewerFocus(false);
	}

	public void dispose() {
		// The synchronized check-and-set makes the cleanup below run at most once, even with
		// concurrent calls.
		synchronized (this) {
			if (disposed)
				return;
			disposed = true;
		}
		 if (multiContainer != null)
			 multiContainer.dispose();
		if (listeners != null) {
			for (ContainerListener listener : listeners) {
				listener.dispose();
			}
		}
	}
	@SuppressWarnings("unchecked")
	public PROP_VALUE getCurrentValue() {
		// Returns a value only if every parent holds an equal non-null value: [5, 5] gives 5,
		// while [5, null], [5, 6] or no parents give null.
		boolean first = true;
		PROP_VALUE firstValue = null;
		for (PropCnr parent : parents) {
			GProp<?> parentProp = parent.getProp(atom);
			if (parentProp == null)
			    return null; //not all defined
			Object value = parentProp.getPropValue();
			if (value == null)
				return null;
			if (first) {
				firstValue = (PROP_VALUE) value;
				first = false;
			} else if (value.equals(firstValue) == false) {
				return null; //not unique
			}
		}
		if (!first)
			return firstValue;
		return null;
	}
	@SuppressWarnings("unchecked")
	public HashSet<PROP_VALUE> getCurrentValues() {
		// Holds the distinct values of parents that have the property; this may include null.
		HashSet<PROP_VALUE> values = new HashSet<PROP_VALUE>();
		for(PropCnr parent : parents) {
			GProp<?> parentProp = parent.getProp(atom);
			if (parentProp != null) {
				values.add((PROP_VALUE)parentProp.getPropValue());
			}
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onContainerUpdated(boolean isSetEvent) {
		if (disposed)
			return;
		eventDepth++;
		try {
			// A set event may change read-only state, so the cache is recomputed.
			if(isSetEvent)
				readOnlyCache = null;
			// Read-only and extended state are refreshed even for nested events.
			owner.onReadOnly(isPropReadOnly());
			refreshExtended();
			if (eventDepth != 1) //nested event: only the outermost one updates the state
				return;
			// A multi-container owner refreshes its own values.
			if (owner instanceof MultiPropCnr multiPropCnr) {
				multiPropCnr.refreshValues();
				return;
			}
			int i = 0;
			int c = parents.length;
			boolean areEqual = true;
			// Parent 0 is the reference, so at least one parent is required; areEqual stays true
			// only if every parent reports the same child error, or none does.
			IPropErrorItem errorLast = parents[0].getChildPropError(atom);
			severity = parents[0].getChildPropErrorSeverity(atom);
			for (i = 1; i < c; i++) {
				IPropErrorItem error = parents[i].getChildPropError(atom);
				if (error != null) {
					areEqual &= error.equals(errorLast);
				} else {
					areEqual &= errorLast == null;
				}
				int childSeverity = parents[i].getChildPropErrorSeverity(atom);
				if (childSeverity > severity)
					severity = childSeverity;
			}
			// Below severity 2, each existing property's subtree is also scanned, stopping at the
			// first one that reaches 2.
			if (severity < 2) {
				for(PropCnr parent : parents) {
					GProp<?> parentProp = parent.getProp(atom);
					if (parentProp == null)
						continue;
					int propSeverity = parentProp.getPropTreeErrorSeverity(false); //check for all
					if (propSeverity > severity) {
						severity = propSeverity;
						if (severity >= 2)
							break;
					}
				}
			}
			// Lists one line per parent: its error messages, "Undefined value", or its valid
			// formatted value. The input list is passed to the owner only if every listed error
			// carries an input.
			if (!areEqual) {
				//the containers report different errors
				StringBuilder buf = new StringBuilder();
				StringBuilder bufInput = new StringBuilder();
				boolean onlyLastErrors = true;
				for (i = 0; i < c; i++) {
					final PropCnr parent = parents[i];
					GProp<?> parentProp = parent.getProp(atom);
					if (parentProp == null) {
						IPropErrorItem errorChild = parent.getChildPropError(atom);
						if (errorChild == null) {
							buf.append("\n - Undefined value");
						} else {
							buf.append("\n - ").append(errorChild.getMessage());
							if (errorChild instanceof PropErrorItemValue) {
								PropErrorItemValue errorChildInput = (PropErrorItemValue)errorChild;
								if (bufInput.length() > 0)
									bufInput.append(", ");
								bufInput.append(errorChildInput.getInput());
							} else {
								onlyLastErrors = false;
							}
						}
						continue;
					}
					PropError error = parentProp.getPropError();
					if (error != null) {
						for(IPropErrorItem lastError : error.getAll()) {
							buf.append("\n - ").append(lastError.getMessage());
							if (lastError instanceof PropErrorItemValue errorValue) {
								if (bufInput.length() > 0)
									bufInput.append(", ");
								bufInput.append(errorValue.getInput());
							} else {
								onlyLastErrors = false;
							}
						}
						continue;
					}
					Object val = parentProp.getPropValue();
					if(val == null) {
						buf.append("\n - Undefined value");
					} else {
						String error_val = owner.formatValue((PROP_VALUE)val);
						buf.append("\n - Valid input \"").append(error_val).append('"');
					}
 				}
				if (button != null) {
					button.setDefined(severity);
				}
				owner.onError((onlyLastErrors ? bufInput.toString() : null),
					buf.toString(), severity, true, false);
				return;
			}
			if (errorLast != null) {
				String input = null;
				if (errorLast instanceof PropErrorItemValue) {
					input = ((PropErrorItemValue)errorLast).getInput();
				}
				// isChildPropError decides whether the button shows undefined or defined.
				boolean isError = errorLast.isChildPropError();
				if (button != null) {
					if (isError) {
						button.setUndefined(severity);
					} else {
						button.setDefined(severity);
					}
				}
				owner.onError(input, errorLast.getMessage(), severity, false, isError);
				return;
			}
			Object valLast = null;
			// valLast comes from parent 0, and every other parent's value is compared against it.
			for (i = 0; i < c; i++) {
				GProp<?> parentProp = parents[i].getProp(atom);
				Object val = (parentProp != null ? parentProp.getPropValue(): null);
				if (i != 0)
					areEqual &= (val != null ? val.equals(valLast) : valLast == null);
				else
					valLast = val;
			}
			if (areEqual) {
				if (valLast == null) {
					if (button != null)
						button.setUndefined(severity);
					owner.onUndefined();
				} else {
					if (button != null)
						button.setDefined(severity);
					final PROP_VALUE value = (PROP_VALUE)valLast;
					owner.onUpdate(value);
				}
				return;
			}
			//the containers hold different values
			StringBuilder bufInput = new StringBuilder();
			StringBuilder buf = new StringBuilder("Multiple values:");
			for (i = 0; i < c; i++) {
				GProp<?> parentProp = parents[i].getProp(atom);
				Object val = (parentProp != null ? parentProp.getPropValue(): null);
				if (val != null) {
					if (bufInput.length() > 0)
						bufInput.append(", ");
					String input_val = owner.formatValue((PROP_VALUE)val);
					bufInput.append(input_val);
					buf.append('\n').append(input_val);
				} else {
					buf.append("\n(undefined)");
				}
			}
			if (button != null) {
				button.setDefined(1);
			}
			owner.onError(bufInput.toString(), buf.toString(), 1, true, false);
		} finally {
			eventDepth--;
		}
	}
	public void refreshExtended() {
		// The button is notified only when the extended state flips.
		boolean extended = isExtended();
		if (extended != this.extended) {
			this.extended = extended;
			if (button != null) {
				button.refreshExtended();
			}
		}
	}

	/**
	 * @return severity
	 */
	public int getSeverity() {
		return getSeverity(-1);
	}

	/**
	 * @param parentSeverity - propagated severity from parent
	 * @return severity
	 */
	public int getSeverity(int parentSeverity) {
		// Clamped to at least 0. For example, severity -1 with parent -1 gives 0, and with parent
		// 1 gives 1.
		return Math.max(0, Math.max(parentSeverity, severity));
	}
}
