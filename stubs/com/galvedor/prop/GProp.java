// Stand-in for the runtime library type com.galvedor.prop.GProp (no registry serves it).
package com.galvedor.prop;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropErrorAttrEvent;
import com.galvedor.event.PropMoveEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.event.SinkEvent;

/**
 * A named property with a value, held by a container ({@link PropCnr}) under its {@link Atom}. Every
 * change of value, name, place or attribute raises an event: it is delivered to the property itself
 * ({@link #onEventSelf}) and its listeners, then to each container above it (a {@link SinkEvent}
 * goes down to the children instead). Errors are kept on the property by ID.
 */
public abstract class GProp<VALUE> implements IGProp<VALUE>, EventListener, Cloneable {

	/** Attributes named by {@link PropAttrEvent#getAttribute()}. */
	static final int ATTR_READONLY = 1;
	static final int ATTR_PRIVATE = 2;
	static final int ATTR_NULLABLE = 3;
	static final int ATTR_ERRORED_NAME = 5;
	static final int ATTR_ERROR = 6;
	static final int ATTR_EXTENDED = 7;
	static final int ATTR_EXTENDS_FINAL = 8;
	static final int ATTR_EXTENDS_PRIVATE = 9;
	static final int ATTR_USER_VALIDATED = 11;

	static final int F_READONLY = 1;
	static final int F_PRIVATE = 2;
	static final int F_NULLABLE = 4;
	static final int F_EXTENDED = 8;
	static final int F_EXTENDS_FINAL = 16;
	static final int F_EXTENDS_PRIVATE = 32;
	static final int F_DISPOSED = 64;
	static final int F_FOR_EDITOR = 128;
	static final int F_USER_VALIDATED = 256;
	/** Flags written to the XML form. */
	static final int F_SAVED = F_READONLY | F_PRIVATE | F_NULLABLE | F_EXTENDED | F_EXTENDS_FINAL | F_EXTENDS_PRIVATE
		| F_USER_VALIDATED;

	Atom atom;
	PropCnr parent;
	VALUE value;
	int flags;
	private CopyOnWriteArrayList<EventListener> listeners;
	private LinkedHashMap<String, IPropErrorItem> errors;
	/** Errors put on the property by the last verification (removed by the next one). */
	private LinkedHashMap<String, IPropErrorItem> verifyErrors;
	private String erroredName;

	protected GProp() {
		this.atom = null;
	}

	protected GProp(Atom atom) {
		this.atom = atom;
	}

	protected GProp(Atom atom, VALUE value) {
		this.atom = atom;
		this.value = value;
	}

	// // Name and place ///////////////////////////////////////////////////

	@Override
	public Atom getPropAtom() {
		return atom;
	}

	public String getPropName() {
		return atom != null ? atom.getAtomName() : null;
	}

	@Override
	public PropCnr getParent() {
		return parent;
	}

	/**
	 * @return the nearest container above of that class, or null.
	 */
	public <T> T getParent(Class<T> cls) {
		for (PropCnr p = parent; p != null; p = p.parent) {
			if (cls.isInstance(p)) {
				return cls.cast(p);
			}
		}
		return null;
	}

	/**
	 * Sets the container link only (the container's list is not changed).
	 */
	public void setParent(PropCnr parent) {
		this.parent = parent;
	}

	/**
	 * @return the top container (the property itself when it has no parent).
	 */
	public GProp<?> getRootParentNoAssert() {
		GProp<?> p = this;
		while (p.parent != null) {
			p = p.parent;
		}
		return p;
	}

	/**
	 * @return the root container of the tree, or null when the property is in no container and is none.
	 */
	public PropCnr getRootParent() {
		GProp<?> root = getRootParentNoAssert();
		return root instanceof PropCnr ? (PropCnr) root : null;
	}

	public boolean isPropRoot() {
		return false;
	}

	public boolean isPropFile() {
		return false;
	}

	@Override
	public boolean isPropFolder() {
		return false;
	}

