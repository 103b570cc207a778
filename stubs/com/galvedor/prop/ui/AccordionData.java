// Stand-in for the runtime library type com.galvedor.prop.ui.AccordionData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a AccordionLayout.
 */
public class AccordionData extends LayoutProp {

	public AccordionData() {
		super();
	}

	public AccordionData(Atom name) {
		super(name);
	}

	public AccordionData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

}
