/*
 * Represents a list item in the editor, with one class for every MLItemType. The int stored under
 * Atom.TYPE selects the tree icon, description, sample text, event annotation types and
 * verification rules. Annotation types are worked out once per type index and kept in a static
 * cache shared by all instances. verify runs the inherited checks first and then adds warnings or
 * errors for each type. Spinner and combobox items go on to shared selection and nullability
 * checks at the end. A change to the TYPE child tells the editor that the property list must be
 * rebuilt.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.prop.IEUIComp;
import com.zaltenex.panel.prop.IEUIComponentCreationType;
import com.zaltenex.panel.prop.IInitializeSampleData;
import com.zaltenex.panel.prop.UICompDesignerProp;
import com.zaltenex.prop.IDynamicPropertyEditorList;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.style.prop.EditorStyles0;
import com.zaltenex.vs.prop.EditorVSFocusReference;
import com.galvedor.Value;
import com.galvedor.api.AnnotationType;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ValueProp;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.datetime.UIDateTimeDataType;
import com.galvedor.prop.ui.datetime.UIDateTimeType;
import com.galvedor.prop.ui.mlist.MLItemProp;
import com.galvedor.prop.ui.mlist.MLItemType;
import com.galvedor.prop.vs.VSField;
import com.galvedor.text.KString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EMLItemProp extends MLItemProp implements IEUIComp, IEUIComponentCreationType, IInitializeSampleData, IDynamicPropertyEditorList
{
	private UICompDesignerProp compDesigner = new UICompDesignerProp(this);

	/**
	 * Only EMLGroup is accepted as a container parent and as an extends target; the same array is
	 * also used by the selection dialog filter.
	 */
	private static final Class<?>[] possibleContainerParents = new Class<?>[] {EMLGroup.class};
	private static final Class<?>[] extendsPossibleClasses = new Class<?>[] {EMLGroup.class};

	/**
	 * One slot per entry of EMLItemProp0.listEditProps, indexed by the TYPE int; a null slot means
	 * that type has not been computed yet.
	 */
	private static final AnnotationType[][] annotationTypeCache = new AnnotationType[EMLItemProp0.listEditProps.length][];
	/**
	 * Shared empty result for TYPE values outside the cache range.
	 */
	private static final AnnotationType[] noAnnotationTypes = new AnnotationType[0];

	public EMLItemProp()
	{
		super();
	}

	public EMLItemProp(Atom atom)
	{
		super(atom);
	}

	public EMLItemProp(MLItemType type)
	{
		this();

		// Stores the enum's numeric code, the same int that getMethodReferenceAnnotationTypes
		// later reads to index the cache.
		setInt(Atom.TYPE, type.type);
	}

	@Override
	public String getCreationTypeName()
	{
		// The creation type name is the enum constant's name, e.g. CHECKBOX.
		return getType().name();
	}

	@Override
	public UICompDesignerProp getDesigner()
	{
		return compDesigner;
	}

	protected Styles createStyles()
	{
		return new EditorStyles(Atom.STYLES);
	}

	@Override
	public EMLItemProp clone()
	{
		EMLItemProp clone = (EMLItemProp) super.clone();
		// Gives the copy a designer bound to itself rather than the original's.
		clone.compDesigner = new UICompDesignerProp(clone);
		return clone;
	}

	@Override
	public boolean hasEditedPropertyListChanged(GEvent event)
	{
		GProp target = event.getEventTarget();
		// Only a direct child counts, and only the TYPE prop, because switching the type changes
		// which property editors apply; edits to other children or deeper props leave the list as
		// it is.
		if (target.getParent() == this)
		{
			if (Atom.TYPE.equals(target.getPropAtom()))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public ImagePreview getImagePreview()
	{
		return null;
	}

	@Override
	public Image getCNImage(boolean mobile)
	{
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		Image image = applicationUI.imageMUISimpleListItem;

		// SIMPLE and any type not listed keep the simple list item icon, and NUMERIC_SPINNER and
		// DATE_TIME share the spinner icon.
		switch (getType())
		{
			case CHECKBOX :
				image = applicationUI.imageMUICheckBox;
				break;
			case SWITCH :
				image = applicationUI.imageMUISwitch;
				break;
			case RADIO_BUTTON :
				image = applicationUI.imageMUIRadioButton;
				break;
			case BUTTON_SET :
				image = applicationUI.imageMUIButton;
				break;
			case TEXT_ENTRY :
				image = applicationUI.imageUIText;
				break;
			case NUMERIC_SPINNER :
			case DATE_TIME :
				image = applicationUI.imageUISpinner;
				break;
			case CALENDAR :
				image = applicationUI.imageUICalendar;
				break;
			case COMBOBOX :
				image = applicationUI.imageUIComboBox;
				break;
			case SLIDER :
				image = applicationUI.imageMUISlider;
				break;
			case SIMPLE :
			default :
				break;
		}

		return image;
	}

	@Override
	public String getCNDescriptionType()
	{
		String descr = "Simple list item";

		// SIMPLE and unlisted types keep "Simple list item"; the other cases map one to one to
		// their own text.
		switch (getType())
		{
			case CHECKBOX :
				descr = "Checkbox list item";
				break;
			case SWITCH :
				descr = "Switch list item";
				break;
			case RADIO_BUTTON :
				descr = "Radio button list item";
				break;
			case BUTTON_SET :
				descr = "Button set list item";
				break;
			case TEXT_ENTRY :
				descr = "Text field list item";
				break;
			case NUMERIC_SPINNER :
				descr = "Spinner list item";
				break;
			case DATE_TIME :
				descr = "DateTime list item";
				break;
			case CALENDAR :
				descr = "Calendar list item";
				break;
			case COMBOBOX :
				descr = "Combobox list item";
				break;
			case SLIDER :
				descr = "Slider list item";
				break;
			case SIMPLE :
			default :
				break;
		}

		return descr;
	}

	@Override
	public void initializeSampleData(int operation)
	{
		GProp textAttr = getProp(Atom.TEXT);
		// A TEXT prop of any other class is dropped so that it can be replaced; an existing
		// KStringProp is kept untouched, so user text is not overwritten.
		if (textAttr != null && !(textAttr instanceof KStringProp))
		{
			removeProp2(textAttr);
			textAttr = null;
		}

		if (textAttr == null)
		{
			// The sample text is "New " followed by the designer's description type.
			setPropValue(Atom.TEXT, KString.newPlainKString("New " + getDesigner().getCNDescriptionType()), KStringProp.class);
		}
	}

	@Override
	public Class<?>[] getPossibleContainerParents()
	{
		return possibleContainerParents;
	}

	@Override
	public String getStylesName(EditorStyles styles)
	{
		return "List item styles";
	}

	@Override
	public String[] getSupportedStyles(EditorStyles styles)
	{
		return EditorStyles0.NO_SUPPORTED_STYLES;
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses()
	{
		return extendsPossibleClasses;
	}

	@Override
	public String getSelectPropDialogTitle()
	{
		return "Select Extends List Item";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter()
	{
		return new SelectPropViewerFilter(extendsPossibleClasses);
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		// A missing TYPE reads as 0, and an index outside the cache range gets the empty array
		// instead of indexing out of bounds.
		int type = getInt(Atom.TYPE, 0);

		if (type < 0 || type >= EMLItemProp0.listEditProps.length)
		{
			return noAnnotationTypes;
		}

		AnnotationType[] annotations = annotationTypeCache[type];

		// On first use for a type, the property editor infos are scanned, and only atoms whose
		// names start with "$On" are turned into annotation types; fromEventAtom results of null
		// are skipped. The array built for the first instance of a type is then returned for every
		// later instance of that type.
		if (annotationTypeCache[type] == null)
		{
			List<AnnotationType> annotationTypes = new ArrayList<>();
			ArrayList<PropertyEditorInfo> infos = EMLItemProp0.listEditProps[type].getPropertyEditorInfos(this);
			for (PropertyEditorInfo propInfo : infos)
			{
				if (propInfo.atom != null && propInfo.atom.getAtomName().startsWith("$On"))
				{
					AnnotationType annotationType = AnnotationType.fromEventAtom(propInfo.atom);
					if (annotationType != null)
					{
						annotationTypes.add(annotationType);
					}
				}
			}

			annotations = annotationTypes.toArray(new AnnotationType[annotationTypes.size()]);
			annotationTypeCache[type] = annotations;
		}

		return annotations;
	}

	@Override
	public IStatus isLinkCapable(LinkData linkData)
	{
		// Link capability and operations both go to the inherited generic UI component handling.
		return isUIComponentLinkCapable(linkData);
	}

	@Override
	public Collection<ILinkOperation> getLinkOperations(LinkData linkData)
	{
		return getUIComponentLinkOperations(linkData);
	}

	@Override
	public boolean verify(PropVerification verification)
	{
		// If the inherited checks fail, false is returned and no type-specific checks run.
		if (!super.verify(verification))
			return false;

		// DATE_TIME, CHECKBOX, SWITCH, RADIO_BUTTON and unlisted types return from inside the
		// switch; NUMERIC_SPINNER and COMBOBOX break out and also get the selection and nullable
		// checks below.
		switch (getType())
		{
			case NUMERIC_SPINNER :
			{
				NumberProp maxProp = getProp("max", NumberProp.class);
				NumberProp minProp = getProp("min", NumberProp.class);
				// Missing bounds default to min 0 and max 100; e.g. only max set to 0 gives 0 >= 0
				// and a warning on the max prop, while only min set to 150 warns on the min prop.
				double max = maxProp != null ? maxProp.getDouble(100.0) : 100.0;
				double min = minProp != null ? minProp.getDouble(0.0) : 0.0;
				if (min >= max)
				{
					// When both bounds exist, the warning is attached to the max prop.
					if (maxProp != null)
					{
						verification.add(new PropVerificationError("range", Severity.WARNING, "Maximum value", maxProp,
							"Maximum value must be larger than minimum value" + " (" + minProp + ")", new String[] {"DeleteProperty"}));
					} else if (minProp != null)
					{
						verification.add(new PropVerificationError("range", Severity.WARNING, "Minimum value", minProp,
							"Minumum value must be smaller than maximum value" + " (" + maxProp + ")", new String[] {"DeleteProperty"}));
					}
					// No recovery suggestion when both are undefined..
				}
				NumberProp stepProp = getProp("step", NumberProp.class);
				double step = stepProp != null ? stepProp.getDouble(1.0) : 1.0;
				// The step defaults to 1 and is compared with max minus min; defaults 0..100 pass,
				// while min 5 and max 5 give a span of 0, so a step of 1 warns. When min >= max,
				// any positive step warns as well.
				if (step > (max - min))
				{
					if (stepProp != null)
					{
						verification.add(new PropVerificationError("step", Severity.WARNING, "Step", stepProp, "Step larger than value span",
							new String[] {"DeleteProperty"}));
					} else
					{
						// With no step prop to point at, the warning is attached to the item
						// itself with no recovery action.
						verification.add(new PropVerificationError(this, "step", Severity.WARNING, "Step", "Step larger than value span", new String[0]));
					}
				}
				break;
			}
			case DATE_TIME :
			{
				int dtType = getInt("dtType", 0);
				// dtType packs several fields: bit 0 is a flag used in the conversion check, bits
				// 1–2 index UIDateTimeType, and bits 3 and up index UIDateTimeDataType; e.g. 13
				// (binary 1101) gives flag 1, (13>>>1)&3 = 2 and 13>>>3 = 1.
				UIDateTimeType type = UIDateTimeType.values()[(dtType >>> 1) & 3];
				UIDateTimeDataType type2 = UIDateTimeDataType.values()[dtType >>> 3];
				BoolProp useCalProp = getProp("useCal", BoolProp.class);
				// Checks on the calendar picker apply only when useCal is true; year limits are
				// then flagged because they only affect the spinner selector.
				if (useCalProp != null && useCalProp.getBool())
				{
					if (type != UIDateTimeType.Date && type != UIDateTimeType.DateTime)
					{
						verification.add(new PropVerificationError("cal", Severity.ERROR, "Use Calendar", useCalProp,
							"The calendar picker can only be used for Date and DateTime types", new String[0]));
					}
					IntProp maxYProp = getProp("maxY", IntProp.class);
					if (maxYProp != null)
					{
						verification.add(new PropVerificationError("maxY", Severity.WARNING, "Max year", maxYProp,
							"Max year is only used for spinner selector.", new String[] {}));
					}
					IntProp minYProp = getProp("minY", IntProp.class);
					if (minYProp != null)
					{
						verification.add(new PropVerificationError("minY", Severity.WARNING, "Min year", minYProp,
							"Min year is only used for spinner selector.", new String[] {}));
					}
				}
				BoolProp useMSProp = getProp("useMS", BoolProp.class);
				if (useMSProp != null && useMSProp.getBool() && (type == UIDateTimeType.ZoneId || type == UIDateTimeType.Date))
				{
					String message = "The milliseconds time unit is ignored for ZoneId or Date Date/time type";
					verification.add(new PropVerificationError("ms", Severity.WARNING, "Use Milliseconds", useMSProp, message, new String[0]));
				}
				BoolProp useZoneProp = getProp("useZone", BoolProp.class);
				// With useZone on, the type or data type must carry a zone; with it off or
				// missing, a ZoneId type warns on the useZone prop if present, else on the item.
				if (useZoneProp != null && useZoneProp.getBool())
				{
					if (type != UIDateTimeType.ZoneId && type2 != UIDateTimeDataType.ZonedDateTime)
					{
						verification.add(new PropVerificationError("zoneType", Severity.WARNING, "Use Zone", useZoneProp,
							"The zone is not part of the Date/time data type", new String[0]));
					}
				} else
				{
					if (type == UIDateTimeType.ZoneId)
					{
						verification.add(new PropVerificationError("zone", Severity.WARNING, "Use Zone", useZoneProp != null ? useZoneProp : this,
							"The zone time unit must be used for ZoneId Date/time type", new String[0]));
					}
				}
				IntProp maxYProp = getProp("maxY", IntProp.class);
				IntProp minYProp = getProp("minY", IntProp.class);
				// The year checks run only when at least one limit is set, with missing ones
				// defaulting to 2020 and 1990. For example, maxY 1980 alone gives 1980 <= 1990 and
				// a warning, while maxY 2300 alone gives a span of 310 > 200. The warning goes to
				// maxY when it is present.
				if (maxYProp != null || minYProp != null)
				{
					int maxY = maxYProp != null ? maxYProp.getInt(2020) : 2020;
					int minY = minYProp != null ? minYProp.getInt(1990) : 1990;
					if (maxY <= minY)
					{
						verification.add(new PropVerificationError("yearLim", Severity.WARNING, "Maximum/Minimum year", maxYProp != null ? maxYProp : minYProp,
							"The maximum year is lower or equal to the minimum year", new String[] {}));
					} else if ((maxY - minY) > 200)
					{
						verification.add(new PropVerificationError("yearRange", Severity.WARNING, "Maximum/Minimum year", maxYProp != null ? maxYProp : minYProp,
							"The max/min year range is more than 200. It will have performance impact running on small devices.", new String[] {}));
					}
				}
				VSField vsField = getVSField();
				if (vsField != null)
				{
					Value.Type valueType = vsField.getValueType();
					if (valueType != null)
					{
						// Severity starts at ERROR; only the precision-loss case lowers it to
						// WARNING.
						Severity severity = Severity.ERROR;
						String message = null;
						if (type2 == UIDateTimeDataType.ZoneId)
						{
							if (!(valueType == Value.Type.String || valueType == Value.Type.KString || valueType == Value.Type.ZonedDateTime))
							{
								message = "Date-time type 'ZoneId' can only be connected to a VSField with the value types 'String', 'KString' or 'ZonedDateTime'";
							}
						} else if ((type2 == UIDateTimeDataType.ZonedDateTime || type2 == UIDateTimeDataType.OffsetDateTime || type2 == UIDateTimeDataType.OffsetTime)
							&& (valueType == Value.Type.LocalDate || valueType == Value.Type.LocalTime || valueType == Value.Type.LocalDateTime))
						{
							message = "Date-time type '" + type2 + " converted to " + valueType + " will result in loss of precision";
							severity = Severity.WARNING;
						} else if (!valueType.equals(type2.getValueType()))
						{
							// With bit 0 set, any mismatch between the VSField value type and the
							// data type's value type is reported; with it clear, a mismatch is
							// reported only when canConvertTo refuses.
							if ((dtType & 1) != 0)
								message = "Date-time type " + "'" + type2 + "'" + " must be used for the Value type" + " as well as conversion is not enabled";
							else if (!valueType.canConvertTo(type2.getValueType()))
								message = "Date-time type " + "'" + type2 + "'" + " cannot be converted to Value type " + "'" + valueType + "'";
						}
						if (message != null)
						{
							// The message is attached to the dtType prop if present, otherwise to
							// the item under Atom.TYPE.
							GProp prop = getProp("dtType");
							if (prop != null)
							{
								verification.add(new PropVerificationError("conv", severity, "Date-time type", prop, message, new String[] {}));
							} else
							{
								verification.add(new PropVerificationError(this, Atom.TYPE, severity, "Date-time type", message, new String[] {}));
							}
						}
					}
				}
				VSField vsf = getVSField();
				// Date/time items read the nullable flag from "$null", not "nullable" as the
				// shared tail does.
				BoolProp nullableProp = getProp("$null", BoolProp.class);
				if (vsf != null && !vsf.isNullAllowed() && nullableProp != null && nullableProp.getBool())
				{
					verification.add(new PropVerificationError("nullable", Severity.WARNING, "", nullableProp, "The value should be required if connected to a non-nullable VS field", new String[0]));
				}
				return true;
			}
			case CHECKBOX :
			case SWITCH :
			{
				// Value checks apply only when the item is bound to a VS field. If both values
				// exist, a type mismatch is flagged on each of them. Otherwise every missing value
				// gets its own warning.
				String bindVSRef = getString(Atom.VSFIELD);
				if (bindVSRef != null)
				{
					ValueProp checkedValueProp = (ValueProp) getProp("checkedValue");
					ValueProp uncheckedValueProp = (ValueProp) getProp("uncheckedValue");
					if (checkedValueProp != null && uncheckedValueProp != null)
					{
						Value.Type checkedType = checkedValueProp.getValueType();
						Value.Type uncheckedType = uncheckedValueProp.getValueType();
						if (checkedType != null && uncheckedType != null && checkedType != uncheckedType)
						{
							String message = "Checked and unchecked values of different type" + ": " + checkedType.name() + " != " + uncheckedType.name();
							verification.add(new PropVerificationError("check.valueType", Severity.WARNING, "Value type", checkedValueProp, message, new String[0]));
							verification.add(new PropVerificationError("uncheck.valueType", Severity.WARNING, "Value type", uncheckedValueProp, message, new String[0]));
						}
					} else
					{
						if (checkedValueProp == null)
						{
							verification.add(new PropVerificationError(this, "checkedValue", Severity.WARNING, "Checked value", "Missing Checked value",
								new String[0]));
						}
						if (uncheckedValueProp == null)
						{
							verification.add(new PropVerificationError(this, "uncheckedValue", Severity.WARNING, "Unchecked value", "Missing Unchecked value",
								new String[0]));
						}
					}
				}
				return true;
			}
			case RADIO_BUTTON :
			{
				// A bound radio button needs a selected value to compare against.
				String bindVSRef = getString(Atom.VSFIELD);
				if (bindVSRef != null)
				{
					ValueProp selValueProp = (ValueProp) getProp("selValue");
					if (selValueProp == null)
					{
						verification.add(new PropVerificationError(this, "selValue", Severity.WARNING, "Selected value", "Missing Selected value",
							new String[0]));
					}
				}
				return true;
			}
			case COMBOBOX :
				break;
			default :
				return true;
		}

		BoolProp indexProp = getProp("vsfSel", BoolProp.class);
		// Index selection needs a "selColumn" BoolProp; without one it is an error on the vsfSel
		// prop.
		if (indexProp != null && indexProp.getBool())
		{
			if (getProp("selColumn", BoolProp.class) == null)
			{
				verification.add(new PropVerificationError("indexSelect", Severity.ERROR, "", indexProp,
					"Index selection cannot be used on a component without VS-connected selection list", new String[] {}));
			}
		}

		VSField vsf = getVSField();
		BoolProp nullableProp = getProp("nullable", BoolProp.class);
		if (vsf != null && !vsf.isNullAllowed() && nullableProp != null && nullableProp.getBool())
		{
			verification.add(new PropVerificationError("nullable", Severity.WARNING, "", nullableProp, "The value should be required if connected to a non-nullable VS field", new String[0]));
		}

		return true;
	}

	protected void setFocusReference(String focusReference)
	{
		// Stores the reference under "vsFocus" as an EditorVSFocusReference prop.
		setPropValue("vsFocus", focusReference, EditorVSFocusReference.class);
	}

	@Override
	public Object[] getTransferProps()
	{
		return null;
	}

}
