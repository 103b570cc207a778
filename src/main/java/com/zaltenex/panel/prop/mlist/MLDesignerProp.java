/*
 * Designer node for default list items, showing "Default list item" as both text and type, with
 * category -2. Its icon depends on the container: the default-item image for EMLDefaultItemProp,
 * the shared list image otherwise.
 */
package com.zaltenex.panel.prop.mlist;

import com.zaltenex.ApplicationUI;
import com.zaltenex.panel.prop.UIDesignerProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

public class MLDesignerProp extends UIDesignerProp {
	private static Image itemImage;

	public MLDesignerProp(PropCnr propCnr) {
		super(propCnr);
	}

	@Override
	public Image getCNImage(int hints) {
		ApplicationUI appUI = ApplicationUI.getInstance();
		if (propertyContainer instanceof EMLDefaultItemProp) {
			// Built on first use and cached in a static field, so every instance returns the same
			// image.
			if (itemImage == null)
				itemImage = appUI.getNewImage(appUI.imageMUISimpleListItem);
			return itemImage;
		} else {
			return appUI.imageMUIList;
		}
	}

	@Override
	public int getCNCategory() {
		return -2;
	}

	@Override
	public String getCNText(int hints) {
		return "Default list item";
	}

	@Override
	public String getCNDescriptionType() {
		return "Default list item";
	}
}
