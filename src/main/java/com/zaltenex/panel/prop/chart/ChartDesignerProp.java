/*
 * Gives chart axes, plots, series and series values their look and commands in the designer tree.
 * Each EAxis2D and EPlot2D owns an instance bound to itself as propertyContainer, and the getCN
 * methods branch on that container's concrete type to produce its image, label, type name and
 * tooltip. The static block registers context-menu commands once the application starts. Each
 * command climbs from the clicked property to the enclosing chart or series, picks a free name,
 * and inserts new children through PropHelper.doAdd with the caller's undo/redo stack.
 */
package com.zaltenex.panel.prop.chart;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GFill;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GStroke;
import com.galvedor.prop.IPropCnrChoiceOption;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.chart.axis2d.AxisOption;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.series.GSeriesValue;
import com.galvedor.prop.ui.chart.series.NoValue;
import com.galvedor.prop.ui.chart.series.SeriesType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Helper for registering commands and creating UI elements.
 */
public class ChartDesignerProp extends DesignerProp {

    /**
     * Static initializer.
     */
    static {

        // Registers the context menu items once the application has started.
        // The actions are declared below, so they are referenced through the class name.
        Startup.callOnStart(() -> {

            // This body reads the action fields declared further down, so it must run only after
            // class initialization finishes; run earlier, those fields would still be null and the
            // menu items would carry no action.
            ImageRegistry ir = ImageRegistry.getInstance();
            ApplicationUI ui = ApplicationUI.getInstance();

            // Registered under subgroup of properties.
            ContextMenuItem move;

            // Move Up and Move Down apply to axes, plots, series and series values; the separator
            // is set on Move Up only, so it sits above the pair.
            move = new ContextMenuItem("Move Up", "U", ir.get("move_up.gif"), moveUpProperty);
            move.setSeparatorBefore();
            addCommandContributionItem(move, EAxis2D.class, EPlot2D.class, ESeries.class, ESeriesValue.class);
            addCommandContributionItem(new ContextMenuItem("Move Down", "D", ir.get("move_down.gif"), moveDownProperty),
                    EAxis2D.class, EPlot2D.class, ESeries.class, ESeriesValue.class);

            // Registered under chart.
            ContextMenuItem newAxis = new ContextMenuItem("New Axis", ui.getNewImageDescriptor(ui.getImage("ui_chart_axis_horz.gif")), ChartDesignerProp.newAxisAction);
            // New Axis, New Plot and New Series are offered on the chart and on each of its child
            // kinds, so they can be reached from anywhere inside a chart; findChart resolves the
            // target chart in every case.
            newAxis.setSeparatorBefore();
            addCommandContributionItem(newAxis, EUIChart.class, ESeries.class, EAxis2D.class, EPlot2D.class);
            addCommandContributionItem(new ContextMenuItem("New Plot", ui.getNewImageDescriptor(ui.getImage("ui_chart_plot.gif")), ChartDesignerProp.newPlotAction),
                    EUIChart.class, ESeries.class, EAxis2D.class, EPlot2D.class);
            addCommandContributionItem(new ContextMenuItem("New Series", ui.getNewImageDescriptor(ui.getImage("ui_chart_series.gif")), ChartDesignerProp.newSeriesAction),
                    EUIChart.class, ESeries.class, EAxis2D.class, EPlot2D.class);

            // Registered under series.
            ContextMenuItem newSeriesValue = new ContextMenuItem("New Series Value", ui.getNewImageDescriptor(ui.getImage("ui_chart_series_simple.gif")), ChartDesignerProp.newSeriesValueAction);
            newSeriesValue.setSeparatorBefore();
            // New Series Value and the CSV import are offered on series and on series values; both
            // commands step up from a value to its parent series.
            addCommandContributionItem(newSeriesValue, ESeries.class, ESeriesValue.class);
            addCommandContributionItem(new ContextMenuItem("Import Series Values from CSV File...", ir.get("import.gif"), ChartDesignerProp.importSeriesValuesAction),
                    ESeries.class, ESeriesValue.class);
        });
    }


    /**
     * Finds the chart that contains the property.
     *
     * @param prop The current property.
     * @return The chart. Otherwise, null.
     */
    private static final EUIChart findChart(final DesignerProp prop) {

        // Starts at the clicked property's own container, so a chart matches itself, then climbs
        // parent links until an EUIChart is found.
        PropCnr cnr = prop.getPropCnr();

        while (cnr != null) {
            if (cnr instanceof EUIChart chart)
                return chart;
            else
                cnr = cnr.getParent();
        }

        // Reached when the chain ends without a chart; each command then does nothing.
        return null;
    }


