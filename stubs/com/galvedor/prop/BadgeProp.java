// Stand-in for the runtime library type com.galvedor.prop.BadgeProp (no registry serves it).
package com.galvedor.prop;

import com.galvedor.text.ITextExternalizableProp;
import com.galvedor.text.KString;

/**
 * A badge property: a {@link GBadge}.
 */
public class BadgeProp extends GProp<GBadge> implements ITextExternalizableProp<GBadge> {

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

	/**
	 * @return the badge text, or null when there is none or it already refers to a text table entry.
	 */
	@Override
	public KString getExternalizableKString() {
		GBadge badge = getPropValue();
		return badge != null ? KStringProp.getExternalizableKString(badge.text) : null;
	}

	/**
	 * A text set as the value replaces the badge text (color, location and font size are kept).
	 */
	@Override
	GBadge adaptValue(Object newValue) {
		if (newValue instanceof KString) {
			GBadge badge = getPropValue();
			KString text = (KString) newValue;
			return badge != null ? new GBadge(text, badge.color, badge.location, badge.fontSize) : new GBadge(text);
		}
		return super.adaptValue(newValue);
	}
}
