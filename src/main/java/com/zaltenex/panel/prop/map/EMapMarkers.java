/*
 * Editor-side container for map markers. It accepts only EMapMarkerProp component children, may
 * sit only inside EUIMap, and accepts EMapLayout as its only layout manager. The layout manager is
 * held as a child prop named Atom.LAYOUT_MANAGER and cached in layoutMgr, which both
 * addPredefinedPropsImpl and getPredefinedProps set. createMarker, createCompsCnr and createStyles
 * return the editor subclasses of markers, the component container and styles. Designer, icon,
 * tooltip and link handling follow the same pattern as EMapMarkerProp.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.map.MapMarkerProp;
import com.galvedor.prop.ui.map.MapMarkers;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMapMarkers extends MapMarkers implements IEUIContainer, ITooltipPropList {
	/**
	 * Bound to this instance; clone builds a new designer for the copy.
	 */
	private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
	
	/**
	 * Cached reference to the Atom.LAYOUT_MANAGER child. getLayoutMgr returns null until one of
	 * the two methods below has set it.
	 */
	private EMapLayout layoutMgr;
	
	/**
	 * No plain child props are allowed; markers are accepted only as component children through
	 * possibleCompChildren.
	 */
	private static final Class<?>[] possibleChildren = new Class[0];
	private static final Class<?>[] possibleCompChildren = new Class[] { EMapMarkerProp.class };
	private static final Class<?>[] possibleContainerParents = new Class[] { EUIMap.class };
	private static final Class<?>[] acceptedLayoutMgrs = new Class[] { EMapLayout.class };
	private static final Class<?>[] extendsClasses = new Class[] { EMapMarkers.class }; 
	private static final AnnotationType[] annotationTypes = new AnnotationType[] { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUISelection };
	
	/*
	 * Header image, description type and name
	 * Use content provider
	 * VS Table
	 * Label column
	 * Latitude and longitude columns
	 * Visible, enabled and read-only attributes
	 */
	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME, TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Use content provider", "useCP"),
		TooltipItem.SPACER_8PX,		
		TooltipItem.newNormal("VS table", Atom.VSTABLE),
		TooltipItem.newNormal("Label column", Atom.TEXT),
		TooltipItem.newNormal("Latitude column", "lat"),
		TooltipItem.newNormal("Longitude column", "lng"),
		TooltipItem.SPACER_8PX,		
		TooltipItem.newNormal("Visible", Atom.VISIBLE),
		TooltipItem.newNormal("Enabled", Atom.ENABLED),
		TooltipItem.newNormal("Read-only", Atom.READONLY));

	/**
	 * Dummy constructor
	 */
	public EMapMarkers() {
	}

	public EMapMarkers(Atom name) {
		super(name);
	}

	@Override
	public void addPredefinedPropsImpl() throws PropException {
		// The result of maybeAddProp is cached so that getLayoutMgr can answer without a lookup.
		this.layoutMgr = maybeAddProp(new EMapLayout(Atom.LAYOUT_MANAGER));
	}

	@Override
	public void getPredefinedProps() {
		// The superclass runs first, then the layout manager is looked up by name and type to
		// refresh the cached field.
		super.getPredefinedProps();
		this.layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMapLayout.class);
	}

	@Override
	public EMapLayout getLayoutMgr() {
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
	public UIContainerDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public ImagePreview getImagePreview() {
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIMapMarkers;
	}

	@Override
	public String getCNDescriptionType() {
		return "Map markers";
	}

	@Override
	public EMapMarkers clone() {
		EMapMarkers eProp = (EMapMarkers)super.clone();
		eProp.designer = new UIContainerDesignerProp(eProp);
		
		return eProp;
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
	public Class<?>[] getPossibleContainerParents() {
		return possibleContainerParents;
	}

	@Override
	public Class<?>[] getAcceptedLayoutMgrs() {
		return acceptedLayoutMgrs;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Map markers styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return EditorStyles0.NO_SUPPORTED_STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Map Markers";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// Built fresh on each call from extendsClasses, the same array that
		// getExtendsPossibleClasses returns.
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
	}
	
	@Override
	protected MapMarkerProp createMarker(Atom name) {
		// Overrides the marker factory so that markers created through it are EMapMarkerProp, the
		// one type listed in possibleCompChildren.
		return new EMapMarkerProp(name);
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		// Uses the generic UI-component link rules from the inherited helpers.
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		// The List.of tooltip layout is immutable and shared by every instance.
		return tooltipList;
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}
}
