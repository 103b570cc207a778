/*
 * Editor-side button component: it adds editor styles and an image preview as predefined props,
 * supplies a designer, icon, creator and sample text, allows no children, limits its base class to
 * other buttons, and lists the handler annotations and links it supports. A remote event with
 * local ID 1 selects the button in an open editor instead of going to the superclass. Transfer
 * properties come from the companion EUIButton0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSActionLinkEnabler;
import com.zaltenex.panel.prop.creator.TextPromptCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIButton;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIButton extends UIButton implements IVSActionLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIButton> {

	/**
	 * The desktop and mobile lists hold the same entries; getSupportedStyles picks one by
	 * isMobile(), so an edit to one list changes only that variant.
	 */
	private static final String[] buttonStyles = new String[] {
			"*extends",
			"*font",
			"*bg",
			EditorStyles0.GROUP_TEXT__NO_WRAP,
			"*border",
			"*outline",
			"*margin",
			"*padding",
			"*box",
			"*opacity",
			"*transform",
	};
	
	private static final String[] mobileStyles = new String[] {
			"*extends",
			"*font",
			"*bg",
			EditorStyles0.GROUP_TEXT__NO_WRAP,
			"*border",
			"*outline",
			"*margin",
			"*padding",
			"*box",
			"*opacity",
			"*transform",
	};
	

	/**
	 * Bound to this instance; clone replaces it so the copy's designer refers to the copy.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	private ImagePreview imagePreview;
	
	public EUIButton() {
	}
	
	public EUIButton(Atom id) {
		super(id);
	}

	//-------------------------------------------------------------------------------------------------------------------

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		// The superclass props go first; then the editor styles are stored in the inherited styles
		// field and the preview in imagePreview, each through maybeAddProp.
		super.addPredefinedProps();
		this.styles = maybeAddProp(createStyles());
		this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		// Only imagePreview is re-read here, by atom and type.
		super.getPredefinedProps();
		this.imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}
	
	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Image getCNImage(boolean mobileVariant) {
		// The variant flag chooses between the mobile and desktop button icons.
		return mobileVariant ? 
				ApplicationUI.getInstance().imageMUIButton :
				ApplicationUI.getInstance().imageUIButton;
	}

	@Override
	public String getCNDescriptionType() {
		return "Button";
	}

	@Override
	public IUICompCreator<EUIButton> getCreator() {
		// Each call returns a new creator configured with the button image name.
		return new TextPromptCreator<>("ui_button.png");
	}

	@Override
	public EUIButton clone() {
		EUIButton clone = (EUIButton) super.clone();
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Class<?>[] getPossibleChildren() {
		// a button should not have children
		return possibleChildren;
	}

	// no children for button
	private static final Class<?>[] possibleChildren = new Class[] { };
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Button styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		// The component's own isMobile() state, not the styles argument, chooses the list.
		return isMobile() ? mobileStyles : buttonStyles;
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	/**
	 * Only EUIButton is accepted as a base, and getSelectPropViewerFilter filters with the same
	 * array.
	 */
	private static final Class<?>[] extendsClasses = new Class[] {
			EUIButton.class,
	};

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Button";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}


	//-------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void initializeSampleData(int operation) {
		// The operation is ignored, so every sample button gets the same text.
		setText("New button");
	}
	
	@Override
	public void onRemoteEvent(RemoteEvent evt) {
		// Local ID 1 is handled here and never reaches super.onRemoteEvent; every other ID is
		// passed on unchanged.
		if (evt.getLocalID() == 1) {
			getDesigner().selectInOpenEditor();
		} else {
			super.onRemoteEvent(evt);
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	
	private static final AnnotationType[] annotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIAction,
			AnnotationType.OnUIFocus,
			AnnotationType.OnUITextChange,
	};

	/**
	 * Five handler annotations; a button offers OnUIAction and OnUITextChange, where the calendar
	 * offers OnUIValueChange.
	 */
	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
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
	// properties transferable to property code editor
	
	@Override
	public Object[] getTransferProps() {
		// Returns the companion's array directly, shared with EUIButton0.
		return EUIButton0.transferProps;
	}
}
