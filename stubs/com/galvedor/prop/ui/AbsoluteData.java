// Stand-in for the runtime library type com.galvedor.prop.ui.AbsoluteData (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.PropException;

/**
 * The layout data of a component in a AbsoluteLayout.
 */
public class AbsoluteData extends LayoutProp implements ILayoutDataAlignX, ILayoutDataAlignY {

	public AbsoluteData() {
		super();
	}

	public AbsoluteData(Atom name) {
		super(name);
	}

	public AbsoluteData(Atom name, GProp<?>[] props) throws PropException {
		super(name, props);
	}

	/**
	 * The layout places the component at "x", "y".
	 */
	@Override
	public boolean canSetPosition() {
		return true;
	}

	/**
	 * @return what the component does horizontally when the container is resized ("msx"): 0 nothing,
	 *         1 move, 2 size.
	 */
	public int getMoveSizeX() {
		return getInt("msx", 0);
	}

	public int getMoveSizeY() {
		return getInt("msy", 0);
	}

	/**
	 * Sets what the component does when the container is resized, in the operation.
	 *
	 * @param horizontal true for "msx", false for "msy".
	 * @param mode 0 nothing, 1 move, 2 size.
	 */
	public void setMoveSize(boolean horizontal, int mode, IComplexOperation op) {
		setIntValue(horizontal ? "msx" : "msy", mode, op);
	}
}
