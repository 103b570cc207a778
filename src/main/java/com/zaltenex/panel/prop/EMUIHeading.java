/*
 * Describes a heading element for the designer editor. It extends MUIHeading with a heading layout
 * manager, editor styles and an image preview as child props, and it tells the editor which
 * children, layout managers, styles and extends targets it accepts. The props are either created
 * by addPredefinedPropsImpl or looked up again by getPredefinedProps, and both paths fill the same
 * layoutMgr and imagePreview fields. The transfer prop list comes from EMUIHeading0, and link
 * checks go to the generic UI component helpers.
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
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.MUIHeading;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMUIHeading extends MUIHeading implements IEUIContainer {

	/**
	 * Each heading gets a designer bound to itself when it is built, and clone replaces it so that
	 * a copy never shares the original's designer.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;
	/**
	 * This field stays null until addPredefinedPropsImpl or getPredefinedProps runs.
	 */
	private EHeadingLayout layoutMgr;
	
	/**
	 * The array is empty because a heading takes no plain children, only the component types
	 * listed in possibleCompChildren.
	 */
	private final static Class<?>[] possibleChildren = new Class<?>[0];
	private final static Class<?>[] possibleCompChildren = new Class<?>[]{EUIButton.class,EMUITabBar.class};
	/**
	 * The only accepted layout manager type is EHeadingLayout, which is the type
	 * addPredefinedPropsImpl adds.
	 */
	private final static Class<?>[] acceptedLayoutMgrs = new Class<?>[]{EHeadingLayout.class};
	/**
	 * getSelectPropViewerFilter also reads this array, so the extends dialog offers the same
	 * classes that getExtendsPossibleClasses reports.
	 */
	private final static Class<?>[] extendsPossibleClasses = new Class<?>[]{EMUIHeading.class};
	private final static AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[]{AnnotationType.OnUICreate,AnnotationType.OnUIDestroy};	
	private static final String[] supportedStyles = new String[]{"*extends","*font","*bg","*text","*border","*margin","*padding","*box","*opacity","*transform","*image"};
	
	public EMUIHeading() {
	}

	public EMUIHeading(Atom atom) {
		super(atom);
	}
	
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}
	
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	public void addPredefinedPropsImpl() throws PropException {
		// Each field keeps the value that maybeAddProp returns rather than the object passed in,
		// so the getters return the prop that the heading actually holds.
		layoutMgr = maybeAddProp(new EHeadingLayout(Atom.LAYOUT_MANAGER));
		styles = (Styles)maybeAddProp((IGProp)createStyles());
		imagePreview = (ImagePreview) maybeAddProp((IGProp)new ImagePreview(Atom.UI_PREVIEW));
	}
	
	@Override
	public void getPredefinedProps() {
		// The superclass runs first, then the fields are looked up by the same atoms that
		// addPredefinedPropsImpl uses.
		super.getPredefinedProps();
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, EHeadingLayout.class);
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	public EHeadingLayout getLayoutMgr() {
		return layoutMgr;
	}
	
	public ImagePreview getImagePreview() {
		return imagePreview;
	}
	
	public EUIComps getCompsCnr() {
		return (EUIComps)super.getCompsCnr();
	}
	
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}
	
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageMUIHeading;
	}
	
	public String getCNDescriptionType() {
		return "Heading";
	}

	public EMUIHeading clone() {
		EMUIHeading mUIHeading = (EMUIHeading)super.clone();
		// The copy gets a fresh designer bound to itself, not to the heading it was cloned from.
		mUIHeading.designer = new UIContainerDesignerProp(mUIHeading);
		return mUIHeading;
	}

	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}
	
	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}
	
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}
	
	public String getStylesName(EditorStyles editorStyles) {
		return "Heading styles"; 
	}
	
	public Object[] getTransferProps() {
		return EMUIHeading0.transferProps;
	}
	
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}
	
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}
	
	public String getSelectPropDialogTitle() {
		return "Select Extends Heading";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		// A new filter is built on every call from extendsPossibleClasses.
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}
	
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}
	
	public IStatus isLinkCapable(LinkData linkData) {
		// Both link methods hand the whole decision to the generic UI component helpers.
		return isUIComponentLinkCapable(linkData);
	}
	
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}
	
}
