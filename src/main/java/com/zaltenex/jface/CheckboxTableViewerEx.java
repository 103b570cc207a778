/*
 * This checkbox table viewer shows the designer props that PropHelper derives from an array of
 * GProp containers, and maps checked rows back to their GProp containers. The constructor sets the
 * same array as input and as the checked set, so every row starts checked. It uses the navigator
 * content and label providers, turns on hash lookup and viewer tool tips, and makes getViewerRow
 * public through IViewerToolTip.
 */
package com.zaltenex.jface;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;

import java.util.ArrayList;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;

/**
 * A table with checkbox for items, that also acts as a property table
 */
public class CheckboxTableViewerEx
    extends CheckboxTableViewer
    implements IViewerToolTip
{
    public CheckboxTableViewerEx(Table table, GProp<?>[] source) {
        super(table);

        // Check state needs a table created with SWT.CHECK; this is only asserted when assertions
        // are enabled.
        assert (table.getStyle() & SWT.CHECK) == SWT.CHECK : "Missing SWT.CHECK on table";

        setUseHashlookup(true);
        setContentProvider(new ContentProvider());
        setLabelProvider(new LabelProvider());
        // The returned array is the exact input, so checking it marks every shown row.
        Object[] checked = setInput(source);
        setCheckedElements(checked);

        ViewerToolTipSupport.enableFor(this);
    }

    @Override
    public ViewerRow getViewerRow(Point point) {
        // Makes the protected base method public for IViewerToolTip and returns the base result.
        return super.getViewerRow(point);
    }

    public Object[] setInput(GProp<?>[] source) {
        Object[] array = PropHelper.getDesignerProps(source).toArray();
        setInput(array);

        return array;
    }

    public GProp<?>[] getCheckedProps() {
        ArrayList<GProp<?>> list = new ArrayList<>();
        for (Object obj : getCheckedElements()) {
            // Checked elements that are not DesignerProp are skipped.
            if (obj instanceof DesignerProp)
                list.add(((DesignerProp) obj).getPropCnr());
        }

        return list.toArray(new GProp[list.size()]);
    }
}
