// Stand-in for the runtime library type com.galvedor.prop.ui.device.ThemesProp (no registry serves it).
package com.galvedor.prop.ui.device;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * A themes property: the UI themes a panel or folder is for ({@link GThemes}).
 */
public class ThemesProp extends GProp<GThemes> {

	public ThemesProp() {
		super();
	}

	public ThemesProp(Atom atom) {
		super(atom);
	}

	public ThemesProp(Atom atom, GThemes value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GThemes.class };
	}

	@Override
	public String toElementString(GThemes v) {
		return v != null ? v.dataToString() : null;
	}

	@Override
	public GThemes fromElementString(String s) {
		return s != null && !s.isEmpty() ? GThemes.from(s) : null;
	}
}
