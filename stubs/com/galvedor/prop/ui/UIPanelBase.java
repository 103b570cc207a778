// Stand-in for the runtime library type com.galvedor.prop.ui.UIPanelBase (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.api.ui.UI;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

/**
 * The top container of a panel (panel, panel part, dialog): besides its components it holds its own
 * layout data ({@link PanelData} under {@link Atom#LAYOUT}), its themes, its default text table, its
 * Java class and the VirtualSpace it takes part in.
 */
public class UIPanelBase extends UIContainer implements IUIPanelOwner, IVSParticipant {

	/** Name of the reference to the default text table of the panel. */
	private static final String DEFAULT_TEXT_TABLE = "defaultTextTable";

	public UIPanelBase() {
	}

	public UIPanelBase(Atom atom) {
		super(atom);
	}

	/**
	 * Adds the layout data of the panel, then the props of a container.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		maybeAddProp(createLayout());
		super.addPredefinedProps();
	}

	/**
	 * @return the layout data of a new panel.
	 */
	public PanelData createLayout() {
		return new PanelData(Atom.LAYOUT);
	}

	/**
	 * @return true when the panel is made for mobile devices only.
	 */
	public boolean isMobileType() {
		return getDeviceType() < 0;
	}

	/**
	 * @return true when the panel is shown on mobile devices: a mobile panel, or one whose themes are
	 *         mobile themes only.
	 */
	@Override
	public boolean isMobile() {
		if (isMobileType()) {
			return true;
		}
		GThemes themes = getThemes();
		return themes != null && themes.isMobile() && !themes.isDesktop();
	}

	/**
	 * @return true when a component of that device type (see {@link UIComp#getDeviceType()}) can be in
	 *         the panel.
	 */
	public boolean isDeviceTypeMatching(int deviceType) {
		return isMobileType() ? deviceType <= 0 : deviceType >= 0;
	}

	/**
	 * @return the themes of the panel ({@link Atom#THEMES}), or null.
	 */
	public GThemes getThemes() {
		return getPropValue(Atom.THEMES.getAtomName(), GThemes.class);
	}

	/**
	 * @return the default text table of the panel, or null.
	 */
	public TextTable getDefaultTextTable() {
		TextTableReference ref = getProp(DEFAULT_TEXT_TABLE, TextTableReference.class);
		return ref != null ? ref.getTargetReference() : null;
	}

	/**
	 * Sets the reference name of the default text table of the panel.
	 */
	public void setDefaultTextTable(String reference) {
		TextTableReference ref = getProp(DEFAULT_TEXT_TABLE, TextTableReference.class);
		if (ref == null) {
			addProp2(new TextTableReference(Atom.get(DEFAULT_TEXT_TABLE), reference));
		}
		else {
			try {
				ref.setPropValue(new ReferenceString(reference));
			}
			catch (Exception e) {
				com.galvedor.ILog.SEVERE(getClass(), "Failed setting the default text table of " + getFullPropName(), e);
			}
		}
	}

	/**
	 * @return the Java class of the panel ({@link Atom#CLASS}), or null.
	 */
	public ClassReference getClassReference() {
		return getProp(Atom.CLASS, ClassReference.class);
	}

	/**
	 * The Java class of a panel need not implement an interface.
	 */
	public String getClassReferenceImplementsInterface(String propName) {
		return null;
	}

	/**
	 * The annotation of the Java class of the panel names the panel.
	 */
	public boolean isClassReferenceAnnotationBackReferenceRequired(String propName) {
		return true;
	}

	/**
	 * @return the annotation the Java class of the panel must carry ({@link UI}).
	 */
	public String getClassReferenceRequiredAnnotation(String propName) {
		return UI.class.getName();
	}

	/**
	 * @return the panel's participation in a VirtualSpace ({@link Atom#VIRTUALSPACE}), or null.
	 */
	public VSParticipant getVSParticipant() {
		return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
	}

	/**
	 * @return the VirtualSpace the panel takes part in, or null.
	 */
	@Override
	public VirtualSpace getVirtualSpace() {
		VSParticipant part = getVSParticipant();
		return part != null ? part.getVirtualSpace() : null;
	}

	/**
	 * Makes the panel take part in the VirtualSpace (sets or adds its {@link Atom#VIRTUALSPACE}
	 * reference), in the operation (directly when op is null).
	 *
	 * @return false when the panel takes part in that space already.
	 */
	@Override
	public boolean assignVirtualSpace(VirtualSpace virtualSpace, IComplexOperation op) {
		String reference = virtualSpace.getReferencePropName();
		VSParticipant part = getVSParticipant();
		try {
			if (part != null) {
				if (reference.equals(part.getReference())) {
					return false;
				}
				if (op != null) {
					op.setPropValue(part, new ReferenceString(reference));
				}
				else {
					part.setPropValue(reference);
				}
				return true;
			}
			part = new VSParticipant(Atom.VIRTUALSPACE);
			part.setPropValue(reference);
			if (op != null) {
				op.addProp(this, part);
			}
			else {
				addProp(part);
			}
			return true;
		}
		catch (Exception e) {
			com.galvedor.ILog.SEVERE(getClass(), "Failed assigning VirtualSpace " + reference + " to " + getFullPropName(), e);
			return false;
		}
	}

	@Override
	public String getParticipantType() {
		return "Panel";
	}

	/**
	 * @return how the panel is named as a participant of a VirtualSpace.
	 */
	@Override
	public String getParticipantDescription() {
		return "Panel " + getReferencePropName();
	}

	@Override
	public UIPanelBase clone() {
		return (UIPanelBase) super.clone();
	}

}
