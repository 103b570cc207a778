/*
 * Supplies the axis property editor with its ordered list of "$" option names, built once into a
 * PropCnrEditorProperties tied to Activator.setupPanel with the "axis" argument.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.PropCnr;

public class EAxis2D0 implements IPropCnrEditorProperties {

    /**
     * This list, in this order, is passed unchanged to PropCnrEditorProperties.
     */
    private final static Object[] propertyNames = {
        "$",
        "$vertical",
        "$visible",
        "$position",
        "$axisStroke",
        "$includeZero",
        "$min",
        "$max",
        "$from",
        "$to",
        "$title",
        "$titleFont",
        "$titleColor",
        "$titleOrientation",
        "$titleGap",
        "$font",
        "$labelColor",
        "$fixed",
        "$majorLabels",
        "$minorLabels",
        "$dropLabels",
        "$htmlLabels",
        "$labelSizeChange",
        "$maxLabelSize",
        "$fixLower",
        "$fixUpper",
        "$natural",
        "$tickLen",
        "$tickStroke",
        "$majorTickStep",
        "$majorTickLen",
        "$majorTickStroke",
        "$minorTicks",
        "$minorTickStep",
        "$minorTickLen",
        "$minorTickStroke",
        "$microTicks",
        "$microTickStep",
        "$microTickLen",
        "$microTickStroke",
        "$enableCache",
    };

    /**
     * Built once when the class loads and shared by every axis.
     */
    private final static PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupPanel, propertyNames, "axis");


    /**
     * {@inheritDoc}
     */
    @Override
    public PropCnrEditorProperties getEditProperties(final PropCnr propertyContainer) {
        // The container argument is not used; every axis gets the same instance.
        return editProperties;
    }
}
