/*
 * Builds the hover content for an EditorVSTable in a two-column grid. It shows a bold title, a
 * separator, then caption and value pairs for the description, reference, counts and flags,
 * followed by whatever EventConnections adds. When the table has columns, a preview viewer shows
 * up to five rows through VSTableContentProvider and VSTableLabelProvider. Selecting in the
 * preview opens the table in the editor, and a header click opens that header. Designer listeners
 * other than TablePanel are listed in a Connections table. The designer's errors come last, and
 * the caller receives the composite.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.EventConnections;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSTable;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.Value;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSTableListener;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A utility class that creates a Tool-tip for a VSTable
 */
public class VSTableTooltip
{
	/**
	 * Creates a tool-tip for the VST
	 */
	public static Composite create(Composite parent, EditorVSTable vst)
	{
		Composite canvas = new Composite(parent, SWT.NONE);
		VirtualSpaceDesignerProp designer = vst.getDesigner();
		ApplicationUI appUI = ApplicationUI.getInstance();
		Font boldFont = appUI.getBoldFont();
		// Every gap below comes from these two values: the grid's vertical spacing is a quarter of
		// spacing, its vertical margin half of it, and verticalIndent half of indent.
		int spacing = appUI.s8();
		int indent = appUI.s10();
		int verticalIndent = indent / 2;

		// Columns may differ in width; each pair is a caption label then a value label, and
		// full-width items span both columns.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = spacing / 4;
		layout.marginHeight = spacing / 2;
		layout.marginWidth = spacing;
		layout.horizontalSpacing = spacing;
		canvas.setLayout(layout);
		Label label;

		CLabel title = new CLabel(canvas, SWT.NONE);
		title.setText(vst.getPropName() + ":");
		title.setFont(boldFont);
		title.setImage(appUI.imageVSTable);
		title.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		GridData separatorGridData = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		separatorGridData.heightHint = indent;
		Label separator = new Label(canvas, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(separatorGridData);

		String description = vst.getDescription();
		if (description != null && !description.isEmpty())
		{
			// Text longer than 80 characters is cut to 77 plus three dots, so 100 characters shows
			// 80. Ampersands are doubled so the SWT label draws them instead of reading them as
			// mnemonic markers.
			if (description.length() > 80)
				description = description.substring(0, 77) + "...";
			label = new Label(canvas, SWT.NONE);
			label.setText("Description:");
			label = new Label(canvas, SWT.NONE);
			label.setText(description.replace("&", "&&"));
		}

		label = new Label(canvas, SWT.NONE);
		label.setText("Reference:");

		label = new Label(canvas, SWT.NONE);
		label.setText(vst.getReferencePropName());

		// Read once here and reused below to decide whether the preview table is built.
		int columnCount = vst.getColumnCount();
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// A verticalIndent on both cells of a pair opens a new visual group; the count pair and
		// the flag pair each start this way.
		gridData.verticalIndent = indent;
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Column count:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = indent;
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Integer.toString(columnCount));

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Row count:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Integer.toString(vst.getRowCount()));

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = indent;
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Enabled:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.verticalIndent = indent;
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vst.isEnabled()));

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Read-only:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vst.isReadOnly()));

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Visible:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vst.isVisible()));

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Selected:");

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		label = new Label(canvas, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vst.isSelected()));

		// Grid cells fill in creation order, so anything this places on the canvas follows the
		// fixed fields.
		EventConnections.addTooltipInfo(appUI, canvas, vst);

		// With no columns, both the preview and its hint label are skipped.
		if (columnCount > 0)
		{
			GridData tableViewerData = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
			tableViewerData.verticalIndent = indent;
			TableViewer tableViewer = new TooltipTableViewer(canvas, SWT.FULL_SELECTION | SWT.H_SCROLL);
			Table table = tableViewer.getTable();
			table.setLayoutData(tableViewerData);
			// Any selection in the preview opens the whole table rather than the selected row.
			table.addListener(SWT.Selection, e -> PropHelper.doOpen(true, new GProp[] { vst }));

			// Row index column
			new TableColumn(table, SWT.RIGHT);
			for (EditorVSColumnHeader header : vst.getColumnHeaders())
			{
				Value.Type type = header.getValueType();
				// A column is right-aligned only when its header has a value type that reports
				// right alignment; a null type gives left alignment.
				TableColumn column = new TableColumn(table, type != null && type.valueObject.isRightAligned() ? SWT.RIGHT : SWT.LEFT);
				column.setText(header.getPropName());
				// The lambda captures this loop's header, so each header click opens its own
				// header.
				column.addListener(SWT.Selection, e -> PropHelper.doOpen(true, new GProp[] { header }));
			}

			table.setHeaderVisible(true);
			table.setLinesVisible(true);

			VSTableContentProvider contentProvider = new VSTableContentProvider();
			// Only the first five rows appear in the preview; the row count above still shows the
			// full number.
			contentProvider.setMaxLines(5);
			tableViewer.setContentProvider(contentProvider);
			// Null filters turn highlighting off. The viewer disposes both providers with its
			// control, which removes their listeners from vst.
			tableViewer.setLabelProvider(new VSTableLabelProvider(vst, null));
			tableViewer.setInput(vst);
			// The explicit refresh fills the rows before the columns are packed, so the packed
			// widths reflect real content.
			tableViewer.refresh();

			// Pack the columns
			for (TableColumn column : table.getColumns())
			{
				column.pack();
			}

			table.pack();

			label = new Label(canvas, SWT.NONE);
			label.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1));
			label.setText("(Click on headerBackground to open in editor)");
		}

		// A parent node gathering one connection node for each qualifying designer that listens on
		// vst.
		TreeItemNavigatorPresentation root = new TreeItemNavigatorPresentation("root");
		for (IVSTableListener child: vst.getTableListeners())
		{
			// TablePanel listeners are left out; only IPropDesigner listeners contribute, through
			// their designer.
			if (!(child instanceof TablePanel) && (child instanceof IPropDesigner))
				root.addChild(new TablePanel.ConnectionNode(((IPropDesigner)child).getDesigner(), root));
		}
		// The Connections separator, heading and table are built only when root reports children.
		if (root.hasCNChildren(0))
		{
			separatorGridData = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
			separatorGridData.verticalIndent = indent;
			separatorGridData.heightHint = indent;
			separator = new Label(canvas, SWT.SEPARATOR | SWT.HORIZONTAL);
			separator.setLayoutData(separatorGridData);

			gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
			label = new Label(canvas, SWT.NONE);
			label.setLayoutData(gridData);
			label.setText("Connections:");
			label.setFont(boldFont);

			gridData = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
			gridData.verticalIndent = verticalIndent;
			gridData.minimumWidth = appUI.cx(800);
			Composite connListC = new Composite(canvas, SWT.NONE);
			connListC.setLayoutData(gridData);

			TableViewer connsList = new TableViewer(connListC, SWT.NONE);
			Table connList = connsList.getTable();
			TableColumnLayout connListTableLayout = new TableColumnLayout();
			// TableColumnLayout splits the width by weights 20 and 90, with a minimum for Type; it
			// needs a composite whose only child is this table.
			connListC.setLayout(connListTableLayout);

			TableColumn l = new TableColumn(connList, SWT.NONE);
			l.setAlignment(SWT.LEFT);
			l.setImage(appUI.imageVSType);
			l.setText("Type");
			connListTableLayout.setColumnData(l, new ColumnWeightData(20, appUI.cx(80)));
			l = new TableColumn(connList, SWT.LEFT);
			l.setImage(appUI.imageVSReference);
			l.setAlignment(SWT.LEFT);
			l.setText("Reference");
			connListTableLayout.setColumnData(l, new ColumnWeightData(90));

			connList.setHeaderVisible(true);
			connList.setLinesVisible(true);

			connsList.setContentProvider(new ContentProvider(64));
			connsList.setLabelProvider(new LabelProvider());
			// The navigator ContentProvider and LabelProvider present root's connection nodes as
			// the rows of this table.
			connsList.setInput(root);
		}

		// Errors are appended after everything else, so they appear last on the canvas.
		designer.appendTooltipPropErrors(canvas);

		return canvas;
	}
}