	/**
	 * @return the containers from the root down to the parent, with the property itself at the end when
	 *         includeSelf and it is a container.
	 */
	public PropCnr[] getPropPath(boolean includeSelf) {
		ArrayList<PropCnr> list = new ArrayList<>();
		if (includeSelf && this instanceof PropCnr) {
			list.add((PropCnr) this);
		}
		for (PropCnr p = parent; p != null; p = p.parent) {
			list.add(p);
		}
		PropCnr[] path = new PropCnr[list.size()];
		for (int i = 0; i < path.length; i++) {
			path[i] = list.get(path.length - 1 - i);
		}
		return path;
	}

	/**
	 * @return the atoms from below cnr down to this property, or null when the property is not under cnr.
	 */
	public Atom[] getAtomPath(PropCnr cnr) {
		ArrayList<Atom> list = new ArrayList<>();
		GProp<?> p = this;
		while (p != null && p != cnr) {
			list.add(0, p.atom);
			p = p.parent;
		}
		if (p != cnr) {
			return null;
		}
		return list.toArray(new Atom[list.size()]);
	}

	/**
	 * @return the path of the property in its tree: "/a/b/c" (the root itself is "/").
	 */
	public String getFullPropName() {
		if (parent == null) {
			return "/";
		}
		StringBuilder sb = new StringBuilder();
		for (GProp<?> p = this; p.parent != null; p = p.parent) {
			sb.insert(0, p.getPropName()).insert(0, '/');
		}
		return sb.toString();
	}

	public String getFullPropNameDebug() {
		StringBuilder sb = new StringBuilder();
		for (GProp<?> p = this; p != null; p = p.parent) {
			sb.insert(0, p.getPropName() + "(" + p.getClass().getSimpleName() + ")").insert(0, '/');
		}
		return sb.toString();
	}

