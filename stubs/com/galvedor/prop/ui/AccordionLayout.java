// Stand-in for the runtime library type com.galvedor.prop.ui.AccordionLayout (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;

/**
 * The layout manager of Accordion layout: places the components by their AccordionData.
 */
public class AccordionLayout extends LayoutMgr<AccordionData> {

	public AccordionLayout() {
		super();
	}

	public AccordionLayout(Atom name) {
		super(name);
	}

	/**
	 * @return the layout data a component gets in this layout.
	 */
	@Override
	public AccordionData createDefaultLayoutProp(UIComp comp) {
		return new AccordionData(Atom.LAYOUT);
	}
}
