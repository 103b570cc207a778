/*
 * This checkbox tree viewer uses the navigator content and label providers and has hash lookup and
 * viewer tool tips turned on. It makes getViewerRow public so it meets IViewerToolTip.
 */
package com.zaltenex.jface;

import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Tree;

public class CheckboxTreeViewerEx
    extends CheckboxTreeViewer
    implements IViewerToolTip
{
    public CheckboxTreeViewerEx(Tree tree) {
        super(tree);

        // Check state needs a tree created with SWT.CHECK; this is only asserted when assertions
        // are enabled.
        assert (tree.getStyle() & SWT.CHECK) == SWT.CHECK : "Missing SWT.CHECK on tree";

        setUseHashlookup(true);
        setContentProvider(new ContentProvider());
        setLabelProvider(new LabelProvider());

        ViewerToolTipSupport.enableFor(this);
    }

    @Override
    public ViewerRow getViewerRow(Point point) {
        return super.getViewerRow(point);
    }
}
