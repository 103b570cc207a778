/*
 * Builds the hover tooltip body for a VirtualSpace field property as an SWT composite laid out in
 * a two-column grid of caption and value labels. create reads the field's name, description,
 * reference, optional row and column position, value, pattern, type, nullability, message and
 * state flags. It then adds an actors table when the field has actors, and a connections table
 * listing designers found among the field's listeners. The connections table is backed by a
 * navigator presentation whose child order a mouse handler reuses to open the clicked designer's
 * property in the editor. Property errors from the field's designer are appended after everything
 * else.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.EventConnections;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSFieldListener;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tooltip for a <code>EditorVSField</code> property.
 */
public class VSFieldTooltip {
    /**
     * Create the custom control for the VirtualSpace tooltip.
     *
     * @param parent Parent control to hold the tooltip control.
     * @param prop <code>EditorVSField</code> to display.
     * @return The created tooltip control (is disposed with its parent).
     */
    public static Composite create(final Composite parent, final EditorVSField prop) {
        final Composite comp = new Composite(parent, SWT.NONE);

        final VirtualSpaceDesignerProp designer = prop.getDesigner();
        final ApplicationUI appui = ApplicationUI.getInstance();
        final Font boldFont = appui.getBoldFont();
        // Spacing comes from the application UI metrics, and margins and gaps are fractions of s8:
        // if s8 were 8, the vertical spacing would be 2 and the margin height 4.
        final int s8 = appui.s8();
        final int s10 = appui.s10();

        // Two columns that do not share width. Every caption/value pair fills one row, and widgets
        // meant to stretch across use a horizontal span of 2. An unpaired label would therefore
        // shift every later cell into the wrong column.
        final GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = s8 / 4;
        layout.marginHeight = s8 / 2;
        layout.marginWidth = s8;
        layout.horizontalSpacing = s8;
        comp.setLayout(layout);

        CLabel title = new CLabel(comp, SWT.NONE);
        title.setText(prop.getPropName() + ":");
        title.setFont(boldFont);
        title.setImage(appui.imageVSField);
        title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        // The separator spans both columns and reserves a height of s10, which sets the gap
        // between the title and the first pair.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gd.heightHint = s10;
        Label linec = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
        linec.setLayoutData(gd);

        Label label;
        String description = prop.getDescription();
        boolean doShowDescription = description != null && !description.isEmpty();
        if (doShowDescription) {
            // This bounds the description's width: anything over 80 characters keeps its first 77
            // plus three dots. A 120-character text therefore becomes exactly 80, and an
            // 80-character one is left whole.
            if (description.length() > 80) {
                description = description.substring(0, 77) + "...";
            }

            label = new Label(comp, SWT.NONE);
            label.setText("Description:");
            label = new Label(comp, SWT.NONE);
            // SWT labels treat a single ampersand as a mnemonic marker, so each one is doubled to
            // show it literally; for example, "A & B" is set as "A && B".
            label.setText(description.replace("&", "&&"));
        }

        label = new Label(comp, SWT.NONE);
        label.setText("Reference:");
        label = new Label(comp, SWT.NONE);
        label.setText(prop.getReferencePropName());

        // The row and column pairs appear only when both indices are zero or greater; a negative
        // value in either skips both pairs.
        final int icol = prop.getColumnIndex();
        if (icol >= 0) {
            final int irow = prop.getRowIndex();
            if (irow >= 0) {
                gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                // The vertical indent on both cells of the first pair in a group separates that
                // group from the rows above; later pairs in the same group omit it.
                gd.verticalIndent = s10;
                label = new Label(comp, SWT.NONE);
                label.setLayoutData(gd);
                label.setText("Row index:");
                gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                gd.verticalIndent = s10;
                label = new Label(comp, SWT.NONE);
                label.setLayoutData(gd);
                label.setText(Integer.toString(irow));

                gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                label = new Label(comp, SWT.NONE);
                label.setLayoutData(gd);
                label.setText("Column index:");
                gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
                label = new Label(comp, SWT.NONE);
                label.setLayoutData(gd);
                label.setText(Integer.toString(icol));
            }
        }

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Value:");
        // The value cell is chosen by case. Null shows the word null in bold, an empty string
        // shows the word empty in italics, and any other text is shown as is in a bordered
        // fixed-width label. This keeps the placeholders distinguishable from a real value that
        // happens to read null or empty.
        String value = prop.get_String();
        // This layout data is applied to whichever label the branch below creates, after its text
        // is set.
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        if (value == null) {
            label = new Label(comp, SWT.NONE);
            label.setFont(boldFont);
            value = "null";
        } else if (value.isEmpty()) {
            label = new Label(comp, SWT.NONE);
            label.setFont(appui.getItalicFont());
            value = "empty";
        } else {
            label = new Label(comp, SWT.BORDER);
            label.setFont(appui.getFixedFont());
        }
        label.setText(value);
        label.setLayoutData(gd);

        String pattern = prop.getPattern();
        // The pattern pair is added only for a non-null, non-empty pattern.
        if (pattern != null && !pattern.isEmpty()) {
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = s10;
            label = new Label(comp, SWT.NONE);
            label.setLayoutData(gd);
            label.setText("Pattern:");

            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent = s10;
            label = new Label(comp, SWT.NONE);
            label.setLayoutData(gd);
            label.setText(pattern);
        }

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Type:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(prop.getValueTypeString());

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Null:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(prop.isNullAllowed() ? "Allowed" : "Not nullable");

        String s = prop.getMessageString();
        // The message pair appears for any non-null message, including an empty one.
        if (s != null) {
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            label = new Label(comp, SWT.NONE);
            label.setLayoutData(gd);
            label.setText("Message:");
            Image image = null;
            // Message category: 0 = information, 1 = warning, 2 = error
            switch (prop.getMessageCategory()) {
                case 0:
                    image = appui.imageInformationCircle;
                    break;
                case 1:
                    image = appui.imageWarning;
                    break;
                case 2:
                    image = appui.imageError;
                    break;
                // Any other category leaves the image null, so the message is shown as text
                // without an icon.
                default:
                    break;
            }
            gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
            CLabel cl = new CLabel(comp, SWT.NONE);
            cl.setLayoutData(gd);
            cl.setText(s);
            cl.setImage(image);
        }

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Enabled:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.verticalIndent = s10;
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(Boolean.toString(prop.isEnabled()));

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Read-only:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(Boolean.toString(prop.isReadOnly()));

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Visible:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(Boolean.toString(prop.isVisible()));

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText("Selected:");
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        label = new Label(comp, SWT.NONE);
        label.setLayoutData(gd);
        label.setText(Boolean.toString(prop.isSelected()));

        // Whatever addTooltipInfo adds to comp lands at this point in the grid, after the Selected
        // pair and before the tables.
        EventConnections.addTooltipInfo(appui, comp, prop);

        // The actors separator, heading and table are built only when the field has at least one
        // actor.
        if (prop.getActors().getPropCount() > 0) {
            gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = s10;
            gd.heightHint = s10;
            linec = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
            linec.setLayoutData(gd);

            gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            label = new Label(comp, SWT.NONE);
            label.setLayoutData(gd);
            label.setText("Field Actors:");
            label.setFont(boldFont);

            gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = s10 / 2;
            gd.minimumWidth = appui.cx(800);
            // The table gets its own composite because TableColumnLayout must be the layout of the
            // table's parent, with the table as its only child. The three columns then share the
            // width by weights 10, 35 and 55 above their minimum widths.
            final Composite compViewer = new Composite(comp, SWT.NONE);
            compViewer.setLayoutData(gd);
            final TableViewer viewer = new TableViewer(compViewer, SWT.NONE);
            final Table tt = viewer.getTable();
            final TableColumnLayout tlayout = new TableColumnLayout();
            compViewer.setLayout(tlayout);

            TableColumn tc;
            tc = new TableColumn(tt, SWT.NONE);
            tc.setAlignment(SWT.LEFT);
            tc.setText("Type");
            tc.setImage(appui.imageVSType);
            tlayout.setColumnData(tc, new ColumnWeightData(10, appui.cx(90)));

            tc = new TableColumn(tt, SWT.LEFT);
            tc.setAlignment(SWT.LEFT);
            tc.setText("Method");
            tc.setImage(appui.getImage("java_listener_method.gif"));
            tlayout.setColumnData(tc, new ColumnWeightData(35, appui.cx(150), true));

            tc = new TableColumn(tt, SWT.LEFT);
            tc.setAlignment(SWT.LEFT);
            tc.setText("Description");
            tc.setImage(appui.imageDescription);
            tlayout.setColumnData(tc, new ColumnWeightData(55, appui.cx(150), true));

            tt.setHeaderVisible(true);
            tt.setLinesVisible(true);

            viewer.setContentProvider(new ContentProvider());
            viewer.setLabelProvider(new LabelProvider());
            // Rows come from the actors collection's designer through the navigator content and
            // label providers.
            viewer.setInput(prop.getActors().getDesigner());
        }

        // The root presentation collects one DesignerPropItem per listed designer. Its child order
        // becomes the table's row order, which the click handler below depends on.
        final TreeItemNavigatorPresentation pres = new TreeItemNavigatorPresentation("root");
        for (IVSFieldListener fl : prop.getFieldListeners()) {
            // ValuePanel listeners are skipped, and of the rest only IPropDesigner listeners are
            // listed. A field whose listeners are all ValuePanels therefore gets no Connections
            // section.
            if (!(fl instanceof ValuePanel) && (fl instanceof IPropDesigner)) {
                IPropDesigner propDesigner = (IPropDesigner) fl;
                ValuePanel.DesignerPropItem di = new ValuePanel.DesignerPropItem(propDesigner.getDesigner(), pres);
                pres.addChild(di);
            }
        }
        // The Connections section is built only when at least one item was added to the root.
        if (pres.hasCNChildren(0)) {
            gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = s10;
            gd.heightHint = s10;
            linec = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
            linec.setLayoutData(gd);

            gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            label = new Label(comp, SWT.NONE);
            label.setLayoutData(gd);
            label.setText("Connections:");
            label.setFont(boldFont);

            gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            gd.verticalIndent = 5;
            gd.minimumWidth = 800;
            final Composite compViewer = new Composite(comp, SWT.NONE);
            compViewer.setLayoutData(gd);
            final TableViewer viewer = new TableViewer(compViewer, SWT.NONE);
            final Table tt = viewer.getTable();
            final TableColumnLayout tlayout = new TableColumnLayout();
            compViewer.setLayout(tlayout);

            TableColumn tc;
            tc = new TableColumn(tt, SWT.NONE);
            tc.setAlignment(SWT.LEFT);
            tc.setImage(appui.imageVSType);
            tc.setText("Type");
            tlayout.setColumnData(tc, new ColumnWeightData(20, appui.cx(80)));
            tc = new TableColumn(tt, SWT.LEFT);
            tc.setImage(appui.imageVSReference);
            tc.setAlignment(SWT.LEFT);
            tc.setText("Reference");
            tlayout.setColumnData(tc, new ColumnWeightData(90));

            tt.setHeaderVisible(true);
            tt.setLinesVisible(true);

            viewer.setContentProvider(new ContentProvider(64));
            viewer.setLabelProvider(new LabelProvider());
            viewer.setInput(pres);

            // A click is mapped to a row from its coordinates, and indexOf gives the row position,
            // which indexes the root's children. This holds only while rows keep the order in
            // which the children were added. A click outside any row gives -1 and does nothing.
            tt.addListener(SWT.MouseDown, event -> {
                TableItem item = tt.getItem(new Point(event.x, event.y));
                int i = item != null ? tt.indexOf(item) : -1;
                if (i >= 0) {
                    PropHelper.doOpenAndFocus(true,
                            (GProp) ((ValuePanel.DesignerPropItem) pres.getCNChildren(0)[i]).prop.getPropCnr(), -1);
                }
            });

            label = new Label(comp, SWT.NONE);
            gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
            label.setLayoutData(gd);
            label.setText("(Click on item to open in editor)");
        }

        // The designer's property errors are added to comp last, after every other widget.
        designer.appendTooltipPropErrors(comp);

        return comp;
    }
}
