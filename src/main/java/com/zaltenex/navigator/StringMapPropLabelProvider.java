/*
 * Labels the string keys supplied by StringMapPropContentProvider: the plain text and column 0
 * show the key, column 1 shows its value, and no images are returned.
 */
package com.zaltenex.navigator;

import com.galvedor.prop.StringMapProp;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class StringMapPropLabelProvider extends BaseLabelProvider implements ILabelProvider, ITableLabelProvider {
    private final StringMapProp stringMapProp;

    public StringMapPropLabelProvider(StringMapProp stringMapProp) {
        super();
        this.stringMapProp = stringMapProp;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        return null;
    }

    public String getColumnText(Object element, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return (element instanceof String) ? (String) element : null;
            case 1:
                if (element instanceof String) {
                    // Values are looked up in the prop given to the constructor, not in the viewer
                    // input. Non-string elements fall out of the switch to null, as does any
                    // column past 1.
                    return stringMapProp.getValue((String) element);
                }
        }

        return null;
    }

    public Image getImage(Object element) {
        return null;
    }

    public String getText(Object element) {
        return (element instanceof String) ? (String) element : null;
    }
}
