/*
 * Designer node for a UI container in the property tree: it supplies the node's icon, text and
 * category, routes pastes, swaps the layout manager and checks layout consistency. paste forwards
 * component drops (transferIndex 0) to the designer of the container's children container. A
 * single dropped layout manager becomes a call to replaceLayout, which queues removal of the old
 * layout, addition of a renamed clone and the new layout's conversion steps in one
 * ComplexOperation run through PropHelper. verifyComponentLayout reports a missing or unaccepted
 * layout manager, then checks each child's layout data class and forced alignment. Panel base
 * containers refuse move and delete.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.PasteFeedback;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ILayoutDataAlignX;
import com.galvedor.prop.ui.ILayoutDataAlignY;
import com.galvedor.prop.ui.LayoutMgr;
import com.galvedor.prop.ui.LayoutProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.UIPanelPartCnr;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class UIContainerDesignerProp extends UIDesignerProp {

	public	UIContainerDesignerProp (UIContainer uiContainer) {
		super (uiContainer);
	}

	@Override
	public boolean doSortIndexOnCategories () {
		return (true);
	}

	@Override
	public int getCNCategory () {		
		// Styles containers get category -1 and every other container gets 0.
		return ((propertyContainer instanceof Styles) ? -1 : 0);
	}

	@Override
	public Image getCNImage (final int usage) {
		// The icon varies with whether the container is a mobile component.
		return (((IEUIContainer) propertyContainer).getCNImage (((UIComp) propertyContainer).isMobile ()));
	}

	@Override
	public String getCNText (final int usage) {
		// A container placed directly under a FilePropCnr shows the text of that file's designer
		// instead of the inherited text.
		return ((propertyContainer.getParent () instanceof FilePropCnr) ? ((FilePropCnr) propertyContainer.getParent ()).getDesigner ().getCNText (usage) : super.getCNText (usage));
	}

	@Override
	public String getCNDescriptionType () {
		return (((IEUIContainer) propertyContainer).getCNDescriptionType ());
	}

	@Override
	public PasteFeedback paste (final boolean apply, final int transferIndex, final GProp<?>[] props, final int operation, final String description, final IPropUndoRedo undoRedo) {
		// paste components in the actual children container
		final UIContainer uiContainer = (UIContainer) propertyContainer;
		// transferIndex 0 pastes components: they are forwarded to the children container, and the whole
		// paste is refused if any pasted prop is not a UIComp.
		if (transferIndex == 0) {
			// check if all the props to be pasted are children (UIComp)
			for (final GProp<?> gp : props) {
				if (!(gp instanceof UIComp)) {
					return (PasteFeedback.ERR_TARGET_DOES_NOT_SUPPORT_OPERATION);
				}
			}
			// The children container's designer does the real paste with the same arguments,
			// including apply, so both the check and the application happen there.
			return (((EUIComps) uiContainer.getCompsCnr ()).getDesigner ().paste (apply, transferIndex, props, operation, description, undoRedo));
		}
		// check if it is the layout type that must be replaced
		if ((props.length == 1) && (props[0] instanceof IELayoutMgrDND<?>)) {
			// Copy is the only operation accepted here; any other value is refused before the layout
			// is examined.
			if (operation != OP_COPY) {
				return (new PasteFeedback ("Only Copy operation supported"));
			}
			// Built as "Replace <old> with <new>" when a layout exists, or "Add <new>" when none
			// does.
			String actualDescription;
			final LayoutMgr<?> newLayout = (LayoutMgr<?>) props[0];
			final LayoutMgr<?> oldLayout = uiContainer.getLayoutMgr ();
			if (oldLayout != null) {
				// Exact class equality is used here, so a subclass of the current layout counts as
				// a different type.
				if (oldLayout.getClass ().equals (newLayout.getClass ())) {
					return (new PasteFeedback ("Same layout type already present in this container"));
				}
				actualDescription = "Replace " + ((IELayoutMgr) oldLayout).getCNDescriptionType () + " with " + ((IELayoutMgr) newLayout).getCNDescriptionType ();
			} else {
				actualDescription = "Add " + ((IELayoutMgr) newLayout).getCNDescriptionType ();
			}
			// With apply false, only the superclass feasibility check runs, using the computed
			// description, and the layout stays unchanged.
			if (apply == false) {
				return (super.paste (apply, transferIndex, props, operation, actualDescription, undoRedo));
			}
			final String msg = replaceLayout ((IELayoutMgrDND<?>) newLayout, undoRedo);
			// A null message from replaceLayout is taken as success. Any other string is shown as
			// the paste feedback.
			return ((msg != null) ? new PasteFeedback (msg) : PasteFeedback.OK_PASTE_IN_TARGET);
		}
		return (super.paste (apply, transferIndex, props, operation, description, undoRedo));
	}
	
	/**
	 * Swaps the container's layout manager and returns a message string. It returns early with a
	 * message, changing nothing, when the new layout has the same class as the old one. Otherwise
	 * it returns whatever PropHelper.executeOperation returns for the complex operation.
	 */
	public String replaceLayout (final IELayoutMgrDND<?> newLayoutMgrDND, final IPropUndoRedo undoRedo) {
		final UIContainer uiContainer = (UIContainer) propertyContainer;
		final LayoutMgr<?> newLayout = (LayoutMgr<?>) newLayoutMgrDND;
		LayoutMgr<?> oldLayout = uiContainer.getLayoutMgr ();

		String actualDescription;
		if (oldLayout != null) {
			final Class<?> oldLayoutClass = oldLayout.getClass ();
			final Class<?> newLayoutClass = newLayout.getClass ();
			if (oldLayoutClass.equals (newLayoutClass)) {
				return ("Same layout type already present in this container");
			}
			actualDescription = "Replace " + ((IELayoutMgr) oldLayout).getCNDescriptionType () + " with " + ((IELayoutMgr) newLayout).getCNDescriptionType ();
		} else {
			actualDescription = "Add " + ((IELayoutMgr) newLayout).getCNDescriptionType ();
		}
		final ComplexOperation complex = new ComplexOperation (actualDescription, null, undoRedo);
		if (oldLayout != null) {
			// Removal is queued in the same complex operation as the addition, not applied right
			// away.
			complex.removeProp (oldLayout);
		}
		// A clone is inserted rather than the dropped object, and the clone is renamed to the
		// layout manager atom before it is added.
		final LayoutMgr<?> addLayoutMgr = newLayout.clone ();
		addLayoutMgr.renameProp2 (Atom.LAYOUT_MANAGER);
		complex.addProp (uiContainer, addLayoutMgr);
		final IELayoutMgrDND<?> addLayoutMgrDND = (IELayoutMgrDND<?>) addLayoutMgr;
		if ((oldLayout == null) || !oldLayout.getClass ().equals (addLayoutMgr.getClass ())) {
			// The new layout adds its own conversion steps to the same complex, given the
			// container and the old layout, which is null when there was none.
			addLayoutMgrDND.convertLayout (complex, uiContainer, oldLayout);
		}
		// Nothing queued above takes effect until this call, which uses the shell held by
		// undoRedo.
		return (PropHelper.executeOperation ((Shell) undoRedo.getShell (), complex));
	}

	/**
	 * Returns false only for a missing or unaccepted layout manager. Child problems are added to
	 * verify as errors or warnings, but the method still returns true.
	 */
	public boolean verifyComponentLayout (final PropVerification verify) {
		final UIContainer uiContainer = (UIContainer) propertyContainer;
		if ((uiContainer instanceof UIPanelPartCnr) && (uiContainer.getComponents ().length == 0)) {
			return (true); // empty panel part container: nothing to verify
		}
		final Class<?>[] layoutMgrClasses = ((IEUIContainer) uiContainer).getAcceptedLayoutMgrs ();
		LayoutMgr<?> layoutMgrActual = uiContainer.getLayoutMgr ();
		if (layoutMgrActual == null) {
			String txtChoices = "";
			// Builds a readable list, for example accepted [A, B, C] gives "A, B or C" and [A, B]
			// gives "A or B". A class whose description cannot be read is logged and left out.
			for (int i = 0, len = (layoutMgrClasses != null) ? layoutMgrClasses.length : 0; i < len; i++) {
				try {
					final Class<?> layoutClass = layoutMgrClasses[i];
					// The IELayoutMgrDND entry gets fixed wording. Other classes are created with
					// their no-argument constructor just to read their description.
					final String choice = layoutClass.equals (IELayoutMgrDND.class) ? "one of the layouts: absolute, border, flexbox or grid layouts" : ((IELayoutMgr) layoutClass.getDeclaredConstructor ().newInstance ()).getCNDescriptionType ();
					if (txtChoices.isEmpty () == false) {
						txtChoices += ((1 + i) == len) ? " or " : ", ";
					}
					txtChoices += choice;
				} catch (final Throwable t) {
					ILog.SEVERE (getClass (), "Failed getting layout description", t);
				}
			}
			// This error is attached to the container itself, since there is no layout to point
			// at.
			verify.add (new PropVerificationError ("layout.class", PropVerificationError.Severity.ERROR, "Layout", uiContainer, txtChoices.isEmpty () ? "Layout is missing for container" : "Layout for container is missing: must be " + txtChoices));
			return (false);
		}
		assert (layoutMgrActual instanceof IELayoutMgr) : "Layout Manager = " + layoutMgrActual;
		// A null accepted list means any layout is allowed. The missing-layout branch above then
		// lists no choices.
		if (layoutMgrClasses != null) {
			boolean isFound = false;
			for (final Class<?> layoutClass : layoutMgrClasses) {
				// isInstance accepts subclasses of an accepted class, unlike the exact-class check
				// in paste.
				if (layoutClass.isInstance (layoutMgrActual)) {
					isFound = true;
					break;
				}
			}
			if (isFound == false) {
				String txtChoices = "";
				for (int i = 0, len = layoutMgrClasses.length; i < len; i++) {
					try {
						final Class<?> layoutClass = layoutMgrClasses[i];
						final String choice = layoutClass.equals (IELayoutMgrDND.class) ? "one of the layouts: absolute, border, flexbox or grid layouts" : ((IELayoutMgr) layoutClass.getDeclaredConstructor ().newInstance ()).getCNDescriptionType ();
						if (txtChoices.isEmpty () == false) {
							txtChoices += ((1 + i) == len) ? " or " : ", ";
						}
						txtChoices += choice;
					} catch (final Throwable t) {
						ILog.SEVERE (getClass (), "Failed getting layout description", t);
					}
				}
				// This error is attached to the layout manager that is present.
				verify.add (new PropVerificationError ("layout.class", PropVerificationError.Severity.ERROR, "Layout", layoutMgrActual, "Layout for container is invalid: must be " + txtChoices));
				return (false);
			}
		}
		
		// check that all components that are in this container have a LayoutProp of the layout data class of the LayoutMgr of this container
		final Class<?> layoutDataClass = ((IELayoutMgr) layoutMgrActual).getLayoutDataClass ();
		for (final UIComp uiComp : uiContainer.getComponents ()) {	
			final LayoutProp layoutProp = uiComp.getLayout ();
			// Layout data must match the layout's data class exactly. A subclass still falls
			// through to the error below.
			if (layoutProp.getClass ().equals (layoutDataClass)) {
				// The warning is raised only when the component cannot align horizontally and its
				// stored alignment differs from the forced value.
				if ((layoutProp instanceof ILayoutDataAlignX) && (uiComp.canAlignX () == false)) {
					final ILayoutDataAlignX layoutDataAlignX = (ILayoutDataAlignX) layoutProp;
					final IntProp alignXProp = layoutDataAlignX.getAlignPropX ();
					if (alignXProp != null) {
						if (uiComp.getForcedAlignX () != alignXProp.getInt ()) {
							verify.add (new PropVerificationError ("no.alignX", PropVerificationError.Severity.WARNING, "Horizontal align", alignXProp, "Component does not support horizontal alignment"));
						}
					}
				}
				if ((layoutProp instanceof ILayoutDataAlignY) && (uiComp.canAlignY () == false)) {
					final ILayoutDataAlignY layoutDataAlignY = (ILayoutDataAlignY) layoutProp;
					final IntProp alignYProp = layoutDataAlignY.getAlignPropY ();
					if (alignYProp != null) {
						if (uiComp.getForcedAlignY () != alignYProp.getInt ()) {
							verify.add (new PropVerificationError ("no.alignY", PropVerificationError.Severity.WARNING, "Vertical align", alignYProp, "Component does not support vertical alignment"));
						}
					}
				}
				// Children with matching layout data skip the layout data error.
				continue;
			}
			String txtLayoutProp;
			try {
				// The expected type is described from a fresh instance. If that fails, the class
				// name is used instead.
				txtLayoutProp = ((IELayoutProp) layoutDataClass.getDeclaredConstructor ().newInstance ()).getCNDescriptionType ();
			} catch (final Throwable t) {
				txtLayoutProp = layoutDataClass.getName ();
				ILog.SEVERE (getClass (), "Failed getting layout property description", t);
			}
			// This error is attached to the child component, not the container.
			verify.add (new PropVerificationError ("layout.data", PropVerificationError.Severity.ERROR, "Layout data", uiComp, "Component should have " + txtLayoutProp));
		}
		return (true);
	}

	@Override
	public String canPerform (final int action) {
		// Only UIPanelBase containers refuse move and delete. Every other action, and every other
		// container, defers to the superclass.
		if (propertyContainer instanceof UIPanelBase) {
			switch (action) {
				case OP_MOVE: return ("Cannot move the panel data container");
				case OP_DELETE: return ("Cannot delete the panel data container");
			}			
		}
		return (super.canPerform (action));
	}

}
