/*
 * Chart plot used in the designer tree: it extends Plot2D with a ChartDesignerProp bound to
 * itself, supplies the excluded names and choice options the tooltip reads, and adds verification
 * that the plot's two axes exist in the chart and point in different directions.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.ui.chart.UIChart;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.axis2d.AxisOption;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.plot2d.PlotLabelStyle;
import com.galvedor.prop.ui.chart.plot2d.PlotRadialGradient;
import com.galvedor.prop.ui.chart.plot2d.PlotString;
import com.galvedor.prop.ui.chart.plot2d.PlotType;

import java.util.HashSet;

/**
 * A 2D plot of the chart in the designer.
 */
public class EPlot2D extends Plot2D implements IChartProps, IPropDesigner {

    /**
     * Empty and shared by all plots; nothing in this class adds to it.
     */
    private static final HashSet<String> excludedProps = new HashSet<String>();

    // Must be non-final.
    private ChartDesignerProp designer = new ChartDesignerProp(this);


    /**
     * Default constructor.
     */
    public EPlot2D() {
        super();
    }


    /**
     * Create the plot for the owner.
     */
    public EPlot2D(final Atom name) {
        super(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ChartDesignerProp getDesigner() {
        return designer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public EPlot2D clone() {
        final EPlot2D plot2D = (EPlot2D)super.clone();
        // Gives the copy a designer bound to the copy; this assignment is why the field cannot be
        // final.
        plot2D.designer = new ChartDesignerProp(plot2D);
        return plot2D;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public HashSet<String> getExcluded() {
        return excludedProps;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IPropCnrChoiceOption<?>[] getChoices() {
        // Each entry stands for one choice type that the tooltip uses to show an IntProp by its
        // choice name.
        return choiceOptions;
    }

    // ======================================================================================
    // FIXED DEFINITIONS
    // ======================================================================================

    private final static IPropCnrChoiceOption<?>[] choiceOptions = {
        PlotLabelStyle.DEFAULT,
        PlotRadialGradient.NATIVE,
        PlotType.AREAS
    };

    private final static Class<?>[] extendsClasses = { EPlot2D.class };

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getExtendsPossibleClasses() {
        return extendsClasses;
    }

    @Override
    public boolean verify(final PropVerification vfd) {
        // Axis checks run only when the base verification passes; this method returns the base
        // result, and axis problems go into vfd as errors.
        if (!super.verify(vfd))
            return false;

        // Without a chart there are no axes to look up, so no axis error is added.
        final UIChart chart = getChart();
        if (chart != null) {
            // Prefix of the verification error keys.
            final String n = getName() + ".";

            // Both axes.
            StringProp prop = getProp(PlotString.H_AXIS.getPropName(), StringProp.class);
            // An unset H_AXIS property falls back to its default axis name, and any error then
            // points at the chart instead of the property.
            final String hAxisName = prop != null ? prop.getString() : PlotString.H_AXIS.getDefaultValue();
            final Axis2D hAxis = chart.getAxis(hAxisName);

            if (hAxis == null)
                vfd.add(new PropVerificationError(n + "axis.h", PropVerificationError.Severity.ERROR,
                    "Axis", prop != null ? (GProp)prop : (GProp)chart, "Missing horizontal axis \"" + hAxisName + "\"", new String[] {}));

            prop = getProp(PlotString.V_AXIS.getPropName(), StringProp.class);
            final String vAxisName = prop != null ? prop.getString() : PlotString.V_AXIS.getDefaultValue();
            final Axis2D vAxis = chart.getAxis(vAxisName);
            // A missing vertical axis is reported like the horizontal one; otherwise, if the
            // horizontal axis also exists, the direction check reports an error when both carry
            // the same VERTICAL flag, e.g. two horizontal axes.
            if (vAxis == null)
                vfd.add(new PropVerificationError(n + "axis.v", PropVerificationError.Severity.ERROR,
                    "Axis", prop != null ? (GProp)prop : (GProp)chart, "Missing vertical axis \"" + vAxisName + "\"", new String[] {}));

            else if (hAxis != null && hAxis.get(AxisOption.VERTICAL) == vAxis.get(AxisOption.VERTICAL)) {
                vfd.add(new PropVerificationError(n + "axis.dir", PropVerificationError.Severity.ERROR,
                    "Axis direction", chart, "One of the axes (" + hAxisName + ", " + vAxisName + ") must be vertical and the other horizontal", new String[] {}));
            }
        }

        return true;
    }

}
