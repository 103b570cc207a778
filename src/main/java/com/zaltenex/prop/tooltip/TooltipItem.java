package com.zaltenex.prop.tooltip;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.IELayoutProp;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A single line item of a property tooltip.
 */
public class TooltipItem {
	
	//---------------------------------------------------------------------
	// Class data
	//---------------------------------------------------------------------
	
	public static final int F_IMAGE = 32;

	// Fonts
	public static final int F_BOLD = 128;
	public static final int F_ITALIC = 64;

	// Available types
	public static final int T_NORMAL = 0;
	public static final int T_PROP_VALUE = 1;
	public static final int T_PROP_NAME = 2;
	public static final int T_CN_TEXT = 3;
	public static final int T_CN_DESCRIPTION = 4;
	public static final int T_CN_DESCRIPTION_TYPE = 5;
	public static final int T_CN_TYPE_DESCRIPTION_TYPE = 6;

	// Typical tooltip items common for all instances of TooltipItem.
	public static final TooltipItem HEADER_DESCR_TYPE                = new TooltipItem(			   F_BOLD  +  T_CN_DESCRIPTION_TYPE, null, T_NORMAL, null, null);
	public static final TooltipItem HEADER_IMAGE_DESCR_TYPE          = new TooltipItem(F_IMAGE   +  F_BOLD  +  T_CN_DESCRIPTION_TYPE, null, T_NORMAL, null, null);
	public static final TooltipItem HEADER_IMAGE_DESCR_TYPE_NAME     = new TooltipItem(F_IMAGE   +  F_BOLD  +  T_CN_DESCRIPTION_TYPE, null, T_PROP_NAME, null, null);
	public static final TooltipItem HEADER_DESCR_TYPE_NAME           = new TooltipItem(F_IMAGE   +  F_BOLD  +  T_CN_DESCRIPTION_TYPE, null, T_PROP_NAME, null, null);
	public static final TooltipItem HEADER_DESCR_TEXT                = new TooltipItem(			   F_BOLD  +  T_CN_DESCRIPTION      , null, T_CN_TEXT, null, null);
	/**
	 * Separator: label type 0xF; the value flags are unused.
	 */
	public static final TooltipItem SEPARATOR                        = new TooltipItem(				0xF, null, 0, null, null);
	/**
	 * Spacer: label type 0xE with the pixel height held in the value flags.
	 */
	public static final TooltipItem SPACER_4PX                       = new TooltipItem(				0xE, null, 4, null, null);
	public static final TooltipItem SPACER_8PX                       = new TooltipItem(				0xE, null, 8, null, null);

	// Typical properties
	private static final String[] overflowValues = {"hidden", "auto", "scroll", "visible"};
	public static final TooltipItem ATOM_HSCROLL = newIntIndex("Horizontal overflow", Atom.HSCROLL, overflowValues, "visible");
	/**
	 * Uses Atom.VSCROLL, the vertical counterpart of ATOM_HSCROLL.
	 */
	public static final TooltipItem ATOM_VSCROLL = newIntIndex("Vertical overflow"  , Atom.VSCROLL, overflowValues, "visible");

	
	//---------------------------------------------------------------------
	// Class factory
	//---------------------------------------------------------------------

