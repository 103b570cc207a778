/*
 * Chart axis used in the designer tree: it extends Axis2D with a ChartDesignerProp bound to itself
 * and supplies the excluded names and choice options that ChartDesignerProp's tooltip reads.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.axis2d.AxisFixLower;
import com.galvedor.prop.ui.chart.axis2d.AxisFixUpper;
import com.galvedor.prop.ui.chart.axis2d.AxisTitleOrientation;

import java.util.HashSet;

public class EAxis2D extends Axis2D implements IChartProps, IPropDesigner {

    /**
     * Starts empty and nothing in this class adds to it, so the tooltip skips no "$" axis option;
     * one set is shared by all axes.
     */
    private static final HashSet<String> excludedProps = new HashSet<String>();

    private ChartDesignerProp designer = new ChartDesignerProp(this);


    /**
     * Default constructor.
     */
    public EAxis2D() {
        super();
    }


    /**
     * Create the axis for the owner.
     */
    public EAxis2D(final Atom name) {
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
    public EAxis2D clone() {
        final EAxis2D axis2D = (EAxis2D)super.clone();
        // The copy needs its own designer whose container is the copy, not the original axis.
        axis2D.designer = new ChartDesignerProp(axis2D);
        return axis2D;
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
        // Each entry stands for one choice type; the tooltip matches an IntProp to it by property
        // name and shows the choice's name instead of the number.
        return choiceOptions;
    }

    // ======================================================================================
    // FIXED DEFINITIONS
    // ======================================================================================

    private final static IPropCnrChoiceOption<?>[] choiceOptions = {
        AxisFixLower.NONE,
        AxisFixUpper.NONE,
        AxisTitleOrientation.AXIS,
    };

    private final static Class<?>[] extendsClasses = { EAxis2D.class };

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?>[] getExtendsPossibleClasses() {
        return extendsClasses;
    }

}
