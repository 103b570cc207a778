// Stand-in for the runtime library type com.galvedor.prop.ui.UIComp (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.IFontInfo;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.text.KString;

/**
 * A UI component of a panel: a property container holding the component's props. Its layout data
 * (the {@link LayoutProp} under {@link Atom#LAYOUT}) is read by the layout manager of the container
 * it is in; its styles are the {@link Styles} under {@link Atom#STYLES}. Nothing is rendered here:
 * the panel's picture comes from the browser-side client.
 * <p>
 * A component made with a name gets its predefined props ({@link #addPredefinedProps()}); one made
 * without (as the XML reader does) gets them from what is read, and {@link #getPredefinedProps()}
 * then picks them up again, as it does after {@link #clone()}.
 */
public class UIComp extends PropCnr implements IUIComp {

	/** The styles of the component, kept by {@link #addPredefinedProps()} and {@link #getPredefinedProps()}. */
	protected Styles styles;

	/**
	 * Gives the font information of a component (used for sizes in font units).
	 */
	public interface FontInfoResolver {
		IFontInfo from(UIComp comp);
	}

	private static volatile FontInfoResolver fontInfoResolver;

	/**
	 * Sets who gives the components their font information.
	 */
	public static void assignFontInfoResolver(FontInfoResolver resolver) {
		fontInfoResolver = resolver;
	}

	/**
	 * @return the font information of the component, or null when nobody gives it.
	 */
	public IFontInfo getFontInfo() {
		FontInfoResolver resolver = fontInfoResolver;
		return resolver != null ? resolver.from(this) : null;
	}

	public UIComp() {
	}

	public UIComp(Atom atom) {
		super(atom);
		try {
			addPredefinedProps();
		}
		catch (PropException e) {
			ILog.SEVERE(getClass(), "Failed adding the predefined props of " + atom, e);
		}
	}

	// // Predefined props ///////////////////////////////////////////////////

	/**
	 * Adds the props a new component starts with. Called once, by the constructor taking a name.
	 */
	protected void addPredefinedProps() throws PropException {
	}

	/**
	 * Picks up the predefined props from the children (after loading or cloning).
	 */
	public void getPredefinedProps() {
		styles = getProp(Atom.STYLES, Styles.class);
	}

	/**
	 * Adds a prop unless a child of its name and class is there already.
	 *
	 * @return the child now in the component under that name.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends IGProp<?>> T maybeAddProp(T prop) throws PropException {
		GProp<?> old = getProp(prop.getPropAtom());
		if (old != null) {
			if (prop.getClass().isInstance(old)) {
				return (T) old;
			}
			removeProp(old);
		}
		addProp((GProp<?>) prop);
		return prop;
	}

	/**
	 * @return the styles of a new component.
	 */
	protected Styles createStyles() {
		return new Styles(Atom.STYLES);
	}

	/**
	 * @return the styles of the component, or null when it has none.
	 */
	public Styles getStyles() {
		return getStyles(false);
	}

