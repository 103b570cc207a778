/*
 * Editor-side date/time input component built on UIDateTime, with a designer helper, editor styles
 * and an image preview. The creator it supplies starts new components with a LocalDateTime field
 * type. The supported data types follow the current UIDateTimeType. verify cross-checks the
 * boolean and year props against that type, and checks the type against the linked VS field's
 * nullability and value type. It reports warnings or errors but does not fail for them. After a
 * value change, verification of the owning panel is queued again.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.vs.IVSFieldLinkEnabler;
import com.zaltenex.panel.prop.creator.NameVSFieldCreator;
import com.zaltenex.panel.wizards.IAddUICompProvider;
import com.zaltenex.panel.wizards.IUICompCreator;
import com.zaltenex.prop.editor.IDateTimeTypesProvider;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GDateTime;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.datetime.UIDateTime;
import com.galvedor.prop.ui.datetime.UIDateTimeDataType;
import com.galvedor.prop.ui.datetime.UIDateTimeType;
import com.galvedor.prop.vs.VSField;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIDateTime extends UIDateTime implements IVSFieldLinkEnabler, IEUIComp, IAddUICompProvider<EUIDateTime>, IDateTimeTypesProvider {

	private static final String[] supportedStyleNames = new String[] {
		"*extends", "*font", "*bg", EditorStyles0.GROUP_TEXT__NO_ALIGN_WRAP_LINEHEIGHT,
		"*border", "*outline", "*margin", "*padding", "*box", "*opacity", "*transform"	
	};

	/**
	 * Bound to this instance; clone builds a fresh one for the copy.
	 */
	private UICompDesignerProp designer;
	private ImagePreview imagePreview;

	public EUIDateTime() {
		designer = new UICompDesignerProp(this);
	}

	public EUIDateTime(Atom name) {
		super(name);
		designer = new UICompDesignerProp(this);
	}

	protected Styles createStyles() {
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		// Runs after the superclass props are added. The inherited styles field is set to the
		// EditorStyles instance that maybeAddProp keeps.
		styles = maybeAddProp(createStyles());
		imagePreview = maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
	}

	@Override
	public void getPredefinedProps() {
		super.getPredefinedProps();
		// Only the preview is rebound here; the styles field is not looked up again in this
		// method.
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
		return ApplicationUI.getInstance().imageUIDateTime;
	}

	@Override
	public String getCNDescriptionType() {
		return "DateTime";
	}

	@Override
	public IUICompCreator<EUIDateTime> getCreator() {
		// A new creator is built on each call, from an image file name and the value type
		// LocalDateTime.
		return new NameVSFieldCreator<EUIDateTime>("ui_datetime.png", Value.Type.LocalDateTime);
	}

	@Override
	public EUIDateTime clone() {
		EUIDateTime c = (EUIDateTime) super.clone();
		c.designer = new UICompDesignerProp(c);
		return c;
	}

	private static final Class<?>[] possibleChildren = new Class[] {};

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public String getStylesName(EditorStyles styles) {
		return "DateTime styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles) {
		return supportedStyleNames;
	}
	
	private static final Class<?>[] extendsClasses = new Class[] { EUIDateTime.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public GDateTime.Type[] getSupportedDataTypes(Atom attrName) {
		// attrName is not used; the result depends only on the component's current date/time type.
		return getUIDateTimeType().getSupportedGDateTimeTypes();
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends DateTime";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}
	
	private static final AnnotationType[] referenceAnnotationTypes =
		new AnnotationType[] {
		AnnotationType.OnUICreate,
		AnnotationType.OnUIDestroy,
		AnnotationType.OnUIFocus,
		AnnotationType.OnUIValueChange,
	};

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
		
		VSField vsField = getVSField();
		BoolProp nullable = getProp(Atom.NULL, BoolProp.class);
		// Flags a component marked nullable that is linked to a VS field which does not allow
		// null.
		if (vsField != null && !vsField.isNullAllowed() &&
			nullable != null && nullable.getBool()) {
			v.add(new PropVerificationError("nullable", Severity.WARNING, "", nullable, "The value should be required if connected to a non-nullable VS field", new String[0]));
		}
		
		BoolProp dropDownProp = getProp("DD", BoolProp.class);
		UIDateTimeType dateTimeType = getUIDateTimeType();
		// The drop-down flag is only meaningful for the Date and DateTime types; for any other
		// type it is a warning.
		if (dropDownProp != null && dropDownProp.getBool() && (dateTimeType != UIDateTimeType.Date && dateTimeType != UIDateTimeType.DateTime)) {
			v.add(new PropVerificationError("calDD", Severity.WARNING, "Drop-down", dropDownProp, "The calendar drop-down can only be used for Date and DateTime types", new String[0]));
		}
		
		BoolProp picker = getProp("useCal", BoolProp.class);
		// For the picker, a wrong type is an error, and any maxY or minY prop that exists is
		// warned about, whatever its value.
		if (picker != null && picker.getBool()) {
			if (dateTimeType != UIDateTimeType.Date && dateTimeType != UIDateTimeType.DateTime) {
				v.add(new PropVerificationError("cal", Severity.ERROR, "Use Calendar", picker, "The calendar picker can only be used for Date and DateTime types", new String[0]));
			}
			// These are separate from the year-range check further down, so a year prop can get
			// both kinds of warning.
			IntProp maxyear = getProp("maxY", IntProp.class);
			if (maxyear != null) {
				v.add(new PropVerificationError("maxY", Severity.WARNING, "Max year", maxyear, "Max year is only used for spinner selector.", new String[0]));
			}
			IntProp minyear = getProp("minY", IntProp.class);
			if (minyear != null) {
				v.add(new PropVerificationError("minY", Severity.WARNING, "Min year", minyear, "Min year is only used for spinner selector.", new String[0]));
			}
		}

		BoolProp selectCalendar = getProp("selCal", BoolProp.class);
		if (selectCalendar != null && selectCalendar.getBool() && (dateTimeType != UIDateTimeType.Date && dateTimeType != UIDateTimeType.DateTime)) {
			v.add(new PropVerificationError("sel", Severity.ERROR, "Select Calendar", selectCalendar, "The select calendar icon can only be used for Date and DateTime types", new String[0]));
		}
		
		BoolProp useMilliseconds = getProp("useMS", BoolProp.class);
		// Milliseconds are flagged for the ZoneId and Date types only; for the other types the
		// flag is accepted.
		if (useMilliseconds != null && useMilliseconds.getBool() && (dateTimeType == UIDateTimeType.ZoneId || dateTimeType == UIDateTimeType.Date)) {
			v.add(new PropVerificationError("ms", Severity.WARNING, "Use Milliseconds", useMilliseconds, "The milliseconds time unit is ignored for ZoneId or Date Date/time type", new String[0]));
		}
		
		BoolProp useZone = getProp("useZone", BoolProp.class);
		if (useZone != null && useZone.getBool()) {
			// With the zone on, the warning is raised only when neither the display type is ZoneId
			// nor the data type is ZonedDateTime.
			if (dateTimeType != UIDateTimeType.ZoneId && getDataType() != UIDateTimeDataType.ZonedDateTime) {
				v.add(new PropVerificationError("zoneType", Severity.WARNING, "Use Zone", useZone, "The zone is not part of the Date/time data type", new String[0]));
			}
		}
		else if (dateTimeType == UIDateTimeType.ZoneId) {
			// Reached when useZone is missing or false. If the prop does not exist, the warning is
			// attached to the component itself.
			v.add(new PropVerificationError("zone", Severity.WARNING, "Use Zone", useZone != null ? useZone : this, "The zone time unit must be used for ZoneId Date/time type", new String[0]));
		}
		
		//check that maxyear and minyear props are relevant and consistent
		IntProp maxyear = getProp("maxY", IntProp.class);
		IntProp minyear = getProp("minY", IntProp.class);
		if (maxyear != null || minyear != null) {
			// A missing prop falls back to 2020 or 1990. For example, minY=2030 with no maxY gives
			// 2020 <= 2030, so yearLim is reported on minY. maxY=2300 with no minY gives a range
			// of 2300 - 1990 = 310, so yearRange is reported on maxY.
			int maxy = maxyear != null ? maxyear.getInt(2020) : 2020;
			int miny = minyear != null ? minyear.getInt(1990) : 1990;
			if (maxy <= miny) {
				v.add(new PropVerificationError("yearLim", Severity.WARNING, "Maximum/Minimum year", maxyear != null ? maxyear : minyear, "The maximum year is lower or equal to the minimum year", new String[0]));
			}
			else if (maxy - miny > 200) {
				v.add(new PropVerificationError("yearRange", Severity.WARNING, "Maximum/Minimum year", maxyear != null ? maxyear : minyear, "The max/min year range is more than 200. It will have performance impact running on small devices.", new String[0]));
			}
		}
		
		
		if (vsField != null) {
			UIDateTimeDataType dataType = getDataType();
			Value.Type valueType = vsField.getValueType();
			if (valueType != null) {
				// Defaults to an error; only the precision-loss case below lowers it to a warning.
				Severity conversionSeverity = Severity.ERROR;
				String conversionError = null;
				// For ZoneId, only String, KString or ZonedDateTime fields are accepted.
				if (dataType == UIDateTimeDataType.ZoneId) {
					if (valueType != Value.Type.String && valueType != Value.Type.KString &&
						valueType != Value.Type.ZonedDateTime) {
						conversionError = "Date-time type 'ZoneId' can only be connected to a VSField with the value types 'String', 'KString' or 'ZonedDateTime'";
					}
				}
				else if (
					(dataType == UIDateTimeDataType.ZonedDateTime || 
					dataType == UIDateTimeDataType.OffsetDateTime ||
					dataType == UIDateTimeDataType.OffsetTime
					) &&
					(
					valueType == Value.Type.LocalDate ||
					valueType == Value.Type.LocalTime ||
					valueType == Value.Type.LocalDateTime
					)
					) {
					// Zone or offset types stored in a Local* field lose their zone or offset, so
					// this is only a warning. For example, ZonedDateTime linked to LocalDate lands
					// here.
					conversionError = "Date-time type '" + dataType + " converted to " + valueType + " will result in loss of precision";
					conversionSeverity = Severity.WARNING;
				}
				else if (!valueType.equals(dataType.getValueType())) {
					// With enforcement on, any mismatch is an error even if canConvertTo would
					// allow it. Otherwise a mismatch is only an error when the field's value type
					// cannot convert to the data type's value type.
					if (isDataTypeEnforced()) {
						conversionError = "Date-time type '" + dataType + "' must be used for the Value type as well as conversion is not enabled";
					}
					else if (!valueType.canConvertTo(dataType.getValueType())) {
						conversionError = "Date-time type '" + dataType + "' cannot be converted to Value type '" + valueType + "'";
					}
				}
				if (conversionError != null) {
					// The message is attached to the type prop if it exists. Otherwise it is
					// reported against this component under Atom.TYPE.
					GProp typeProp = getProp(Atom.TYPE);
					if (typeProp != null) {
						v.add(new PropVerificationError("conv", conversionSeverity, "Date-time type", typeProp, conversionError, new String[0]));
						
					}
					else {
						v.add(new PropVerificationError(this, Atom.TYPE, conversionSeverity, "Date-time type", conversionError, new String[0]));
					}
				}
			}
		}		
		// Reached whenever the superclass check passed; the warnings and errors added above do not
		// change the result.
		return true;
	}

	@Override
	public void onValueChanged(VSField vsField, Value oldValue, GProp<?> gprop, IPostEventProcessing pep) {
		super.onValueChanged(vsField, oldValue, gprop, pep);
		// After the superclass handling, re-verification of the panel from getUIPanel is queued,
		// so the checks above run again.
		PropHelper.queueVerify(getUIPanel());
	}

	@Override
	public Object[] getTransferProps() {
		// Always the desktop list; EUIDateTime0 chooses between the mobile and desktop lists only
		// for its editor properties.
		return EUIDateTime0.desktopProps;
	}
}
