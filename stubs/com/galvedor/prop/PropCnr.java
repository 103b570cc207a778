// Stand-in for the runtime library type com.galvedor.prop.PropCnr (no registry serves it).
package com.galvedor.prop;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.event.PropNameEvent;
import com.galvedor.event.PropReorderEvent;
import com.galvedor.text.IKStringInfoProvider;

/**
 * A property container: holds child properties in order, each under its own {@link Atom}. Adding,
 * removing, renaming and reordering children raise events on the container (2 added, 3 removed, 4
 * renamed, 8 reordered).
 */
public class PropCnr extends GProp<Object> implements IPropCnr {

	public static final PropCnr[] EMPTY_CNRS = new PropCnr[0];

	/** Attribute of {@link PropAttrEvent} for a changed extends name. */
	static final int ATTR_EXTENDS_NAME = 10;

	private final ArrayList<GProp<?>> children = new ArrayList<>();
	private final HashMap<Atom, GProp<?>> byAtom = new HashMap<>();
	private final Object treeLock = new Object();
	private String extendsName;

	public PropCnr() {
		super();
	}

	public PropCnr(Atom atom) {
		super(atom);
	}

	// // Children: reading //////////////////////////////////////////////////

	/**
	 * @return the children in order.
	 */
	@Override
	public GProp<?>[] getProps() {
		synchronized (treeLock) {
			return children.toArray(new GProp<?>[children.size()]);
		}
	}

	/**
	 * @return the children of that class, in order.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] getProps(Class<T> cls) {
		ArrayList<T> list = new ArrayList<>();
		for (GProp<?> p : getProps()) {
			if (cls.isInstance(p)) {
				list.add((T) p);
			}
		}
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}

	/**
	 * @return the properties of that class in the whole tree below the container.
	 */
	public <T> T[] getAllProps(Class<T> cls) {
		return getAllProps(cls, false);
	}

