/*
 * Defines the editor-side container component, which holds child components in an EUIComps and
 * arranges them with one of the listed drag-and-drop layout managers. Besides styles, preview and
 * designer helper, it verifies its component layout through the designer, and when sample data is
 * set up it adds a one-column grid layout if none exists. Its property lists come from
 * EUIContainer0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.creator.UIContainerCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIContainer;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIContainer extends UIContainer implements IEUIContainer, IInitializeSampleData, IAddUICompProvider<EUIContainer> {
	/**
	 * Style groups offered in the style editor; getSupportedStyles returns this array itself.
	 */
	private static final String SUPPORTED_STYLES[] = {
		"*extends", "*font", "*bg", "*text", "*border", "*lists", "*outline", "*margin", "*padding", "*box", "*opacity",
			"*transform", "*image" };

	/**
	 * Bound to this instance; clone replaces it so that a copy does not share it.
	 */
	private UIContainerDesignerProp designerProp = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;

	public EUIContainer() {
		super();
	}

	public EUIContainer(Atom atom) {
		super(atom);
	}

	/**
	 * Makes the children container an EUIComps, which the getCompsCnr override casts back to.
	 */
	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}

	@Override
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException {
		super.addPredefinedPropsImpl();
		// getPredefinedProps below only looks the preview up again, so imagePreview stays null
		// when no UI_PREVIEW prop exists.
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public EUIComps getCompsCnr() {
		return (EUIComps) super.getCompsCnr();
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designerProp;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIContainer;
	}

	@Override
	public String getCNDescriptionType() {
		return "Container";
	}

	@Override
	public IUICompCreator<EUIContainer> getCreator() {
		return new UIContainerCreator();
	}

	@SuppressWarnings("unchecked")
	@Override
	public EUIContainer clone() {
		EUIContainer clone = (EUIContainer) super.clone();
		// The copy gets its own designer bound to itself.
		clone.designerProp = new UIContainerDesignerProp(clone);
		return clone;
	}

	/**
	 * Direct children are layout managers only; components go into the EUIComps children
	 * container.
	 */
	static final Class<?>[] possibleChildren = {
		EAbsoluteLayout.class, EGridLayout.class, EBorderLayout.class
		};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	/**
	 * Read by EUIComps.getPossibleChildren when this container is its parent.
	 */
	@Override
	public Class<?>[] getPossibleCompChildren() {
		return UICOMP_CLASS;
	}

	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Container styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return SUPPORTED_STYLES;
	}

	/**
	 * Layout managers must implement IELayoutMgrDND to be accepted.
	 */
	private static final Class<?>[] layoutMgrClasses = {
		IELayoutMgrDND.class
	};

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return layoutMgrClasses;
	}

	@Override
	public Object[] getTransferProps() {
		return EUIContainer0.props;
	}

	// Extends support

	private static final Class<?>[] extendsClasses = { EUIContainer.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Container";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	// Method references

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return referenceAnnotationTypes;
	}

	private static final AnnotationType[] referenceAnnotationTypes = { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, };

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification))
			return false;

		// Layout problems are added through the designer, and the method still returns true after
		// they are added.
		designerProp.verifyComponentLayout(verification);
		return true;
	}

	// IInitializeSampleData

	@Override
	public void initializeSampleData(int operation) {
		// Adds a one-column EGridLayout only when no layout manager exists, so an existing layout
		// is kept as it is.
		if (getLayoutMgr() == null) {
			EGridLayout layoutMgr = new EGridLayout(Atom.LAYOUT_MANAGER);
			layoutMgr.setColumnCount(1);
			addProp2(layoutMgr);
		}
	}

}
