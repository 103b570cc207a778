package com.zaltenex.navigator;

import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.Utilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Maintains the comparator for the Content Provider sorting algorithms.
 * <p>
 * The <code>ViewerSorter</code> is responsible for ordering the elements within a parent.
 *
 */
public class ViewerComparator extends ViewerSorter implements IViewerComparator {
    private boolean sortByCategory;

    private boolean reverseSortOrdering;

    /**
     * Creates a new comparator for the navigators view.
     */
    public ViewerComparator() {
        this.sortByCategory = true;
    }

    /**
     * Controls whether elements are sorted by category first.
     *
     * @param sortByCategory if <code>true</code>, sort by category first
     */
    public void setSortByCategory(boolean sortByCategory) {
        this.sortByCategory = sortByCategory;
    }

    public boolean getSortByCategory() {
        return sortByCategory;
    }

    /**
     * Controls the sort order.
     *
     * @param reverseSortOrdering if <code>true</code>, reverse the order given by delegated comparators
     */
    public void setReverseSortOrdering(boolean reverseSortOrdering) {
        this.reverseSortOrdering = reverseSortOrdering;
    }

    public boolean getReverseSortOrdering() {
        return reverseSortOrdering;
    }

    public int category(Object element) {
        // Categories only apply to navigator presentations and only while category sorting is
        // enabled; everything else shares category 0.
        if (sortByCategory && element instanceof INavigatorPresentation) {
            return ((INavigatorPresentation) element).getCNCategory();
        }
        return 0;
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        // Sibling props whose parent container uses a property index keep their declared index
        // order instead of alphabetical order.
        if (e1 instanceof DesignerProp && e2 instanceof DesignerProp) {
            DesignerProp prop1 = (DesignerProp) e1;
            DesignerProp prop2 = (DesignerProp) e2;
            PropCnr propCnr1 = prop1.getPropCnr();
            PropCnr propCnr2 = prop2.getPropCnr();
            if (propCnr1 == null || propCnr2 == null) {
                // Props without a container are treated as equal, which skips the name comparison
                // entirely.
                return 0;
            }
            PropCnr parentCnr = propCnr1.getParent();
            if (parentCnr == null) {
                return 0;
            }
            if (parentCnr == propCnr2.getParent() && parentCnr.usesPropIndex()) {
                // both definitions have the same parent and use the property index for sorting
                if (sortByCategory && (parentCnr instanceof IPropDesigner) && ((IPropDesigner) parentCnr).getDesigner().doSortIndexOnCategories()) {
                    // first sort by category
                    int category1 = prop1.getCNCategory();
                    int category2 = prop2.getCNCategory();
                    // Subtracting and taking the sign keeps the result in -1..1; large opposite
                    // values could still overflow the subtraction.
                    int category = category1 - category2;
                    if (category != 0) {
                        // different categories, we're done
                        return Integer.signum(category);
                    }
                }
                // sort by index
                return Integer.signum(parentCnr.getPropIndex((IGProp) propCnr1) - parentCnr.getPropIndex((IGProp) propCnr2));
            }
        }

        if (e1 instanceof INavigatorPresentation && e2 instanceof INavigatorPresentation) {
            // first sort by category
            INavigatorPresentation cacheNode1 = (INavigatorPresentation) e1;
            INavigatorPresentation cacheNode2 = (INavigatorPresentation) e2;
            if (sortByCategory) {
                int category = cacheNode1.getCNCategory() - cacheNode2.getCNCategory();
                if (category != 0) {
                    // different categories, we're done
                    return Integer.signum(category);
                }
            }

            // Cache nodes in same category, check if they have the same, non-null viewer-comparator
            int flags = (viewer instanceof CommonViewerEx) ? ((CommonViewerEx) viewer).getProviderFlags() : 0;

            Object cacheNodeParent1 = cacheNode1.getCNParent(flags);
            if (cacheNodeParent1 == cacheNode2.getCNParent(flags)) {
                IViewerComparator comparator1 = cacheNode1.getCNComparator();
                IViewerComparator comparator2 = cacheNode2.getCNComparator();
                // A shared node comparator is used only when it is not this object, to avoid
                // recursing into this compare.
                if (comparator1 != null && comparator1 == comparator2 && comparator1 != this) {
                    // cache nodes have equal viewer comparator
                    int compare = comparator1.compare(viewer, e1, e2);
                    // Reversal applies only to delegated comparators; the index and name orders
                    // below are never reversed.
                    return reverseSortOrdering ? -compare : compare;
                }
                // check if parent cache node exists and has a viewer comparator
                // if so, use the parents comparator to sort the children accordingly
                if (cacheNodeParent1 instanceof INavigatorPresentation) {
                    IViewerComparator comparator = ((INavigatorPresentation) cacheNodeParent1).getCNComparator();
                    if (comparator != null && comparator != this) {
                        // use parent comparator to sort children
                        int compare = comparator.compare(viewer, e1, e2);
                        return reverseSortOrdering ? -compare : compare;
                    }
                }
            }
        }

        // get text for both objects and compare texts
        int flags = (viewer instanceof CommonViewerEx) ? ((CommonViewerEx) viewer).getProviderFlags() : 0;

        // Elements without text compare as empty strings, so they sort before named ones.
        String name1 = (e1 instanceof INavigatorPresentation) ? ((INavigatorPresentation) e1).getCNText(flags) : (e1 instanceof GProp) ? DesignerProp.getCNText((GProp) e1, flags) : null;
        String name2 = (e2 instanceof INavigatorPresentation) ? ((INavigatorPresentation) e2).getCNText(flags) : (e2 instanceof GProp) ? DesignerProp.getCNText((GProp) e2, flags) : null;

        if (name1 == null)
            name1 = "";
        if (name2 == null)
            name2 = "";

        return Utilities.COLLATOR.compare(name1, name2);
    }
}
