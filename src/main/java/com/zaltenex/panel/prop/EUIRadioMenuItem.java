/*
 * Editor-side radio menu item that adds design-time behaviour to the runtime item: a menu
 * designer, an image preview, a text-prompt creator, parent and extends restrictions, and link
 * support. It may only sit under a menu or a context menu. verify warns about a missing selected
 * value and, outside context menus, about swipe, default and colour props. onEventSelf feeds the
 * linked field's value through onValueChanged again when selValue or selNoMatch changes. The
 * transfer list is EUIRadioMenuItem0.defaultProps.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.TextPromptCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIRadioMenuItem;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIRadioMenuItem extends UIRadioMenuItem implements IVSFieldLinkEnabler,
		IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIRadioMenuItem> {

	/**
	 * Menu-specific designer bound to this instance and rebuilt for each clone.
	 */
	private UIMenuCompDesignerProp designer = new UIMenuCompDesignerProp(this);

	private ImagePreview imagePreview;

	public EUIRadioMenuItem() {
		super();
	}

	public EUIRadioMenuItem(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Only the preview prop is added after the superclass's predefined props.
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
	public UIMenuCompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		// The mobile flag is ignored; the same image is returned for both cases.
		return ApplicationUI.getInstance().imageUIRadioMenuItem;
	}

	@Override
	public String getCNDescriptionType() {
		return "Radio menu item";
	}

	@Override
	public IUICompCreator<EUIRadioMenuItem> getCreator() {
		return new TextPromptCreator<EUIRadioMenuItem>("ui_menuitem.png");
	}

	@Override
	public EUIRadioMenuItem clone() {
		EUIRadioMenuItem clone = (EUIRadioMenuItem) super.clone();
		// Gives the copy its own designer instead of the original's reference copied by
		// super.clone.
		clone.designer = new UIMenuCompDesignerProp(clone);
		return clone;
	}

	@Override
	public void initializeSampleData( int operation ) {
		// Sample data sets a fixed label regardless of the operation argument.
		setText("New radio menu item");
	}
	
	private static final Class<?>[] possibleChildren = new Class[] {};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}
	
	/**
	 * Container parents allowed: a menu or a context menu.
	 */
	private static final Class<?>[] possibleContainerParents = new Class[] {
		EUIMenu.class, EUIContextMenu.class
	};
	
	@Override
	public Class<?>[] getPossibleContainerParents() {
		return possibleContainerParents;
	}	
	
	@Override
	public String getStylesName(EditorStyles editorStyles) {
		return "Menu item styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles editorStyles) {
		// Shares the style list of EUIMenuItem, so both item kinds offer the same style groups.
		return EUIMenuItem.supportedStyles;
	}
	
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
		EUIRadioMenuItem.class
	};
	
	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Radio menu item";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	/**
	 * Unlike the radio button, there is no focus event: only create, destroy and selection.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUISelection
	};
	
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
	public boolean verify(PropVerification verification) {
		// A failed base verification returns false before any menu-item checks run.
		if (!super.verify(verification))
			return false;
		// With a VS field set but no selValue prop, a WARNING is added; verification still passes.
		if (getString(Atom.VSFIELD) != null) {
			// missing predefined property
			ValueProp selValueProp = (ValueProp) getProp("selValue");
			if (selValueProp == null) {
				verification.add(
						new PropVerificationError(this, "selValue", 
								PropVerificationError.Severity.WARNING, "Selected value", "Missing Selected value" ) );
			}
		}

		// Props which are not valid
		// lead, default, bg, fg - menu item parent is not a context menu
		UIComps comps = getParent(UIComps.class);
		// No warnings when there is no UIComps ancestor or when that ancestor's parent is a
		// context menu. In any other case, for example an item under an EUIMenu with bg set, one
		// "Background color should not be specified" warning is added.
		if( comps == null || comps.getParent() instanceof EUIContextMenu ) {
		} else {
			// Reused for each check; each warning is created only when its prop is present and
			// carries a DeleteProperty action.
			GProp prop;
			if( (prop = getProp("lead")) != null ) {
				verification.add( new PropVerificationError("lead", PropVerificationError.Severity.WARNING,
						"Leading swipe", prop, "Option 'Leading swipe' is not allowed for menu items in menus",
						new String[] { "DeleteProperty" }));
			}
			if( (prop = getProp("default")) != null ) {
				verification.add( new PropVerificationError("default", PropVerificationError.Severity.WARNING,
						"Default choice", prop, "Default choice option should not be specified for menu items in menus",
						new String[] { "DeleteProperty" }));
			}
			if( (prop = getProp("bg")) != null ) {
				verification.add( new PropVerificationError("bg", PropVerificationError.Severity.WARNING,
						"Background", prop, "Background color should not be specified for menu items in menus",
						new String[] { "DeleteProperty" }));
			}
			if( (prop = getProp("fg")) != null ) {
				verification.add( new PropVerificationError("fg", PropVerificationError.Severity.WARNING,
						"Text color", prop, "Text color should not be specified for menu items in menus",
						new String[] { "DeleteProperty" }));
			}
			
		}
		
		// Warnings never fail verification; only the base result can return false.
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// Always the default list, even inside a context menu; EUIRadioMenuItem0.getEditProperties
		// chooses the editor list separately.
		return EUIRadioMenuItem0.defaultProps;
	}	

	@Override
	public void onEventSelf(GEvent event) {
		super.onEventSelf(event);
		
		// selected value or no-match option changed, update the linked field
		Atom atom = event.getSource().getPropAtom();
		if (atom != null) {
			String name = atom.getAtomName();
			if (name.equals("selNoMatch") || name.equals("selValue")) {
				VSField vsField = getVSField();
				if (vsField != null) {
					// Passes the field's current raw value, with null as the third argument, so
					// the linked value is processed again under the changed selection setting.
					onValueChanged(vsField, vsField.getRawValue(), null, event);
				}
			}
		}
	}	
	
}
