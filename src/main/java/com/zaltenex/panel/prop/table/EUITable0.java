/*
 * Holds the ordered list of table props that the component editor transfers, and wraps it once in
 * a PropCnrEditorProperties tied to Activator.setupPanel for getComponentEditProperties to return.
 * EUITable reads the same array through getTransferProps.
 */
package com.zaltenex.panel.prop.table;

import com.zaltenex.Activator;
import com.zaltenex.panel.prop.EUIComp0;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUITable0 extends EUIComp0 {
	/**
	 * Entries are Atom constants or strings; some strings join a prop name and a second key with
	 * "=", such as "showHeader=tableShowHeader", while others such as "filterDelay" are a bare
	 * name.
	 */
	final static Object[] transferProps = new Object[] {
			"$",
			"%extends",
			"%extendsPrivate",
			"%extendsFinal",
			
			Atom.MESSAGE,
			Atom.CONTEXT_MENU_REF,			
			
			Atom.VSTABLE,
			"$class=tableClass",
			"showHeader=tableShowHeader",
			"styleh=tableHeaderStyle",			
			"style1=tableTableStyle1",
			"style2=tableTableStyle2",
			Atom.CSS_CLASSNAME,
			
			"$OnUICreate",
			"$OnUIDestroy",
			"$OnUIFocus",			
			"$OnUISelection",			
			
			Atom.ENABLED,
			Atom.READONLY,
			Atom.VISIBLE,
			
			"selType=tableSelType",
			"cellSel=tableCellSel",
			"tsel=tableTSel",
			"selectAll=tableSelectAll",
			
			"filterVSField",
			"filterDelay",
			"filterCase",
			"filterOp",
			"filterClass",
			
			"colHider=tableColumnHider",
			"resize=tableResize",
			"adjustLast=tableAdjustLastColumn",
			"cxMin=tableMinWidth",
			
			"pagination=tablePagination",
			"rowsPerPage=tableRowsPerPage",
			"firstLastArrows=tableFirstLastArrows",
			"previousNextArrows=tablePreviousNextArrows",
			"pagingLinks=tablePagingLinks",
			"pagingTextBox=tablePagingTextBox"
	};
	/**
	 * Created once when the class loads, from the array above, so later changes to the array's
	 * elements are seen by this shared instance.
	 */
	private static final PropCnrEditorProperties componentEditProperties = new PropCnrEditorProperties(Activator.setupPanel, transferProps);
	
	@Override
	public PropCnrEditorProperties getComponentEditProperties() {
		return componentEditProperties;
	}
}
