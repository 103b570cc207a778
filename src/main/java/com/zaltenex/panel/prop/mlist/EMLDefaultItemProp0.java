/*
 * Supplies the property-editor lists for a default list item, with one list for each item type
 * index from 0 to 10. Each typeNProps array names the editable properties for its type as Atom
 * constants or strings. During class initialization, buildEditProperties filters and rewrites each
 * array into editPropertiesByType. getEditProperties picks an entry by the default type declared
 * on the enclosing EMLGroup. EMLDefaultItemProp and EMLGroup index the same table directly by a
 * TYPE value.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public class EMLDefaultItemProp0 implements IPropCnrEditorProperties
{
	/**
	 * Type 0 list; entries keep this order in the built editor list, apart from the entries that
	 * buildEditProperties drops or swaps.
	 */
	static Object[] typeProps0 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"ao=mlitem_alignOpposite",
			"tt=mlitem_trailText",
			"tw=mlitem_trailWrap",
			"V_tt=mlitem_V_trailText",
			"action=mlitem_action",
			"arrow=mlitem_arrow",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr",
			"$action=mlist_$action",
			"vsFocus=mlist_vsFocus",
			Atom.ENABLED,
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME,
			"animation=actionAnimation", "lockUI", "waitMsg", Atom.DELAY
		};

	static Object[] typeProps1 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"ao=mlitem_alignOpposite",
			"tt=mlitem_trailText",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr", 
			"checked=mlCheck_checked", Atom.VSFIELD, "checkedValue", "uncheckedValue", "checkNoMatch",
			Atom.ENABLED, Atom.READONLY,
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME
		};
	
	static Object[] typeProps2 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"ao=mlitem_alignOpposite",
			"tt=mlitem_trailText",
			"V_tt=mlitem_V_trailText",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr",
			"shape=mlSwitch_shape", "checked=mlSwitch_sw", Atom.VSFIELD, "checkedValue=onValue", "uncheckedValue=offValue", "checkNoMatch=switchNoMatch",
			Atom.ENABLED, 
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME
		};

	static Object[] typeProps3 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"ao=mlitem_alignOpposite",
			"tt=mlitem_trailText",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr",
			"selected=mlRadioButton_ss", Atom.VSFIELD, "selValue=selValue", "selNoMatch=selNoMatch",
			Atom.ENABLED,  Atom.READONLY,
			Atom.VISIBLE,
			Atom.CSS_CLASSNAME
		};

	/**
	 * Type 4 is built from an empty array, so its editor list gets no entries from this class.
	 */
	static Object[] typeProps4 = new Object[0];
	
	static Object[] typeProps5 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr", 
			"hint=mlText_hint",
			"maxlen=mlText_maxlen",
			"multi=mlText_multi",
			"efAlign=mlText_efAlign",
			"$charUpdate=mlText_$charUpdate",
			"ccase=mlText_ccase",
			"fldType=mlText_fldType",
			"efText=mlText_efText",
			Atom.VSFIELD, Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME
		};

	static Object[] typeProps6 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr", 
			"hint=mlText_hint",
			Atom.VSFIELD, "spText=mlText_efText", "selRow=mlSpinner_selRow", "min=mlSpinner_spinMin", "max=mlSpinner_spinMax", "step=mlSpinner_spinStep",
			"nullable=mlSpinner_nullable", "vsfSel=mlSpinner_vsfSel", "selColumn=mlSpinner_vsColumn", "tableSel=mlSpinner_tableSel", "selColumnX=mlSpinner_selColumnX",
			"lstSort=mlSpinner_lstSort", "lstHTML=mlSpinner_lstHTML",
			"spin=mlSpinner_spin",
			Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME
		};

	static Object[] typeProps7 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr", 
			"dtHint=mlDateTime_hint", "format=mlDateTime_formatType", "dm=mlDateTime_dayMonth", "useCal=mlDateTime_useCalendar",
			"useMS=mlDateTime_useMilliseconds", "useZone=mlDateTime_useZone", "maxY=mlDateTime_maxYear", "minY=mlDateTime_minYear", "$charUpdate=mlDateTime_$charUpdate",
			Atom.VSFIELD, "dtType=mlDateTime_dateTimeType", "$value=mlDateTime_dateTimeValue", "$null=mlDateTime_nullable",
			Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME
		};

	/**
	 * Type 8 is likewise built from an empty array.
	 */
	static Object[] typeProps8 = new Object[0];
	
	static Object[] typeProps9 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"V_$text=mlitem_V_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"$descr=mlitem_descr",
			"V_$descr=mlitem_V_descr", 
			"hint=mlText_hint",
			Atom.VSFIELD, "spText=mlText_efText", "selRow=mlSpinner_selRow",
			"nullable=mlSpinner_nullable", "vsfSel", "vsColumn", "vsTableSel", "vsColumnX",
			"positionDD", "sort=cmbSort", "html=ddHTML",
			Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME
		};

	static Object[] typeProps10 = 
		{ Atom.CONTEXT_MENU_REF, Atom.MESSAGE, Atom.BADGE,
			"$icon=mlitem_icon",
			"im=mlitem_icon_margins",
			"$text=mlitem_leadText",
			"cx=mlitem_leadWidth",
			"lw=mlitem_leadWrap",
			"$descr=mlitem_descr",
			Atom.VSFIELD, "numValue=mlSlider_numValue", "numMin=mlSlider_numMin", "numMax=mlSlider_numMax", "numStep=mlSlider_numStep",
			Atom.ENABLED, Atom.READONLY, Atom.VISIBLE, Atom.CSS_CLASSNAME
		};

	/**
	 * Builds one editor list from a type array: VSFIELD is swapped for VSCOLUMN, MESSAGE and BADGE
	 * are dropped, and every other entry is copied in order. For example, typeProps10 begins
	 * CONTEXT_MENU_REF, MESSAGE, BADGE, "$icon=mlitem_icon", so its built list begins
	 * CONTEXT_MENU_REF, "$icon=mlitem_icon", and its later VSFIELD becomes VSCOLUMN in the same
	 * relative place.
	 */
	private static PropCnrEditorProperties buildEditProperties(Object[] atoms)
	{
		ArrayList<Object> aL = new ArrayList<Object>();
		for (Object a : atoms)
		{
			if (Atom.VSFIELD.equals(a))
				aL.add(Atom.VSCOLUMN);
			else if (!Atom.MESSAGE.equals(a) && !Atom.BADGE.equals(a))
				aL.add(a);
		}
		// Every type's list is created with the same Activator.setupPanel argument.
		return new PropCnrEditorProperties(Activator.setupPanel, aL.toArray());
	}
	
	/**
	 * The array index equals the type number, so entries must stay in order from typeProps0 to
	 * typeProps10. This field must stay below all the typeN arrays because static fields
	 * initialize in textual order. Moved above them, it would pass null arrays to
	 * buildEditProperties, and the for-each would fail during class initialization.
	 */
	final static PropCnrEditorProperties[] editPropertiesByType =
		{
			buildEditProperties(typeProps0),
			buildEditProperties(typeProps1),
			buildEditProperties(typeProps2),
			buildEditProperties(typeProps3),
			buildEditProperties(typeProps4),
			buildEditProperties(typeProps5),
			buildEditProperties(typeProps6),
			buildEditProperties(typeProps7),
			buildEditProperties(typeProps8),
			buildEditProperties(typeProps9),
			buildEditProperties(typeProps10)
		};
	
	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
	{
		// The check applies only when assertions are enabled; otherwise any PropCnr is accepted.
		assert propCnr instanceof EMLDefaultItemProp : "Wrong property: " + propCnr;
		EMLGroup g = propCnr.getParent(EMLGroup.class);
		// When there is no enclosing EMLGroup, type 0 is used.
		int type = g != null ? g.getDefaultType().type : 0;
		// Negative types and types above 10 fall back to type 0's list instead of failing; for
		// example, type 12 yields editPropertiesByType[0].
		return editPropertiesByType[type >= 0 && type < editPropertiesByType.length ? type : 0]; 
	}
}