	/**
	 * @return the name of the property seen from cnr ("a/b"), or its reference name when not under cnr.
	 */
	public String getRelativePropName(PropCnr cnr) {
		if (cnr == this) {
			return "";
		}
		Atom[] path = getAtomPath(cnr);
		if (path == null) {
			return getReferencePropName();
		}
		StringBuilder sb = new StringBuilder();
		for (Atom a : path) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(a.getAtomName());
		}
		return sb.toString();
	}

	/**
	 * @return the name by which the property is found across the module: the root name (e.g. "project:")
	 *         followed by the full name.
	 */
	public String getReferencePropName() {
		PropCnr root = getRootParent();
		String rootName = root != null ? root.getRootName(this) : "";
		if (root != null && rootName.endsWith(":")) {
			String alias = root.getAliasName(this, rootName.substring(0, rootName.length() - 1));
			if (alias != null) {
				rootName = alias + ":";
			}
		}
		return rootName + getFullPropName();
	}

	/**
	 * @return the property at a path: absolute ("/a/b", from the root) or relative to this property's
	 *         container ("a/b", or from a container itself).
	 */
	public GProp<?> getPropFromPath(String path) {
		if (path == null) {
			return null;
		}
		GProp<?> start;
		if (path.startsWith("/")) {
			start = getRootParentNoAssert();
		}
		else {
			start = this instanceof PropCnr ? this : parent;
		}
		return PropCnr.walkPath(start, path);
	}

	/**
	 * Resolves a reference name ("project:/a/b") across the module: the root is found by its name
	 * through the own root ({@link PropCnr#getRootFromName}); a name without a root part is a path.
	 */
	public GProp<?> getPropFromReference(String reference) {
		if (reference == null) {
			return null;
		}
		int colon = reference.indexOf(':');
		int slash = reference.indexOf('/');
		if (colon < 0 || (slash >= 0 && slash < colon)) {
			return getPropFromPath(reference);
		}
		String rootName = reference.substring(0, colon);
		String path = reference.substring(colon + 1);
		PropCnr myRoot = getRootParent();
		PropCnr root = null;
		if (myRoot != null) {
			String projectName = myRoot.getProjectName(this, rootName);
			if (projectName != null) {
				rootName = projectName;
			}
			if ((rootName + ":").equals(myRoot.getRootName(this))) {
				root = myRoot;
			}
			else {
				root = myRoot.getRootFromName(this, rootName);
			}
		}
		if (root == null) {
			return null;
		}
		if (path.isEmpty() || path.equals("/")) {
			return root;
		}
		return PropCnr.walkPath(root, path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * @return true when the property is in a root whose references can be resolved.
	 */
	public boolean isPropReferenceTreeValid() {
		PropCnr root = getRootParent();
		return root != null && !isDisposed() && root.isPropReferenceTreeValid();
	}

	/**
	 * @return the index of the property in its container, or -1.
	 */
	public int getPropIndex() {
		return parent != null ? parent.indexOfChild(this) : -1;
	}

	/**
	 * @return true when the property is below cnr in its tree.
	 */
	public boolean isPropChildOf(IPropCnr cnr) {
		for (PropCnr p = parent; p != null; p = p.parent) {
			if (p == cnr) {
				return true;
			}
		}
		return false;
	}

	// // Value ////////////////////////////////////////////////////////////

	@Override
	public VALUE getPropValue() {
		return value;
	}

	public Object getPropValueObject() {
		return value;
	}

	/**
	 * @return a description of the property for the user, or null.
	 */
	public String getDescription() {
		return null;
	}

	/**
	 * @return the classes a value may be of.
	 */
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { Object.class };
	}

	/**
	 * Sets the value and raises a value event (event 1) when it changed.
	 *
	 * @throws PropTypeException when the value is of none of the value classes, or null on a
	 *         property that takes no null.
	 * @throws PropValidateException when the property refuses the value.
	 */
	public void setPropValue(VALUE newValue) throws PropException {
		newValue = adaptValue(newValue);
		checkValue(newValue);
		VALUE oldValue = value;
		if (equalsPropValue(newValue)) {
			return;
		}
		value = newValue;
		onEvent(new PropValueEvent(this, oldValue, newValue));
	}

	void checkValue(Object newValue) throws PropException {
		if (isDisposed()) {
			throw new PropException(this, "Property " + getPropName() + " is disposed");
		}
		if (newValue == null) {
			return;
		}
		for (Class<?> c : getValueClasses()) {
			if (c.isInstance(newValue)) {
				validateValue(newValue);
				return;
			}
		}
		throw new PropTypeException(this, "Value of class " + newValue.getClass().getName() + " is not valid for property "
			+ getPropName() + " (" + getClass().getSimpleName() + ")");
	}

	/**
	 * Hook for the typed properties that take a value of another class in place of one of theirs
	 * (e.g. a badge takes a new text): returns the value to set.
	 */
	@SuppressWarnings("unchecked")
	VALUE adaptValue(Object newValue) {
		return (VALUE) newValue;
	}

	/**
	 * Hook for the typed properties to refuse a value of the right class.
	 */
	void validateValue(Object newValue) throws PropException {
	}

	/**
	 * Sets the value without an event.
	 */
	public void setPropValueIncognito(VALUE newValue) {
		value = newValue;
	}

	/**
	 * Raises a value event for a value changed in place.
	 */
	public void setChanged() {
		onEvent(new PropValueEvent(this, value, value));
	}

	/**
	 * @return true when v equals the value (arrays by their contents).
	 */
	public boolean equalsPropValue(Object v) {
		return valueEquals(value, v);
	}

	static boolean valueEquals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a.getClass().isArray() && b.getClass().isArray()) {
			return Objects.deepEquals(a, b);
		}
		return a.equals(b);
	}

	/**
	 * @return the text of a value in the XML form (null for a null value).
	 */
	public String toElementString(VALUE v) {
		return v != null ? v.toString() : null;
	}

	/**
	 * @return the value of a text of the XML form.
	 */
	@SuppressWarnings("unchecked")
	public VALUE fromElementString(String s) {
		return (VALUE) s;
	}

	/**
	 * @return the attribute of an element, or null when it is absent.
	 */
	public static String getAttribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	// // Flags ////////////////////////////////////////////////////////////

	boolean getFlag(int f) {
		return (flags & f) != 0;
	}

	void setFlag(int f, boolean on, int attribute) {
		if (getFlag(f) == on) {
			return;
		}
		flags = on ? flags | f : flags & ~f;
		if (attribute > 0) {
			onEvent(new PropAttrEvent(this, attribute));
		}
	}

	public boolean isPropReadOnly() {
		return getFlag(F_READONLY);
	}

	public void setPropReadOnly(boolean readOnly) {
		setFlag(F_READONLY, readOnly, ATTR_READONLY);
	}

	public boolean isPropPrivate() {
		return getFlag(F_PRIVATE);
	}

	public void setPropPrivate(boolean value) {
		setFlag(F_PRIVATE, value, ATTR_PRIVATE);
	}

	public boolean isPropNullable() {
		return getFlag(F_NULLABLE);
	}

	public void setPropNullable(boolean value) {
		setFlag(F_NULLABLE, value, ATTR_NULLABLE);
	}

	/**
	 * @return true when the property comes from the extended (base) definition.
	 */
	public boolean isPropExtended() {
		return getFlag(F_EXTENDED);
	}

	public void setPropExtended(boolean value) {
		setFlag(F_EXTENDED, value, ATTR_EXTENDED);
	}

	public boolean isPropExtendsFinal() {
		return getFlag(F_EXTENDS_FINAL);
	}

	public void setPropExtendsFinal(boolean value) {
		setFlag(F_EXTENDS_FINAL, value, ATTR_EXTENDS_FINAL);
	}

	public boolean isPropExtendsPrivate() {
		return getFlag(F_EXTENDS_PRIVATE);
	}

	public void setPropExtendsPrivate(boolean value) {
		setFlag(F_EXTENDS_PRIVATE, value, ATTR_EXTENDS_PRIVATE);
	}

	/**
	 * @return true when the property or a container above it is extends-private.
	 */
	public boolean isPropExtendsPrivateInRoot() {
		return isPropExtendsPrivateInRoot(null);
	}

	/**
	 * @return true when the property or a container above it, up to (not including) top, is
	 *         extends-private.
	 */
	public boolean isPropExtendsPrivateInRoot(PropCnr top) {
		for (GProp<?> p = this; p != null && p != top; p = p.parent) {
			if (p.isPropExtendsPrivate()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the extends state of the property as bits: 1 extended, 2 extends-private, 4 extends-final,
	 *         8 a local property of an extending container, 0x10 an extends error ("extendsFW"), 0x1000 an
	 *         extending container, 0x2000 one whose extended container is found.
	 */
	public int getPropExtendsFlags() {
		int f = 0;
		if (isPropExtended()) {
			f |= 1;
		}
		if (isPropExtendsPrivate()) {
			f |= 2;
		}
		if (isPropExtendsFinal()) {
			f |= 4;
		}
		if (!isPropExtended() && parent != null && parent.getExtendsName() != null) {
			f |= 8;
		}
		if (getPropError("extendsFW") != null) {
			f |= 0x10;
		}
		if (this instanceof PropCnr c && c.getExtendsName() != null) {
			f |= 0x1000;
			if (getPropFromReference(c.getExtendsName()) != null) {
				f |= 0x2000;
			}
		}
		return f;
	}

	public boolean isDisposed() {
		return getFlag(F_DISPOSED);
	}

	/**
	 * Disposes the property: event 5, then {@link #onPropDispose()}; listeners are dropped.
	 */
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		onEvent(new DisposeEvent(this));
		flags |= F_DISPOSED;
		onPropDispose();
		listeners = null;
	}

	/**
	 * Called once when the property is disposed.
	 */
	protected void onPropDispose() {
	}

	/**
	 * Called when cached state derived from the tree is to be dropped.
	 */
	protected void onPropInvalidateCache() {
	}

	/** Event 5, raised when a property is disposed. */
	static final class DisposeEvent extends GEvent {
		DisposeEvent(GProp<?> prop) {
			super(prop, 5);
		}
	}

	// // Moving and renaming ////////////////////////////////////////////////

	/**
	 * Renames the property in its container (event 4).
	 */
	public void renameProp(Atom newAtom) throws PropException {
		if (parent != null) {
			parent.renameChild(this, newAtom);
		}
		else {
			Atom old = atom;
			atom = newAtom;
			onEvent(new com.galvedor.event.PropNameEvent(this, old));
		}
	}

	/**
	 * Renames the property in its container; failures are logged.
	 *
	 * @return true when renamed.
	 */
	public boolean renameProp2(Atom newAtom) {
		try {
			renameProp(newAtom);
			return true;
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "renameProp2 failed", e);
			return false;
		}
	}

	/**
	 * Moves the property into a container, before or after a child of it.
	 *
	 * @param newAtom the name in the new container, null to keep the name.
	 * @param reference the child to place it by, null for the end.
	 * @param after true to place it after the reference, false before.
	 */
	public void moveProp(PropCnr to, Atom newAtom, Atom reference, boolean after) throws PropException {
		int index = -1;
		if (reference != null && to.getProp(reference) != null) {
			index = to.indexOfChild(to.getProp(reference));
			if (parent == to && getPropIndex() < index) {
				index--;
			}
			if (after) {
				index++;
			}
		}
		moveProp(to, newAtom, index);
	}

	public void moveProp(PropCnr to) throws PropException {
		moveProp(to, null, -1);
	}

	/**
	 * Moves the property into another container (events 6 and 7).
	 *
	 * @param newAtom the name in the new container, null to keep the name.
	 * @param index the place in the new container, -1 for the end.
	 */
	public void moveProp(PropCnr to, Atom newAtom, int index) throws PropException {
		if (to == null) {
			throw new PropException(this, "No container to move " + getPropName() + " to");
		}
		if (to == this || (this instanceof PropCnr && to.isPropChildOf((PropCnr) this))) {
			throw new PropException(this, "Cannot move " + getPropName() + " into itself");
		}
		Atom target = newAtom != null ? newAtom : atom;
		PropCnr from = parent;
		Atom oldAtom = atom;
		if (to.getProp(target) != null && to.getProp(target) != this) {
			throw new PropException(to, "Property " + target + " already exists in " + to.getFullPropName());
		}
		GProp<?>[] oldProps = from != null ? from.getProps() : new GProp<?>[0];
		PropMoveEvent movedFrom = new PropMoveEvent(this, false, from, oldAtom, oldProps);
		if (from != null) {
			onEvent(movedFrom);
			from.detachChild(this);
			from.onEvent(new com.galvedor.event.PropCnrEvent(from, this, false));
		}
		atom = target;
		to.attachChild(this, index);
		onEvent(new PropMoveEvent(movedFrom));
		to.onEvent(new com.galvedor.event.PropCnrEvent(to, this, true));
	}

	// // Errors ///////////////////////////////////////////////////////////

	/**
	 * Adds (or replaces, by ID) an error item; raises the error attribute event (attribute 6).
	 */
	public void addPropError(IPropErrorItem item) {
		int old = getPropErrorSeverity();
		if (errors == null) {
			errors = new LinkedHashMap<>();
		}
		IPropErrorItem prev = errors.put(item.getID(), item);
		if (!item.equals(prev)) {
			fireErrorChanged(old);
		}
	}

	/**
	 * Removes the error item of that ID (null: all of them).
	 */
	public void removePropError(String id) {
		int old = getPropErrorSeverity();
		boolean changed;
		if (id == null) {
			changed = (errors != null && !errors.isEmpty()) || (verifyErrors != null && !verifyErrors.isEmpty());
			errors = null;
			verifyErrors = null;
		}
		else {
			changed = (errors != null && errors.remove(id) != null) | (verifyErrors != null && verifyErrors.remove(id) != null);
		}
		if (changed) {
			fireErrorChanged(old);
		}
	}

	/**
	 * @return the error item of that ID (null: the first one), or null.
	 */
	public IPropErrorItem getPropError(String id) {
		if (id == null) {
			IPropErrorItem[] all = allErrors();
			return all.length > 0 ? all[0] : null;
		}
		IPropErrorItem item = errors != null ? errors.get(id) : null;
		if (item == null && verifyErrors != null) {
			item = verifyErrors.get(id);
		}
		return item;
	}

	/**
	 * @return the errors of the property, or null when it has none.
	 */
	public PropError getPropError() {
		IPropErrorItem[] all = allErrors();
		return all.length > 0 ? new PropError(all) : null;
	}

	/**
	 * Replaces the errors of the property by those of error (null: none).
	 */
	public void setPropError(PropError error) {
		int old = getPropErrorSeverity();
		errors = null;
		verifyErrors = null;
		if (error != null) {
			errors = new LinkedHashMap<>();
			for (IPropErrorItem item : error.getAll()) {
				errors.put(item.getID(), item);
			}
		}
		fireErrorChanged(old);
	}

	IPropErrorItem[] allErrors() {
		ArrayList<IPropErrorItem> list = new ArrayList<>();
		if (errors != null) {
			list.addAll(errors.values());
		}
		if (verifyErrors != null) {
			list.addAll(verifyErrors.values());
		}
		return list.toArray(new IPropErrorItem[list.size()]);
	}

	/**
	 * Puts the errors of a verification on the property (replacing those of the last one).
	 */
	void setVerifyErrors(List<? extends IPropErrorItem> items) {
		LinkedHashMap<String, IPropErrorItem> map = null;
		if (items != null && !items.isEmpty()) {
			map = new LinkedHashMap<>();
			for (IPropErrorItem item : items) {
				map.put(item.getID(), item);
			}
		}
		boolean same = map == null ? (verifyErrors == null || verifyErrors.isEmpty())
			: (verifyErrors != null && new ArrayList<>(map.values()).equals(new ArrayList<>(verifyErrors.values())));
		if (same) {
			return;
		}
		int old = getPropErrorSeverity();
		verifyErrors = map;
		fireErrorChanged(old);
	}

	private void fireErrorChanged(int oldSeverity) {
		onEvent(new PropErrorAttrEvent(this, oldSeverity, getPropErrorSeverity()));
	}

	public boolean hasPropError() {
		return (errors != null && !errors.isEmpty()) || (verifyErrors != null && !verifyErrors.isEmpty());
	}

	/**
	 * @return the highest severity of the property's own errors (0 when none).
	 */
	public int getPropErrorSeverity() {
		int s = 0;
		for (IPropErrorItem item : allErrors()) {
			s = Math.max(s, item.getSeverity());
		}
		return s;
	}

	/**
	 * @param includeWarnings false to count errors only.
	 * @return true when the property or one below it has an error.
	 */
	public boolean hasPropTreeError(boolean includeWarnings) {
		return getPropTreeErrorSeverity(includeWarnings) > 0;
	}

	/**
	 * @param includeWarnings false to count errors only.
	 * @return the highest severity of the errors of the property and the ones below it.
	 */
	public int getPropTreeErrorSeverity(boolean includeWarnings) {
		int s = getPropErrorSeverity();
		if (!includeWarnings && s < 2) {
			s = 0;
		}
		return s;
	}

	/**
	 * Adds the errors of the property (and, when children, of the ones below it) to list.
	 */
	public void getErroredPropItems(ArrayList<PropErrorItemOrigin> list, boolean children) {
		String ref = null;
		for (IPropErrorItem item : allErrors()) {
			if (ref == null) {
				ref = getReferencePropName();
			}
			list.add(new PropErrorItemOrigin(item, ref));
		}
	}

	/**
	 * @return the name the property had when it was found in error (e.g. a duplicate), or null.
	 */
	public String getPropErroredName() {
		return erroredName;
	}

	public void setPropErroredName(String name) throws PropTypeException {
		if (!Objects.equals(erroredName, name)) {
			erroredName = name;
			onEvent(new PropAttrEvent(this, ATTR_ERRORED_NAME));
		}
	}

	// // Verification //////////////////////////////////////////////////////

	/**
	 * Checks the property; the errors found are added to verification.
	 *
	 * @return false to stop checking further (what a subclass adds after super).
	 */
	public boolean verify(PropVerification verification) {
		return true;
	}

	// // Events ///////////////////////////////////////////////////////////

	public void addPropListener(EventListener listener) {
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<>();
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removePropListener(EventListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * @return the listeners of the property.
	 */
	public EventListener[] getListeners() {
		return listeners != null ? listeners.toArray(new EventListener[0]) : new EventListener[0];
	}

	/**
	 * Delivers an event raised on (or sent to) this property: to the property and its listeners, then up
	 * to each container above (down to the children for a {@link SinkEvent}).
	 */
	@Override
	public void onEvent(GEvent event) {
		if (event instanceof SinkEvent) {
			sink(event, this);
		}
		else {
			for (GProp<?> p = this; p != null; p = p.parent) {
				deliver(event, p);
				if (!event.isEventProcessed(p, GEvent.Operation.BUBBLE, event.getEventID())) {
					break;
				}
			}
		}
	}

	private static void sink(GEvent event, GProp<?> p) {
		deliver(event, p);
		if (p instanceof PropCnr cnr && event.isEventProcessed(p, GEvent.Operation.SINK, event.getEventID())) {
			for (GProp<?> child : cnr.getProps()) {
				sink(event, child);
			}
		}
	}

	private static void deliver(GEvent event, GProp<?> p) {
		event.setSender(p);
		EventListener dest = event.getDestination(p, GEvent.Operation.SELF);
		if (dest == p) {
			if (event instanceof com.galvedor.event.ResolveReferencesEvent r) {
				p.onReferenceEvent(r);
			}
			p.onEventSelf(event);
		}
		else if (dest != null) {
			dest.onEvent(event);
		}
		if (p.listeners != null) {
			for (EventListener l : p.listeners) {
				l.onEvent(event);
			}
		}
	}

	/**
	 * Handles an event delivered to this property (its own or one from below it).
	 */
	public void onEventSelf(GEvent event) {
	}

	/**
	 * Resolves what this property refers to, on a reference resolving pass (event 14) that reaches it.
	 */
	protected void onReferenceEvent(com.galvedor.event.ResolveReferencesEvent event) {
	}

	/**
	 * Logs a severe message about this property.
	 */
	public void severe(String message) {
		com.galvedor.ILog.SEVERE(getClass(), message, this);
	}

	// // Copy and compare ////////////////////////////////////////////////////

	/**
	 * @return a copy of the property, detached from any container, without listeners or errors.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public GProp<VALUE> clone() throws CloneNotSupportedException {
		GProp<VALUE> c = (GProp<VALUE>) super.clone();
		c.parent = null;
		c.listeners = null;
		c.errors = null;
		c.verifyErrors = null;
		c.flags &= ~F_DISPOSED;
		c.value = (VALUE) cloneValue(value);
		return c;
	}

	static Object cloneValue(Object v) {
		if (v instanceof Object[] a) {
			return a.clone();
		}
		if (v instanceof int[] a) {
			return a.clone();
		}
		if (v instanceof byte[] a) {
			return a.clone();
		}
		if (v instanceof java.util.HashMap<?, ?> m) {
			return m.clone();
		}
		if (v instanceof ArrayList<?> l) {
			return l.clone();
		}
		return v;
	}

	/**
	 * Compares two properties: class, name and value, and for containers the children down to maxLevel.
	 *
	 * @return null when equal, otherwise the first property found different.
	 */
	public Object equalsObj(GProp<?> other, int maxLevel) {
		if (other == null || other.getClass() != getClass() || !Objects.equals(atom, other.atom)
			|| (flags & F_SAVED) != (other.flags & F_SAVED) || !valueEquals(value, other.value)) {
			return this;
		}
		return null;
	}

	// // Debug ////////////////////////////////////////////////////////////

	/**
	 * @param full true to add the value.
	 */
	protected String paramString(boolean full) {
		String s = getPropName();
		if (full) {
			Object v = value;
			s += "=" + (v instanceof Object[] a ? Arrays.toString(a) : String.valueOf(v));
		}
		return s;
	}

	/**
	 * Prints the property (and the ones below it) indented by level.
	 */
	public void list(PrintStream out, int level) {
		out.println("  ".repeat(Math.max(0, level)) + getClass().getSimpleName() + "[" + paramString(true) + "]");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + paramString(false) + "]";
	}

}
