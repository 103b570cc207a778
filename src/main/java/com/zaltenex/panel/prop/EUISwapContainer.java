/*
 * Editor-side swap container built on UISwapContainer, adding an ESwapLayout layout manager and an
 * image preview prop, holding its components in an EUIComps container, and describing itself to
 * the designer. verify adds layout, open-view index and height checks after the base verification
 * passes. Transfer props come from EUISwapContainer0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UISwapContainer;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUISwapContainer extends UISwapContainer implements IEUIContainer {

	/**
	 * Per-instance designer bound to this container; clone gives the copy its own.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	private ESwapLayout layoutMgr;

	/**
	 * Components are held in an EUIComps container, which getCompsCnr relies on when it casts.
	 */
	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}

	@Override
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	public EUISwapContainer() {
		super();
	}

	public EUISwapContainer(Atom atomSetup) {
		super(atomSetup);
	}

	/**
	 * The fields keep the props returned by maybeAddProp; getPredefinedProps reads the same atoms
	 * back.
	 */
	@Override
	public void addPredefinedPropsImpl() throws PropException {
		layoutMgr = maybeAddProp(new ESwapLayout(Atom.LAYOUT_MANAGER));
		this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		this.layoutMgr = getProp(Atom.LAYOUT_MANAGER, ESwapLayout.class);
		this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ESwapLayout getLayoutMgr() {
		return layoutMgr;
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public EUIComps getCompsCnr() {
		// The cast assumes the container was created as EUIComps, as createCompsCnr does.
		return (EUIComps) super.getCompsCnr();
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUISwapContainer;
	}

	@Override
	public String getCNDescriptionType() {
		return "Swap container";
	}

	@Override
	public EUISwapContainer clone() {
		EUISwapContainer cloned = (EUISwapContainer) super.clone();
		cloned.designer = new UIContainerDesignerProp(cloned);
		return cloned;
	}

	/**
	 * No child props are offered here; components allowed inside come from
	 * getPossibleCompChildren.
	 */
	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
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
	public String getStylesName(EditorStyles editorStyles) {
		return "Swap container styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Swap container";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	private static final Class<?>[] possibleChildren = new Class<?>[] {};
	/**
	 * ESwapLayout is the only layout manager this container accepts.
	 */
	private static final Class<?>[] acceptedLayoutMgrs = new Class<?>[] { ESwapLayout.class };

	private static final String[] supportedStyles = new String[] { "*extends", "*font", "*bg", "*text", "*border", "*margin", "*padding", "*box", "*opacity", "*image" };

	private static final Class<?>[] extendsClasses = new Class<?>[] { EUISwapContainer.class };

	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus,
			AnnotationType.OnUISelection
	};

	@Override
	public IStatus isLinkCapable(LinkData ld) {
		return isUIComponentLinkCapable(ld);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData ld) {
		return getUIComponentLinkOperations(ld);
	}

	/**
	 * Returns false only when the base verification fails; layout, view and height problems are
	 * added to verification, and the method still returns true.
	 */
	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		designer.verifyComponentLayout(verification);
		{
			IntProp viewProp = getProp("view", IntProp.class);
			if (viewProp != null) {
				// Masking keeps the low 8 bits, so the view is 0 to 255. For example 258 becomes
				// 2, and with 2 components 2 >= 2 reports an error.
				int view = viewProp.getInt() & 0xFF;
				IGProp[] children = getComponents();
				int viewCnt = children.length;
				if (view < 0 || view >= viewCnt) {
					verification.add(new PropVerificationError(
							"view",
							PropVerificationError.Severity.ERROR,
							"Open view",
							viewProp, "The open view index is out of bounds (range 0 to " + viewCnt + "): " + view, new String[] { "DeleteProperty" }));
				}
			}

		}

		{
			// The height warning is attached to the container itself under Atom.HEIGHT, because it
			// is not tied to one existing prop.
			if (!hasImplicitHeight()) {
				verification.add(new PropVerificationError(
						this,
						Atom.HEIGHT,
						PropVerificationError.Severity.WARNING,
						"Height",
						"Height is undefined or zero"));

			}
		}
		return true;
	}

	/**
	 * The list comes from EUISwapContainer0 and is shared with its editor properties.
	 */
	@Override
	public Object[] getTransferProps() {
		return EUISwapContainer0.transferProps;
	}
}
