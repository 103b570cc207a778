/*
 * Feeds a viewer with the keys of a StringMapProp's map as its elements, sorted with
 * Utilities.COLLATOR, and refreshes that viewer whenever the prop reports a change. inputChanged
 * must receive the prop before elements are requested. It moves the prop listener from the old
 * prop to the new one, and dispose removes it.
 */
package com.zaltenex.navigator;

import com.galvedor.Utilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.StringMapProp;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class StringMapPropContentProvider implements EventListener, ITreeContentProvider {
    private StringMapProp stringMapProp;

    private Viewer viewer;

    public StringMapPropContentProvider() {
        super();
    }

    public void onEvent(GEvent event) {
        if (event.getSource() == stringMapProp) {
            if (viewer != null) {
                // Posting to the default display runs the refresh on the UI thread, whatever
                // thread raised the event. By the time it runs the control may be gone, hence the
                // check inside.
                Display.getDefault().asyncExec(() -> {
                    Control theControl = viewer.getControl();
                    // Protect against a missing or disposed control.
                    if (theControl != null && !theControl.isDisposed())
                        viewer.refresh();
                });
            }
        }
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Any other input, including null, leaves the current prop, viewer and listener unchanged.
        if (newInput instanceof StringMapProp) {
            this.viewer = viewer;
            if (stringMapProp != null) {
                stringMapProp.removePropListener(this);
            }
            stringMapProp = (StringMapProp) newInput;
            stringMapProp.addPropListener(this);
        }
    }

    public void dispose() {
        if (stringMapProp != null) {
            stringMapProp.removePropListener(this);
        }
    }

    public Object[] getElements(Object parentElement) {
        return getChildren(parentElement);
    }

    public Object[] getChildren(Object parentElement) {
        // Only the current prop itself has children; any other parent, including a key, gets the
        // empty array.
        if (stringMapProp != null && parentElement == stringMapProp) {
            Map<String, String> hashMap = stringMapProp.getHashMap();
            if (!hashMap.isEmpty()) {
                Object[] theElements = hashMap.keySet().toArray();
                if (theElements.length > 0) {
                    Arrays.sort(theElements, Utilities.COLLATOR);
                }
                return theElements;
            }
        }

        return ContentProvider.EMPTY_ARRAY;
    }

    public Object getParent(Object element) {
        // A key maps back to the prop only while it is still present in the map.
        if (element instanceof String && stringMapProp != null && stringMapProp.getHashMap().containsKey(element)) {
            return stringMapProp;
        }

        return null;
    }

    public boolean hasChildren(Object element) {
        if (stringMapProp != null && element == stringMapProp && !stringMapProp.getHashMap().isEmpty()) {
            return true;
        }

        return false;
    }
}
