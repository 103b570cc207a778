/*
 * Layout data that a tab layout attaches to each child: it names the properties the code editor
 * can transfer, lists the tooltip rows, builds a plain summary plus an HTML block for a set of
 * properties, and checks alignment during verification. ETabLayout creates it and hands the editor
 * this same transferProps array, so both classes read one shared static array.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.group.LayoutDataFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.TabData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.text.HTMLUtilities;

import java.util.List;

/**
 * Prop editor tab layout data.
 */
public class ETabData extends TabData implements IELayoutProp {

	/**
	 * Entries in "a=b" form pair two names; the index comments mark positions, so inserting an
	 * entry shifts every later index.
	 */
	static final String[] transferProps = new String[] {
			"title=tabText",			// 0
			"closeable=tabCloseable",	// 1
			"tabEnabled",				// 2
			"tabVisible",				// 3
			"alignX=alignTopX",			// 4
			"alignY=alignTopY",			// 5
		};
	
	//  TooltipItem entry list
	static final List<TooltipItem> tooltipItems = List.of(
			TooltipItem.newNormal("Tab text", "title"),
			TooltipItem.SPACER_4PX,
			TooltipItem.newNormal("Tab closable", "closeable"),
			TooltipItem.newNormal("Tab enabled", "tabEnabled"),
			TooltipItem.newNormal("Tab Visible", "tabVisible"),
			TooltipItem.SPACER_4PX,
			TooltipItem.newIntIndex("Horizontal align", "alignX", ALIGN_X, "horizontal fill"),
			TooltipItem.newIntIndex("Vertical align", "alignY", ALIGN_Y, "vertical fill")
	);

	
	public ETabData() {
	}
	
	public ETabData(Atom id) {
		super(id);
	}
	
	public ETabData(UIComp uiComp) {
		super(Atom.LAYOUT);
	}
	
	public ETabData(Atom id, GProp<?>[] props) throws PropException {
		super(id, props);
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public String getCNDescriptionType() {
		return "Tab data";
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public Object[] getTransferProps() {
		return transferProps;
	}

	/**
	 * Reads the four tab properties from props, appends an HTML table and flag lines to sb, and
	 * returns a plain summary built alongside it. Only the HTML copy of the title is escaped; the
	 * returned text is not.
	 */
	@Override
	public String getGroupText(PropCnr[] props, StringBuilder sb, boolean[] html) {
		Object title = PropHelper.getPropsValue(props, Atom.get("title"));
		Object closeable = PropHelper.getPropsValue(props, Atom.get("closeable"));
		Object tabEnabled = PropHelper.getPropsValue(props, Atom.get("tabEnabled"));
		Object tabVisible = PropHelper.getPropsValue(props, Atom.get("tabVisible"));
		
		String text = LayoutDataFormatter.format(title);
		// html is an out-parameter, and only element 0 is set.
		html[0] = true;
		sb.append("<u><b>Tab layout:</b></u><br><table><tr><td>Title</td><td>");
		sb.append(HTMLUtilities.escapeTagValueString(text));
		sb.append("</td></tr></table>");
		
		// closeable adds a flag only when exactly Boolean.TRUE, while tabEnabled and tabVisible
		// add one unless exactly TRUE, so a missing value reads as disabled or invisible. Example:
		// closeable TRUE, tabEnabled TRUE and tabVisible null return the formatted title plus ",
		// closable, invisible".
		if (Boolean.TRUE.equals(closeable)) {
			text += ", closable";
			sb.append("<br>Closable");
		}
		if (!Boolean.TRUE.equals(tabEnabled)) {
			text += ", disabled";
			sb.append("<br>Tab disabled");
		}
		if (!Boolean.TRUE.equals(tabVisible)) {
			text += ", invisible";
			sb.append("<br>Tab invisible");
		}
		return text;
	}
	
	/**
	 * Fails only when the superclass check fails; alignment problems go into verification and the
	 * result stays true.
	 */
	@Override
	public boolean verify(PropVerification verification) {
	if (! super.verify(verification)) return false;
		
		// A parent that is not a UIComp throws ClassCastException here.
		UIComp ui = (UIComp) getParent();
		verifyAlignX(ui, verification);
		verifyAlignY(ui, verification);
		return true;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipItems;
	}
}
