// Stand-in for the runtime library type com.galvedor.prop.ui.LayoutProp (no registry serves it).
package com.galvedor.prop.ui;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;

/**
 * The layout data of a component (under {@link Atom#LAYOUT} in the component), read by the layout
 * manager of the container the component is in. Sizes are the unit props "cx" and "cy", alignments
 * the int props "alignX" and "alignY" (1 left/top, 2 center, 3 right/bottom, 4 fill).
 */
public class LayoutProp extends PropCnr {

	/** Alignment value that fills the cell. */
	static final int ALIGN_FILL = 4;

	public LayoutProp() {
	}

	public LayoutProp(Atom atom) {
		super(atom);
	}

	/**
	 * @param props the props the layout data starts with.
	 */
	public LayoutProp(Atom atom, GProp<?>[] props) throws PropException {
		super(atom);
		for (GProp<?> p : props) {
			addProp(p);
		}
	}

	/**
	 * @return the width given in the layout data ("cx"), or null.
	 */
	public GUnit getLayoutWidth() {
		return getUnit("cx");
	}

	/**
	 * @return the height given in the layout data ("cy"), or null.
	 */
	public GUnit getLayoutHeight() {
		return getUnit("cy");
	}

	private GUnit getUnit(String name) {
		UnitProp p = getProp(name, UnitProp.class);
		return p != null ? p.getUnit() : null;
	}

	/**
	 * @return true when the width follows from the layout rather than from a value: the component
	 *         fills its cell horizontally.
	 */
	public boolean isWidthIndirectlyDefined() {
		return getInt("alignX", 0) == ALIGN_FILL;
	}

	public boolean isHeightIndirectlyDefined() {
		return getInt("alignY", 0) == ALIGN_FILL;
	}

	/**
	 * @return true when the layout places the component where it is told ("x", "y").
	 */
	public boolean canSetPosition() {
		return false;
	}

	public boolean canSetWidth() {
		return true;
	}

	public boolean canSetHeight() {
		return true;
	}

	/**
	 * Sets the position, in the operation. A null value is left as it is.
	 *
	 * @return true when something was changed.
	 */
	public boolean setPosition(GUnit x, GUnit y, IComplexOperation op) {
		if (!canSetPosition()) {
			return false;
		}
		boolean changed = setUnit("x", x, op);
		return setUnit("y", y, op) || changed;
	}

	/**
	 * Sets the size ("cx", "cy"), in the operation. A null value is left as it is.
	 *
	 * @return true when something was changed.
	 */
	public boolean setSize(GUnit width, GUnit height, IComplexOperation op) {
		boolean changed = canSetWidth() && setUnit("cx", width, op);
		return (canSetHeight() && setUnit("cy", height, op)) || changed;
	}

	/**
	 * Sets a unit prop in the operation (directly when op is null).
	 *
	 * @return true when the value changes.
	 */
	boolean setUnit(String name, GUnit value, IComplexOperation op) {
		if (value == null) {
			return false;
		}
		UnitProp p = getProp(name, UnitProp.class);
		if (p != null) {
			if (value.equals(p.getUnit())) {
				return false;
			}
			if (op != null) {
				op.setPropValue(p, value);
			}
			else {
				try {
					p.setPropValue(value);
				}
				catch (Exception e) {
					ILog.SEVERE(getClass(), "Failed setting " + name + " of " + getFullPropName(), e);
					return false;
				}
			}
			return true;
		}
		UnitProp np;
		try {
			np = new UnitProp(Atom.get(name), value);
		}
		catch (Exception e) {
			ILog.SEVERE(getClass(), "Failed adding " + name + " to " + getFullPropName(), e);
			return false;
		}
		if (op != null) {
			op.addProp(this, np);
			return true;
		}
		return addProp2(np);
	}

	/**
	 * Sets an int prop in the operation (directly when op is null).
	 *
	 * @return true when the value changes.
	 */
	boolean setIntValue(String name, int value, IComplexOperation op) {
		IntProp p = getProp(name, IntProp.class);
		if (p != null && p.getPropValue() != null && p.getPropValue() == value) {
			return false;
		}
		if (op == null) {
			setInt(name, value);
		}
		else if (p != null) {
			op.setPropValue(p, Integer.valueOf(value));
		}
		else {
			try {
				op.addProp(this, new IntProp(Atom.get(name), value));
			}
			catch (Exception e) {
				ILog.SEVERE(getClass(), "Failed adding " + name + " to " + getFullPropName(), e);
				return false;
			}
		}
		return true;
	}

	// // Alignment (the data classes with an alignment implement ILayoutDataAlignX/Y) //////

	/**
	 * @return the horizontal alignment prop ("alignX"), or null.
	 */
	public IntProp getAlignPropX() {
		return getProp("alignX", IntProp.class);
	}

	public IntProp getAlignPropY() {
		return getProp("alignY", IntProp.class);
	}

	/**
	 * Sets the horizontal alignment ("alignX"), in the operation.
	 *
	 * @return the alignment now set.
	 */
	public int setAlignX(int alignment, IComplexOperation op) {
		setIntValue("alignX", alignment, op);
		return alignment;
	}

	public int setAlignY(int alignment, IComplexOperation op) {
		setIntValue("alignY", alignment, op);
		return alignment;
	}

	/**
	 * Checks the horizontal alignment of the component: a known value (0 to 4), and fill only for a
	 * component that can fill its cell.
	 */
	protected void verifyAlignX(UIComp comp, PropVerification verification) {
		verifyAlign(getAlignPropX(), comp != null && comp.canFillX(), "alignX", "Horizontal align", "horizontally", verification);
	}

	protected void verifyAlignY(UIComp comp, PropVerification verification) {
		verifyAlign(getAlignPropY(), comp != null && comp.canFillY(), "alignY", "Vertical align", "vertically", verification);
	}

	private void verifyAlign(IntProp prop, boolean canFill, String id, String title, String direction, PropVerification verification) {
		if (prop == null) {
			return;
		}
		int value = prop.getInt();
		if (value < 0 || value > ALIGN_FILL) {
			verification.add(new PropVerificationError(id + ".range", PropVerificationError.Severity.ERROR, title, prop, "Unknown alignment value " + value));
		}
		else if (value == ALIGN_FILL && !canFill) {
			verification.add(new PropVerificationError(id + ".fill", PropVerificationError.Severity.WARNING, title, prop, "The component cannot fill its cell " + direction));
		}
	}

}
