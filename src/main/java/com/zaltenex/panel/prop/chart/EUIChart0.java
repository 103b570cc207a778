/*
 * Defines the properties a chart component carries over and shows in its editor, starting with the
 * common component entries and adding theme, margin, delay, fill, stroke, label and title
 * settings.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIChart0 extends EUIComp0 {


	/**
	 * Package-visible because EUIChart.getTransferProps returns this same array, so one list
	 * drives both transfer and the editor; chart-specific entries pair a "$" name with a "chart$"
	 * key across '='.
	 */
	static final Object[] transferProps = new Object[] { 
			// type name, select etc
			"$", "%extends", "%extendsPrivate", "%extendsFinal"
			,Atom.MESSAGE, Atom.CONTEXT_MENU_REF
			,"$OnUICreate", "$OnUIDestroy"
			,Atom.ENABLED, Atom.READONLY
			,Atom.VISIBLE
			,Atom.CSS_CLASSNAME
		
			// UIChart Chart Theme
			,"$theme=chart$theme"
			
			,"$marginTop=chart$marginTop"
			,"$marginBottom=chart$marginBottom"
			,"$marginLeft=chart$marginLeft"
			,"$marginRight=chart$marginRight"
			
			,"$delayInMs=chart$delayInMs"
			
			,"$fill=chart$fill"
			,"$stroke=chart$stroke"
			
			,"$htmlLabels=chart$htmlLabels"

			// Title properties
			,"$title=chart$title"
			,"$titleGap=chart$titleGap"
			,"$titlePos=chart$titlePos"
			,"$titleFont=chart$titleFont"
			,"$titleFontColor=chart$titleFontColor"
	};
			
	private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return editProperties;
	}
	
}
