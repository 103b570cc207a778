/*
 * Editor-side calendar component: it adds editor styles and an image preview as predefined props,
 * supplies a designer and icon, allows no children, limits its base class to other calendars, and
 * lists the handler annotations and links it supports. During verification it warns when the start
 * date falls after the end date. Transfer properties come from the companion's editorPropNames
 * array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.DateTimeProp;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UICalendar;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUICalendar extends UICalendar implements IVSFieldLinkEnabler, IEUIComp {

	/**
	 * One list serves every calendar; getSupportedStyles checks neither the styles argument nor
	 * the mobile flag.
	 */
	private static final String[] supportedStyles = new String[] {
			"*extends",
			"*font",
			"*bg",
			"*text",
			"-lineHeight",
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
	
	public EUICalendar() {
	}
	
	public EUICalendar(Atom id) {
		super(id);
	}

	//-------------------------------------------------------------------------------------------------------------------

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		// Superclass props first, then the editor styles into the inherited styles field and the
		// preview into imagePreview, each via maybeAddProp.
		super.addPredefinedProps();
		this.styles = maybeAddProp(createStyles());
		this.imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		// Re-reads only imagePreview from the stored props, by atom and type.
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
	public Image getCNImage(boolean mobile) {
		// The same icon is returned whatever the mobile flag.
		return ApplicationUI.getInstance().imageUICalendar;
	}

	@Override
	public String getCNDescriptionType() {
		return "Calendar";
	}

	@Override
	public EUICalendar clone() {
		EUICalendar clone = (EUICalendar) super.clone();
		clone.designer = new UICompDesignerProp(clone);
		return clone;
	}
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Class<?>[] getPossibleChildren() {
		// a calendar should not have children
		return possibleChildren;
	}

	// no children for calendar
	private static final Class<?>[] possibleChildren = new Class[] { };
	
	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public String getStylesName(EditorStyles styles) {
		return "Calendar styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyles;
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	/**
	 * Only EUICalendar is accepted as a base; the dialog filter uses the same array.
	 */
	private static final Class<?>[] extendsClasses = new Class[] {
			EUICalendar.class,
	};

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Calendar";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}


	//-------------------------------------------------------------------------------------------------------------------
	
	private static final AnnotationType[] annotationTypes = new AnnotationType[] {
			AnnotationType.OnUICreate,
			AnnotationType.OnUIDestroy,
			AnnotationType.OnUIFocus,
			AnnotationType.OnUIValueChange,
	};

	/**
	 * Four handler annotations; a calendar offers OnUIValueChange, where a button offers
	 * OnUIAction and OnUITextChange.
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
	
	/**
	 * Returns false only when the superclass check fails; a date-order problem is added as a
	 * warning and the result stays true.
	 */
	@Override
	public boolean verify(PropVerification verification) {
	if (! super.verify(verification)) return false;
		
		// warn when the start date lies after the end date
		DateTimeProp endDateProp = getProp("endDate", DateTimeProp.class);
		// Each step stops quietly on a missing prop or an unset date, so a calendar with only one
		// of the two dates set is never warned.
		if (endDateProp != null) {
			GDateTime endGDate = endDateProp.getDateTime();
			if (endGDate != null) {
				DateTimeProp startDateProp = getProp("startDate", DateTimeProp.class);
				if (startDateProp != null) {
					GDateTime startGDate = startDateProp.getDateTime();
					// Only the local date parts are compared, and isAfter is strict: a start one
					// day past the end warns, while equal dates, even with different times, pass.
					if (startGDate != null && startGDate.getLocalDate().isAfter(endGDate.getLocalDate())) {
						verification.add(new PropVerificationError("enabled", PropVerificationError.Severity.WARNING, "Start Date", startDateProp,
								"The start date is after end date - no selectable dates"));
					}
				}
			}
		}
		return true;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// properties transferable to property code editor
	
	@Override
	public Object[] getTransferProps() {
		// Returns the companion's array directly, so both classes share one list.
		return EUICalendar0.editorPropNames;
	}
}
