/*
 * Builds the tooltip body for one virtual-space table column as a two-column SWT grid. A bold
 * header leads caption/value rows for the description, the reference, an optional pattern, the
 * value type, nullability, the column index, the table's row count and the enabled, read-only,
 * visible and selected flags. Below them a preview table shows every column of the owning table
 * with the described one marked. Clicking a column header opens that column in the editor, and
 * selecting a row opens the whole table. An optional connections section lists listeners that are
 * property designers, and property errors are appended last.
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
import com.galvedor.prop.vs.IVSColumnListener;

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

public class VSColumnTooltip {

	/**
	 * Returns a new composite owned by parentComposite. vsColumnHeader and its getTable() result
	 * are dereferenced without null checks, and widgets are created in display order because
	 * GridLayout fills cells by child creation order.
	 */
	static public Composite create(Composite parentComposite,EditorVSColumnHeader vsColumnHeader) {
    	Composite composite = new Composite(parentComposite,SWT.NONE);
    	VirtualSpaceDesignerProp vspdes = vsColumnHeader.getDesigner();
		
		ApplicationUI cui = ApplicationUI.getInstance();
		Font boldFont = cui.getBoldFont();
		int specialIndent_1 = cui.s8();
		int specialIndent_2 = cui.s10();
		// specialIndent_4, half of s10, is the gap between the Connections caption and its table;
		// with s10 at 10 it is 5.
		int specialIndent_4 = specialIndent_2 / 2;
		int specialIndent = specialIndent_2;
		
		GridLayout gridLayout = new GridLayout(2,false);
		gridLayout.verticalSpacing = specialIndent_1 / 4;
		gridLayout.marginHeight = specialIndent_1 / 2;
		gridLayout.marginWidth = specialIndent_1;
		gridLayout.horizontalSpacing = specialIndent_1;
		composite.setLayout(gridLayout);
		
		// etable supplies the row count, the preview's columns and its rows, and it is what a
		// selected preview row opens.
		EditorVSTable etable = vsColumnHeader.getTable();
		
		GridData gridData;
		Label label;
		
		CLabel headProp = new CLabel(composite,SWT.NONE);
		headProp.setText(vsColumnHeader.getPropName() + ":");
		headProp.setFont(boldFont);
		headProp.setImage(cui.imageVSColumn);
		headProp.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,2,1));
		
		gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		gridData.heightHint = specialIndent_2;
		new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(gridData);

		String description = vsColumnHeader.getDescription();
		if ((description!=null)&&(!description.isEmpty())) {
			// Descriptions over 80 characters become the first 77 plus an ellipsis, so 120
			// characters shrink to 80; the ampersand doubling below keeps SWT from reading & as a
			// mnemonic.
			if (description.length()>80) description = description.substring(0,77) + "...";
			
			label = new Label(composite,SWT.NONE);
			label.setText("Description:");
			
			label = new Label(composite,SWT.NONE);
			label.setText(description.replace("&","&&"));
		}

		label = new Label(composite,SWT.NONE);
		label.setText("Reference:");
		
		label = new Label(composite,SWT.NONE);
		label.setText(vsColumnHeader.getReferencePropName());
			
		String pattern = vsColumnHeader.getPattern();
		// The pattern row and its indent appear only for a non-empty pattern; without it the Type
		// row below still starts a new group through its own indent.
		if ((pattern!=null)&&(!pattern.isEmpty())) {
			gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
			gridData.verticalIndent = specialIndent;
			label = new Label(composite,SWT.NONE);
			label.setLayoutData(gridData);
			label.setText("Pattern:");
			
			gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
			gridData.verticalIndent = specialIndent;
			label = new Label(composite,SWT.NONE);
			label.setLayoutData(gridData);
			label.setText(pattern);
		}
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Type:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(vsColumnHeader.getValueTypeString());
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Null:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		// Shows Allowed or Not nullable rather than the raw boolean used by the other flag rows.
		label.setText(vsColumnHeader.isNullAllowed() ? "Allowed" : "Not nullable");
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		// Column index and Row count form their own group, opened by this indent.
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Column index:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Integer.toString(vsColumnHeader.getColumnIndex()));

		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Row count:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Integer.toString(etable.getRowCount()));
		
		//----------------------------------------------------------------
		
		int specialIndentY = 10;

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		// From here on, group gaps use the fixed value specialIndentY of 10 instead of a value
		// taken from ApplicationUI.
		gridData.verticalIndent = specialIndentY;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Enabled:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		gridData.verticalIndent = specialIndentY;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsColumnHeader.isEnabled()));
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Read-only:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsColumnHeader.isReadOnly()));
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Visible:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsColumnHeader.isVisible()));
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Selected:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsColumnHeader.isSelected()));
		
		//----------------------------------------------------------------
		
		EventConnections.addTooltipInfo(cui,composite,vsColumnHeader);
		
		// The preview spans both columns and sits straight in composite without a column layout,
		// so its width comes from packing the columns after the rows load.
		gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		gridData.verticalIndent = specialIndentY;
		Table headerTable;
		TableViewer tv = new TooltipTableViewer(composite,SWT.FULL_SELECTION|SWT.H_SCROLL);
		headerTable = tv.getTable();
		headerTable.setLayoutData(gridData);
		// Selecting any row opens the whole table etable; clicking a column header instead opens
		// that column's header through the listener added in the loop.
		headerTable.addListener(SWT.Selection,event->PropHelper.doOpen(true,new GProp[] { etable }));
		TableColumn headerColumn;
		// A leading right-aligned column without text comes before the per-header columns, so
		// header i of etable sits in table column i+1.
		headerColumn = new TableColumn(headerTable,SWT.RIGHT);
		for (EditorVSColumnHeader ch: etable.getColumnHeaders()) {
    		Value.Type valueType = ch.getValueType();
    		// A column is right-aligned only when it has a value type whose valueObject reports
    		// right alignment; a null type falls back to left.
    		headerColumn = new TableColumn(headerTable,((valueType!=null) && valueType.valueObject.isRightAligned()) ? SWT.RIGHT : SWT.LEFT);
    		headerColumn.setText(ch.getPropName());
    		// The enhanced-for variable ch is effectively final per iteration, so each column's
    		// listener opens its own header.
    		headerColumn.addListener(SWT.Selection,event->PropHelper.doOpen(true,new GProp[] { ch }));
    		// Identity comparison finds the described column; SWT then draws a downward sort arrow
    		// on it, which only marks it and does not reorder rows.
    		if (ch==vsColumnHeader) {
    			headerTable.setSortColumn(headerColumn);
    			headerTable.setSortDirection(SWT.DOWN);
    		}
    	}
		headerTable.setHeaderVisible(true);
	 	headerTable.setLinesVisible(true);
	 	
	 	VSTableContentProvider provider = new VSTableContentProvider();
	 	// The provider is configured before setInput because setting the input is what makes the
	 	// viewer ask the provider for rows.
	 	provider.setMaxLines(5);
	 	tv.setContentProvider(provider);; 
	 	tv.setLabelProvider(new VSTableLabelProvider(etable,null));
	 	tv.setInput(etable);
	 	tv.refresh();
	 	
	 	// Packing each column after refresh sizes it to its header text and the rows already
	 	// loaded, and packing the table then fits it to those column widths.
	 	for (TableColumn c: headerTable.getColumns()) {
	 		c.pack();
	 	}
	 	headerTable.pack();
	 			
		Label comment;
		comment = new Label(composite,SWT.NONE);
    	comment.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
		comment.setText("(Click on headerBackground to open in editor)");

		TreeItemNavigatorPresentation presentation = new TreeItemNavigatorPresentation("root");
		for (IVSColumnListener a: vsColumnHeader.getColumnListeners()) {
			// Column listeners that are TablePanel instances are skipped; only IPropDesigner
			// listeners become ConnectionNode children, and other types are ignored.
			if (a instanceof TablePanel) continue;
			
			if (a instanceof IPropDesigner) presentation.addChild(new TablePanel.ConnectionNode(((IPropDesigner)a).getDesigner(),presentation));
		}
		
		// The connections section and its click handler are created only when hasCNChildren(0) is
		// true for the presentation just filled.
		if (presentation.hasCNChildren(0)) {
			Label labelConnection;
			
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent=specialIndentY;
			gridData.heightHint=specialIndent_2;
			new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(gridData);

			labelConnection = new Label(composite,SWT.NONE);
			
			gridData = new GridData(SWT.LEFT,SWT.TOP,false,false,2,1);
			labelConnection.setLayoutData(gridData);
			labelConnection.setText("Connections:");
			labelConnection.setFont(boldFont);
			
			Composite tableComposite = new Composite(composite,SWT.NONE);
			
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent = specialIndent_4;
			gridData.minimumWidth = cui.cx(800);
			tableComposite.setLayoutData(gridData);

			TableViewer tableViewer = new TableViewer(tableComposite,SWT.NONE);
			Table table = tableViewer.getTable();
			TableColumnLayout layout = new TableColumnLayout();
			tableComposite.setLayout(layout);
			
			TableColumn tc;
			
			tc = new TableColumn(table,SWT.NONE);
			tc.setAlignment(SWT.LEFT);
			tc.setImage(cui.imageVSType);
			tc.setText("Type");
			// Type and Reference split spare width 20 to 90, with Type never narrower than cx(80).
			layout.setColumnData(tc,new ColumnWeightData(20,cui.cx(80)));
			
			tc = new TableColumn(table,SWT.LEFT);
			tc.setImage(cui.imageVSReference);
			tc.setAlignment(SWT.LEFT);
			tc.setText("Reference");
			layout.setColumnData(tc,new ColumnWeightData(90));
		
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
		
			ContentProvider contentProvider = new ContentProvider(64);
			tableViewer.setContentProvider(contentProvider);
			tableViewer.setLabelProvider(new LabelProvider());
			tableViewer.setInput(presentation);
			
			// Clicking a connection opens its property in the editor
			table.addListener(SWT.MouseDown,(event)->{
				// A click below the last row gives a null item and an i of -1, so nothing opens.
				// Otherwise the row index selects the child at the same position in
				// getCNChildren(0), which relies on the rows keeping the presentation's order.
				TableItem item = table.getItem(new Point(event.x, event.y));
				int i = item != null ? table.indexOf(item) : -1;
				if ((i >= 0)) {
					GProp prop = (GProp)((ValuePanel.DesignerPropItem)presentation.getCNChildren(0)[i]).prop.getPropCnr();
					PropHelper.doOpenAndFocus(true,prop,-1);
				}
			});
			
			comment = new Label(composite,SWT.NONE);
			comment.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
			comment.setText("(Click on item to open in editor)");
		}

		// Errors go last, so they render under the connections section, or under the preview when
		// there are no connections.
		vspdes.appendTooltipPropErrors(composite);
		return composite;
	}
	
}
