/*
 * Editor-side label component that extends UILabel with the styles, preview, designer, creation
 * and link hooks the editor queries. addPredefinedProps creates the styles and image preview
 * props, while getPredefinedProps only looks the preview up again. Both leave the preview in a
 * field that getImagePreview reads. Most getters hand back static arrays or fixed strings. The
 * properties moved on quote/unquote come from EUILabel0.transferProps, so the label's transfer
 * list lives in that companion class.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.creator.TextPromptCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UILabel;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUILabel extends UILabel implements IEUIComp, IInitializeSampleData, IAddUICompProvider<EUILabel> {
	private static final String[] supportedStyles = { "*extends", "*font", "*bg",
			EditorStyles0.GROUP_TEXT__NO_ALIGN_WHITESPACE, "*border", "*lists", "*outline", "*margin",
			"*padding", "*box", "*opacity", "*transform", "*image",
	};

	/**
	 * Bound to this instance at construction; clone replaces it so that a copy gets a designer
	 * built for the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	/**
	 * Null until addPredefinedProps or getPredefinedProps has run.
	 */
	private ImagePreview imagePreview;

	/**
	 * Empty, so a label accepts no child components.
	 */
	private static final Class<?>[] possibleChildren = new Class[] {};
	private static final Class<?>[] extendsPossibleClasses = new Class[] { EUILabel.class, };

	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUITextChange, };

	public EUILabel() {
	}

	public EUILabel(Atom editorPropName) {
		super(editorPropName);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();

		// Styles are created through createStyles, so a subclass that overrides it changes which
		// Styles object is added here.
		styles = maybeAddProp(createStyles());

		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();

		// Looks the preview up by Atom.UI_PREVIEW instead of creating it; the field holds whatever
		// getProp returns for that name and type.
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

	/*
	 * Returns the image for the IComponentEditor.
	 */
	@Override
	public Image getCNImage(boolean mobile) {
		ApplicationUI application = ApplicationUI.getInstance();
		return application.imageUILabel;
	}

	/*
	 * Returns the type description for the IComponentEditor.
	 */
	@Override
	public String getCNDescriptionType() {
		return "Label";
	}

	@Override
	public IUICompCreator<EUILabel> getCreator() {
		return new TextPromptCreator<EUILabel>("ui_label.png");
	}

	@Override
	public EUILabel clone() {
		EUILabel copy = (EUILabel) super.clone();
		// Gives the copy its own designer, constructed with the copy, instead of the one made for
		// the original.
		copy.designer = new UICompDesignerProp(copy);
		return copy;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	/*
	 * Returns the styles name for the styles dialog window.
	 */
	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Label styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		return supportedStyles;
	}

	/**
	 * Returns the possible class names for extends.
	 */
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	/**
	 * Returns the dialog title for the extends dialog window.
	 */
	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Label";
	}

	/**
	 * Returns a ViewerFilter to filter on suitable possible classes in a
	 * select/drop menu.
	 */
	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Builds a new filter on each call from the same classes that getExtendsPossibleClasses
		// returns, so the two stay in step.
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	/**
	 * Initialize the label with sample data.
	 */
	@Override
	public void initializeSampleData(int operation) {
		// Reuses an existing TEXT prop if present; otherwise it creates one and adds it before the
		// text is set.
		KStringProp ks = getProp(Atom.TEXT, KStringProp.class);
		if (ks == null)
			addProp2(ks = new KStringProp(Atom.TEXT));
		// operation is not used, and a failure while setting the text is swallowed, leaving the
		// label's text as it was.
		try {
			ks.setHTMLString("Label");
		} catch (Exception e) {
		}
	}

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

	// predefined transfer properties, for quote/unquote a component

	@Override
	public Object[] getTransferProps() {
		// The transfer list is shared with EUILabel0, which also builds its edit properties from
		// it.
		return EUILabel0.transferProps;
	}

}
