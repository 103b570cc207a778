/*
 * Editor-side panel part property: it creates its layout, component and style sub-containers with
 * editor types, adds a UI preview, and answers icon, label, child, layout manager, style and
 * extends queries for the editor. A UIContainerDesignerProp bound to each instance provides the
 * undo context and layout verification. As a default-unit provider it derives width and height
 * defaults from the current bounds, and its transfer list comes from EUIPanelPart0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIPanelPart;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIPanelPart extends UIPanelPart implements IEUIPanel, IDefaultGUnitProvider {
	/**
	 * Same groups as the full-page panel plus "*box"; shared by all instances because it is
	 * returned without copying.
	 */
	private static final String []		supportedStyles = { "*extends", "*font", "*bg", "*text", "*border", 
			"*lists", "*outline", "*margin", "*padding", "*box", "*opacity", "*transform", "*image" };
	/**
	 * Owned by this instance; clone replaces it so a copy never works through the original's
	 * designer.
	 */
	private UIContainerDesignerProp		designer = new UIContainerDesignerProp(this);
	private ImagePreview				imagePreview;
	private static final Class<?> acceptedLayoutMgrs[] = new Class<?>[] { IELayoutMgrDND.class };
	private static final Class<?>[] extendsClasses = new Class<?>[] { EUIPanelPart.class };

	public EUIPanelPart() {
	}

	public EUIPanelPart(Atom atomClass) {
		super(atomClass);
	}

	@Override
	public EPanelData createLayout() {
		return new EPanelData(Atom.LAYOUT);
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
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();

		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public EUIComps getCompsCnr() {
		return (EUIComps) super.getCompsCnr();
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return designer.getUndoContextFromTree();
	}

	@Override
	public Image getCNImage(boolean mobile) {
		// Same icon as the panel part container, whatever the mobile flag.
		return ApplicationUI.getInstance().imageUIPanelPart;
	}

	@Override
	public String getCNDescriptionType() {
		return "Panel part";
	}

	@Override
	public EUIPanelPart clone() {
		EUIPanelPart uiPanelPart = (EUIPanelPart) super.clone();
		// Gives the copy a designer bound to the copy rather than what the superclass clone left
		// in this private field.
		uiPanelPart.designer = new UIContainerDesignerProp(uiPanelPart);
		return uiPanelPart;
	}

	@Override
	public EditorClassReference getClassReference(String name, boolean create) {
		return getClassReferenceImpl(name, create);
	}

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return UICOMP_CLASS;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Panel styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Panel part";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// Returns false only when the superclass check fails; layout findings from the designer
		// are added to the verification but do not change the true result.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}

	/**
	 * With bounds present, the key named "cx" takes the width and every other key the height:
	 * bounds cx=320, cy=200 give GUnit(320) for "cx" and GUnit(200) for "cy" or any other key.
	 * Null bounds return the caller's default unchanged.
	 */
	@Override
	public GUnit getDefaultValue(Atom propKey, GUnit defaultValue) {
		GRect rect = getBounds();
		if (rect != null) {
			int iDefValue = propKey.getAtomName().equals("cx") ? rect.getCX() : rect.getCY();
			defaultValue = new GUnit(iDefValue);
		}
		return defaultValue;
	}

	@Override
	public boolean canMark() {
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// Package-private array in EUIPanelPart0, shared with that class's editor properties.
		return EUIPanelPart0.transferProps;
	}

}
