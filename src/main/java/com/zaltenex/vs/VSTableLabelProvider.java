/*
 * Paints the cells of a viewer over an EditorVSTable's rows. Column 0 shows the 1-based row number
 * and, for selection types 1 and 2, a radio or check-box image; each later column shows a field's
 * string, colours from its error severity, and a bold range over the first filter match. onEvent
 * turns the table's property events into entries in pendingProps, where a null entry stands for
 * every element. refreshTask empties that set and fires one LabelProviderChangedEvent. The
 * constructor registers on the table and dispose removes the listener.
 */
package com.zaltenex.vs;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.vs.prop.EditorVSColumnHeader;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVSRow;
import com.zaltenex.vs.prop.EditorVSRows;
import com.zaltenex.vs.prop.EditorVSTable;
import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSField;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider for the VT
 */
public class VSTableLabelProvider extends StyledCellLabelProvider implements EventListener
{
	private final EditorVSRows rowsContainer;
	private final EditorVSTable table;
	/**
	 * May be null, as the tooltip passes, which turns highlighting off; entry i filters data
	 * column i, shown in viewer column i+1.
	 */
	private final ArrayList<IzFilter> filters;
	/**
	 * Insertion-ordered and without duplicates, so many changes under one parent give one element
	 * to relabel. onEvent and refreshTask share it, so each access locks on the set itself.
	 */
	private final LinkedHashSet<GProp<?>> pendingProps = new LinkedHashSet<>();
	private final ApplicationUI appUi = ApplicationUI.getInstance();
	private final InvokeSWTLater refreshTask = new InvokeSWTLater(50, () ->
	{
		Object[] objects;
		synchronized(pendingProps)
		{
			// Copying and clearing under one lock means an element added afterwards lands in the
			// next batch, which its own trigger schedules.
			objects = pendingProps.contains(null) ? null : pendingProps.toArray();
			pendingProps.clear();
		}
		// A null array tells the viewer to relabel all elements.
		fireLabelProviderChanged(new LabelProviderChangedEvent(VSTableLabelProvider.this, objects));
	});

	public VSTableLabelProvider(EditorVSTable vst, ArrayList<IzFilter> filters)
	{
		this.rowsContainer = vst.getRowsContainer();
		this.table = vst;
		this.filters = filters;
		// Registration is on the table, and dispose removes the listener from the same table.
		vst.addPropListener(this);
	}

	public void assignViewer(TableViewer tableViewer)
	{
	}

	@Override
	public void dispose()
	{
		table.removePropListener(this);
		super.dispose();
	}

	@Override
	public void onEvent(GEvent event)
	{
		GProp<?> swtProp = null;
		boolean containerChanged = false;

		// Each case only decides which field changed or whether a column header changed; other IDs
		// schedule nothing.
		switch (event.getEventID())
		{
			case 0:
				PropAttrEvent attrEvent = (PropAttrEvent)event;
				GProp<?> prop = attrEvent.getSource();
				// Attribute 6 on a field, or on a direct child of a field, selects that field;
				// other attributes are ignored.
				if (attrEvent.getAttribute() == 6)
				{
					if (prop instanceof EditorVSField)
						swtProp = prop;
					else
					{
						prop = (GProp<?>)prop.getParent();
						if (prop instanceof EditorVSField)
							swtProp = prop;
					}
				}
				break;

			case 1:
			{
				final GProp<?> added = event.getSource();
				// For ID 1 the parent of the source decides: a field parent marks that field, and
				// a column header parent marks the whole table.
				prop = (GProp<?>)added.getParent();
				if (prop instanceof EditorVSField)
					swtProp = prop;
				else if (prop instanceof EditorVSColumnHeader)
					containerChanged = true;
				break;
			}

			case 2:
			case 3:
			{
				// For IDs 2 and 3 the event's container is tested instead of its source.
				final Object removed = ((PropCnrEvent)event).getContainer();
				if (removed instanceof EditorVSField)
					swtProp = (GProp<?>)removed;
				else if (removed instanceof EditorVSColumnHeader)
					containerChanged = true;
				break;
			}
		}
		// A header change alone leaves swtProp null and still schedules a full refresh.
		if (swtProp != null || containerChanged)
		{
			synchronized (pendingProps)
			{
				// A header change keeps only the null marker, because relabelling everything
				// covers the queued elements. Later field changes add beside the null, so the
				// batch stays a full relabel.
				if (containerChanged)
				{
					pendingProps.clear();
					pendingProps.add(null);
				}
				else
					pendingProps.add(swtProp.getParent());
			}
			this.refreshTask.trigger();
		}
	}