    /**
     * New axis command for the chart. The axes "x" and "y" are created first when missing,
     * the "y" axis being vertical.
     */
    private static final ContextMenuActionAdapter newAxisAction = new ContextMenuActionAdapter() {
        @Override
        public void run(final DesignerProp prop, final IPropUndoRedo undoRedo) {
            final EUIChart chart = findChart(prop);
            if (chart != null) {
                final Atom atom;
                // Decide about vertical attribute automatically.
                boolean vertical = false;
                // Naming depends only on which names are taken: a chart without "x" gets "x", one
                // holding "x" gets "y" flagged vertical, and one holding both gets a generated
                // unique name with the vertical flag left unset.
                if (!chart.containsProp("x"))
                    atom = Atom.get("x");
                else if (!chart.containsProp("y")) {
                    atom = Atom.get("y");
                    vertical = true;
                }
                else
                    atom = chart.createUniqueAtom("axis");

                final EAxis2D axis2d = new EAxis2D(atom);
                if (vertical)
                    axis2d.set(AxisOption.VERTICAL, true);

                // The axis is added to the chart itself, whatever node inside it was clicked.
                PropHelper.doAdd("New axis", chart, axis2d, undoRedo, true);
            }
        }
    };


    /**
     * New plot command
     */
    private static final ContextMenuActionAdapter newPlotAction = new ContextMenuActionAdapter() {
        @Override
        public void run(final DesignerProp prop, final IPropUndoRedo undoRedo) {
            final EUIChart chart = findChart(prop);
            if (chart != null) {
                final Atom atom;
                // The first plot takes Plot2D.DEFAULT; once that name is taken, further plots get
                // unique names derived from "plot".
                if (!chart.containsProp(Plot2D.DEFAULT))
                    atom = Plot2D.DEFAULT;
                else
                    atom = chart.createUniqueAtom("plot");

                PropHelper.doAdd("New plot", chart, new EPlot2D(atom), undoRedo, true);
            }
        }
    };


    /**
     * New series command for existing chart or series.
     */
    private static final ContextMenuActionAdapter newSeriesAction = new ContextMenuActionAdapter() {
        @Override
        public void run(final DesignerProp prop, final IPropUndoRedo undoRedo) {
            final EUIChart chart = findChart(prop);
            if (chart != null) {
                // Series always get a name from createUniqueAtom, with no preferred first name as
                // for axes and plots.
                final Atom atom = chart.createUniqueAtom("series");
                PropHelper.doAdd("New series", chart, new ESeries(atom), undoRedo, true);
            }
        }
    };


    /**
     * New series value for the series or existing series value command.
     */
    private static final ContextMenuActionAdapter newSeriesValueAction = new ContextMenuActionAdapter() {
        @Override
        public void run(final DesignerProp prop, final IPropUndoRedo undoRedo) {
            // Note, that it works for both the series and series value.
            PropCnr cnr = prop.getPropCnr();
            // Clicking a value adds a sibling, so the value's parent series becomes the target;
            // any other container fails the check below and nothing is added.
            if (cnr instanceof ESeriesValue)
                cnr = cnr.getParent();

            if (cnr instanceof ESeries) {
                // Picks the lowest free decimal name from 0 upward: with values "0", "1" and "3"
                // present, "0" and "1" are taken and "2" is chosen, so gaps are refilled.
                int index = 0;
                Atom atom;
                do {
                    atom = Atom.get(Integer.toString(index++));
                }
                while (cnr.containsProp(atom));

                // The new value starts empty, holding NoValue.NO_VALUE.
                final ESeriesValue sv = new ESeriesValue(atom, NoValue.NO_VALUE);
                PropHelper.doAdd("New series value", cnr, sv, undoRedo, true);
            }
        }
    };


