// Stand-in for the runtime library type com.galvedor.prop.ui.device.DeviceProp (no registry serves it).
package com.galvedor.prop.ui.device;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A device property: the device a panel is designed for ({@link GSimpleDevice}).
 */
public class DeviceProp extends GProp<GSimpleDevice> {

	public DeviceProp() {
		super();
	}

	public DeviceProp(Atom atom) {
		super(atom);
	}

	public DeviceProp(Atom atom, GSimpleDevice value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GSimpleDevice.class };
	}

	@Override
	public String toElementString(GSimpleDevice v) {
		return v != null ? v.dataToString() : null;
	}

	@Override
	public GSimpleDevice fromElementString(String s) {
		return s != null && !s.isEmpty() ? new GSimpleDevice(s) : null;
	}
}
