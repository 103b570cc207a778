// Stand-in for the runtime library type com.galvedor.text.KStringStyled (no registry serves it).
package com.galvedor.text;

import java.util.ArrayList;

/**
 * A KString parsed for an editor: the syntax ranges of its source are added to a list while parsing.
 */
public class KStringStyled extends KString {

	public KStringStyled(Type type, String text, boolean useTags, ArrayList<KStringStyleRange> styles)
		throws KStringException {
		super(type, text, useTags, styles);
	}

}
