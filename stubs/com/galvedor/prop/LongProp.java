// Stand-in for the runtime library type com.galvedor.prop.LongProp (no registry serves it).
package com.galvedor.prop;

/**
 * A long integer property.
 */
public class LongProp extends GProp<Long> {

	public LongProp() {
		super();
	}

	public LongProp(Atom atom) {
		super(atom);
	}

	public LongProp(Atom atom, Long value) {
		super(atom, value);
	}

	@Override
	public Class<?>[] getValueClasses() {
		return new Class<?>[] { Long.class };
	}

	@Override
	public String toElementString(Long v) {
		return v != null ? v.toString() : null;
	}

	@Override
	public Long fromElementString(String s) {
		return s != null && !s.isBlank() ? Long.valueOf(s.trim()) : null;
	}

	/**
	 * @return the value, def when null.
	 */
	public long getLong(long def) {
		Long v = getPropValue();
		return v != null ? v : def;
	}

	public void setPropValue(long v) throws PropException {
		setPropValue(Long.valueOf(v));
	}

}
