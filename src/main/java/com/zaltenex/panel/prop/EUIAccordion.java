/*
 * Editor-side accordion component: it creates editor versions of its child container and style
 * containers, keeps references to its layout manager and image preview, and tells the editor which
 * children, layout managers, styles, base classes and handler annotations it accepts. It also
 * verifies that the stored open-part index fits the number of child components. Two style sets
 * exist, one for the accordion body and one for the titles, told apart by the atom of the
 * EditorStyles passed in. Transfer properties come from the companion EUIAccordion0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIAccordion;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Prop editor for accordions.
 */
public class EUIAccordion extends UIAccordion implements IEUIContainer {

	private static final String[] accordionStyles = new String[] {
			"*extends",
			"*bg",
			"*border",
			"*outline",
			"*margin",
			"*padding",
			"*box",
			"*opacity",
			"*transform",
			"*align",
	};
	
	private static final String[] titlesStyles = new String[] {
			"*extends",
			"*font",
			"*bg",
			"*text",
			"-lineHeight",
			"*border",
			"*box",
			"*opacity",
	};

	/**
	 * Bound to this instance; clone builds a new one for the copy.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	/**
	 * layoutMgr and imagePreview are filled either by addPredefinedPropsImpl when the props are
	 * added, or by getPredefinedProps when they are looked up again, so both methods must assign
	 * the same pair.
	 */
	private EAccordionLayout layoutMgr;

	public EUIAccordion() {
	}
	
	public EUIAccordion(Atom id) {
		super(id);
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}
	
	@Override
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	/**
	 * Uses TITLES_STYLES_ATOM, the key that getStylesName and getSupportedStyles test to pick the
	 * titles name and list.
	 */
	protected Styles createTitlesStyles() {
		return new EditorStyles(TITLES_STYLES_ATOM);
	}
	
	@Override
	public void addPredefinedPropsImpl() throws PropException {
		this.layoutMgr = maybeAddProp(new EAccordionLayout(Atom.LAYOUT_MANAGER));
		this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}
	
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		this.layoutMgr = getProp(Atom.LAYOUT_MANAGER, EAccordionLayout.class);
		this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public EAccordionLayout getLayoutMgr() {
		return layoutMgr;
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public EUIComps getCompsCnr() {
		// The cast relies on createCompsCnr, which returns an EUIComps.
		return (EUIComps) super.getCompsCnr();
	}
	
	@Override
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIAccordion;
	}

	@Override
	public String getCNDescriptionType() {
		return "Accordion";
	}

	@Override
	public EUIAccordion clone() {
		EUIAccordion clone = (EUIAccordion) super.clone();
		clone.designer = new UIContainerDesignerProp(clone);
		return clone;
	}
	
	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public Class<?>[] getPossibleCompChildren() {
		return UICOMP_CLASS;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	/**
	 * Only EAccordionLayout is offered as a layout manager.
	 */
	private static final Class<?>[] acceptedLayoutMgrs = {
			EAccordionLayout.class
		};
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public String getStylesName(EditorStyles styles) {
		// Only the titles atom is matched; any other EditorStyles, including the one from
		// createStyles, gets the accordion name and list.
		if (TITLES_STYLES_ATOM.equals(styles.getPropAtom()))
			return "Titles styles";
		return "Accordion styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		if (TITLES_STYLES_ATOM.equals(styles.getPropAtom()))
			return titlesStyles;
		return accordionStyles;
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	private static final Class<?>[] extendsClasses = new Class[] {
			EUIAccordion.class,
	};

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Accordion";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Filters the selection dialog with the same extendsClasses array that
		// getExtendsPossibleClasses returns, so only accordions can be chosen as a base.
		return new SelectPropViewerFilter(extendsClasses);
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	private static final AnnotationType[] methodReferenceAnnotationTypes = {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUISelection,
	};

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData ld) {
		return isUIComponentLinkCapable(ld);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData ld) {
		return getUIComponentLinkOperations(ld);
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean verify(PropVerification verification) {
	// Returns false only when the superclass check fails; layout problems and an out-of-range open
	// part are added to verification as entries, and the result stays true.
	if (! super.verify(verification)) return false;
		
		designer.verifyComponentLayout(verification);
		IntProp openPartProp = getProp(OPEN_PART_ATOM, IntProp.class);
		if (openPartProp != null) {
			// Masking with 255 keeps the low eight bits, so the index is always 0 to 255; a stored
			// -1 becomes 255.
			int part = openPartProp.getInt() & 255;
			int nparts = getComponents().length;
			// With 3 components, parts 0 to 2 pass and part 3 gets an error; with no components
			// every part gets one.
			if (part < 0 || part >= nparts) {
				verification.add(new PropVerificationError("part", PropVerificationError.Severity.ERROR, "Open part", openPartProp,
						"The open part index is out of bounds (range 0 to " + nparts + "): " + part,
						"DeleteProperty"));
				}
			}
		return true;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// properties transferable to property code editor
	
	@Override
	public Object[] getTransferProps() {
		// Returns the companion's array directly, so both classes share one list.
		return EUIAccordion0.transferProps;
	}
}
