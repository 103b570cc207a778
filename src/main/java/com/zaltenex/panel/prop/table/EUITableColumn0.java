/*
 * Holds the ordered list of column props that the component editor transfers, and wraps it once in
 * a PropCnrEditorProperties for getComponentEditProperties to return. EUITableColumn reads the
 * same array through getTransferProps.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUITableColumn0 extends EUIComp0 {
	/**
	 * Mixes Atom constants, bare names such as "cellHAlign", and "name=key" pairs such as
	 * "cx=cxTableCol".
	 */
	final static Object[] transferProps = new Object[] {
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",

			"$text=tableText",
			Atom.TITLE,
			Atom.CONTEXT_MENU_REF,
			
			Atom.VSCOLUMN,
			"cx=cxTableCol",
			"style1=tableColumnStyle1",			
			"style2=tableColumnStyle2",
			Atom.CSS_CLASSNAME,
			
			"filterColumn",
			"resizable=tableResizable",
			"sortable=tableSortable",
			"unhidable=tableUnhidable",
			"hidden=tableHidden",
			
			"cellHAlign",
			"cellVAlign"
	};
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
