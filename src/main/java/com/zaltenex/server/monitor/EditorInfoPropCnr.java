package com.zaltenex.server.monitor;

import com.zaltenex.prop.tooltip.ITooltipStringFormatter;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This property container displays information on the underlying monitor in a panel.
 */
public abstract class EditorInfoPropCnr extends PropCnr implements 
	IVirtualizedMonitorPanelProvider,
	IVirtualizedMonitorProp
{
	// The DesignerProp implementation for this class
	private VirtualizedMonitorDesignerProp designer = new VirtualizedMonitorDesignerProp(this);
	
	@Override public VirtualizedMonitorDesignerProp getDesigner() { return designer; }
	/**
	 * Each clone gets its own designer bound to the copy; the shallow copy would otherwise keep a
	 * designer pointing back at the original container.
	 */
	@Override public EditorInfoPropCnr clone() { 
		try {
			EditorInfoPropCnr ret = (EditorInfoPropCnr) super.clone();
			ret.designer = new VirtualizedMonitorDesignerProp(ret);
			return ret;
		} catch (CloneNotSupportedException e) { throw new InternalError("Shouldn't be", e); }
	}

	// The attributes to put in the panel - null means all non-container attributes
	protected String[] items;
	// The item headers to put in the panel - null means use the items
	protected String[] headers;
	// A map between the attribute names and the item header - only mapped attributes are shown; null means use the attribute names
	protected HashMap<String, String> map;
	// A map between the item names and string formatters
	protected HashMap<String, ITooltipStringFormatter> formatMap;

	/**
	 * Returns a list with the properties that pop up in the tooltip.
	 * The list starts with a header with an image, description and type, 
	 * followed by a separator and a list of normal properties, each showing
	 * a header text and the value of the named attribute.<br/>
	 * When no items are set, all non-container properties are listed.
	 */
	@Override public List<TooltipItem> getTooltipPropertyList() {
		// Each call builds a fresh list, so showPanelPart always works on the current items, map
		// and formatters.
		ArrayList<TooltipItem> listV = new ArrayList<TooltipItem>();
		
        listV.add(TooltipItem.HEADER_IMAGE_DESCR_TYPE);
        listV.add(TooltipItem.SEPARATOR);
        
		// With no items, every direct non-container child is listed in getProps order; headers and
		// formatMap are ignored here.
		if (items == null) {
	        for (GProp prop : getProps()) {
	        	if (!(prop instanceof PropCnr)) {
	        		String attName = prop.getPropName();
	        		// When a map is set it also filters: a child with no mapped header is left out
	        		// rather than shown under its own name.
	        		if (map != null) {
	        			String text = map.get(attName);
	        			if (text != null) listV.add(TooltipItem.newNormal(text, attName));
	        		} else {
	        			listV.add(TooltipItem.newNormal(attName, attName));
	        		}
	        	}
	        }
		} else {
			for (int i = 0, len = items.length; i < len; i++) {
				String item = items[i];
				// headers must be null or at least as long as items, since it is indexed by the
				// same position; a shorter array throws.
				String header = headers != null ? headers[i] : item; 
				// Only items with a formatter get one; all others fall back to the plain value
				// display.
				ITooltipStringFormatter formatter = formatMap != null ? formatMap.get(item) : null; 
				listV.add(formatter == null ? TooltipItem.newNormal(header, item) : TooltipItem.newNormal(header, item, formatter));
			}
		}
		return listV;
	}
	
	@Override public int getCNCategory() { return 0; }
	@Override public Image getCNImage() { return null; }
	@Override public String getCNText() { return getString(Atom.DESCR); }
	@Override public String getCNDescriptionType() { return getCNText(); }
	@Override public boolean canEditProperties() { return true; }
	@Override public boolean canShowPanelPart() { return true; }
	
	/**
	 * Constructs a simple list of key+value pairs using the attributes 
	 * from the current monitor. 
	 */
	@Override public void showPanelPart(Composite panelV) {
        // Two columns hold each header and its value side by side.
        GridLayout gl = new GridLayout(2, false);
        gl.verticalSpacing = 2;
        gl.horizontalSpacing = 8;
        gl.marginWidth = 10;
        gl.marginHeight = 10;
        panelV.setLayout(gl);
        
        // Populate the panel, skipping the leading header and separator items
        int lineV = 0;
        boolean firstLine = true;
        for (TooltipItem item : getTooltipPropertyList()) {
        	// Only leading header and separator items are skipped; once a real line has been
        	// placed, later separators are drawn.
        	if (firstLine && (
        			item == TooltipItem.HEADER_IMAGE_DESCR_TYPE
        		||  item == TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME
        		||  item == TooltipItem.HEADER_DESCR_TEXT
        		||  item == TooltipItem.SEPARATOR)) continue;
        	firstLine = false;
        	// createLine returns the next row index, which is threaded through so lines stack in
        	// order.
        	lineV = item.createLine(panelV, this, lineV);
		}
 	}
}
