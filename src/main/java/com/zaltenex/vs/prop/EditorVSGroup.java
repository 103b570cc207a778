package com.zaltenex.vs.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSGroup;

import java.util.Collection;

/**
 * Editor-side group of virtual space components.
 */
public class EditorVSGroup extends VSGroup implements IUICreationFromVS,
		IEVSComponent {

	/**
	 * Each designer is bound to its owner, so it is never shared; clone() creates a new one for
	 * the copy.
	 */
	private VirtualSpaceDesignerProp designer;

	/**
	 * Default constructor.
	 */
	public EditorVSGroup() {
		super();
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Constructor used to create a new object.
	 */
	public EditorVSGroup(Atom name) {
		super(name);
		designer = new VirtualSpaceDesignerProp(this);
	}

	/**
	 * Return associated designer property
	 */
	public VirtualSpaceDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Return associated virtual space
	 */
	public EditorVirtualSpace getVirtualSpace() {
		return (EditorVirtualSpace) super.getVirtualSpace();
	}

	/**
	 * Override: clone designer
	 */
	public EditorVSGroup clone() {
		// The copy would otherwise keep the original's designer, which is bound to the original
		// group.
		EditorVSGroup clon = (EditorVSGroup) super.clone();
		clon.designer = new VirtualSpaceDesignerProp(clon);
		return clon;
	}

	/**
	 * Groups may nest fields, actions, tables and further groups.
	 */
	public Class[] getPossibleChildren() {
		return possibleChildClasses;
	}

	private static final Class<?>[] possibleChildClasses = {
			EditorVSField.class, EditorVSAction.class, EditorVSTable.class,
			EditorVSGroup.class };

	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);

		// Change designer "is virtualized"?
		if (event.isPropertyChange(this, ATOM_IGNORE_UI_FOCUS)) {
			designer.queueVerifyPanels();
		}
	}

	/**
	 * Which classes can this class extend?
	 */
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	/**
	 * A group may extend either a virtual space or another group.
	 */
	private static final Class<?>[] extendsPossibleClasses = {
			EditorVirtualSpace.class, EditorVSGroup.class };

	/**
	 * Can this component create a UI?
	 */
	public boolean canCreateUI(LinkData linkData) {
		// Try to create UI at a sub-component
		for (GProp prop : getProps()) {
			// True as soon as any direct child can create UI; a group with no capable child
			// returns false.
			if (prop instanceof IUICreationFromVS
					&& ((IUICreationFromVS) prop).canCreateUI(linkData)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add operation(s) to link data for creating UI
	 */
	public void addCreateUILinkOperations(LinkData linkData,
			Collection<ILinkOperation> createUIOperations) {
		// Every capable child contributes operations, without a prior canCreateUI check.
		for (GProp prop : getProps()) {
			// Try to create UI at a sub-component
			if (prop instanceof IUICreationFromVS) {
				((IUICreationFromVS) prop).addCreateUILinkOperations(linkData,
						createUIOperations);
			}
		}
	}
}
