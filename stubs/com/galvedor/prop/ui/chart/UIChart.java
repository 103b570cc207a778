// Stand-in for the runtime library type com.galvedor.prop.ui.chart.UIChart (no registry serves it).
package com.galvedor.prop.ui.chart;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;

/**
 * A chart: its axes ({@link Axis2D}), plots ({@link Plot2D}) and series are its children, each
 * named by its atom.
 */
public class UIChart extends UIComp implements IUIContextMenuOwner {

	public UIChart() {
	}

	public UIChart(Atom atom) {
		super(atom);
	}

	/**
	 * @return the axis of that name, or null.
	 */
	public Axis2D getAxis(String name) {
		return getProp(name, Axis2D.class);
	}

	/**
	 * @return the default plot ({@link Plot2D#DEFAULT}), or null.
	 */
	public Plot2D getDefaultPlot() {
		return getProp(Plot2D.DEFAULT, Plot2D.class);
	}
}
