/*
 * Builds the hover tooltip body for a VirtualSpace group property as an SWT composite with a
 * two-column grid of caption and value labels. create shows the group's name, an optionally
 * shortened description, its reference, and its enabled, read-only, visible and selected flags,
 * then lets EventConnections add its information. Component listeners that are IPropDesigner are
 * collected under a navigator presentation. If there are any, they are listed in a connections
 * table whose mouse handler opens the clicked designer's property in the editor. Property errors
 * from the group's designer are appended last.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.EventConnections;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.vs.prop.EditorVSGroup;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSGenericComponentListener;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Tooltip for a <code>EditorVSGroup</code> property.
 */
public class VSGroupTooltip {
    /**
     * Create the custom control for the VirtualSpace tooltip.
     *
     * @param parent Parent control to hold the tooltip control.
     * @param prop <code>EditorVSGroup</code> to display.
     * @return The created tooltip control (is disposed with its parent).
     */
    public static Composite create(final Composite parent, final EditorVSGroup prop) {
        final Composite comp = new Composite(parent, SWT.NONE);

        final VirtualSpaceDesignerProp designer = prop.getDesigner();
        final ApplicationUI appui = ApplicationUI.getInstance();
        final Font boldFont = appui.getBoldFont();
        final int s8 = appui.s8();
        final int s10 = appui.s10();
        // Integer division rounds down, so s10 = 10 and s10 = 11 both give 5; this is the gap
        // above the connections table.
        final int s5 = s10 / 2;

        // Each caption/value pair fills one row of the two columns, and full-width widgets span 2,
        // so an unpaired label would shift every later cell.
        final GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = s8 / 4;
        layout.marginHeight = s8 / 2;
        layout.marginWidth = s8;
        layout.horizontalSpacing = s8;
        comp.setLayout(layout);

        CLabel title = new CLabel(comp, SWT.NONE);
        title.setText(prop.getPropName() + ":");
        title.setFont(boldFont);
        title.setImage(appui.imageVSGroup);
        title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gd.heightHint = s10;
        Label linec = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
        linec.setLayoutData(gd);

        Label label;
        String description = prop.getDescription();
        boolean doShowDescription = description != null && !description.isEmpty();
        if (doShowDescription) {
            // Descriptions over 80 characters keep their first 77 plus three dots, so a
            // 120-character text becomes exactly 80.
            if (description.length() > 80) {
                description = description.substring(0, 77) + "...";
            }

            label = new Label(comp, SWT.NONE);
            label.setText("Description:");
            label = new Label(comp, SWT.NONE);
            // A single ampersand is a mnemonic marker in SWT labels, so each one is doubled to
            // show it literally.
            label.setText(description.replace("&", "&&"));
        }

        label = new Label(comp, SWT.NONE);
        label.setText("Reference:");
        label = new Label(comp, SWT.NONE);
        label.setText(prop.getReferencePropName());

        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The indent on both cells of the Enabled pair sets the state flags apart from the
        // reference row above.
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

        // Anything addTooltipInfo adds to comp falls after the Selected pair and before the
        // connections section.
        EventConnections.addTooltipInfo(appui, comp, prop);

        final TreeItemNavigatorPresentation pres = new TreeItemNavigatorPresentation("root");
        // Every component listener that is also an IPropDesigner is listed, and no listener type
        // is excluded. The root's child order becomes the table's row order.
        for (IVSGenericComponentListener gcl : prop.getComponentListeners()) {
            if (gcl instanceof IPropDesigner) {
                IPropDesigner propDesigner = (IPropDesigner) gcl;
                ValuePanel.DesignerPropItem di = new ValuePanel.DesignerPropItem(propDesigner.getDesigner(), pres);
                pres.addChild(di);
            }
        }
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
            gd.verticalIndent = s5;
            gd.minimumWidth = appui.cx(800);
            // TableColumnLayout must be the layout of the table's parent with the table as its
            // only child, hence the extra composite.
            final Composite compViewer = new Composite(comp, SWT.NONE);
            compViewer.setLayoutData(gd);
            // SINGLE with FULL_SELECTION lets one row at a time be highlighted across both
            // columns.
            final TableViewer viewer = new TableViewer(compViewer, SWT.SINGLE | SWT.FULL_SELECTION);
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

            // The clicked row's index indexes the root's children, which works only while rows
            // keep the order the children were added in. A click outside any row gives -1 and is
            // ignored.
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
