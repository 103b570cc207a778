// Stand-in for the runtime library type com.galvedor.prop.ui.UIContainer (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSComponent;

/**
 * A component holding other components: its children are in its components holder ({@link UIComps}
 * under {@link Atom#COMPONENTS}), placed by its layout manager ({@link LayoutMgr} under
 * {@link Atom#LAYOUT_MANAGER}).
 */
public class UIContainer extends UIComp implements IUIContainer, IUIContextMenuOwner {

	/** The component classes a container takes by default. */
	protected static final Class<?>[] UICOMP_CLASS = { UIComp.class };

	public UIContainer() {
	}

	public UIContainer(Atom atom) {
		super(atom);
	}

	/**
	 * Adds the components holder and the styles, then what {@link #addPredefinedPropsImpl()} adds.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createCompsCnr());
		styles = maybeAddProp(createStyles());
		addPredefinedPropsImpl();
	}

	/**
	 * Adds the predefined props of the kind of container (none here).
	 */
	public void addPredefinedPropsImpl() throws PropException {
	}

	/**
	 * @return the components holder of a new container.
	 */
	public UIComps createCompsCnr() {
		return new UIComps(Atom.COMPONENTS);
	}

	/**
	 * @return the components holder, added first when the container has none (one made without a
	 *         name, as the panel editor's palette samples are, starts without it).
	 */
	@Override
	public UIComps getCompsCnr() {
		UIComps comps = getProp(Atom.COMPONENTS, UIComps.class);
		if (comps == null) {
			try {
				comps = maybeAddProp(createCompsCnr());
			}
			catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed adding the components of " + getFullPropName(), e);
			}
		}
		return comps;
	}

	/**
	 * @return the child components in order (none when there is no components holder).
	 */
	@Override
	public UIComp[] getComponents() {
		UIComps comps = getCompsCnr();
		return comps != null ? comps.getUIComps() : new UIComp[0];
	}

	/**
	 * @return the first component of that name and class at any depth below the container, or null.
	 */
	public <T> T getFirstUIComponentNull(String name, Class<T> cls) {
		for (UIComp c : getComponents()) {
			if (c.getPropName().equals(name) && cls.isInstance(c)) {
				return cls.cast(c);
			}
		}
		for (UIComp c : getComponents()) {
			if (c instanceof UIContainer cnr) {
				T found = cnr.getFirstUIComponentNull(name, cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @return the VirtualSpace component that holds the state and focus of the container's components
	 *         (its "vsSF" reference), or null.
	 */
	public VSComponent getVSStateFocus() {
		return getVSTarget("vsSF") instanceof VSComponent c ? c : null;
	}

	/**
	 * A container gets its width from its layout data only.
	 */
	@Override
	public boolean hasImplicitWidth() {
		return hasExplicitWidth();
	}

	@Override
	public boolean hasImplicitHeight() {
		return hasExplicitHeight();
	}

	@Override
	public UIContainer clone() {
		return (UIContainer) super.clone();
	}

}
