package com.zaltenex.server.monitor;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.tooltip.ITooltipStringFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.monitor.IVirtualizedMonitor;
import com.galvedor.server.monitor.VirtualizedMonitorPropCnr;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Proxy class (PropCnr) for virtualized monitor. The class plugs the content of a virtualized
 * monitor into the UI as a node showing the server type and the number of current connections.
 */
public class EditorVirtualizedMonitorPropCnr extends VirtualizedMonitorPropCnr implements 
		IVirtualizedMonitorPanelProvider,
		IVirtualizedMonitorProp
{
	// The DesignerProp implementation for this class
	private VirtualizedMonitorDesignerProp designer = new VirtualizedMonitorDesignerProp(this);

	public EditorVirtualizedMonitorPropCnr() { super(); }
	public EditorVirtualizedMonitorPropCnr(Atom name, IVirtualizedMonitor definition) { super(name, definition); }
	
	@Override public VirtualizedMonitorDesignerProp getDesigner() { return designer; }
	/**
	 * A fresh designer is bound to the copy so it does not keep driving the original container.
	 */
	@Override public EditorVirtualizedMonitorPropCnr clone() { 
		EditorVirtualizedMonitorPropCnr ret = (EditorVirtualizedMonitorPropCnr) super.clone();
		ret.designer = new VirtualizedMonitorDesignerProp(ret);
		return ret;
	}

	// The items to add into the tooltip
	private static final List<TooltipItem> serverTooltipItems =  
			List.of(
				TooltipItem.HEADER_IMAGE_DESCR_TYPE,
				TooltipItem.SEPARATOR,
				TooltipItem.newNormal("Server type", "serverType", (p, v, i) -> 
					{switch (p.getInt("serverType")) {
					   case 1: return "Development server";
					   case 2: return "Java EE server";
					   default: return "Stand-alone server";
				   }}),
				TooltipItem.newNormal("Current connections", (ITooltipStringFormatter) (i, c, p) -> 
						{ int count = 0; EditorEndPointsPropCnr connections = i.getProp("endPoints", EditorEndPointsPropCnr.class);
						  // Only endpoint containers are counted, not other children of endPoints.
						  if (connections != null) for (GProp connection : connections.getProps()) if (connection instanceof EditorEndPointPropCnr) count++; 
						  return Integer.toString(count); })
			);
	
	@Override public List<TooltipItem> getTooltipPropertyList() { return serverTooltipItems; }
	/**
	 * A high category keeps the server node apart from sessions, which use 2.
	 */
	@Override public int getCNCategory() { return 100; }
	
	@Override public Image getCNImage() {
		String imageName;
		// The image depends on the server type
		switch (getInt("serverType")) {
		   case 1: imageName = "iizi_devel_server.png"; break;
		   case 2: imageName = "iizi_jee_server.png"; break;
		   default: imageName = "iizi_standalone_server.png"; break;
		}
		return ApplicationUI.getInstance().getImage(imageName);
	}
	
	@Override public String getCNText() {
		switch (getInt("serverType")) {
		   case 1: return "Development server";
		   case 2: return "Java EE server";
		   default: return "Stand-alone server";
		}
	}
	
	/**
	 * Build the styled text for the node. This is the descriptive text only. 
	 */
	@Override public StyledString getCNStyledText() {
		// Unlike sessions, the server node adds no counter to its text.
		return new StyledString(getCNText());
	}
	
	@Override public String getCNDescriptionType() { return "iiziServer"; }
	@Override public boolean canEditProperties() { return false; }
	@Override public boolean canShowPanelPart() { return false; }
	
}
