// Stand-in for the runtime library type com.galvedor.prop.BadgeProp (no registry serves it).
package com.galvedor.prop;

/**
 * A badge property: a {@link GBadge}.
 */
public class BadgeProp extends GProp<GBadge> {

	public BadgeProp() {
		super();
	}

	public BadgeProp(Atom atom) {
		super(atom);
	}

	public BadgeProp(Atom atom, GBadge value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GBadge.class };
	}

	@Override
	public String toElementString(GBadge v) {
		return v != null ? v.getString() : null;
	}

	@Override
	public GBadge fromElementString(String s) {
		return GBadge.parse(s);
	}
}
