/*
 * Builds the tooltip body for one virtual-space action as a two-column SWT grid. It starts with a
 * bold header holding the property name and a separator, then caption/value rows for the
 * description, the reference and the enabled, visible and selected flags, then up to two optional
 * sections. The actors section shows a tree of the action's actors. The connections section lists
 * listeners that are property designers and opens a clicked one in the editor. The local gridData
 * and label variables are reused for every widget, so each row assigns fresh layout data before
 * use, and the designer's property errors are appended last.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.java.EventConnections;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.IVSActionListener;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class VSActionTooltip {

	/**
	 * Creates and returns a new composite under parentComposite, so it is disposed with that
	 * parent. Widgets are added in the order they appear on screen, because GridLayout fills cells
	 * in child creation order. vsAction and its getActors() result are dereferenced without null
	 * checks.
	 */
	static public Composite create(Composite parentComposite, EditorVSAction vsAction) {
		Composite composite = new Composite(parentComposite,SWT.NONE);
		VirtualSpaceDesignerProp vspdes = vsAction.getDesigner();
		
		ApplicationUI cui = ApplicationUI.getInstance();
		Font boldFont = cui.getBoldFont();
		int specialIndent_1 = cui.s8();
		int specialIndent_2 = cui.s10();
		int specialIndent = specialIndent_2;
		
		GridLayout gridLayout = new GridLayout(2,false);
		// Spacing is derived from s8: if it returns 8, rows are 2 apart, the top and bottom margin
		// is 4, and the side margin and column gap are 8 each.
		gridLayout.verticalSpacing = specialIndent_1 / 4;
		gridLayout.marginHeight = specialIndent_1 / 2;
		gridLayout.marginWidth = specialIndent_1;
		gridLayout.horizontalSpacing = specialIndent_1;
		composite.setLayout(gridLayout);
		
		GridData gridData;
		Label label;
		
		CLabel headProp = new CLabel(composite,SWT.NONE);
		headProp.setText(vsAction.getPropName() + ":");
		headProp.setFont(boldFont);
		headProp.setImage(cui.imageVSAction);
		// Spanning both columns keeps the header alone on its row, so the next caption lands in
		// the left column.
		headProp.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,2,1));
		
		gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		// heightHint gives the separator row a height of s10 rather than the line's own thin size,
		// which spaces it from the rows around it.
		gridData.heightHint = specialIndent_2;
		new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(gridData);

		String description = vsAction.getDescription();
		// Caption and value are created together or not at all; adding only one would shift every
		// later value into the caption column.
		if ((description!=null)&&(!description.isEmpty())) {
			// Longer texts are cut to 77 characters plus an ellipsis, so a 100-character
			// description shows as 80 characters, while exactly 80 characters are kept whole.
			if (description.length()>80) description = description.substring(0,77) + "...";
			
			label = new Label(composite,SWT.NONE);
			label.setText("Description:");
			
			label = new Label(composite,SWT.NONE);
			// SWT labels read a single ampersand as a mnemonic marker, so each one is doubled to
			// show it literally.
			label.setText(description.replace("&","&&"));
		}

		label = new Label(composite,SWT.NONE);
		label.setText("Reference:");
		
		label = new Label(composite,SWT.NONE);
		label.setText(vsAction.getReferencePropName());
			
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		// Both cells of the Enabled row get the same indent, so caption and value stay level while
		// the flag group is set apart from the reference row.
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Enabled:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		gridData.verticalIndent = specialIndent;
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsAction.isEnabled()));
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Visible:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsAction.isVisible()));
		
		//----------------------------------------------------------------

		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText("Selected:");
		
		gridData = new GridData(SWT.LEFT,SWT.CENTER,false,false);
		label = new Label(composite,SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Boolean.toString(vsAction.isSelected()));
		
		//----------------------------------------------------------------
		
		EventConnections.addTooltipInfo(cui,composite,vsAction);

		// The actors section is built only when the action has at least one actor property.
		if (vsAction.getActors().getPropCount() > 0) {
			Label label1;
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent = specialIndent;
			gridData.heightHint = specialIndent_2;
			new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(gridData);

			label1 = new Label(composite,SWT.NONE);
			
			gridData = new GridData(SWT.LEFT,SWT.TOP,false,false,2,1);
			label1.setLayoutData(gridData);
			label1.setText("Action Actors:");
			label1.setFont(boldFont);

			Composite tableComposite = new Composite(composite,SWT.NONE);
			
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent = specialIndent_2 / 2;
			// minimumWidth stops the layout from shrinking this cell below cx(800).
			gridData.minimumWidth = cui.cx(800);
			tableComposite.setLayoutData(gridData);

			TreeViewer tv = new TreeViewer(tableComposite,SWT.NONE);
			Tree table = tv.getTree();
			TreeColumnLayout layout = new TreeColumnLayout();
			tableComposite.setLayout(layout);
			
			TreeColumn tc;
			
			tc = new TreeColumn(table,SWT.NONE);
			tc.setAlignment(SWT.LEFT);
			tc.setImage(cui.imageVSType);
			tc.setText("Type");
			// Type and Details share spare width 30 to 70, with Type never narrower than cx(150).
			layout.setColumnData(tc,new ColumnWeightData(30,cui.cx(150)));
			
			tc = new TreeColumn(table,SWT.LEFT);
			tc.setAlignment(SWT.LEFT);
			tc.setImage(cui.imageDescription);
			tc.setText("Details");
			layout.setColumnData(tc,new ColumnWeightData(70));
		
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			
			ContentProvider contentProvider = new ContentProvider();
			tv.setContentProvider(contentProvider);
			tv.setLabelProvider(new LabelProvider());
			// Content and label providers are set before setInput, since setting the input is what
			// makes the viewer query them; the input is the designer of the actors container.
			tv.setInput(vsAction.getActors().getDesigner());
		}

		//----------------------------------------------------------------
		
		TreeItemNavigatorPresentation presentation = new TreeItemNavigatorPresentation("root");
		for (IVSActionListener a: vsAction.getActionListeners()) {
			// Listeners that are ActionsPanel instances are skipped, and only listeners that are
			// IPropDesigner become ConnectionItem children; any other listener type is ignored.
			if (a instanceof ActionsPanel) continue;
			
			if (a instanceof IPropDesigner) presentation.addChild(new ActionsPanel.ConnectionItem(((IPropDesigner)a).getDesigner(),presentation));
		}
		
		// The connections section, including its click handler, exists only when hasCNChildren(0)
		// is true for the presentation filled above.
		if (presentation.hasCNChildren(0)) {
			Label label1;
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent = specialIndent;
			gridData.heightHint = specialIndent_2;
			new Label(composite,SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(gridData);

			label1 = new Label(composite,SWT.NONE);
			
			gridData = new GridData(SWT.LEFT,SWT.TOP,false,false,2,1);
			label1.setLayoutData(gridData);
			label1.setFont(boldFont);
			label1.setText("Connections:");
			
			Composite tableComposite = new Composite(composite,SWT.NONE);
			
			gridData = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
			gridData.verticalIndent = specialIndent_2 / 2;
			gridData.minimumWidth = cui.cx(800);
			tableComposite.setLayoutData(gridData);

			TableViewer tv = new TableViewer(tableComposite,SWT.NONE);
			Table table = tv.getTable();
			TableColumnLayout layout = new TableColumnLayout();
			tableComposite.setLayout(layout);
			
			TableColumn tc;
			
			tc = new TableColumn(table,SWT.NONE);
			tc.setAlignment(SWT.LEFT);
			tc.setImage(cui.imageVSType);
			tc.setText("Type");
			// Type and Reference split spare width 20 to 90, with Type at least cx(80).
			layout.setColumnData(tc,new ColumnWeightData(20,cui.cx(80)));
			
			tc = new TableColumn(table,SWT.LEFT);
			tc.setImage(cui.imageVSReference);
			tc.setAlignment(SWT.LEFT);
			tc.setText("Reference");
			layout.setColumnData(tc,new ColumnWeightData(90));
		
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
		
			ContentProvider contentProvider = new ContentProvider(64);
			tv.setContentProvider(contentProvider);
			tv.setLabelProvider(new LabelProvider());
			tv.setInput(presentation);
			
			// Clicking a connection opens its property in the editor
			table.addListener(SWT.MouseDown,event->{
				// getItem returns null when the click misses every row, which leaves i at -1 so
				// nothing opens. The row index is used directly into getCNChildren(0), so the
				// table rows must keep the presentation's child order.
				TableItem item = table.getItem(new Point(event.x, event.y));
				int i = item != null ? table.indexOf(item) : -1;
				if ((i >= 0)) {
					GProp prop = (GProp)((ActionsPanel.ConnectionItem)presentation.getCNChildren(0)[i]).designer.getPropCnr();
					PropHelper.doOpenAndFocus(true,prop,-1);
				}
			});
			
			Label comment;
			comment = new Label(composite,SWT.NONE);
			comment.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false,2,1));
			comment.setText("(Click on item to open in editor)");
		}

		// Errors are appended after every other widget so they end up at the bottom of the grid.
		vspdes.appendTooltipPropErrors(composite);
		return composite;
	}
	
}