	/**
	 * @param includeSelf true to include the container itself when it is of that class.
	 * @return the properties of that class in the whole tree below the container.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] getAllProps(Class<T> cls, boolean includeSelf) {
		ArrayList<T> list = new ArrayList<>();
		if (includeSelf && cls.isInstance(this)) {
			list.add((T) this);
		}
		collect(this, cls, list);
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}

	/**
	 * Adds the properties of that class in the tree below the container to list (with the container
	 * itself first when includeSelf and it is of that class).
	 */
	@SuppressWarnings("unchecked")
	public <T> void getAllProps(Class<T> cls, java.util.List<? super T> list, boolean includeSelf) {
		if (includeSelf && cls.isInstance(this)) {
			list.add((T) this);
		}
		ArrayList<T> found = new ArrayList<>();
		collect(this, cls, found);
		list.addAll(found);
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(PropCnr cnr, Class<T> cls, List<T> list) {
		for (GProp<?> p : cnr.getProps()) {
			if (cls.isInstance(p)) {
				list.add((T) p);
			}
			if (p instanceof PropCnr c) {
				collect(c, cls, list);
			}
		}
	}

	public int getPropCount() {
		synchronized (treeLock) {
			return children.size();
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public GProp getProp(Atom atom) {
		synchronized (treeLock) {
			return byAtom.get(atom);
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	public GProp getProp(String name) {
		return name != null && Atom.exists(name) ? getProp(Atom.get(name)) : null;
	}

	/**
	 * @return the child at that index, or null.
	 */
	@SuppressWarnings("rawtypes")
	public GProp getProp(int index) {
		synchronized (treeLock) {
			return index >= 0 && index < children.size() ? children.get(index) : null;
		}
	}

	/**
	 * @return the property at the end of a path of atoms below the container, or null.
	 */
	public GProp<?> getProp(Atom[] path) {
		GProp<?> p = this;
		for (Atom a : path) {
			if (!(p instanceof PropCnr c)) {
				return null;
			}
			p = c.getProp(a);
		}
		return p;
	}

	/**
	 * @return the child of that name when it is of that class, otherwise null.
	 */
	@Override
	public <T> T getProp(Atom atom, Class<T> cls) {
		GProp<?> p = getProp(atom);
		return cls.isInstance(p) ? cls.cast(p) : null;
	}

	public <T> T getProp(String name, Class<T> cls) {
		GProp<?> p = getProp(name);
		return cls.isInstance(p) ? cls.cast(p) : null;
	}

	/**
	 * @return the value of the child of that name, or null.
	 */
	public Object getPropValue(String name) {
		GProp<?> p = getProp(name);
		return p != null ? p.getPropValue() : null;
	}

	/**
	 * @return the value of the child of that name when it is of that class, otherwise null.
	 */
	public <T> T getPropValue(String name, Class<T> cls) {
		Object v = getPropValue(name);
		return cls.isInstance(v) ? cls.cast(v) : null;
	}

	public boolean containsProp(Atom atom) {
		return getProp(atom) != null;
	}

	public boolean containsProp(String name) {
		return getProp(name) != null;
	}

	/** Whether the property lies anywhere beneath this container (its callers walk a child's parents up to here). */
	@Override
	public boolean isChild(IGProp<?> prop) {
		return prop instanceof GProp<?> g && g.isPropChildOf(this);
	}

	public int getPropIndex(IGProp<?> prop) {
		return indexOfChild(prop);
	}

	int indexOfChild(IGProp<?> prop) {
		synchronized (treeLock) {
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i) == prop) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * @return the atoms of the children in order.
	 */
	public Atom[] getPropIndexes() {
		synchronized (treeLock) {
			Atom[] atoms = new Atom[children.size()];
			for (int i = 0; i < atoms.length; i++) {
				atoms[i] = children.get(i).getPropAtom();
			}
			return atoms;
		}
	}

	/**
	 * @return true when the order of the children is meaningful; a folder's children (files and
	 *         folders) have no order of their own.
	 */
	public boolean usesPropIndex() {
		return !isPropFolder();
	}

	/**
	 * Children are always found by atom through a map; kept for callers that ask for it.
	 */
	public void enablePropHashMap() {
	}

	/**
	 * @return the lock held while the children are changed.
	 */
	public Object getTreeLock() {
		return treeLock;
	}

	// // Children: changing ////////////////////////////////////////////////

	/**
	 * Adds a child at the end (event 2).
	 *
	 * @throws PropException when a child of that name exists, or the property is in another container.
	 */
	public void addProp(IGProp<?> prop) throws PropException {
		insertProp(prop, -1);
	}

	/**
	 * Adds a child at the end; failures are logged.
	 *
	 * @return true when added.
	 */
	@Override
	public boolean addProp2(IGProp<?> prop) {
		try {
			insertProp((GProp<?>) prop, -1);
			return true;
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "addProp2 failed", e);
			return false;
		}
	}

	/**
	 * Inserts a child at an index (-1: at the end) (event 2).
	 */
	public boolean insertProp(IGProp<?> iprop, int index) throws PropException {
		GProp<?> prop = (GProp<?>) iprop;
		if (prop == null) {
			throw new PropException(this, "No property to add to " + getFullPropName());
		}
		if (prop.getPropAtom() == null) {
			throw new PropException(prop, "Property without name cannot be added to " + getFullPropName());
		}
		if (prop == this || (prop instanceof PropCnr c && isPropChildOf(c))) {
			throw new PropException(prop, "Property cannot be added into itself");
		}
		if (prop.getParent() != null) {
			throw new PropException(prop, "Property " + prop.getPropName() + " is already in " + prop.getParent().getFullPropName());
		}
		if (containsProp(prop.getPropAtom())) {
			throw new PropException(this, "Property " + prop.getPropName() + " already exists in " + getFullPropName());
		}
		attachChild(prop, index);
		onEvent(new PropCnrEvent(this, prop, true));
		return true;
	}

	void attachChild(GProp<?> prop, int index) throws PropException {
		synchronized (treeLock) {
			if (byAtom.containsKey(prop.getPropAtom())) {
				throw new PropException(this, "Property " + prop.getPropName() + " already exists in " + getFullPropName());
			}
			if (index < 0 || index > children.size()) {
				children.add(prop);
			}
			else {
				children.add(index, prop);
			}
			byAtom.put(prop.getPropAtom(), prop);
			prop.parent = this;
		}
	}

	void detachChild(GProp<?> prop) {
		synchronized (treeLock) {
			int i = indexOfChild(prop);
			if (i >= 0) {
				children.remove(i);
			}
			if (byAtom.get(prop.getPropAtom()) == prop) {
				byAtom.remove(prop.getPropAtom());
			}
			prop.parent = null;
		}
	}

	/**
	 * Puts a property in the container, replacing the child of the same name (removed and disposed).
	 */
	public void setProp(IGProp<?> prop) {
		GProp<?> p = (GProp<?>) prop;
		GProp<?> old = getProp(p.getPropAtom());
		int index = -1;
		if (old != null) {
			if (old == p) {
				return;
			}
			index = indexOfChild(old);
			removeProp2(old);
		}
		try {
			insertProp(p, index);
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "setProp failed", e);
		}
	}

	/**
	 * Puts a property in the container in place of the child of the same name (disposed) without an
	 * event, so the replacement is neither an undoable change nor a change of the file; failures are
	 * logged.
	 */
	public void setProp2(IGProp<?> prop) {
		GProp<?> p = (GProp<?>) prop;
		GProp<?> old = getProp(p.getPropAtom());
		if (old == p) {
			return;
		}
		int index = old != null ? indexOfChild(old) : -1;
		if (old != null) {
			detachChild(old);
			old.dispose();
		}
		try {
			attachChild(p, index);
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "setProp2 failed", e);
		}
	}

	/**
	 * Removes a child (event 3) and disposes it.
	 *
	 * @return true when removed.
	 */
	public boolean removeProp(GProp<?> prop) throws PropException {
		if (prop == null || prop.getParent() != this) {
			throw new PropException(this, "Property " + (prop != null ? prop.getPropName() : null) + " is not in " + getFullPropName());
		}
		detachChild(prop);
		onEvent(new PropCnrEvent(this, prop, false));
		prop.dispose();
		return true;
	}

	/**
	 * Removes the child of that name (event 3) and disposes it.
	 *
	 * @return false when there is none.
	 */
	public boolean removeProp(Atom atom) throws PropException {
		GProp<?> p = getProp(atom);
		if (p == null) {
			return false;
		}
		removeProp(p);
		return true;
	}

	public boolean removeProp(String name) throws PropException {
		return removeProp(Atom.get(name));
	}

	/**
	 * Removes a child if present.
	 *
	 * @return true when removed.
	 */
	public boolean removeProp2(IGProp<?> prop) {
		if (!(prop instanceof GProp<?> p) || p.getParent() != this) {
			return false;
		}
		try {
			removeProp(p);
			return true;
		}
		catch (PropException e) {
			return false;
		}
	}

	public boolean removeProp2(Atom atom) {
		return removeProp2(getProp(atom));
	}

	@Override
	public boolean removeProp2(String name) {
		return removeProp2(getProp(name));
	}

	/**
	 * Removes (and disposes) all children.
	 */
	public void removeAllProps() throws PropException {
		for (GProp<?> p : getProps()) {
			if (p.getParent() == this) {
				removeProp(p);
			}
		}
	}

	void renameChild(GProp<?> prop, Atom newAtom) throws PropException {
		Atom old = prop.getPropAtom();
		if (old == newAtom) {
			return;
		}
		synchronized (treeLock) {
			if (byAtom.containsKey(newAtom)) {
				throw new PropException(this, "Property " + newAtom + " already exists in " + getFullPropName());
			}
			byAtom.remove(old);
			byAtom.put(newAtom, prop);
			prop.atom = newAtom;
		}
		prop.onEvent(new PropNameEvent(prop, old));
	}

	/**
	 * Puts the children in the order of the atoms given (children not named keep their order after
	 * them) (event 8).
	 */
	public void reorderProps(Atom[] order) throws PropException {
		GProp<?>[] old = getProps();
		synchronized (treeLock) {
			ArrayList<GProp<?>> list = new ArrayList<>();
			java.util.Set<GProp<?>> placed = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
			for (Atom a : order) {
				GProp<?> p = byAtom.get(a);
				if (p == null) {
					throw new PropException(this, "Property " + a + " not found in " + getFullPropName());
				}
				if (placed.add(p)) {
					list.add(p);
				}
			}
			for (GProp<?> p : children) {
				if (placed.add(p)) {
					list.add(p);
				}
			}
			children.clear();
			children.addAll(list);
		}
		onEvent(new PropReorderEvent(this, old));
	}

	/**
	 * Takes copies of the children of another container into this one (replacing its own children),
	 * e.g. when a reloaded tree's content goes into the live container, whose references stay valid;
	 * the other container keeps its children (a reload then clones it as the last saved state).
	 */
	public void __transferChildProps(PropCnr from) {
		for (GProp<?> p : getProps()) {
			removeProp2(p);
		}
		for (GProp<?> p : from.getProps()) {
			try {
				GProp<?> c = p.clone();
				attachChild(c, -1);
				onEvent(new PropCnrEvent(this, c, true));
			}
			catch (PropException | CloneNotSupportedException e) {
				com.galvedor.ILog.SEVERE(getClass(), "__transferChildProps failed", e);
			}
		}
	}

	// // Names ////////////////////////////////////////////////////////////

	/**
	 * @return a name not used by any child: the base itself when free, otherwise base followed by a
	 *         number (an empty base gives "1", "2", ...).
	 */
	@Override
	public Atom createUniqueAtom(String base) {
		return createUniqueAtom(base, "");
	}

	/**
	 * @param suffix added to base when base is taken (then followed by a number while still taken).
	 * @return base, else base + suffix, else base + suffix + 2, 3, ...
	 */
	public Atom createUniqueAtom(String base, String suffix) {
		if (base == null) {
			base = "";
		}
		if (suffix == null) {
			suffix = "";
		}
		if (!base.isEmpty() && getProp(base) == null) {
			return Atom.get(base);
		}
		String stem = base + suffix;
		if (!suffix.isEmpty() && getProp(stem) == null) {
			return Atom.get(stem);
		}
		for (int n = suffix.isEmpty() ? 1 : 2;; n++) {
			String name = stem + n;
			if (getProp(name) == null) {
				return Atom.get(name);
			}
		}
	}

	/**
	 * @return a free name for a copy of a child: the name itself when free, otherwise "name_copy",
	 *         "name_copy2", ...
	 */
	public Atom createCopyOfAtom(Atom atom) {
		if (getProp(atom) == null) {
			return atom;
		}
		String base = atom.getAtomName() + "_copy";
		if (getProp(base) == null) {
			return Atom.get(base);
		}
		for (int n = 2;; n++) {
			if (getProp(base + n) == null) {
				return Atom.get(base + n);
			}
		}
	}

	// // Typed values of children //////////////////////////////////////////

	/**
	 * @return the description child ({@link Atom#DESCR}), or null.
	 */
	@Override
	public String getDescription() {
		return getString(Atom.DESCR);
	}

	/**
	 * @return the text of the child of that name, or null.
	 */
	@Override
	public String getString(String name) {
		GProp<?> p = getProp(name);
		if (p == null) {
			return null;
		}
		Object v = p.getPropValue();
		return v != null ? v.toString() : null;
	}

	public String getString(Atom atom) {
		return getString(atom.getAtomName());
	}

	public String getString(Atom atom, String def) {
		return getString(atom.getAtomName(), def);
	}

	public String getString(String name, String def) {
		String s = getString(name);
		return s != null ? s : def;
	}

	/**
	 * Sets the text of the child of that name, adding a {@link StringProp} when there is none.
	 */
	@Override
	public void setString(String name, String value) {
		setTyped(name, value, () -> new StringProp(Atom.get(name), value));
	}

	public void setString(Atom atom, String value) {
		setString(atom.getAtomName(), value);
	}

	public int getInt(Atom atom) {
		return getInt(atom.getAtomName());
	}

	public int getInt(Atom atom, int def) {
		return getInt(atom.getAtomName(), def);
	}

	public boolean getBool(Atom atom) {
		return getBool(atom.getAtomName());
	}

	public void setBool(Atom atom, boolean value) {
		setBool(atom.getAtomName(), value);
	}

	/**
	 * Sets the value of the child of that name, first replacing it by a new property of that class
	 * (made with its (Atom) constructor) when there is none of that class; failures are logged.
	 */
	public void setPropValue(Atom atom, Object value, Class<?> cls) {
		setPropValue(atom.getAtomName(), value, cls);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setPropValue(String name, Object value, Class<?> cls) {
		GProp p = getProp(name);
		try {
			if (cls.isInstance(p)) {
				p.setPropValue(value);
				return;
			}
			GProp created = (GProp) cls.getDeclaredConstructor(Atom.class).newInstance(Atom.get(name));
			created.setPropValue(value);
			if (p != null) {
				removeProp(p);
			}
			addProp(created);
		}
		catch (PropException | ReflectiveOperationException | RuntimeException e) {
			com.galvedor.ILog.SEVERE(getClass(), "Setting " + name + " failed", e);
		}
	}

	public boolean getBool(Atom atom, boolean def) {
		return getBool(atom.getAtomName(), def);
	}

	/**
	 * @return the value of the child of that name when it is of that class, otherwise null.
	 */
	public <T> T getPropValue(Atom atom, Class<T> cls) {
		return getPropValue(atom.getAtomName(), cls);
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int def) {
		Object v = getPropValue(name);
		return v instanceof Number n ? n.intValue() : def;
	}

	public void setInt(String name, int value) {
		setTyped(name, value, () -> new IntProp(Atom.get(name), value));
	}

	public void setInt(Atom atom, int value) {
		setInt(atom.getAtomName(), value);
	}

	public long getLong(String name, long def) {
		Object v = getPropValue(name);
		return v instanceof Number n ? n.longValue() : def;
	}

	public void setLong(String name, long value) {
		setTyped(name, value, () -> new LongProp(Atom.get(name), value));
	}

	public boolean getBool(String name) {
		return getBool(name, false);
	}

	public boolean getBool(String name, boolean def) {
		Object v = getPropValue(name);
		return v instanceof Boolean b ? b : def;
	}

	public void setBool(String name, boolean value) {
		setTyped(name, value, () -> new BoolProp(Atom.get(name), value));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setTyped(String name, Object value, Creator creator) {
		GProp p = getProp(name);
		try {
			if (p == null) {
				insertProp(creator.get(), -1);
			}
			else {
				p.setPropValue(value);
			}
		}
		catch (PropException e) {
			com.galvedor.ILog.SEVERE(getClass(), "Setting " + name + " failed", e);
		}
	}

	/** Makes the child a typed setter adds. */
	private interface Creator {
		GProp<?> get() throws PropException;
	}

	// // Tree and references ///////////////////////////////////////////////

	/**
	 * @return the name of the tree's root as used in reference names, e.g. "project:" (empty here).
	 */
	public String getRootName(GProp<?> prop) {
		return "";
	}

	/**
	 * @return the root of another tree found by its name (none here).
	 */
	public PropCnr getRootFromName(GProp<?> prop, String rootName) {
		return null;
	}

	/**
	 * @return the project name that rootName stands for (null: none).
	 */
	public String getProjectName(GProp<?> prop, String rootName) {
		return null;
	}

	/**
	 * @return the alias that rootName stands for (null: none).
	 */
	public String getAliasName(GProp<?> prop, String rootName) {
		return null;
	}

	/**
	 * @return the property manager of the root (null here).
	 */
	public PropMgr getPropRootPropMgr() {
		return null;
	}

	public boolean isPropRootLoading() {
		return false;
	}

	/**
	 * @return true when the tree is in a root and references in it can be resolved.
	 */
	@Override
	public boolean isPropReferenceTreeValid() {
		PropCnr root = getRootParent();
		if (root == null || isDisposed()) {
			return false;
		}
		return root == this || root.isPropReferenceTreeValid();
	}

	/**
	 * Resolves the references in the tree (event 14, two passes).
	 *
	 * @param force true to resolve again references resolved before.
	 */
	public void resolveReferences(boolean force) {
		onEvent(new com.galvedor.event.ResolveReferencesEvent(this, false, force, null));
		onEvent(new com.galvedor.event.ResolveReferencesEvent(this, true, force, null));
	}

	/**
	 * @return the environment properties of the root (null when none).
	 */
	public EnvProps getEnvironment() {
		PropCnr root = getRootParent();
		if (root == null || root == this) {
			return getProp(Atom.ENV, EnvProps.class);
		}
		return root.getEnvironment();
	}

	/**
	 * @return the reference name, or the full name when not in a root.
	 */
	public String getReferencePropNameNoAssert() {
		return getReferencePropName();
	}

	/**
	 * Handles an event of the browser-side client for this container (nothing here).
	 */
	public void onRemoteEvent(com.galvedor.event.RemoteEvent event) {
	}

	/**
	 * Hands a remote event raised on this container to {@link #onRemoteEvent}.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		if (event instanceof com.galvedor.event.RemoteEvent r && event.getSource() == this) {
			onRemoteEvent(r);
		}
	}

	/**
	 * Called on a container once its children are read from the XML form or cloned, so that fields
	 * kept for predefined children can be set (nothing to do here).
	 */
	public void getPredefinedProps() {
	}

	/**
	 * Clears the changed state of this container and its subtree, so a freshly built tree does not
	 * start out as modified. This model keeps no changed flag on a property (changes are raised as
	 * events when made), so a new tree has nothing to clear.
	 */
	public void resetChangedTree() {
	}

	/**
	 * @return null when the component could request the focus when virtualized, otherwise why not
	 *         (always null here).
	 */
	public String couldRequestFocusIfVirtualized(boolean showMessage) {
		return null;
	}

	/**
	 * @return the container references are chosen from for this one (itself here).
	 */
	public PropCnr getPropBaseReference() {
		return this;
	}

	/**
	 * Checks classes used by properties to be added (none to check here).
	 *
	 * @return true when they can be added.
	 */
	public boolean validateClassInstances(boolean execute, GProp<?>[] props, boolean move) {
		return true;
	}

	/**
	 * Resolves the styles references of the tree at run time: each entry of a {@link StylesReferences}
	 * container is given the name the resolver finds for its reference.
	 */
	public void resolveRuntimeReferences(IRuntimeResolver resolver) {
		for (StylesReferences refs : getAllProps(StylesReferences.class, true)) {
			refs.resolveRuntime(resolver);
		}
	}

	/**
	 * @return the reference to a VirtualSpace that relative VirtualSpace references named name resolve
	 *         against: a child of that name (or {@link Atom#VIRTUALSPACE}) that is one, else the parent's
	 *         (null at the root).
	 */
	public com.galvedor.prop.vs.VSReference getVSReference(Atom name) {
		for (Atom a : new Atom[] { name, Atom.VIRTUALSPACE }) {
			if (a != null && getProp(a) instanceof com.galvedor.prop.vs.VSReference r) {
				return r;
			}
		}
		PropCnr p = getParent();
		return p != null ? p.getVSReference(name) : null;
	}

	/**
	 * Creates the VirtualSpace reference for relative references named name (the parent's here).
	 *
	 * @param parentCreated receives the container that got the reference.
	 * @return the reference, or null when none can be created.
	 */
	public com.galvedor.prop.vs.VSReference createVSReference(Atom name, PropCnr[] parentCreated) {
		PropCnr p = getParent();
		return p != null ? p.createVSReference(name, parentCreated) : null;
	}

	// // Extends //////////////////////////////////////////////////////////

	/**
	 * @return the reference name of the container this one extends, or null.
	 */
	public String getExtendsName() {
		return extendsName;
	}

	public void setExtendsName(String name) throws PropException {
		if (!Objects.equals(extendsName, name)) {
			extendsName = name;
			onEvent(new PropAttrEvent(this, ATTR_EXTENDS_NAME));
		}
	}

	void setExtendsNameIncognito(String name) {
		extendsName = name;
	}

	/**
	 * @return the classes a container may extend (none here).
	 */
	public Class<?>[] getExtendsPossibleClasses() {
		return new Class<?>[0];
	}

	/**
	 * @return the classes of children the container takes (none named here).
	 */
	public Class<?>[] getPossibleChildren() {
		return new Class<?>[0];
	}

	/**
	 * @return true when the child of that name overrides an extended one (it is there and not extended).
	 */
	/**
	 * Prepares the container to extend the one its extends name refers to (the extension itself is
	 * done by the extender the designer attaches; nothing to prepare here).
	 */
	public void initializeExtendsFramework(Object monitor) {
	}

	public boolean isExtendsOverriden(Atom atom) {
		GProp<?> p = getProp(atom);
		return p != null && !p.isPropExtended();
	}

	// // Errors of the tree ////////////////////////////////////////////////

	@Override
	public int getPropTreeErrorSeverity(boolean includeWarnings) {
		int s = super.getPropTreeErrorSeverity(includeWarnings);
		for (GProp<?> p : getProps()) {
			if (s >= 2) {
				break;
			}
			s = Math.max(s, p.getPropTreeErrorSeverity(includeWarnings));
		}
		return s;
	}

	@Override
	public void getErroredPropItems(ArrayList<PropErrorItemOrigin> list, boolean children) {
		super.getErroredPropItems(list, children);
		if (children) {
			for (GProp<?> p : getProps()) {
				p.getErroredPropItems(list, true);
			}
		}
	}

	/**
	 * @return the first error item the container has about its child of that name (one given with
	 *         that child name), or the child's own first error.
	 */
	public IPropErrorItem getChildPropError(Atom atom) {
		String name = atom.getAtomName();
		for (IPropErrorItem item : allErrors()) {
			if (name.equals(item.getChildPropName())) {
				return item;
			}
		}
		GProp<?> p = getProp(atom);
		return p != null ? p.getPropError((String) null) : null;
	}

	public int getChildPropErrorSeverity(Atom atom) {
		int s = 0;
		String name = atom.getAtomName();
		for (IPropErrorItem item : allErrors()) {
			if (name.equals(item.getChildPropName())) {
				s = Math.max(s, item.getSeverity());
			}
		}
		GProp<?> p = getProp(atom);
		if (p != null) {
			s = Math.max(s, p.getPropErrorSeverity());
		}
		return s;
	}

	// // Verification //////////////////////////////////////////////////////

	/**
	 * Verifies the tree: each property's {@link #verify} is called and the errors found are put on the
	 * properties they name (those of the last verification are replaced); event 9 follows. A container
	 * already being verified (in verifying) is skipped.
	 */
	public void verifyInternalUseOnly(Set<PropCnr> verifying, IKStringInfoProvider provider) {
		for (PropCnr v : verifying) {
			if (v == this) {
				return;
			}
		}
		verifying.add(this);
		try {
			PropVerification verification = new PropVerification(this);
			ArrayList<GProp<?>> all = new ArrayList<>();
			all.add(this);
			for (GProp<?> p : getAllProps(GProp.class)) {
				all.add(p);
			}
			for (GProp<?> p : all) {
				if (!p.isDisposed()) {
					verification.setCurrent(p);
					p.verify(verification);
				}
			}
			for (GProp<?> p : all) {
				p.setVerifyErrors(verification.getErrorsOf(p));
			}
			onEvent(new VerifyEvent(this));
		}
		finally {
			verifying.removeIf(v -> v == this);
		}
	}

	/**
	 * Verifies the tree (see {@link #verifyInternalUseOnly}).
	 *
	 * @return the errors found ("reference: message"), or null when none.
	 */
	public java.util.List<String> verifyTree(IKStringInfoProvider provider) {
		verifyInternalUseOnly(new java.util.HashSet<>(), provider);
		ArrayList<PropErrorItemOrigin> items = new ArrayList<>();
		getErroredPropItems(items, true);
		ArrayList<String> problems = new ArrayList<>();
		for (PropErrorItemOrigin item : items) {
			if (item.errorItem.getSeverity() >= 2) {
				problems.add(item.reference + ": " + item.errorItem.getMessage());
			}
		}
		return problems.isEmpty() ? null : problems;
	}

	/** Event 9, raised on the container when it was verified. */
	static final class VerifyEvent extends GEvent {
		VerifyEvent(PropCnr cnr) {
			super(cnr, 9);
		}
	}

	// // XML, copy, compare ////////////////////////////////////////////////

	/**
	 * @return true when the children of an element of the XML form are to be created.
	 */
	protected boolean shouldCreateProps(Element element) {
		return true;
	}

	/**
	 * Tells that an element of the XML form named a property that could not be created.
	 */
	protected void logPropNotFound(String name) {
		com.galvedor.ILog.WARNING(getClass(), "Property not created: " + name + " in " + getFullPropName());
	}

	/**
	 * Marks the container as one made for an editor (kept out of comparisons of saved state).
	 */
	public void setPropForEditor(boolean value) {
		setFlag(F_FOR_EDITOR, value, 0);
	}

	/**
	 * @return a deep copy: the children are cloned too.
	 */
	@Override
	public PropCnr clone() throws CloneNotSupportedException {
		PropCnr c = (PropCnr) super.clone();
		try {
			java.lang.reflect.Field fc = PropCnr.class.getDeclaredField("children");
			java.lang.reflect.Field fm = PropCnr.class.getDeclaredField("byAtom");
			java.lang.reflect.Field fl = PropCnr.class.getDeclaredField("treeLock");
			fc.setAccessible(true);
			fm.setAccessible(true);
			fl.setAccessible(true);
			fc.set(c, new ArrayList<GProp<?>>());
			fm.set(c, new HashMap<Atom, GProp<?>>());
			fl.set(c, new Object());
		}
		catch (ReflectiveOperationException e) {
			throw new CloneNotSupportedException(e.toString());
		}
		for (GProp<?> p : getProps()) {
			try {
				c.attachChild(p.clone(), -1);
			}
			catch (PropException e) {
				throw new CloneNotSupportedException(e.getMessage());
			}
		}
		return c;
	}

	/**
	 * Containers are equal when their children are (names, classes, flags and values, all the way down).
	 * The hash code stays that of the instance, so containers can be kept in hash sets and maps.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		return o instanceof PropCnr c && Objects.equals(extendsName, c.extendsName) && equalsTree(c, -1) == null;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public Object equalsObj(GProp<?> other, int maxLevel) {
		Object diff = super.equalsObj(other, maxLevel);
		if (diff != null) {
			return diff;
		}
		if (!Objects.equals(extendsName, ((PropCnr) other).extendsName)) {
			return this;
		}
		return equalsTree((PropCnr) other, maxLevel);
	}

	/**
	 * Compares the children with those of cnr, down to maxLevel levels (-1: all).
	 *
	 * @return null when equal, otherwise the first property found different.
	 */
	protected Object equalsTree(PropCnr cnr, int maxLevel) {
		return equalsTree(cnr, null, maxLevel);
	}

	/**
	 * @param sc only children of that class are compared (null: all).
	 */
	protected Object equalsTree(PropCnr cnr, Class<? extends IGProp<?>> sc, int maxLevel) {
		GProp<?>[] mine = filter(getProps(), sc);
		GProp<?>[] theirs = filter(cnr.getProps(), sc);
		if (mine.length != theirs.length) {
			return this;
		}
		if (maxLevel == 0) {
			return null;
		}
		for (int i = 0; i < mine.length; i++) {
			Object d = mine[i].equalsObj(theirs[i], maxLevel < 0 ? -1 : maxLevel - 1);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	private static GProp<?>[] filter(GProp<?>[] props, Class<?> sc) {
		ArrayList<GProp<?>> l = new ArrayList<>();
		for (GProp<?> p : props) {
			// containers made for an editor (mementos) are kept out of the comparison
			if ((sc == null || sc.isInstance(p)) && !p.getFlag(F_FOR_EDITOR)) {
				l.add(p);
			}
		}
		return l.toArray(new GProp<?>[l.size()]);
	}

	@Override
	public void dispose() {
		if (isDisposed()) {
			return;
		}
		for (GProp<?> p : getProps()) {
			p.dispose();
		}
		super.dispose();
	}

	/**
	 * Prints the tree (see {@link #list(PrintStream, int)}).
	 */
	public void list(java.io.PrintWriter out) {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bytes, true, java.nio.charset.StandardCharsets.UTF_8);
		list(ps, 0);
		out.print(bytes.toString(java.nio.charset.StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public void list(PrintStream out, int level) {
		super.list(out, level);
		for (GProp<?> p : getProps()) {
			p.list(out, level + 1);
		}
	}

	@Override
	protected String paramString(boolean full) {
		return getPropName() + (full ? " (" + getPropCount() + " children)" : "");
	}

	/**
	 * Finds a property by a path ("/a/b" from the root of start, "a/b" from start; ".." goes up).
	 */
	static GProp<?> walkPath(GProp<?> start, String path) {
		GProp<?> p = start;
		for (String seg : path.split("/")) {
			if (p == null) {
				return null;
			}
			if (seg.isEmpty() || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				p = p.getParent();
				continue;
			}
			if (!(p instanceof PropCnr c)) {
				return null;
			}
			p = c.getProp(seg);
		}
		return p;
	}

}
