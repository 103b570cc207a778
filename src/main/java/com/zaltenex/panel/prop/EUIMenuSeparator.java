/*
 * Editor-side model of a menu separator, extending UIMenuSeparator with a designer, an image
 * preview and the allowed parents and extends targets. It offers no style groups, no method
 * annotations and no link operations. addPredefinedProps adds only the preview prop. verify warns
 * about the swipe-only properties "lead", "bg" and "cx" when the separator's container is not a
 * context menu. Each instance owns its designer, and clone rebuilds it for the copy.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIMenuSeparator;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMenuSeparator extends UIMenuSeparator
	implements IEUIComp {
	
	/**
	 * Empty, so the styles editor offers no style groups for separators.
	 */
	private static final String[] supportedStyles = new String[0];

	private UICompDesignerProp designer = new UICompDesignerProp(this);

	private ImagePreview imagePreview;

	private static final Class<?>[] possibleChildren = new Class[0];
	/**
	 * Separators can go in menus and context menus but not in a menu bar.
	 */
	private static final Class<?>[] possibleContainerParents = new Class[] {EUIMenu.class, EUIContextMenu.class};
	
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
		EUIMenuSeparator.class
	};
	
	/**
	 * Empty, so no event-handler methods can be attached to a separator.
	 */
	private static final AnnotationType[] annotationTypes = new AnnotationType[] { };

	public EUIMenuSeparator() {}

	public EUIMenuSeparator(Atom atom) {
		super(atom);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}
	
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();

		// Unlike the menu item, no styles prop is added here, only the preview.
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}
	
	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();

		// Looks up the existing preview prop rather than creating a new one.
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
		return ApplicationUI.getInstance().imageUIMenuSeparator;
	}
	
	@Override
	public String getCNDescriptionType() {
		return "Menu separator";
	}

	@Override
	public EUIMenuSeparator clone() {
		EUIMenuSeparator c = (EUIMenuSeparator) super.clone();
		// Gives the copy its own designer rather than the one bound to this separator.
		c.designer = new UICompDesignerProp(c);
		return c;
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
		return "Menu separator styles";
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
		return "Select Extends Menu separator";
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
		// Link requests are always refused, whatever the link data.
		return STATUS_LINK_NOT_SUPPORTED;
	}
	
	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		// Matches the refusal above: there is never an operation to offer.
		return Collections.emptyList();
	}

	@Override
	public boolean verify(PropVerification verification) {
		// If the inherited checks fail, return false before the separator checks run.
		if (!super.verify(verification))
			return false;

		// Like the menu item, this skips the checks below when there is no UIComps ancestor.
		UIComps parent = getParent(UIComps.class);
		// Example: a separator whose UIComps sits in an EUIMenu and has "cx" set gets the Width
		// warning. Under an EUIContextMenu all three properties are allowed.
		if (parent != null && !(parent.getParent() instanceof EUIContextMenu)) {
			// only valid in swipe menu
			GProp gp = getProp("lead");
			if (gp != null)
				verification.add(new PropVerificationError("lead", PropVerificationError.Severity.WARNING, "Leading swipe", gp, "Option 'Leading swipe' is not allowed for menu items in menus", new String[] { "DeleteProperty" }));

			// only valid in swipe menu
			gp = getProp("bg");
			if (gp != null)
				verification.add(new PropVerificationError("bg", PropVerificationError.Severity.WARNING, "Background", gp, "Background color should not be specified for separators in menus", new String[] { "DeleteProperty" }));

			// only valid in swipe menu
			gp = getProp("cx");
			if (gp != null)
				verification.add(new PropVerificationError("cx", PropVerificationError.Severity.WARNING, "Width", gp, "Width should not be specified for separators in menus", new String[] { "DeleteProperty" }));
		}

		// The warnings above never turn the result false.
		return true;
	}

	@Override
	public Object[] getTransferProps() {
		// The transfer list holds only "$", without the context-menu-only entries.
		return EUIMenuSeparator0.defaultProps;
	}
}
