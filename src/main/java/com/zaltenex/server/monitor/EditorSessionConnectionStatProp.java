package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Container for session statistics. The child items are the endpoints
 * for the session.
 */
public class EditorSessionConnectionStatProp extends EditorInfoPropCnr 
{

	// The items to add into the tooltip
	private static final List<TooltipItem> sessionTooltipItems =  
			List.of(
				TooltipItem.HEADER_IMAGE_DESCR_TYPE,
				TooltipItem.SEPARATOR,
				TooltipItem.newNormal("State", "state"),
				TooltipItem.SPACER_8PX,
				TooltipItem.newNormal("Bytes sent", "snd"),
				TooltipItem.newNormal("Bytes received", "rcv"),
				TooltipItem.SPACER_8PX,
				TooltipItem.newNormal("Transactions sent", "tsnd"),
				TooltipItem.newNormal("Transactions received", "trcv"),
				TooltipItem.SPACER_8PX,
				TooltipItem.newNormal("Start time", "start", (p, v, i) -> Utilities.formatDate((Long) i)),
				TooltipItem.newNormal("Stop  time", "stop", (p, v, i) -> 
					{long ti = (Long) i; return ti > 0 ? Utilities.formatDate(ti) : "never"; }),
				TooltipItem.newNormal("Dormant start time", "dorm", (p, v, i) -> Utilities.formatDate((Long) i)),
				TooltipItem.SPACER_8PX,
				TooltipItem.newNormal("Last sent", "lsnd", (p, v, i) -> { long ti = (Long) i; return ti > 0 ? Utilities.formatDate(ti) : "never"; }),
				TooltipItem.newNormal("Last received", "lrcv", (p, v, i) -> { long ti = (Long) i; return ti > 0 ? Utilities.formatDate(ti) : "never"; })
			);
	
	/** 
	 * Convenience class that publishes the static property editor setup information for the container.
	 */
	public static class Setup implements IPropCnrEditorProperties 
	{
		/**
		 * One shared empty array serves as the argument list, as the setup takes no arguments.
		 */
		private static final Object[] noArgs = new Object[0];
		// Static definitions used to control the properties editor for this container.
		private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(
				Activator.setupServerMonitor, noArgs);

		@Override public PropCnrEditorProperties getEditProperties(PropCnr propCnr) { return editProperties; }		
	}
	
	/**
	 * The tooltip is fixed for all sessions, so the inherited items, headers and map fields have
	 * no effect on it.
	 */
	@Override public List<TooltipItem> getTooltipPropertyList() { return sessionTooltipItems; }
	@Override public int getCNCategory() { return 2; }
	@Override public Image getCNImage() { return ApplicationUI.getInstance().getImage("mini_info.gif"); }
	@Override public String getCNText() { 
		String name = getPropName();
		// The session named "0" is the current one; others show their name as a number after
		// "Session".
		return name.equals("0") ? "Current session" : "Session " + name; 
	}
	
	/**
	 * Build the styled text for the node. This includes the descriptive text followed
	 * by the number of endpoints in the session. 
	 */
	@Override public StyledString getCNStyledText() {
		StyledString styledText = new StyledString(getCNText());
		int countV = 0;
		// Only endpoint containers count, so other child properties do not inflate the number,
		// e.g. three endpoints give "   (3)".
		for (GProp child : getProps()) {
			if (child instanceof EditorEndPointPropCnr) countV++;
		}
		styledText.append("   (" + countV + ")", StyledString.COUNTER_STYLER);
		return styledText;
	}
	
	@Override public String getCNDescriptionType() { return getCNText() + " statistics"; }
	/**
	 * Session statistics are read-only in the property editor.
	 */
	@Override public boolean canEditProperties() { return false; }
	
}
