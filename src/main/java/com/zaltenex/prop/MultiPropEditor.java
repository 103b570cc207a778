/*
 * Builds the editing area for a multi-part property: a first row for part p0, then one labelled
 * row per further part, all stacked by a custom layout over one MultiPropCnr. Construction takes
 * two steps. The constructor parses the edit options and makes row 0. completeCreate, which needs
 * the MultiPropLabel and node, then adds the other rows, refreshes the slots and applies
 * visibility. Expanding shows rows 1 onward and changes the height reported to the layout.
 */
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class MultiPropEditor {

	private final Class<? extends GProp<?>> propClass;
	private final IEditedPropertyEntryMultiPropSupport<?, ?, ?> propSupport;
	private final PropertyEditor editor;
	private final PropertyEditorInfo info;
	private final Composite parent;
	/**
	 * Names for rows 1 onward, taken in order from bracketed options. Row n uses itemNames[n - 1],
	 * so there must be at least count of them.
	 */
	private final String[] itemNames;
	/**
	 * Options without brackets, passed unchanged to every row editor.
	 */
	private final String[] plainOptions;
	private final IEditedPropertyEntryMultiProp<?, ?>[] propEditors;
	MultiPropLabel label;
	private final MultiPropCnr cnr;
	/**
	 * A one-element array through which each row editor receives the shared MultiPropCnr.
	 */
	private final PropCnr[] cnrHolder = new PropCnr[1];
	private final int rowHeight;
	private final Composite[] rows; // index 0 is the first edit row
	private PropertyEditor.Node node;
	private boolean expanded;
	private boolean disposed;

	private final Layout layout = new Layout() {

		@Override
		protected Point computeSize(final Composite composite, final int widthHint, final int heightHint, final boolean flushCache) {
			// The height follows the expanded state rather than the children, so collapsing
			// shrinks the area to a single row.
			return new Point(widthHint, getEditAreaHeight());
		}

		@Override
		protected void layout(final Composite composite, final boolean flushCache) {
			final int width = composite.getSize().x;
			int y = 0;

			for (final Control control : composite.getChildren()) {
				// Separators are one pixel high and every other child gets a full row, stacked top
				// to bottom at full width in child order.
				final int height = control instanceof LineWidget ? 1 : rowHeight;

				control.setBounds(0, y, width, height);
				y += height;
			}
		}

	};


	// // Constructor ////////////////////////////////////////////////////////

	public MultiPropEditor(final PropertyEditor editor, final PropertyEditorInfo info, final Composite parentReadOnly,
			final PropCnr[] cnrs, final DefinedButton button,
			final IEditedPropertyEntryMultiPropSupport support, final Class<? extends GProp<?>> propClass, final int count) {
		this.editor = editor;
		this.info = info;
		parent = parentReadOnly;
		propSupport = support;
		this.propClass = propClass;
		rowHeight = ApplicationUI.getInstance().cyProperty();

		// Find our items and their names
		final ArrayList<String> plainList = new ArrayList<String>();
		final ArrayList<String> itemList = new ArrayList<String>();

		for (final String option : info.editOptions) {
			if (option.startsWith("[")) { //$NON-NLS-1$
				// The first and last characters are stripped and the rest is split on "|", so
				// "[Top|Bottom]" gives "Top" and "Bottom". StringTokenizer drops empty pieces.
				final StringTokenizer st = new StringTokenizer(option.substring(1, option.length() - 1), "|"); //$NON-NLS-1$

				while (st.hasMoreTokens()) {
					itemList.add(st.nextToken());
				}
			}
			else {
				plainList.add(option);
			}
		}
		itemNames = itemList.toArray(new String[itemList.size()]);
		plainOptions = plainList.toArray(new String[plainList.size()]);

		// Generate the collaborating node and editors
		cnr = new MultiPropCnr(editor.getController(), info, cnrs, button.getNode(), count);
		cnrHolder[0] = cnr;
		parent.setLayout(layout);

		// Generate the default edit (control)
		final Composite rowContainer = new Composite(parent, SWT.NONE);

		// count is passed to MultiPropCnr as its inclusive max index, so the container has count +
		// 1 slots, matching rows and propEditors.
		rows = new Composite[count + 1];
		rows[0] = rowContainer;

		// Generate the default edit (property)
		propEditors = new IEditedPropertyEntryMultiProp[count + 1];

		final IEditedPropertyEntryMultiProp p0 = (IEditedPropertyEntryMultiProp) (propEditors[0] = propSupport.createPropertyEditor());

		// Row 0 edits atom "p0" with the given button and no item label.
		p0.createControls(editor, info, plainOptions, rowContainer, cnrHolder, Atom.get("p0"), button);
		cnr.initSlot(0, p0, propClass, null);
	}

	// // Methods ////////////////////////////////////////////////////////////

	public void setBackgroundColor(final Color color) {
		// label is set only by completeCreate, so this must not run before it.
		label.setBackground(color);
	}

	public void dispose() {
		if (!disposed) {
			// The flag makes repeated calls do nothing.
			disposed = true;
			cnr.dispose();

			for (final IEditedPropertyEntryMultiProp editor : propEditors) {
				editor.dispose();
			}
		}
	}

	public void completeCreate(final MultiPropLabel label, final PropertyEditor.Node node) {
		this.label = label;
		this.node = node;

		final ApplicationUI appUI = ApplicationUI.getInstance();

		// Insert other rows
		for (int index = 1; index < rows.length; index++) {
			// Each extra row is preceded by a separator, so the layout alternates one-pixel lines
			// and rows.
			new LineWidget(parent, true, 2, -1);

			final Composite rowContainer = new Composite(parent, SWT.NONE);

			rowContainer.setBackground(appUI.propEditorBackground);
			rows[index] = rowContainer;

			// Create labels
			final DefinedButton itemButton = label.createMultiEditItem(itemNames[index - 1]);
			final PropLabel itemLabel = label.getLastLabel();

			itemLabel.setEdit(rowContainer);

			itemButton.registerPropLabel(editor.getController(), itemLabel, node);

			// Create edit
			final IEditedPropertyEntryMultiProp propEditor = propEditors[index] = (IEditedPropertyEntryMultiProp) propSupport.createPropertyEditor();

			propEditor.createControls(editor, info, plainOptions, rowContainer, cnrHolder, Atom.get("p" + index), itemButton);
			cnr.initSlot(index, propEditor, propClass, itemLabel);
		}

		// Slots are refreshed only after every row editor has been bound through initSlot.
		cnr.refreshSlots();
		label.completeConstruction();

		// Update master button label error indication
		if (cnr.getErrorSeverity() == 2) {
			// Only a container severity of exactly 2 raises the row label's error level here.
			node.rowLabelWidget.setErrorLevel(2);
		}
		updateVisibility();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(final boolean value, final boolean animate) {
		if (expanded != value) {
			expanded = value;
			updateVisibility();
			label.updateExpanded(value, animate);
		}
	}

	private void updateVisibility() {
		for (int y = 1; y < rows.length; y++) {
			rows[y].setVisible(expanded);
		}
	}

	public int getEditAreaHeight() {
		// The expanded height counts every row plus a one-pixel separator between rows: rowHeight
		// 20 with three rows gives 21 * 3 - 1 = 62.
		return expanded ? (rowHeight + 1) * rows.length - 1 : rowHeight;
	}

	public String[] getItems() {
		return itemNames;
	}

	public int getErrorLevel() {
		return cnr.getErrorSeverity();
	}

}
