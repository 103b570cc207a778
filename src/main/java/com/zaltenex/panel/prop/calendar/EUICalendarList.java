/*
 * Calendar list container for the panel editor: it holds calendar events in its components
 * container, uses ECalendarLayout as its only layout manager, and offers the extends, bg and
 * opacity styles. A static initializer registers an "Add calendar event" context menu entry at
 * startup for the list, its components container and its events. The shared action resolves
 * whichever of these is selected up to the list, adds a uniquely named event through the given
 * operation and opens it. The layout manager field is filled either when predefined props are
 * added or when they are read back.
 */
package com.zaltenex.panel.prop.calendar;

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
import com.galvedor.prop.ui.calendar.UICalendarList;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUICalendarList extends UICalendarList implements IEUIContainer {

	/**
	 * Returned as is by getSupportedStyles; these three are the only style names the list offers.
	 */
	private static final String[] supportedStyleNames = new String[] { "*extends", "*bg", "*opacity" };

	/**
	 * One stateless instance serves every list, so each call works out its target from the
	 * designer passed in.
	 */
	private static final ContextMenuActionAdapter addEventMenuAction = new ContextMenuActionAdapter() {
		@Override
		public boolean isEnabled(DesignerProp designer) {
			// resolve the calendar list from the components container or from an event
			PropCnr cnr = designer.getPropCnr();
			// A selected components container climbs one level to its owner, and a selected event
			// climbs to its UI parent; anything else must already be the list.
			if( cnr instanceof UIComps )
				cnr = cnr.getParent();
			if( cnr instanceof ECalendarEvent )
				cnr = ((ECalendarEvent)cnr).getUIParent();

			// Example: an event inside a calendar list resolves to that list and enables the item,
			// while a components container owned by some other component leaves the item disabled.
			return( cnr instanceof EUICalendarList );
		}

		@Override
		public void run(DesignerProp designer, IPropUndoRedo op) {
			// Unlike isEnabled, the container is taken through Activator.fileToData(designer); the
			// same two-step climb follows, so both methods agree on the target.
			PropCnr cnr = Activator.fileToData(designer).getPropCnr();
			if( cnr instanceof UIComps )
				cnr = cnr.getParent();
			if( cnr instanceof ECalendarEvent )
				cnr = ((ECalendarEvent)cnr).getUIParent();

			if( cnr instanceof EUICalendarList ) {
				EUICalendarList list = (EUICalendarList) cnr;
				UIComps comps = list.getCompsCnr();

				// add calendar event item
				Atom name = comps.createUniqueAtom("");
				ECalendarEvent item = new ECalendarEvent(name);
				// The add goes through PropHelper.doAdd with op, and the item is focused and
				// opened only afterwards, once it sits in the container.
				PropHelper.doAdd("Add calendar event", comps, item, op, true);
				focusAndOpenProp(item, op);
			}
		}
	};

	static {
		// Registration is deferred through Startup.callOnStart. The three classes passed match the
		// three kinds of selection the action resolves to a list.
		Startup.callOnStart(() -> {
			ApplicationUI ui = ApplicationUI.getInstance();

			DesignerProp.addCommandContributionItem(new ContextMenuItem("Add calendar event", "E", ui.getNewImageDescriptor(ui.imageUICalendarEvent), addEventMenuAction), EUICalendarList.class, EUIComps.class, ECalendarEvent.class);
		});
	}

	/**
	 * Does nothing unless the operation's target viewer is a StructuredViewer. Viewers are
	 * refreshed and the prop opened only when op is itself a PanelEditor, with the refresh first
	 * so the new item is present when doOpen runs.
	 */
	private static void focusAndOpenProp(GProp<?> gProp, IPropUndoRedo op) {
		Object ep = op.getTargetViewer();
		if( ep instanceof StructuredViewer ) {
			StructuredViewer viewer = (StructuredViewer)ep;
			viewer.getControl().setFocus();
			if( op instanceof PanelEditor ) {
				PanelEditor editor = (PanelEditor)op;
				editor.refreshViewers();
				editor.doOpen(gProp, -1, null);
			}
		}
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException {
		// layoutMgr is set here when predefined props are created, and in getPredefinedProps when
		// they are read back; until one of these runs, getLayoutMgr returns null.
		layoutMgr = maybeAddProp( new ECalendarLayout( Atom.LAYOUT_MANAGER ) );
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Superclass lookups run first; the manager is then fetched by the LAYOUT_MANAGER name
		// with type ECalendarLayout.
		layoutMgr = getProp(Atom.LAYOUT_MANAGER, ECalendarLayout.class);
	}

	private ECalendarLayout layoutMgr;

	@Override
	public ECalendarLayout getLayoutMgr() {
		return layoutMgr;
	}

	@Override
	public EUIComps createCompsCnr() {
		return new EUIComps( Atom.COMPONENTS );
	}

	@Override
	public Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);

	public EUICalendarList() {
	}

	public EUICalendarList(Atom name) {
		super(name);
	}

	@Override
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public ImagePreview getImagePreview() {
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUICalendarList;
	}

	@Override
	public String getCNDescriptionType() {
		return "Calendar list";
	}

	@Override
	public EUICalendarList clone() {
		EUICalendarList myClone = (EUICalendarList) super.clone();

		// the clone gets its own designer
		myClone.designer = new UIContainerDesignerProp(myClone);

		return myClone;
	}

	/**
	 * Empty, so the list takes no direct children; events go into the components container through
	 * possibleCompChildren instead.
	 */
	private static final Class<?>[] possibleChildren = new Class<?>[] {
	};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	private static final Class<?>[] possibleCompChildren = new Class<?>[] {
		ECalendarEvent.class,
	};

	@Override
	public Class<?>[] getPossibleCompChildren() {
		return possibleCompChildren;
	}

	private static final Class<?>[] acceptedLayoutMgrs = new Class<?>[] {
		ECalendarLayout.class,
	};

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Calendar list styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyleNames;
	}

	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {
		EUICalendarList.class
	};

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Calendar list";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	/**
	 * Four UI event annotation types, matching the four $OnUI entries in
	 * EUICalendarList0.transferPropNames.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUISelection,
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

    /**
     * Shares the array that EUICalendarList0 also uses to build its component editor properties,
     * so transfer and editing cover the same names.
     */
    @Override
    public Object[] getTransferProps() {
        return EUICalendarList0.transferPropNames;
    }

}
