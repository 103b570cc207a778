/*
 * Extends the library title pane with what the panel editor needs: component and style containers
 * of editor types, a designer, a preview image, extends and style filters, method annotation
 * types, link handling and layout verification. The preview is created in addPredefinedPropsImpl
 * or looked up again in getPredefinedProps. Both are kept in one field that getImagePreview
 * returns. The list of properties to transfer comes from EUITitlePane0, which shares this package.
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
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UITitlePane;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUITitlePane extends UITitlePane implements IEUIContainer {

	/**
	 * Returned by getSupportedStyles for every styles argument, so all style editors of this pane
	 * offer the same entries.
	 */
	final static private String[] supportedStyles = {
			"*extends",
			"*font",
			"*bg",
			"*text",
			"*border",
			"*outline",
			"*margin",
			"*padding",
			"*box",
			"*opacity",
			"*image",
	};
	
	/**
	 * Bound to this instance; clone replaces it so that each copy has its own designer.
	 */
	private UIContainerDesignerProp designerProp = new UIContainerDesignerProp(this);
	private ImagePreview imagePreview;

	static private final Class<?>[] acceptedLayoutMgrs = {
			IELayoutMgrDND.class
	};
	/**
	 * Shared by getExtendsPossibleClasses and the viewer filter, so the extends dialog filters on
	 * exactly the classes it reports.
	 */
	static private final Class<?>[] extendsClasses = { EUITitlePane.class, EUIContainer.class };
	static private final AnnotationType[] annotationTypes = { 
			AnnotationType.OnUICreate, 
			AnnotationType.OnUIDestroy, 
			AnnotationType.OnUIFocus, 
			AnnotationType.OnUISelection, 
			AnnotationType.OnUITextChange };

	public EUITitlePane() {
	}

	public EUITitlePane(Atom name) {
		super(name);
	}

	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps(Atom.COMPONENTS);
	}
	
	@Override
	public Styles createStyles() {
		// Replace Styles with EditorStyles
		return new EditorStyles(Atom.STYLES);
	}
	
	@Override
	public void addPredefinedPropsImpl() throws PropException {
		// Keeps the prop that maybeAddProp returns, cast to ImagePreview, so getImagePreview can
		// return it later.
		imagePreview = (ImagePreview) maybeAddProp((IGProp) new ImagePreview(Atom.UI_PREVIEW));		
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Runs after the superclass has collected its props and resets the field from the prop
		// stored under Atom.UI_PREVIEW.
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
		return ApplicationUI.getInstance().imageUITitlePane;
	}

	@Override
	public String getCNDescriptionType() {
		return "Title pane";
	}

	@Override
	public EUITitlePane clone() {
		EUITitlePane t = (EUITitlePane) super.clone();
		// Rebuilt so the clone's designer refers to t and not to the original pane.
		t.designerProp = new UIContainerDesignerProp(t);
		return t;
	}

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return UICOMP_CLASS;
	}
	
	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	// IStylesFilter interface
	@Override
	public String getStylesName(EditorStyles styles) {
		return "Group styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	//  IExtendsSelection
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Group/Container";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
	}

	// Component linking methods implementation
	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public boolean verify(PropVerification verification) {
		// Layout is checked only when the inherited checks pass; after that true is returned
		// whatever verifyComponentLayout adds to verification.
		if (!super.verify(verification)) {
			return false;
		}
		designerProp.verifyComponentLayout(verification);
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		return EUITitlePane0.transferProps;
	}
}
