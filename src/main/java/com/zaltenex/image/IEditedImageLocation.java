/*
 * Contract for reading and setting an object's position on an edited image, building its tooltip,
 * and reporting the image size.
 */
package com.zaltenex.image;

import com.galvedor.Position;
import com.galvedor.Size;

import org.eclipse.swt.widgets.Composite;

public interface IEditedImageLocation<T> {
	Position getLocation(T object);

	boolean setLocation(T object, int x, int y);

	Composite createToolTip(Composite parent, T object);

	Size getImageSize();
}
