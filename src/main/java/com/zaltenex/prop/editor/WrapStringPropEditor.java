/*
 * A string editor whose tooltip shows the trimmed current text, HTML-escaped and in a courier
 * font.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.swt.IzToolTip;
import com.galvedor.text.HTMLUtilities;

public class WrapStringPropEditor extends StringPropEditor {

	private IzToolTip tip;

	@Override
	public IzToolTip getNativeToolTip() {
		// if content is empty pass directly to text
		String currText = getCurrentInput().trim();
		if (currText.isEmpty()) {
			// When the text is empty the tip is disposed and no custom tooltip is returned; a new
			// tip is created on the next non-empty request.
			if (tip != null) {
				tip.dispose();
				tip = null;
			}
			return null;
		}
		// use the tip
		if (tip == null)
			tip = new IzToolTip(text, false);
		tip.setHTMLText("<font face='courier'>" + HTMLUtilities.escapeTagValueString(currText));
		return tip;
	}
}
