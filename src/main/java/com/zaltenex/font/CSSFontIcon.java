package com.zaltenex.font;

import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

/** Class CSSFontIcon is used to represent one icon within an icon font.
 */
public class CSSFontIcon {

	/** The icon contents as HTML text.
	 */
	public final KString contents;

	/** Initialize the icon with its Unicode index.
	 *
	 * @param index - Unicode index
	 * @throws IllegalArgumentException if String is illegal
	 */
	CSSFontIcon(int index) {
		try {
			// The index is written as a decimal HTML character reference, so 59 becomes "&#59;"
			// and the browser renders that code point rather than the digits.
			contents = new KString(KString.Type.HTML, "&#" + index + ';');
		} catch (KStringException e) {
			throw new IllegalArgumentException("Invalid String", e); //$NON-NLS-1$
		}
	}

	/** Initialize the icon with the icon's code text, escaped as HTML.
	 *
	 * @param text - icon code text
	 * @throws IllegalArgumentException if String is illegal
	 */
	CSSFontIcon(String text) {
		try {
			// The text is escaped before wrapping, so markup characters in icon code text are
			// shown literally instead of being read as tags.
			contents = new KString(KString.Type.HTML, HTMLUtilities.escapeTagValueString(text), false);
		} catch (KStringException e) {
			throw new IllegalArgumentException("Invalid String", e); //$NON-NLS-1$
		}
	}
}