	public static TooltipItem newID(String pLabelText) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_NAME, null, null);
	}
	
	public static TooltipItem newNormal(String pLabelText, String pValuePropName) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pValuePropName, null);
	}
	
	public static TooltipItem newNormal(String pLabelText, Atom pAtom) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pAtom.getAtomName(), null);
	}
	
	public static TooltipItem newNormal(String pLabelText, Atom pAtom, ITooltipStringFormatter pTooltipPropFormatter) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pAtom.getAtomName(), pTooltipPropFormatter);
	}

	public static TooltipItem newNormal(String pLabelText, String pPropName, ITooltipStringFormatter pTooltipPropFormatter) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pPropName, pTooltipPropFormatter);
	}

	public static TooltipItem newIntItalic(String pLabelText, String pIntPropName, int pDefaultValue) {
		// Any value that is not an Integer, including an unset one, shows the default.
		return new TooltipItem(T_NORMAL, pLabelText, F_ITALIC +  T_PROP_VALUE, pIntPropName, (propCnr,gProp,pPropValue) -> {
				return Integer.toString(gProp.getPropValueObject() instanceof Integer ? (Integer)gProp.getPropValueObject() : pDefaultValue);
			});
	}

	private static final ITooltipStringFormatter boolFormatter = (propCnr,gProp,pPropValue) -> {
		// Any value that is not a Boolean shows as an empty string.
		return gProp.getPropValueObject() instanceof Boolean ? Boolean.toString((boolean)gProp.getPropValueObject()) : "";
	};
	public static TooltipItem newBool(String pLabelText, String pBoolPropName) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pBoolPropName, boolFormatter);
	}

	public static TooltipItem newBool(String pLabelText, Atom pAtom) {
		return newBool(pLabelText, pAtom.getAtomName());
	}

	public static TooltipItem newBoolTrue(String pLabelText, String pBoolPropName) {
		// Casts to BoolProp, so the named property must be one; an unset value shows true.
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pBoolPropName, (propCnr,gProp,pPropValue) -> Boolean.toString(((BoolProp)gProp).getBool(true)));
	}

	public static TooltipItem newBoolTrue(String pLabelText, Atom pAtom) {
		return newBoolTrue(pLabelText, pAtom.getAtomName());
	}

	public static TooltipItem newIntIndex(String pLabelText, String pIntPropName, List<String> pIntIndexList, String pDefaultValue) {
		return newIntIndex(pLabelText, pIntPropName, pIntIndexList.toArray(new String[pIntIndexList.size()]), pDefaultValue);
	}
	
	public static TooltipItem newIntIndex(String pLabelText, String pIntPropName, String[] pIntIndexList, final String pDefaultValue) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pIntPropName, (propCnr,gProp,pPropValue) -> {
				// An unset property or a value outside the list shows the default text.
				int lIndex = ((IntProp)gProp).getInt(-1);
				return lIndex>=0&&lIndex<pIntIndexList.length ? pIntIndexList[lIndex] : pDefaultValue;
			});
	}
	public static TooltipItem newIntIndex(String pLabelText, String pIntPropName, List<String> pIntIndexList) {
		// Uses the first entry as the default, so an empty list throws.
		return newIntIndex(pLabelText, pIntPropName, pIntIndexList, pIntIndexList.get(0));
	}

	public static TooltipItem newIntIndex(String pLabelText, String pIntPropName, String[] pIntIndexList) {
		return newIntIndex(pLabelText, pIntPropName, pIntIndexList, pIntIndexList[0]);
	}

	public static TooltipItem newIntIndex(String pLabelText, Atom pAtom, String[] pIntIndexList, String pDefaultValue) {
		return newIntIndex(pLabelText, pAtom.getAtomName(), pIntIndexList, pDefaultValue);
	}

	public static TooltipItem newIntIndex(String pLabelText, Atom pAtom, List<String> pIntIndexList) {
		return newIntIndex(pLabelText, pAtom.getAtomName(), pIntIndexList);
	}

	public static TooltipItem newIntIndex(String pLabelText, Atom pAtom, String[] pIntIndexList) {
		return newIntIndex(pLabelText, pAtom.getAtomName(), pIntIndexList);
	}

	public static TooltipItem newNormal(String pLabelText, ITooltipStringFormatter pTooltipPropFormatter) {
		// The value comes from the formatter alone, so the formatter must not be null.
		return new TooltipItem(T_NORMAL, pLabelText, T_CN_TYPE_DESCRIPTION_TYPE, null, pTooltipPropFormatter);
	}

	public static TooltipItem newNormalItalicEmpty(String pLabelText, String pValuePropName) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pValuePropName, null);
	}
	
	public static TooltipItem newNormalItalicEmpty(String pLabelText, Atom pAtom) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pAtom.getAtomName(), null);
	}
	
	public static TooltipItem newNormalItalicEmpty(String pLabelText, String pPropName, ITooltipStringFormatter pTooltipPropFormatter) {
		return new TooltipItem(T_NORMAL, pLabelText, T_PROP_VALUE, pPropName, pTooltipPropFormatter);
	}
	
	
	//---------------------------------------------------------------------
	// Instance data
	//---------------------------------------------------------------------

	/** Format flags */
	private final int labelFlags;

	/** The property label displayed in the label part of the line */
	private final String labelText;

	/** Format flags */
	private final int valueFlags;

	/** The name of the property displayed in the value part of the line */
	private final String valueText;

	/** Optional non-String property which requires special String creation */
	private final ITooltipStringFormatter formatter;


	//---------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------

	/**
	 * Constructs a new instance of this class for the specified property.
	 * 
	 * @param pLabelFlags		Flags for the label
	 * @param pLabelText		The label
	 * @param pValueFlags		Flags for the value
	 * @param pValueText		The property name or null for formatter call without gProp
	 * @param pFormatter		The property formatter
	 */
	private TooltipItem(int pLabelFlags, String pLabelText, int pValueFlags, String pValueText, ITooltipStringFormatter pFormatter) {
		labelFlags = pLabelFlags;
		labelText = pLabelText;
		valueFlags = pValueFlags;
		valueText = pValueText;
		formatter = pFormatter;
	}


	//---------------------------------------------------------------------
	// Item creation
	//---------------------------------------------------------------------

	/**
	 * Returns a boolean flag indicating whether calling
	 * {@link #createLine(Composite, PropCnr, int)} would add a line with label and value.
	 */
	public boolean wouldCreateLine(PropCnr cnr) {
		// Label types from T_CN_TEXT upwards, spacers and separators are not counted
		if ((labelFlags & 0xF) >= T_CN_TEXT)
			return false;

		// Check whether the label can be resolved
		if (resolveText(cnr, labelFlags, labelText)==null)
			return false;
		
		// Check whether a linked property exists
		if (resolveText(cnr, valueFlags, valueText)==null && (valueFlags & 0xF)==T_PROP_VALUE)
			return false;
		return true;
	}
	
	/**
	 * Create the line.
	 *
	 * @return verticalIndent	If a new line is added: the verticalIndent for the next line;<br>
	 * 							if no new line is added: verticalIndent unchanged
	 */
	public int createLine(Composite widget, PropCnr cnr, int verticalIndent) {
		ApplicationUI PUI = ApplicationUI.getInstance();

		// If this instance defines a spacer or separator: return vertical indent for the spacer or separator to be added.
		switch (labelFlags & 0xF) {
		case 0xE:
			// We return negative verticalIndent for the next line, if there are zero lines added before
			return verticalIndent < 0 ? -valueFlags-Math.abs(verticalIndent) : valueFlags+verticalIndent;
		case 0xF:
			// The separator becomes a pending negative gap; a real separator is drawn only before
			// the next visible line, so a trailing separator adds nothing.
			return -PUI.s4();
		}
		
		// Check whether the label can be resolved
		String label = resolveText(cnr, labelFlags, labelText);
		if (label==null)
			return verticalIndent;
		
		// Check whether a linked property exists
		String value = resolveText(cnr, valueFlags, valueText);
		if (value==null && (valueFlags & 0xF)==T_PROP_VALUE)
			return verticalIndent;

		// If there are no previous lines yet, an initial separator has to be added
		if (verticalIndent < 0) {
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			data.verticalIndent = -verticalIndent;
			data.heightHint = PUI.s8();
			new Label(widget, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(data);
			verticalIndent = PUI.s4();
		}

		// Remember: empty value != no value
		
		// Create the label for the item
		Image labelImage = (labelFlags & F_IMAGE)==0 ? null : DesignerProp.getCNImage((GProp<?>)cnr, 0);
		Control lineToSetFont;
		if (labelImage!=null) {
			CLabel imageLabel = new CLabel(widget, SWT.NONE);
			imageLabel.setImage(labelImage);
			imageLabel.setText(label+":");
			lineToSetFont = imageLabel;
		} else {
			Label textLabel = new Label(widget, SWT.NONE);
			textLabel.setText(label+":");
			lineToSetFont = textLabel;
		}
		// Bold applies only when italic is not also set.
		if ((labelFlags & (F_BOLD | F_ITALIC))==F_BOLD)
			lineToSetFont.setFont(ApplicationUI.getInstance().getBoldFont());
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.verticalIndent = verticalIndent;
		lineToSetFont.setLayoutData(data);

		// If there is no value, the label spans the full width
		if (value==null) {
			data.grabExcessHorizontalSpace = true;
			data.horizontalSpan = 2;
			// The returned 0 ends the first-line state, so later spacers add positive indents.
			return 0;
		} else {
			// Create the value for the item
			GridData data1 = new GridData(SWT.FILL, SWT.CENTER, true, false);	// grab
			data1.verticalIndent = verticalIndent;
			Label valueLabel = new Label(widget, SWT.NONE);
			valueLabel.setLayoutData(data1);
			// An empty value is shown as italic "empty" only when a style flag is set; otherwise
			// the label stays blank.
			if (value.isEmpty() && (valueFlags & (F_BOLD | F_ITALIC))!=0) {
				valueLabel.setFont(ApplicationUI.getInstance().getItalicFont());
				valueLabel.setText("empty");
			} else {
				valueLabel.setText(value);
				if ((valueFlags & (F_BOLD | F_ITALIC))==F_ITALIC)
					valueLabel.setFont(ApplicationUI.getInstance().getItalicFont());
				else if ((valueFlags & (F_BOLD | F_ITALIC))==F_BOLD)
					valueLabel.setFont(ApplicationUI.getInstance().getBoldFont());
			}
		}
		return 0;
	}

	/** Resolves the text to display for the given type flags, or null if there is nothing to display. */
	private String resolveText(PropCnr propCnr, int flags, String textOrPropertyName) {
		switch (flags & 0xF) {
		case T_NORMAL:
			return textOrPropertyName;
		case T_PROP_VALUE:
			if (textOrPropertyName == null)
				return formatter == null ? null : formatter.toString(propCnr, null, null);
			// A missing property gives null, which hides the whole line.
			GProp prop = propCnr.getProp(textOrPropertyName);
			if (prop==null)
				return null;
			Object propValue = prop.getPropValue();
			if (formatter!=null)
				return formatter.toString(propCnr, prop, propValue);
			// KString values show their raw text.
			if (propValue instanceof KString)
				return ((KString)propValue).getRawString();
			try {
				return prop.toElementString(propValue);
			} catch (Throwable e) {
				return propValue.toString();
			}
		case T_PROP_NAME:
			return propCnr.getPropName();
		case T_CN_TEXT:
			// Containers without a designer show the method name as placeholder text.
			return propCnr instanceof IPropDesigner
				? ((IPropDesigner)propCnr).getDesigner().getCNText(0)
				: "getCNText()";
		case T_CN_DESCRIPTION:
			return propCnr instanceof IPropDesigner
				? ((IPropDesigner)propCnr).getDesigner().getCNDescription(0)
				: "getCNDescription()";
		case T_CN_DESCRIPTION_TYPE:
			return propCnr instanceof IPropDesigner
				? ((IPropDesigner)propCnr).getDesigner().getCNDescriptionType()
				: propCnr instanceof IELayoutProp
				? ((IELayoutProp)propCnr).getCNDescriptionType()
				: "getCNDescriptionType()"; 
		case T_CN_TYPE_DESCRIPTION_TYPE:
			// Has no null check, so an item of this type must have a formatter.
			return formatter.toString(propCnr, null, null);
		default:
			return "Invalid type = "+(flags & 0xF);
		}
	}

}
