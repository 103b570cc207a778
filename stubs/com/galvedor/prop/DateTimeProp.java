// Stand-in for the runtime library type com.galvedor.prop.DateTimeProp (no registry serves it).
package com.galvedor.prop;

/**
 * A date and/or time property: a {@link GDateTime}.
 */
public class DateTimeProp extends GProp<GDateTime> {

	public DateTimeProp() {
		super();
	}

	public DateTimeProp(Atom atom) {
		super(atom);
	}

	public DateTimeProp(Atom atom, GDateTime value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { GDateTime.class };
	}

	@Override
	public String toElementString(GDateTime v) {
		return v != null ? v.getType().name() + ":" + v.getValueString() : null;
	}

	@Override
	public GDateTime fromElementString(String s) {
		return GDateTime.parse(s);
	}

	public GDateTime getDateTime() {
		return getPropValue();
	}
}
