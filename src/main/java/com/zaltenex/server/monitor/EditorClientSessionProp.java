/*
 * Shows a device session as a node in the server monitor tree. The icon and label decoration come
 * from the child property "0", read as a connection statistics object. The detail panel adds a
 * separator and, when the session holds a client string map, a sortable two-column table of its
 * keys and values. The nested Setup class gives every instance the same shared server-monitor edit
 * properties.
 */
package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.navigator.StringMapPropContentProvider;
import com.zaltenex.navigator.StringMapPropLabelProvider;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.StringMapProp;
import com.galvedor.swt.SWTHelper;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class EditorClientSessionProp extends EditorInfoPropCnr
{
	/**
	 * One edit-properties object is built once for the class and returned for every container,
	 * whatever the argument.
	 */
	public static class Setup implements IPropCnrEditorProperties
	{
        private static final Object[] emptyArgs = new Object[0];
        private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupServerMonitor, emptyArgs);

		@Override
		public PropCnrEditorProperties getEditProperties(PropCnr propCnr)
		{
			return editProperties;
		}
	}

    /**
     * The tooltip shows the header and only the "type" property; the list is immutable and shared
     * by all instances.
     */
    private static final List<TooltipItem> tooltipItems = List.of(
        TooltipItem.HEADER_IMAGE_DESCR_TYPE,
        TooltipItem.SEPARATOR,
        TooltipItem.newNormal("Type", "type")
    );

    @Override
    public List<TooltipItem> getTooltipPropertyList()
    {
        return tooltipItems;
    }

	@Override
	public int getCNCategory()
	{
		// A fixed category of 2, the same as the end-point sessions node, so both sort together
		// among sibling nodes.
		return 2;
	}

	@Override
	public Image getCNImage()
	{
		String imageName;
		// The connection state lives in child "0"; without it the session counts as of unknown
		// state and gets the neutral "more" icon.
		EditorSessionConnectionStatProp connectionStat = getProp("0", EditorSessionConnectionStatProp.class);
		if (connectionStat != null) {
			String state = connectionStat.getString("state");
			// Only CONNECTED and INITIALIZING count as running; any other state, null included,
			// shows the suspended icon.
			if ("CONNECTED".equals(state) || "INITIALIZING".equals(state))
				imageName = "run.gif";
			else
				imageName = "suspend.gif";
		} else
			imageName = "more16.gif";
		return ApplicationUI.getInstance().getImage(imageName);
	}

	@Override
	public String getCNText()
	{
		return "Device session";
	}

    @Override
    public StyledString getCNStyledText()
    {
    	StyledString cnStyledText = new StyledString("Device session");
		EditorSessionConnectionStatProp connectionStat = getProp("0", EditorSessionConnectionStatProp.class);
		// The state is appended only when child "0" exists; otherwise the label is just "Device
		// session".
		if (connectionStat != null)
			cnStyledText.append("   " + connectionStat.getString("state"), StyledString.DECORATIONS_STYLER);
    	return cnStyledText;
    }

	@Override
	public String getCNDescriptionType()
	{
		return "Device session";
	}

	@Override
	public void showPanelPart(Composite parent)
	{
		super.showPanelPart(parent);
		GridData gd;

		// The separator spans both columns of the parent's two-column grid and gets 8 pixels of
		// height.
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd.heightHint = 8;
    	Label horizontalLine = new Label(parent, SWT.SEPARATOR);
    	horizontalLine.setLayoutData(gd);

    	// With no client map, the panel ends at the separator and no table is made.
    	StringMapProp clientProperties = getProp(Atom.CLIENT, StringMapProp.class);
    	if (clientProperties != null) {
    		// Add table control that displays the key/values of the client properties.
    		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    		Composite tableComposite = new Composite(parent, SWT.NONE);
	    	tableComposite.setLayoutData(gd);
    		TableViewer viewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
    		Table table = viewer.getTable();
    		// TableColumnLayout needs its own composite, which is why the table sits inside
    		// tableComposite and not directly in parent.
    		TableColumnLayout tableLayout = new TableColumnLayout();
    		tableComposite.setLayout(tableLayout);
    		TableColumn column = new TableColumn(table, SWT.NONE);
    		column.setAlignment(SWT.LEFT);
    		column.setText("Name");
    		// Weights 20 and 80 give the Name column one fifth of the width and Value the rest,
    		// for example 100 and 400 pixels of 500.
    		tableLayout.setColumnData(column, new ColumnWeightData(20));
    		TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
    		valueColumn.setAlignment(SWT.LEFT);
    		valueColumn.setText("Value");
    		tableLayout.setColumnData(valueColumn, new ColumnWeightData(80));
    		table.setHeaderVisible(true);
    		table.setLinesVisible(true);
    		// Name in ascending order is the initial sort indicator; the helper below supplies the
    		// sorting behaviour.
    		table.setSortColumn(column);
    		table.setSortDirection(SWT.UP);
    		SWTHelper.addTableSorter(table);
    		SWTHelper.addTableColumnResizer(table);

    		viewer.setContentProvider(new StringMapPropContentProvider());
    		viewer.setLabelProvider(new StringMapPropLabelProvider(clientProperties));
    		viewer.setInput(clientProperties);
    		viewer.refresh();
			// Packing happens after the input is set and refreshed, so the Name column is sized to
			// the loaded keys.
			column.pack();
    	}
	}
}
