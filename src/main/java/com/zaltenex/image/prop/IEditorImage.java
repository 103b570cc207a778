package com.zaltenex.image.prop;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Content of an image property's tree node and of its hover tooltip.
 */
public interface IEditorImage {
    public Image getCNImage();

    public String getCNType();

    /**
     * The meaning of each column depends on the implementing class; some return null.
     */
    public String getCNText(int col);

    /**
     * Creates the tooltip composite.
     *
     * @param parent created composite parent
     * @return created composite
     */
    public Composite createTooltip(Composite parent);
}
