/*
 * Editor-side panel part container property: it creates component and style sub-containers with
 * editor types, adds a UI preview after the superclass's predefined props, and answers child,
 * layout manager, style and extends queries for the editor. It accepts the absolute, grid and
 * border layouts as children. Link checks and operations go to the generic UI component helpers,
 * and verification runs its own designer's layout check after the superclass passes. Transfer
 * properties come from EUIPanelPartCnr0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIPanelPartCnr;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIPanelPartCnr extends UIPanelPartCnr implements IEUIContainer {
	private static final String []		supportedStyles = { "*extends", "*font", "*bg", "*text", "*border", 
			"*lists", "*outline", "*margin", "*padding", "*box", "*opacity", "*transform", "*image" };
	private UIContainerDesignerProp		designer = new UIContainerDesignerProp(this);
	private ImagePreview				imagePreview;
	/**
	 * The three layout types this container accepts as children; package-private and returned
	 * without copying.
	 */
	static final Class<?>[] possibleChildren = new Class<?>[] {
			EAbsoluteLayout.class, EGridLayout.class, EBorderLayout.class
	};
	private static final Class<?>[] extendsClasses = new Class<?>[] { EUIPanelPartCnr.class };
	private static final Class<?> acceptedLayoutMgrs[] = new Class<?>[] { IELayoutMgrDND.class };
	/**
	 * Deliberately empty, so the getter returns a zero-length array rather than null.
	 */
	private static final AnnotationType []	methodReferenceAnnotationTypes = new AnnotationType [] {
	};

	public EUIPanelPartCnr() {
	}

	public EUIPanelPartCnr(Atom atomClass) {
		super(atomClass);
	}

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
		// Superclass props are added first, then the preview is added on top of them.
		super.addPredefinedPropsImpl();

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
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		// Reuses the panel part icon for both mobile and desktop.
		return ApplicationUI.getInstance().imageUIPanelPart;
	}

	@Override
	public String getCNDescriptionType() {
		return "Panel part container";
	}

	@Override
	public EUIPanelPartCnr clone() {
		EUIPanelPartCnr uiPanel = (EUIPanelPartCnr) super.clone();
		// The copy gets a designer bound to itself in place of what the superclass clone left in
		// this private field.
		uiPanel.designer = new UIContainerDesignerProp(uiPanel);
		return uiPanel;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return UICOMP_CLASS;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Container styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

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

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		// Delegates to the shared UI component link check; getLinkOperations uses the matching
		// helper for the same LinkData.
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// False only when the superclass check fails; the designer's layout findings are added but
		// the method still returns true.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// Package-private list from EUIPanelPartCnr0, also used for that class's editor
		// properties.
		return EUIPanelPartCnr0.transferProps;
	}

}
