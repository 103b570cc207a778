/*
 * Editor-side map marker component that adds designer support, an icon, a description, a tooltip
 * layout and link handling to the base marker prop. Static arrays fix where a marker may be placed
 * (only inside EMapMarkers), which class an Extends selection may pick (EMapMarkerProp) and which
 * UI events can be bound. Most getters return these shared arrays or constants, and link checks
 * delegate to the inherited UI-component helpers.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.UICompDesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.map.MapMarkerProp;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMapMarkerProp extends MapMarkerProp implements IEUIComp, ITooltipPropList {
	/**
	 * Each marker has its own designer built around itself, and clone replaces it so a copy does
	 * not share the original's designer.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);
	
	/**
	 * A marker may only sit in an EMapMarkers container, which in turn lists EMapMarkerProp as its
	 * only component child.
	 */
	private static final Class<?>[] containerParents = new Class[] { EMapMarkers.class };
	/**
	 * Serves both as the Extends choices and as the input to the select dialog's filter, so the
	 * two always agree.
	 */
	private static final Class<?>[] extendsClasses = new Class[] { EMapMarkerProp.class };
	/**
	 * The event handlers the marker's editor setup lists (create, selection and destroy).
	 */
	private static final AnnotationType[] annotationTypes = new AnnotationType[] { AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUISelection };

	/*
	 * Header image, description type and name
	 * Tooltip text and label character
	 * Latitude and longitude
	 * Visible, enabled and read-only attributes
	 */
	private static final List<TooltipItem> tooltipList = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME, TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Tooltip", Atom.TEXT),
		TooltipItem.newNormal("Label character", "ch"),
		TooltipItem.newNormal("Latitude", "lat"),
		TooltipItem.newNormal("Longitude", "lng"),
		TooltipItem.SPACER_8PX,		
		TooltipItem.newNormal("Visible", Atom.VISIBLE),
		TooltipItem.newNormal("Enabled", Atom.ENABLED),
		TooltipItem.newNormal("Read-only", Atom.READONLY));

	/**
	 * Dummy constructor
	 */
	public EMapMarkerProp() {
	}

	public EMapMarkerProp(Atom name) {
		super(name);
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EMapMarkerProp clone() {
		EMapMarkerProp eProp = (EMapMarkerProp)super.clone();
		eProp.designer = new UICompDesignerProp(eProp);
		
		return eProp;
	}

	@Override
	public ImagePreview getImagePreview() {
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUIMapMarker;
	}

	@Override
	public String getCNDescriptionType() {
		return "Map marker";
	}

	@Override
	public Class<?>[] getPossibleContainerParents() {
		return containerParents;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Map marker styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		// Markers expose no styles of their own and return the shared NO_SUPPORTED_STYLES
		// constant.
		return EditorStyles0.NO_SUPPORTED_STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Map Marker";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		// A new filter is built on each call from extendsClasses.
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes() {
		return annotationTypes;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData) {
		// Link capability and link operations follow the generic UI-component rules from the
		// inherited helpers, not marker-specific logic.
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData) {
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		// Returns the shared List.of list, which is immutable, so callers cannot modify it.
		return tooltipList;
	}

	@Override
	public Object[] getTransferProps() {
		return null;
	}
}
