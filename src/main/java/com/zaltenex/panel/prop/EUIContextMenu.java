/*
 * Editor-side context menu definition built on UIContextMenu, combining a designer helper, a
 * context-menu layout manager, an image preview and editor styles. The layout manager and preview
 * props are created in addPredefinedPropsImpl and looked up again in getPredefinedProps, so both
 * fields are null until one of those has run. Only menu, menu item, radio, checked and separator
 * components may be added, and only other context menus can be extended. verify layers layout
 * checks and separator-placement warnings on top of the superclass checks. Transfer props come
 * from the list shared with EUIContextMenu0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContextMenu;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIContextMenu extends UIContextMenu implements IEUIContainer, IPropUndoContext {
	private static final String[] supportedStyleNames = new String[] { "*extends", "*font", "*bg", "*text", "*padding" };

	/**
	 * Each instance owns its designer, built around this menu; clone replaces it so a copy never
	 * points back at the original.
	 */
	private UIContainerDesignerProp designer;

	private EContextMenuLayout layoutMgr;
	private ImagePreview imagePreview;

	public EUIContextMenu() {
		designer = new UIContainerDesignerProp(this);
	}

	public EUIContextMenu(Atom name) {
		super(name);
		designer = new UIContainerDesignerProp(this);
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
		// maybeAddProp returns the prop that ends up in the container, and that is the one kept in
		// the field.
		layoutMgr = maybeAddProp(new EContextMenuLayout(Atom.LAYOUT_MANAGER));
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Rebinds the fields by atom from the existing children, for a menu whose props were
		// already present rather than newly added.
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, EContextMenuLayout.class);
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public EContextMenuLayout getLayoutMgr() {
		return layoutMgr;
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
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		// The undo context is not stored here; the designer looks it up from the tree each time.
		return designer.getUndoContextFromTree();
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIContextMenu;
	}

	@Override
	public String getCNDescriptionType() {
		return "Context menu";
	}

	@Override
	public EUIContextMenu clone() {
		EUIContextMenu c = (EUIContextMenu) super.clone();
		// super.clone copies the designer field as is, and that designer is bound to the source
		// menu.
		c.designer = new UIContainerDesignerProp(c);
		return c;
	}

	/**
	 * No plain child classes are accepted; the allowed menu entries are listed separately in
	 * compChildren.
	 */
	private static final Class<?>[] possibleChildren = new Class[0];

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	private static final Class<?>[] compChildren = new Class[] {
			EUIMenu.class, EUIMenuItem.class, EUIRadioMenuItem.class, EUICheckedMenuItem.class, EUIMenuSeparator.class
	};

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return compChildren;
	}

	private static final Class<?>[] acceptedLayoutMgrs = new Class[] { EContextMenuLayout.class };

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Context menu styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyleNames;
	}

	private static final Class<?>[] extendsClasses = new Class[] { EUIContextMenu.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Context menu";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Restricts the selection dialog to the same classes that getExtendsPossibleClasses
		// reports.
		return new SelectPropViewerFilter(extendsClasses);
	}

	private static final AnnotationType[] referenceAnnotationTypes = new AnnotationType[0];

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return referenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData source) {
		return isUIComponentLinkCapable(source);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData source) {
		return getUIComponentLinkOperations(source);
	}
    
	@Override
	public boolean verify(PropVerification v) {
		if (!super.verify(v)) {
			return false;
		}
		// Layout problems are reported before the separator rules, and they are checked for an
		// empty menu too.
		designer.verifyComponentLayout(v);
		
		// check the separators of the menu
		UIComp[] comps = getComponents();
		int length = comps.length;
		// An empty menu only gets a warning and still passes, because there are no separators to
		// check.
		if (length == 0) {
			v.add(new PropVerificationError("empty", Severity.WARNING, "Context menu", this, "Context menu is empty", new String[0]));
			return true;
		}
		
		UIComp first = comps[0];
		UIComp last = comps[length-1]; 
		// prevSep stays true from one separator until the next non-separator resets it, so every
		// separator after the first in a run is flagged.
		boolean prevSep = false;
		// Example: [sep, item, sep, sep] gives sep.first on the first entry, nothing on the second
		// separator, and then both sep.dup and sep.last on the final one.
		for (UIComp comp: comps) {
			if (comp instanceof EUIMenuSeparator) {
				if (prevSep) {
					v.add(new PropVerificationError("sep.dup", Severity.WARNING, "Menu separator", comp, "Only one menu separator is required", new String[] {"DeleteProperty"}));
				}
				else {
					prevSep = true;
				}
				// Because this is an else-if, a separator that is both first and last (a one-entry
				// menu) is reported only as sep.first.
				if (comp == first) {
					v.add(new PropVerificationError("sep.first", Severity.WARNING, "Menu separator", comp, "Menu separator should not be first in a context menu", new String[] {"DeleteProperty"}));
				}
				else if (comp == last) {
					v.add(new PropVerificationError("sep.last", Severity.WARNING, "Menu separator", comp, "Menu separator should not be last in a context menu", new String[] {"DeleteProperty"}));
				}
			}
			else {
				prevSep = false;
			}
		}
		
		// The warnings do not make verification fail; it returns false only when the superclass
		// check does.
		return true;
	}
	
	@Override
	public Object[] getTransferProps() {
		// The same array instance that EUIContextMenu0 passes to its editor properties.
		return EUIContextMenu0.transferProps;
	}

}
