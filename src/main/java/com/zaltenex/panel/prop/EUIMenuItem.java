/*
 * Editor-side model of a menu item, extending the runtime UIMenuItem with what the designer needs:
 * a style set, an image preview prop, a designer, a creator, the allowed parent containers and the
 * extends targets. Each instance owns its own UIMenuCompDesignerProp, and clone builds a fresh one
 * for the copy. The preview prop is either created by addPredefinedProps or looked up again by
 * getPredefinedProps. verify adds warnings for swipe-only properties when the item's menu
 * container is not a context menu. The property lists for editing and transfer come from
 * EUIMenuItem0.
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
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIMenuItem;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMenuItem extends UIMenuItem
	implements IVSActionLinkEnabler, IEUIComp, IInitializeSampleData, IAddUICompProvider<EUIMenuItem>
{
	/**
	 * getSupportedStyles returns this same array for every EditorStyles argument, so editing it
	 * changes the style groups offered for all menu items.
	 */
	static final String[] supportedStyles = {
		"*extends",
		"*font",
		"*bg",
		"*text",
		"*border",
		"*margin",
		"*padding",
		"*opacity"
	};

	/**
	 * Bound to this instance when it is constructed. clone replaces it so that a copy does not
	 * share the original's designer.
	 */
	private UIMenuCompDesignerProp designer = new UIMenuCompDesignerProp(this);

	private ImagePreview imagePreview;

	/**
	 * An empty array, so no component can be placed inside a menu item.
	 */
	private static final Class<?>[] possibleChildren = new Class[0];
	/**
	 * A menu item may sit in a menu, a menu bar or a context menu. EUIMenuSeparator's list leaves
	 * out the menu bar.
	 */
	private static final Class<?>[] possibleContainerParents = new Class[]{EUIMenu.class, EUIMenuBar.class, EUIContextMenu.class};

	/**
	 * Also passed to SelectPropViewerFilter, so the extends dialog offers only other menu items.
	 */
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
		EUIMenuItem.class
	};

	/**
	 * These match the "$OnUI..." method entries in EUIMenuItem0's property lists.
	 */
	private static final AnnotationType[] annotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUIAction, AnnotationType.OnUITextChange
	};


	public EUIMenuItem() {}

	public EUIMenuItem(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Stores the added styles prop in the inherited styles field, after the superclass has
		// added its own predefined props.
		styles = maybeAddProp(createStyles());

		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();

		// Looks up the existing preview prop instead of creating one, so the field is filled on
		// both paths.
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
		// The mobile flag is ignored, so desktop and mobile show the same icon.
		return ApplicationUI.getInstance().imageUIMenuItem;
	}

	@Override
	public String getCNDescriptionType() {
		return "Menu item";
	}

	@Override
	public IUICompCreator<EUIMenuItem> getCreator() {
		return new TextPromptCreator<EUIMenuItem>("ui_menuitem.png");
	}

	@Override
	public EUIMenuItem clone() {
		// The copy gets a designer built for itself in place of the one bound to this item.
		EUIMenuItem c = (EUIMenuItem) super.clone();
		c.designer = new UIMenuCompDesignerProp(c);
		return c;
	}

	@Override
	public void initializeSampleData(int operation) {
		// The operation is ignored; every new item gets the same placeholder text.
		setText("New menu item");
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleContainerParents() {
		return possibleContainerParents;
	}

	@Override
	public String getStylesName(EditorStyles es) {
		return "Menu item styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Menu item";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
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
		// If the inherited checks fail, the method returns false at once and the menu-specific
		// warnings are never added.
		if (!super.verify(verification))
			return false;

		// Checks run only when there is a UIComps ancestor. Its parent is the menu container that
		// decides which properties are allowed.
		UIComps comps = getParent(UIComps.class);
		if (comps != null) {
			PropCnr parent = comps.getParent();
			// Example: an item under an EUIMenuBar holding both "bg" and "$icon" gets two
			// warnings, Background from this block and Image from the menu-bar check below. Under
			// an EUIContextMenu it gets none.
			if (!(parent instanceof EUIContextMenu)) {
				// only valid in swipe menu
				GProp gp = getProp("lead");
				if (gp != null)
					verification.add(new PropVerificationError("lead", PropVerificationError.Severity.WARNING, "Leading swipe", gp, "Option 'Leading swipe' is not allowed for menu items in menus", new String[] { "DeleteProperty" }));

				// only valid in swipe menu
				gp = getProp("default");
				if (gp != null)
					verification.add(new PropVerificationError("default", PropVerificationError.Severity.WARNING, "Default choice", gp, "Default choice option should not be specified for menu items in menus", new String[] { "DeleteProperty" }));

				// only valid in swipe menu
				gp = getProp("bg");
				if (gp != null)
					verification.add(new PropVerificationError("bg", PropVerificationError.Severity.WARNING, "Background", gp, "Background color should not be specified for menu items in menus", new String[] { "DeleteProperty" }));

				// only valid in swipe menu
				gp = getProp("fg");
				if (gp != null)
					verification.add(new PropVerificationError("fg", PropVerificationError.Severity.WARNING, "Text color", gp, "Text color should not be specified for menu items in menus", new String[] { "DeleteProperty" }));

				// A menu bar is also not a context menu, so this extra check adds to the four
				// above.
				if (parent instanceof EUIMenuBar) {
					// not valid as icon in menu bar
					gp = getProp("$icon");
					if (gp != null)
						verification.add(new PropVerificationError("icon", PropVerificationError.Severity.WARNING, "Image", gp, "Images are not supported for menu items in the menu bar", new String[] { "DeleteProperty" }));
				}
			}
		}

		// Warnings do not fail verification. Once the inherited checks pass, the result is always
		// true.
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// The default list is used even for items in a context menu, so the swipe-only properties
		// are not part of it.
		return EUIMenuItem0.defaultProps;
	}
}
