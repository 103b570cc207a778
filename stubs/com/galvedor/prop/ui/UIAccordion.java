// Stand-in for the runtime library type com.galvedor.prop.ui.UIAccordion (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;

/**
 * An accordion: its components are parts of which one is open.
 */
public class UIAccordion extends UIContainer {

	/** Name of the int prop holding the index of the open part. */
	public static final Atom OPEN_PART_ATOM = Atom.get("part");

	/** Name of the styles of the part titles. */
	public static final Atom TITLES_STYLES_ATOM = Atom.get("titlesStyles");

	public UIAccordion() {
		super();
	}

	public UIAccordion(Atom name) {
		super(name);
	}

	/**
	 * Adds the styles of the part titles too.
	 */
	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		maybeAddProp(createTitlesStyles());
	}

	/**
	 * @return the styles of the part titles of a new accordion.
	 */
	protected Styles createTitlesStyles() {
		return new Styles(TITLES_STYLES_ATOM);
	}
}
