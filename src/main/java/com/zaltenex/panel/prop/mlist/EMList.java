/*
 * Defines the designer model of a list UI component: an MList whose groups live in a components
 * container, next to styles, a list layout manager and an image preview. At startup, a static
 * block registers an "Add List item group" context-menu entry. Its action climbs from the clicked
 * node to the owning EMList, adds a uniquely named EMLGroup through PropHelper.doAdd with the
 * undo/redo handler, then focuses the viewer and opens the group. addPredefinedPropsImpl creates
 * the predefined children, getPredefinedProps looks them up again by atom, and clone gives the
 * copy its own designer.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.mlist.MList;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMList extends MList implements IEUIContainer, IInitializeSampleData {
	/**
	 * Returned by getSupportedStyles as the same static array on every call.
	 */
	private final static String[] supportedStyles = { "*font", "*bg", "*text", "*border", "*margin", "*padding", "*opacity" };

	/**
	 * Does nothing unless the handler's target viewer is a StructuredViewer; the refresh and
	 * doOpen only happen when the handler is also a PanelEditor.
	 */
	private static void focusAndOpenEditor(GProp<?> prop, IPropUndoRedo redo) {
		Object objViewer = redo.getTargetViewer();
		if (objViewer instanceof StructuredViewer) {
			StructuredViewer viewer = (StructuredViewer) objViewer;
			viewer.getControl().setFocus();

			if (redo instanceof PanelEditor) {
				PanelEditor panelEditor = (PanelEditor) redo;
				panelEditor.refreshViewers();
				panelEditor.doOpen(prop, -1, null);
			}
		}
	}

	private final static ContextMenuActionAdapter addGroupAction = new ContextMenuActionAdapter() {

		@Override
		public boolean isEnabled(DesignerProp target) {
			PropCnr prop = target.getPropCnr();
			if (prop instanceof UIComps)
				prop = prop.getParent();
			if (prop instanceof EMLItemProp)
				prop = ((EMLItemProp) prop).getUIParent();
			if (prop instanceof EMLGroup)
				prop = ((EMLGroup) prop).getUIParent();
			return prop instanceof EMList;
		}

		@Override
		public void run(DesignerProp targetProp, IPropUndoRedo redo) {
			// Repeats the climb from isEnabled, starting from Activator.fileToData(targetProp), so
			// the two walks must stay in step for an enabled entry to act.
			PropCnr prop = Activator.fileToData(targetProp).getPropCnr();
			if (prop instanceof UIComps)
				prop = prop.getParent();
			if (prop instanceof EMLItemProp)
				prop = ((EMLItemProp) prop).getUIParent();
			if (prop instanceof EMLGroup)
				prop = ((EMLGroup) prop).getUIParent();
			if (prop instanceof EMList) {
				EMList list = (EMList) prop;
				UIComps comps = list.getCompsCnr();
				// The name comes from comps.createUniqueAtom with prefix "g", so repeated adds
				// don't reuse a name.
				EMLGroup group = new EMLGroup(comps.createUniqueAtom("g"));
				// The addition goes through the undo/redo handler with the label "Add list item
				// group".
				PropHelper.doAdd("Add list item group", comps, group, redo, true);
				focusAndOpenEditor(group, redo);
			}
		}
	};

	// Context menu item "Add List item group"
	static {
		// Registration is deferred with Startup.callOnStart and is not done when the class loads.
		Startup.callOnStart(() -> {
			ApplicationUI appUI = ApplicationUI.getInstance();
			ContextMenuItem menuItem = new ContextMenuItem("Add List item group", "g", appUI.getNewImageDescriptor(appUI.imageMUIListHeader), addGroupAction);
			menuItem.setSeparatorBefore();
			// The entry is offered on EMList, EMLGroup and EMLItemProp nodes, matching the types
			// the climb above can start from.
			DesignerProp.addCommandContributionItem(menuItem, EMList.class, EMLGroup.class, EMLItemProp.class);
		});
	}

	/**
	 * Bound to this instance; clone replaces it so the copy does not share it.
	 */
	private UIContainerDesignerProp designerProp = new UIContainerDesignerProp(this);

	private ImagePreview imagePreview;
	private EMListLayout layoutMgr;

	/**
	 * Empty because groups are added under the components container, see possibleCompChildren.
	 */
	private final static Class<?> possibleChildren[] = {};

	private final static Class<?> possibleCompChildren[] = { EMLGroup.class };

	private final static Class<?> acceptedLayoutMgrs[] = { EMListLayout.class };

	private final static Class<?> extendsPossibleClasses[] = { EMList.class };

	private final static AnnotationType methodReferenceAnnotationTypes[] = { //
			AnnotationType.OnUICreate, //
			AnnotationType.OnUIDestroy, //
			AnnotationType.OnUIFocus, //
	};

	public EMList() {
		super();
	}

	public EMList(Atom name) {
		super(name);
	}

	@Override
	public EMListLayout getLayoutMgr() {
		return layoutMgr;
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
		// Each field keeps the value that maybeAddProp returns; styles is an inherited field.
		styles = maybeAddProp(createStyles());
		layoutMgr = maybeAddProp(new EMListLayout(Atom.LAYOUT_MANAGER));
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Looks the layout manager and preview up again by atom, after super.getPredefinedProps.
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMListLayout.class);
		imagePreview = getProp(Atom.UI_PREVIEW, ImagePreview.class);
	}

	@Override
	public ImagePreview getImagePreview() {
		return imagePreview;
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designerProp;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageMUIList;
	}

	@Override
	public String getCNDescriptionType() {
		return "List";
	}

	@Override
	public EMList clone() {
		// Replaces designerProp with a designer bound to the copy.
		EMList result = (EMList) super.clone();
		result.designerProp = new UIContainerDesignerProp(result);
		return result;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}

	@Override
	public void initializeSampleData(int operation) {
		UIComps comps = getCompsCnr();
		// Seeds a single group named "group" only when the container is empty; existing groups are
		// left untouched.
		if (comps.getProps().length == 0) {
			EMLGroup grp = new EMLGroup(Atom.get("group"));
			comps.addProp2(grp);
		}
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles prop) {
		return "List styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles prop) {
		return supportedStyles;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends List";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Filters with the same class list that getExtendsPossibleClasses returns.
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return methodReferenceAnnotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData data) {
		return isUIComponentLinkCapable(data);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData data) {
		return getUIComponentLinkOperations(data);
	}

	@Override
	public Object[] getTransferProps() {
		// Shares the transfer list defined in EMList0.
		return EMList0.transferProps;
	}
}
