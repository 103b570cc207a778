// Stand-in for the runtime library type com.galvedor.prop.font.FontFaces (no registry serves it).
package com.galvedor.prop.font;

import com.galvedor.prop.AbstractStyles;
import com.galvedor.prop.Atom;

/**
 * The data container of a font faces file: a {@link FontFiles} child per font face.
 */
public class FontFaces extends AbstractStyles {

	public FontFaces() {
	}

	public FontFaces(Atom atom) {
		super(atom);
	}

	/**
	 * @return the font face children
	 */
	public FontFiles[] getFontFiles() {
		return getProps(FontFiles.class);
	}
}