    /**
     * Import the series from the plain text file. Lines that cannot be parsed are
     * added as no value, and the user is warned afterwards.
     */
    private static final ContextMenuActionAdapter importSeriesValuesAction = new ContextMenuActionAdapter() {
        @Override
        public void run(final DesignerProp prop, final IPropUndoRedo undoRedo) {
            // Note, that it works for both the series and series value.
            PropCnr cnr = prop.getPropCnr();
            if (cnr instanceof ESeriesValue)
                cnr = cnr.getParent();

            // Here run for the series only.
            if (cnr instanceof ESeries) {

                final Shell shell = Activator.getSomeShell();
                // A cancelled dialog returns null, and the command then ends without changes.
                final String fileName = new FileDialog(shell, SWT.OPEN).open();
                if (fileName != null) {

                    boolean fail = false; // Conversion failure.
                    // Values are collected first and added together after reading, so a read error
                    // leaves the series untouched.
                    final ArrayList<ESeriesValue> values = new ArrayList<ESeriesValue>();
                    // Kept across lines and only increased, so names never repeat within one
                    // import and existing names are skipped: with "0" and "2" present, three lines
                    // become "1", "3" and "4".
                    int valueIndex = 0; // Index used to name the new values.
                    try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
                        String text;
                        while ((text = reader.readLine()) != null) {

                            // Save the conversion failure, and do not interrupt the process.
                            // A failed value becomes no value.
                            GSeriesValue value = NoValue.NO_VALUE;
                            try {
                                // Each line is parsed on its own; any Throwable leaves NO_VALUE in
                                // place and sets fail, so every line still yields exactly one
                                // value.
                                value = GSeriesValue.fromString(text);
                            }
                            catch (final Throwable e) {
                                fail = true;
                            }

                            Atom atom;
                            do {
                                atom = Atom.get(Integer.toString(valueIndex++));
                            }
                            while (cnr.containsProp(atom));

                            final ESeriesValue sv = new ESeriesValue(atom, value);
                            values.add(sv);
                        }
                    }
                    catch (final IOException e) {
                        // Reports the failure and returns before doAdd, discarding any values
                        // already parsed.
                        Activator.openError(shell, "Import series values", "Failed reading input file \"" + fileName + "\".", e);
                        return;
                    }

                    // All imported values go to the series in one doAdd call; an empty file passes
                    // an empty array.
                    PropHelper.doAdd("Import series values", cnr, values.toArray(new GProp[values.size()]), undoRedo, true);

                    // The warning comes only after the values are added, so the placeholders for
                    // unparsed lines are already in the series.
                    if (fail)
                        MessageDialog.openWarning(shell, "Import series values", "Some values from the file were ignored.");
                }
            }
        }
    };


    /**
     * Create the designer helper.
     */
    public ChartDesignerProp(final PropCnr propertyContainer) {
        super(propertyContainer);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected PropertyEditorSetup getPropertyEditorSetup() {
        return Activator.setupPanel;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Image getCNImage(final int columnIndex) {
        // columnIndex is not used, so every column gets the same image.
        String imageName = null;

        // Resolve the image names from the different options.
        if (propertyContainer instanceof EAxis2D a2d) {
            // Axes show a vertical or horizontal icon chosen from their VERTICAL option.
            imageName = a2d.get(AxisOption.VERTICAL) ? "ui_chart_axis_vert.gif" : "ui_chart_axis_horz.gif";
        }
        else if (propertyContainer instanceof EPlot2D) {
            imageName = "ui_chart_plot.gif";
        }
        else {

            // Only series and series values reach the type switch; any other container returns
            // null before an image is looked up.
            SeriesType sType = null;

            if (propertyContainer instanceof ESeries)
                sType = ((ESeries)propertyContainer).getSeriesType();
            else if (propertyContainer instanceof ESeriesValue)
                sType = ((ESeriesValue)propertyContainer).getSeriesType();
            else
                return null;


            // Image depending on the series type.
            imageName = "ui_chart_series.gif";
            // A null type, or a type not listed in the switch, keeps the generic series icon.
            if (sType != null) {
                switch (sType) {
                    case NO_VALUE -> { imageName = "ui_chart_series_no_value.gif"; }
                    case SIMPLE -> { imageName = "ui_chart_series_simple.gif"; }
                    case X_Y -> { imageName = "ui_chart_series_xy.gif"; }
                    case BUBBLE -> { imageName = "ui_chart_series_bubble.gif"; }
                    case OHLC -> { imageName = "ui_chart_series_ohlc.gif"; }
                }
            }
        }

        return ApplicationUI.getInstance().getImage(imageName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getCNText(final int columnIndex) {
        // A series value reads as its index and value text with commas spaced out, e.g. index 3
        // holding "1,2" shows "[3] = 1 , 2"; every other node shows its property name.
        if (propertyContainer instanceof ESeriesValue sv)
            return "[" + propertyContainer.getPropIndex() + "] = " + sv.getValue().getString().replace(",", " , ");
        return propertyContainer.getPropName();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getCNDescriptionType() {
        // Returns null for containers other than these four chart kinds; createCNToolTip uses this
        // text as its title.
        if (propertyContainer instanceof EPlot2D) return "Plot 2D";
        if (propertyContainer instanceof EAxis2D) return "Axis 2D";
        if (propertyContainer instanceof ESeries) return "Series";
        if (propertyContainer instanceof ESeriesValue) return "Series value";
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCNToolTip(final ViewerCell cell) {
        if (propertyContainer.isDisposed())
            return false;
        // createCNToolTip casts the container to IChartProps, so a tooltip is offered only when
        // that cast holds and the container is not disposed.
        return propertyContainer instanceof IChartProps;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Point getCNToolTipShift(final ViewerCell cell) {
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getCNToolTipTimeDisplayed(final ViewerCell cell) {
        return -1; // Using default.
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Composite createCNToolTip(final Event event, final ViewerCell cell, final Composite parent) {
        if (propertyContainer.isDisposed()) // On disposed by modifications.
            return null;

        final ApplicationUI ui = ApplicationUI.getInstance();

        // Two columns: a header row with the type label and icon followed by the name, a separator
        // spanning both columns, then one name/value row per displayed property.
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout propGridLayout = new GridLayout(2, false);
        propGridLayout.verticalSpacing = 2;
        propGridLayout.horizontalSpacing = 8;
        propGridLayout.marginHeight = 4;
        propGridLayout.marginWidth = 8;
        composite.setLayout(propGridLayout);

        // The header type (first) and name (second).
        final CLabel titleLabel = new CLabel(composite, SWT.NONE);
        titleLabel.setText(getCNDescriptionType() + ":");
        titleLabel.setFont(ui.getBoldFont());
        titleLabel.setImage(getCNImage(0));
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        final Label typeLabel = new Label(composite, SWT.NONE);
        // Ampersands are doubled because SWT labels treat a single & as a mnemonic marker.
        typeLabel.setText(propertyContainer.getPropName().replace("&", "&&"));
        typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        final GridData separatorGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        final Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        separator.setLayoutData(separatorGridData);

        final IChartProps chartProps = (IChartProps)propertyContainer;

        // Excluded names and choice options come from the concrete type; for EAxis2D and EPlot2D
        // each set and array is shared by all instances of that class.
        final Set<String> excluded = chartProps.getExcluded();
        final IPropCnrChoiceOption<?>[] choiceOptions = chartProps.getChoices();

        boolean firstProperty = true;
        for (final GProp prop : propertyContainer.getProps()) {
            final String propName = prop.getPropName();
            // Drops the first character, turning "$min" into "min"; this stripped form is what the
            // excluded set and getRelaceName work with.
            String relaceName = propName.substring(1);

            String value = null;

            // Proceed with the choice values. In the given case, the choice options for the chart or plot.
            boolean choiceProcessed = false;
            // An IntProp whose name matches a choice option is shown by the option's choice name;
            // if getChoice finds none, choiceProcessed still blocks the branches below, so the
            // property gets no row.
            if (prop instanceof IntProp intProp) {
                for (final IPropCnrChoiceOption<?> choiceOption : choiceOptions) {
                    if (choiceOption.getPropName().equals(propName)) {
                        choiceProcessed = true;
                        final IPropCnrChoiceOption<?> choiceValue = choiceOption.getChoice(intProp.getInt());
                        if (choiceValue != null)
                            value = choiceValue.name();
                        break;
                    }
                }
            }
            if (choiceProcessed) {
                // Do nothing
            }
            // For the chart and plot common options.
            else if (propName.charAt(0) == '$' && !excluded.contains(relaceName)) {

                final Object propValue = prop.getPropValue();
                if (propValue instanceof String || propValue instanceof Boolean || propValue instanceof Number)
                    value = propValue.toString();
                else if (propValue instanceof GColor color) {
                    // TODO: use or remove?
                    final String colorValue = color.getCSSValue();
                }
                else if (propValue instanceof GStroke stroke) {
                    // TODO: use or remove?
                    final String strokeValue = stroke.getString();
                }
                else if (propValue instanceof GFill fill) {
                    // TODO: use or remove?
                    final String fillValue = fill.getString();
                }
            }
            // For the few series value cases.
            else if (propertyContainer instanceof ESeriesValue) {
                // Series values show only numeric props, and under the full property name rather
                // than the stripped one.
                final Object propValue = prop.getPropValue();
                if (propValue instanceof Number) {
                    relaceName = propName;
                    value = propValue.toString();
                }
            }

            // Properties left without a value are skipped, so only displayable ones add a row.
            if (value != null) {
                GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                // Only the first row gets a 4-pixel top indent, spacing the rows from the
                // separator.
                data.verticalIndent = firstProperty ? 4 : 0;
                final Label l1 = new Label(composite, SWT.NONE);
                l1.setLayoutData(data);
                l1.setText(chartProps.getRelaceName(relaceName).replace("&", "&&"));

                data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                data.verticalIndent = firstProperty ? 4 : 0;
                final Label l2 = new Label(composite, SWT.NONE);
                l2.setLayoutData(data);
                l2.setText(value.replace("&", "&&"));
                firstProperty = false;
            }
        }

        // Property errors are appended below the rows, inside the same composite.
        appendTooltipPropErrors(composite);
        return composite;
    }

}
