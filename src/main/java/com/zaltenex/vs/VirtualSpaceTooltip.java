/*
 * Builds a tooltip composite for a virtual space in a two-column grid. From top to bottom it holds
 * a bold title with an image, a separator, an optional description, the reference name, the
 * event-connection rows from EventConnections, a second separator and a table of participants. The
 * designer's prop errors come last. A click on a participant row opens that participant.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.EventConnections;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.prop.vs.VSParticipantReference;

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

public class VirtualSpaceTooltip
{
  public static Composite create(Composite parent, EditorVirtualSpace virtualSpace)
  {
    Composite com = new Composite(parent, SWT.NONE);

    VirtualSpaceDesignerProp cn = virtualSpace.getDesigner();
    ApplicationUI appUI = ApplicationUI.getInstance();
    Font fnt = appUI.getBoldFont();
    // Every spacing is derived from these; if s8() gave 8, the grid would get vertical spacing 2,
    // margin height 4 and horizontal margin and spacing 8.
    int ts = appUI.s8(); // tooltip spacing
    int hs = appUI.s10(); // separator height
    int vs = hs / 2; // vertical indent

    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = ts / 4;
    layout.marginHeight = ts / 2;
    layout.marginWidth = ts;
    layout.horizontalSpacing = ts;

    com.setLayout(layout);

    CLabel lbl = new CLabel(com, SWT.NONE);
    lbl.setText(cn.getCNText(0) + ":");
    lbl.setFont(fnt);
    lbl.setImage(appUI.imageVirtualSpace);
    // Spans both columns, like each separator and the participants table.
    lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    GridData gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
    gd.heightHint = hs;
    new Label(com, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

    // Description

    String description = virtualSpace.getDescription();
    // Long text is cut to 80 characters: anything over 80 keeps its first 77 and gains "...". Each
    // & is doubled so the label shows it instead of treating it as a mnemonic marker.
    if (description != null && !description.isEmpty())
    {
      if (description.length() > 80)
        description = description.substring(0, 77) + "...";

      new Label(com, SWT.NONE).setText("Description:");
      new Label(com, SWT.NONE).setText(description.replace("&", "&&"));
    }

    // Reference

    gd = new GridData(GridData.FILL, SWT.TOP, false, false);
    gd.verticalIndent = vs;
    Label info = new Label(com, SWT.NONE);
    info.setText("Reference:");
    info.setLayoutData(gd);

    gd = new GridData(GridData.FILL, SWT.TOP, false, false);
    gd.verticalIndent = vs;
    info = new Label(com, SWT.NONE);
    info.setText(virtualSpace.getReferencePropName());
    info.setLayoutData(gd);

    // Connections, listeners, triggers

    EventConnections.addTooltipInfo(appUI, com, virtualSpace);

    gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
    gd.heightHint = hs;
    new Label(com, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

    // Participants

    gd = new GridData(GridData.FILL, SWT.TOP, false, false);
    gd.verticalIndent = vs;
    info = new Label(com, SWT.NONE);
    info.setText("Participants:");
    info.setLayoutData(gd);
    info.setFont(appUI.getBoldFont());

    gd = new GridData(GridData.FILL, SWT.TOP, false, false);
    gd.verticalIndent = vs;
    info = new Label(com, SWT.NONE);
    info.setText("(click to open)");
    info.setLayoutData(gd);

    gd = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
    gd.verticalIndent = vs;

    Table participantsTable = new Table(com, SWT.NONE | SWT.SINGLE
        | SWT.FULL_SELECTION | SWT.BORDER);
    participantsTable.setLayoutData(gd);
    participantsTable.setHeaderVisible(true);
    participantsTable.setLinesVisible(true);
    // getItem returns null for a point on no row, and only rows whose data is a GProp open
    // anything, so the "(empty)" row does nothing. Any exception is swallowed so a click on the
    // tooltip cannot fail.
    participantsTable.addListener(SWT.MouseDown, (e) -> {
      try
      {
        final TableItem item =
            participantsTable.getItem(new Point(e.x, e.y));
        if (item != null)
        {
          Object data = item.getData();
          if (data instanceof GProp)
            PropHelper.doOpenAndFocus(true, (GProp<?>) data, 0);
        }
      }
      catch (Exception ex)
      {
        // NOP
      }
    });

    // Untitled first column holding each participant's image; its width is set after the rows are
    // filled.
    TableColumn tc = new TableColumn(participantsTable, SWT.LEFT);
    TableColumn tc1 = new TableColumn(participantsTable, SWT.LEFT);
    tc1.setText("Type");
    TableColumn tc2 = new TableColumn(participantsTable, SWT.LEFT);
    tc2.setText("Reference");
    TableColumn tc3 = new TableColumn(participantsTable, SWT.LEFT);
    tc3.setText("Description");

    boolean hasNonEmptyImages = false;
    GProp<?>[] propParticipants =
        virtualSpace.getParticipantsHolder().getProps();
    // Only VSParticipantReference entries with a non-null target get a row. Only designer targets
    // get an image, a null type shows as "<type?>" and a null description leaves column 3 blank.
    for (GProp<?> prop : propParticipants)
    {
      if (prop instanceof VSParticipantReference)
      {
        VSParticipantReference participant = (VSParticipantReference) prop;
        IVSParticipant val =
            participant.getTargetReference();

        if (val != null)
        {
          Image img = null;
          if (val instanceof IPropDesigner)
          {
            img =
                ((IPropDesigner) val).getDesigner().getCNImage(0);
            hasNonEmptyImages |= img != null;
          }

          TableItem item = new TableItem(participantsTable, SWT.NONE);
          item.setData(val);
          item.setImage(0, img);

          String text = val.getParticipantType();
          if (text == null)
            text = "<type?>";

          item.setText(1, text);

          item.setText(2, val.getReferencePropName());

          text = val.getParticipantDescription();
          if (text != null)
            item.setText(3, text);
        }
      }
    }

    // With no participant rows, a single placeholder row is added so the table is not blank.
    if (participantsTable.getItemCount() == 0)
    {
      new TableItem(participantsTable, SWT.NONE).setText(1, "(empty)");
    }

    // The image column is packed only when some row has an image; otherwise its width is 0 so no
    // blank column is shown.
    if (hasNonEmptyImages)
      tc.pack();
    else
      tc.setWidth(0);

    // The remaining columns are packed to fit their content.
    tc1.pack();
    tc2.pack();
    tc3.pack();

    // The designer's errors are added below the table, at the end of the grid.
    cn.appendTooltipPropErrors(com);
    return com;
  }
}
