package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * DesignerProp implementation for the IVirtualizedMonitorProp container.
 * <p>
 * This simple designer adds no functionality except for connecting to the
 * IVirtualizedMonitorProp methods. Moving and deleting the container is refused.
 */
public class VirtualizedMonitorDesignerProp extends DesignerProp 
{
	/**
	 * The cast means p must also be a PropCnr; any other implementation fails here with a
	 * ClassCastException.
	 */
	public VirtualizedMonitorDesignerProp(IVirtualizedMonitorProp p) { super((PropCnr) p); }

	// Returns the property editor set up information for this container.
	@Override protected PropertyEditorSetup getPropertyEditorSetup() {
		// A container setup wins; only null falls back to the shared server monitor setup.
		PropertyEditorSetup pes = getPropCnrV().getPropertyEditorSetup();
		return pes != null ? pes : Activator.setupServerMonitor; 
	}
	
	public IVirtualizedMonitorProp getPropCnrV() { return (IVirtualizedMonitorProp) getPropCnr(); }
	@Override public int getCNCategory() { return getPropCnrV().getCNCategory(); }
	/**
	 * The flags are ignored; the container supplies a single image.
	 */
	@Override public Image getCNImage(int flags) { return getPropCnrV().getCNImage(); }
	@Override public String getCNText(int flags) { return getPropCnrV().getCNText(); }
	@Override public StyledString getCNStyledText(int flags) { return getPropCnrV().getCNStyledText(); }
	@Override public String getCNDescriptionType() { return getPropCnrV().getCNDescriptionType(); }
	
	/**
	 * Operation 1 (move) and 2 (delete) are always refused with a reason; every other operation is
	 * left to the base designer.
	 */
	@Override public String canPerform(int i) {
		switch (i) {
		   case OP_MOVE: return "Cannot move container";
		   case OP_DELETE: return "Cannot delete container";
		}
		return super.canPerform(i);
	}
	
}
