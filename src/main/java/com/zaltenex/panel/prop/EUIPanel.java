/*
 * Editor-side full-page panel property: it builds its layout, component and style sub-containers
 * from editor types, adds a UI preview property, and answers the editor's queries for icons,
 * labels, allowed children, layout managers, styles and extendable classes. Each instance owns a
 * UIContainerDesignerProp bound to itself, which supplies the undo context and adds layout checks
 * once the superclass verification passes.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIPanel;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIPanel extends UIPanel implements IEUIPanel {
	/**
	 * Style groups offered in the panel's style editor; unlike the panel part lists it has no
	 * "*box" entry. The array is returned without copying, so every instance and caller shares it.
	 */
	private static final String []		supportedStyles = { "*extends", "*font", "*bg", "*text", "*border", 
			"*lists", "*outline", "*margin", "*padding", "*opacity", "*transform", "*image" };
	/**
	 * Bound to this instance; clone gives each copy its own designer.
	 */
	private UIContainerDesignerProp		designer = new UIContainerDesignerProp(this);
	private ImagePreview				imagePreview;
	private static final Class<?> acceptedLayoutMgrs[] = new Class<?>[] { IELayoutMgrDND.class };
	/**
	 * Only EUIPanel is offered as an extends target, and the same array feeds the select dialog's
	 * viewer filter.
	 */
	private static final Class<?>[] extendsClasses = new Class<?>[] { EUIPanel.class };

	public EUIPanel() {
	}

	public EUIPanel(Atom atomClass) {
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
		// The preview field is set both here, when predefined props are created, and in
		// getPredefinedProps, where it is looked up by the same Atom.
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
		return ApplicationUI.getInstance().imagePanel;
	}

	@Override
	public String getCNDescriptionType() {
		return "Full page";
	}

	@Override
	public EUIPanel clone() {
		EUIPanel uiPanel = (EUIPanel) super.clone();
		// Rebinds the copy to a designer built for the copy itself, in place of whatever the
		// superclass clone left in this private field.
		uiPanel.designer = new UIContainerDesignerProp(uiPanel);
		return uiPanel;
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
		return "Select Extends Panel";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// A failed superclass check returns false at once; otherwise the designer adds its layout
		// findings to the same verification and the result is true whatever it reports.
		if (!super.verify(verification))
			return false;
		designer.verifyComponentLayout(verification);
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// Uses the package-private array in EUIPanel0, so the transfer list and that class's
		// editor properties come from one list.
		return EUIPanel0.transferProps;
	}

}
