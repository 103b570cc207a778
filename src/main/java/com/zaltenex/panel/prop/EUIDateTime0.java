package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;

public class EUIDateTime0 extends EUIComp0
{
	/**
	 * Desktop panels see this list; the transfer list of EUIDateTime uses it too. Entries of the
	 * form "key=name" pair a stored key with a display name.
	 */
	final static Object[] desktopProps = new Object[] {
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		
		"hint",
		Atom.TITLE,
		Atom.BADGE,
		Atom.CONTEXT_MENU_REF,	
		
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",		
		"$OnUIValueChange",		
		
		Atom.VSFIELD,
		"$type=dateTimeType",
		"$value=dateTimeValue",
		"$null=nullable",
		
		Atom.ENABLED,
		Atom.READONLY,
		Atom.VISIBLE,
		
		Atom.CSS_CLASSNAME,

		"format=formatType",
		"useCal=useCalendar",
		"pos=posDropDown",
		"useMS=useMilliseconds",
		"useZone",
		"efAlign",
		"len=efLength",
		
		"$charUpdate",		
		
		"bord=efBorder",
		"arrows",
	};
	
	/**
	 * Mobile panels add tooltip, message, day/month, select-calendar, year limits, max length and
	 * autoTab, and drop the context menu, badge-free CSS class and arrows entries.
	 */
	private static final Object[] mobileProps = new Object[] {
		"$",
		"%extends",
		"%extendsPrivate",
		"%extendsFinal",
		
		"hint",
		Atom.TITLE,
		Atom.TOOLTIP,
		Atom.MESSAGE,
		Atom.BADGE,
		
		"$OnUICreate",
		"$OnUIDestroy",
		"$OnUIFocus",		
		"$OnUIValueChange",		
		
		Atom.VSFIELD,
		"$type=dateTimeType",
		"$value=dateTimeValue",
		"$null=nullable",
		
		Atom.ENABLED,
		Atom.READONLY,
		Atom.VISIBLE,

		"format=formatType",
		"dm=dayMonth",
		"useCal=useCalendar",
		"selCal=selectCalendar",
		"useMS=useMilliseconds",
		"useZone",
		"maxY=maxYear",
		"minY=minYear",
		
		"efAlign",
		"len=efLength",
		"maxlen=efMaxLength",
		
		"$charUpdate",
			
		"autoTab",
		"bord=efBorder",
	};
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties(PropCnr cnr) {	
		// The container is assumed to be a UIComp; without a panel, or on a non-mobile panel, the
		// desktop list is used. A new instance is built per call.
		UIPanelBase panel = ((UIComp)cnr).getUIPanel();
		if (panel != null && panel.isMobileType()) {
			return new PropCnrEditorProperties(Activator.setupPanel, mobileProps);
		}		
		return new PropCnrEditorProperties(Activator.setupPanel, desktopProps);
	}

	@Override
	protected PropCnrEditorProperties getComponentEditProperties() {
		// The container-less variant yields null; callers need the container to choose between mobile and
		// desktop.
		return null;
	}

}