	@Override
	public void update(ViewerCell cell)
	{
		StyleRange[] ranges = null;
		String label = null;
		Image image = null;
		Font font = null;
		Color fg = null;
		Color bg = null;
		int column = 0;
		Object element = cell.getElement();
		if (element instanceof EditorVSRow)
		{
			EditorVSRow row = (EditorVSRow)element;
			int columnIndex = cell.getColumnIndex();
			if (columnIndex == 0) // Special; Show row index
			{
				// Row indices start at 0, so row 0 shows as 1.
				label = Integer.toString(row.getRowIndex() + 1);
				boolean enabled = row.isEnabled();
				// Type 1 picks radio images and type 2 check-box images, each by selected and
				// enabled state; other types show no image.
				switch (row.getTable().getSelectionType())
				{
					case 1:
						if (row.isSelected())
							image = enabled ? appUi.radioButtonSelected : appUi.radioButtonSelectedDisabled;
						else
							image = enabled ? appUi.radioButtonUnselected : appUi.radioButtonUnselectedDisabled;
						break;
					case 2:
						if (row.isSelected())
							image = enabled ? appUi.checkBoxChecked : appUi.checkBoxCheckedDisabled;
						else
							image = enabled ? appUi.checkBoxUnchecked : appUi.checkBoxUncheckedDisabled;
						break;
				}
			}
			else
			{
				// Viewer column 0 is the row number, so viewer column 3 reads field 2.
				column = columnIndex - 1;
				VSField field = row.getField(column);
				if (field != null)
				{
					// Severity 0, 1 and 2 pick the info, warning and error colours. Any other
					// value leaves fg and bg null, and with them the font plain.
					switch (field.getPropTreeErrorSeverity(true))
					{
						case 0:
							fg = appUi.infoForeground;
							bg = appUi.infoBackground;
							break;
						case 1:
							fg = appUi.warningForeground;
							bg = appUi.warningBackground;
							break;
						case 2:
							fg = appUi.errorForeground;
							bg = appUi.errorBackground;
							break;
					}

					if (fg != null)
						font = appUi.getItalicFont();

					label = field.get_String();
					// A null string from a field whose isNull is true shows the text null in
					// italics; any other null string falls to the dash below.
					if (label == null && field.isNull())
					{
						label = "null";
						font = appUi.getItalicFont();
					}

					// Highlight the first match of the filter text.
					if (this.filters != null && label != null)
					{
						if (column < this.filters.size())
						{
							final String filterText = this.filters.get(column).getText();
							if (!filterText.isEmpty())
							{
								int filText = Utilities.relaxedSearchIndexOf(label, filterText);
								// Only a non-negative index gives a range; for label abcdef and
								// filter cd found at 2, bold covers start 2 and length 2.
								if (filText >= 0 && Math.min(filText + filterText.length(), label.length()) > 0)
								{
									StyleRange styleRange = new StyleRange();
									styleRange.font = ApplicationUI.getInstance().getBoldFont();
									styleRange.start = filText;
									styleRange.length = filterText.length();
									ranges = new StyleRange[] { styleRange };
								}
							}
						}
					}
				}
			}
		}
		// Non-row elements, missing fields and unmatched null values show a dash, whose disabled
		// foreground replaces any severity colour.
		if (label == null)
		{
			label = "-";
			fg = appUi.disabledForeground;
		}
		cell.setText(label);
		cell.setFont(font);
		cell.setForeground(fg);
		cell.setBackground(bg);
		cell.setStyleRanges(ranges);
		cell.setImage(image);

		// super.update runs last so the styled painting uses the values just set on the cell.
		super.update(cell);
	}
}
