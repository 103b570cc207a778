/*
 * Editor-side slider that adds design-time behaviour to the runtime slider: designer state, editor
 * styles, an image preview, the allowed extends type, method-reference annotations and link
 * support. Predefined props follow the same order as the other editor components: super first,
 * then styles and preview, with getPredefinedProps re-binding only the preview. Unlike the radio
 * components it offers no creator and no sample data. Transfer props come from
 * EUISlider0.defaultProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UISlider;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUISlider extends UISlider implements
		IVSFieldLinkEnabler, IEUIComp {

	/**
	 * Style groups for the styles editor, a wider set than the radio button's, including
	 * background, box and image.
	 */
	private static final String[] supportedStyles = { "*extends", "*bg", "*outline",
			"*margin", "*box", "*opacity", "*transform", "*image" };

	private UICompDesignerProp designer = new UICompDesignerProp(this);

	private ImagePreview imagePreview;

	public EUISlider() {
		super();
	}

	public EUISlider(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Stores the styles and preview props in fields after the superclass has added its own
		// predefined props.
		styles = (Styles) maybeAddProp((IGProp) createStyles());
		imagePreview = (ImagePreview) maybeAddProp((IGProp) new ImagePreview(Atom.UI_PREVIEW));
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
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return mobile
				? ApplicationUI.getInstance().imageMUISlider
				: ApplicationUI.getInstance().imageUISlider;
	}

	@Override
	public String getCNDescriptionType() {
		return "Slider";
	}

	@Override
	public EUISlider clone() {
		// Rebinds the designer to the copy, since super.clone leaves it pointing at the original.
		EUISlider clone = (EUISlider) super.clone();
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}

	/**
	 * Empty: a slider has no child components.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {
	};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Slider styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] { EUISlider.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Slider";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	/**
	 * Offers value change instead of selection, alongside create, destroy and focus.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus, AnnotationType.OnUIValueChange };

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public Object[] getTransferProps() {
		// The same default list is returned whether or not the slider is on a mobile panel.
		return EUISlider0.defaultProps;
	}
}