	/**
	 * @param create true to add the styles when the component has none.
	 */
	public Styles getStyles(boolean create) {
		Styles st = styles != null && styles.getParent() == this ? styles : getProp(Atom.STYLES, Styles.class);
		if (st == null && create) {
			try {
				st = maybeAddProp(createStyles());
			}
			catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed adding styles to " + getFullPropName(), e);
			}
		}
		styles = st;
		return st;
	}

	/**
	 * @return a deep copy, with its predefined props picked up.
	 */
	@Override
	public UIComp clone() {
		UIComp c;
		try {
			c = (UIComp) super.clone();
		}
		catch (Exception e) {
			throw new IllegalStateException("Failed cloning " + getFullPropName(), e);
		}
		c.getPredefinedProps();
		return c;
	}

	// // Place in the panel /////////////////////////////////////////////////

	/**
	 * @return the layout data of the component, read by the layout manager of its container.
	 */
	@Override
	public LayoutProp getLayout() {
		return getProp(Atom.LAYOUT, LayoutProp.class);
	}

	/**
	 * @return the container the component is in (the owner of its components holder), or null.
	 */
	@Override
	public UIContainer getUIParent() {
		PropCnr p = getParent();
		if (p instanceof UIComps) {
			p = p.getParent();
		}
		return p instanceof UIContainer c ? c : null;
	}

	/**
	 * @return the panel the component is in (the component itself for a panel), or null.
	 */
	@Override
	public UIPanelBase getUIPanel() {
		for (GProp<?> p = this; p != null; p = p.getParent()) {
			if (p instanceof UIPanelBase panel) {
				return panel;
			}
		}
		return null;
	}

	/**
	 * @return the layout manager of the component: only a container has one.
	 */
	public LayoutMgr<?> getLayoutMgr() {
		return getProp(Atom.LAYOUT_MANAGER, LayoutMgr.class);
	}

	@Override
	public String getUIRef() {
		if (getUIPanel() == null) {
			throw new IllegalStateException("Component not in a panel: " + getFullPropName());
		}
		return getReferencePropName();
	}

	/**
	 * @return the device type the component is made for: below zero mobile only, above zero desktop
	 *         only, zero both.
	 */
	public int getDeviceType() {
		return 0;
	}

	/**
	 * @return true when the component is shown on a mobile device: a mobile component, or one in a
	 *         mobile panel.
	 */
	public boolean isMobile() {
		if (getDeviceType() < 0) {
			return true;
		}
		UIPanelBase panel = getUIPanel();
		return panel != null && panel != this && panel.isMobile();
	}

	@Override
	public boolean isVisible() {
		return getBool(Atom.VISIBLE.getAtomName(), true);
	}

	public void setVisible(boolean visible) {
		setBool(Atom.VISIBLE.getAtomName(), visible);
	}

	// // Text ///////////////////////////////////////////////////////////////

	/**
	 * @return the text of the component when it is a KString, otherwise null.
	 */
	public KString getKStringText() {
		GProp<?> p = getProp(Atom.TEXT);
		return p != null && p.getPropValue() instanceof KString ks ? ks : null;
	}

	/**
	 * @return the text of the component as a string, or null.
	 */
	public String getText() {
		GProp<?> p = getProp(Atom.TEXT);
		Object v = p != null ? p.getPropValue() : null;
		if (v instanceof KString ks) {
			return ks.getRawString();
		}
		return v != null ? v.toString() : null;
	}

	public void setText(String text) {
		setText(text != null ? KString.newPlainKString(text) : null);
	}

	public void setText(KString text) {
		GProp<?> p = getProp(Atom.TEXT);
		if (p instanceof KStringProp ksp) {
			try {
				ksp.setPropValue(text);
			}
			catch (Exception e) {
				ILog.SEVERE(getClass(), "Failed setting the text of " + getFullPropName(), e);
			}
			return;
		}
		if (p != null) {
			removeProp2(p);
		}
		addProp2(new KStringProp(Atom.TEXT, text));
	}

	// // Alignment and size /////////////////////////////////////////////////

	/**
	 * @return true when the component can be aligned horizontally in its cell.
	 */
	public boolean canAlignX() {
		return true;
	}

	public boolean canAlignY() {
		return true;
	}

	/**
	 * @return the horizontal alignment of a component that cannot be aligned (0: undefined).
	 */
	public int getForcedAlignX() {
		return 0;
	}

	public int getForcedAlignY() {
		return 0;
	}

	/**
	 * @return true when the component can fill its cell horizontally.
	 */
	public boolean canFillX() {
		return true;
	}

	public boolean canFillY() {
		return true;
	}

	/**
	 * @return true when the component needs a width to be shown.
	 */
	public boolean mustHaveWidth() {
		return false;
	}

	public boolean mustHaveHeight() {
		return false;
	}

	/**
	 * @return true when the width must be given in the layout data.
	 */
	public boolean mustHaveExplicitWidth() {
		return false;
	}

	public boolean mustHaveExplicitHeight() {
		return false;
	}

	/**
	 * @return true when the layout data gives a non-zero width.
	 */
	public boolean hasExplicitWidth() {
		LayoutProp layout = getLayout();
		GUnit unit = layout != null ? layout.getLayoutWidth() : null;
		return unit != null && !unit.isZero();
	}

	public boolean hasExplicitHeight() {
		LayoutProp layout = getLayout();
		GUnit unit = layout != null ? layout.getLayoutHeight() : null;
		return unit != null && !unit.isZero();
	}

	/**
	 * @return true when the component gets a width: from its content, or given in its layout data.
	 */
	public boolean hasImplicitWidth() {
		return true;
	}

	public boolean hasImplicitHeight() {
		return true;
	}

	// // VirtualSpace ///////////////////////////////////////////////////////

	/**
	 * @return the VirtualSpace field the component is mapped to (its {@link Atom#VSFIELD} reference),
	 *         or null.
	 */
	public VSField getVSField() {
		return getVSTarget(Atom.VSFIELD.getAtomName()) instanceof VSField f ? f : null;
	}

	/**
	 * @return the VirtualSpace component the component is mapped to (field, table or column), or null.
	 */
	public IVSComponent getMappedVSComponent() {
		for (Atom atom : new Atom[] { Atom.VSFIELD, Atom.VSTABLE, Atom.VSCOLUMN }) {
			if (getVSTarget(atom.getAtomName()) instanceof IVSComponent c) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return the target of the VirtualSpace reference of that name, or null.
	 */
	protected Object getVSTarget(String name) {
		VSRelativeReference<?> ref = getProp(name, VSRelativeReference.class);
		return ref != null ? ref.getVSTarget() : null;
	}

	/**
	 * Tells whether the component could take the focus when it is shown virtualized (in a row of a
	 * list or table): only a visible component in a panel can.
	 *
	 * @param checkParents true to check the containers up to the panel too.
	 * @return null when it could, otherwise why not.
	 */
	public String couldRequestFocusIfVirtualized(boolean checkParents) {
		if (getUIPanel() == null) {
			return "The component is not in a panel";
		}
		for (UIComp c = this; c != null && !(c instanceof UIPanelBase); c = checkParents ? c.getUIParent() : null) {
			if (!c.isVisible()) {
				return c == this ? "The component is not visible" : "The container " + c.getPropName() + " is not visible";
			}
		}
		return null;
	}

}
