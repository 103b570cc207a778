/*
 * Editor-side calendar event, the only child type a calendar list accepts in its components
 * container. It pairs the runtime CalendarEvent with a designer bound to this instance, and
 * supplies the icon, description and tooltip for the editor. It limits both its parent
 * (EUICalendarList) and its extends targets (ECalendarEvent). It supports no styles, no
 * method-reference annotations and no transferred properties, and it delegates link checks to the
 * shared UI component helpers.
 */
package com.zaltenex.panel.prop.calendar;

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
import com.galvedor.prop.ui.calendar.CalendarEvent;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

/**
 * Calendar event component, placed inside a calendar list.
 */
public class ECalendarEvent extends CalendarEvent implements IEUIComp, ITooltipPropList {

	/**
	 * Bound to this instance; clone() replaces it, so a copy does not keep the original's
	 * designer.
	 */
	private UICompDesignerProp designer = new UICompDesignerProp(this);

	public ECalendarEvent() {
	}

	public ECalendarEvent(Atom name) {
		super(name);
	}

	@Override
	public UICompDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * The superclass clone copies the designer field by reference, so without the replacement
	 * below the copy's designer would still wrap the original event.
	 */
	@Override
	public ECalendarEvent clone() {
		ECalendarEvent myClone = (ECalendarEvent) super.clone();

		// the clone gets its own designer
		myClone.designer = new UICompDesignerProp(myClone);

		return myClone;
	}

	@Override
	public ImagePreview getImagePreview() {
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile) {
		return ApplicationUI.getInstance().imageUICalendarEvent;
	}

	@Override
	public String getCNDescriptionType() {
		return "Calendar event";
	}

	/**
	 * Restricts placement: an event can sit only inside a calendar list.
	 */
	private static final Class<?>[] POSSIBLE_CONTAINER_PARENTS = {
		EUICalendarList.class
	};

	@Override
	public Class<?>[] getPossibleContainerParents() {
		return POSSIBLE_CONTAINER_PARENTS;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Calendar event styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return EditorStyles0.NO_SUPPORTED_STYLES;
	}

	/**
	 * One array backs both getExtendsPossibleClasses and the select dialog filter, so both offer
	 * calendar events alone.
	 */
	private static final Class<?>[] EXTENDS_POSSIBLE_CLASSES = {
		ECalendarEvent.class
	};

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return EXTENDS_POSSIBLE_CLASSES;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Calendar event";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(EXTENDS_POSSIBLE_CLASSES);
	}

	/**
	 * Empty, so an event offers no method-reference annotation types, unlike the list, which
	 * offers four.
	 */
	private static final AnnotationType[] methodReferenceAnnotationTypes = new AnnotationType[] {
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
	 * One immutable list is shared by all events, ordered as header, separator, tooltip text,
	 * spacer, then the visible, enabled and read-only flags.
	 */
	private static final List<TooltipItem> tooltipItems = List.of(
		  TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME
		, TooltipItem.SEPARATOR //---
		, TooltipItem.newNormal("Tooltip", Atom.TEXT)
		, TooltipItem.SPACER_8PX //---
		, TooltipItem.newNormal("Visible", Atom.VISIBLE)
		, TooltipItem.newNormal("Enabled", Atom.ENABLED)
		, TooltipItem.newNormal("Read-only", Atom.READONLY)
	);

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}

    /**
     * Returns null rather than a name list; the list component returns
     * EUICalendarList0.transferPropNames instead.
     */
    @Override
    public Object[] getTransferProps() {
        return null;
    }

}
