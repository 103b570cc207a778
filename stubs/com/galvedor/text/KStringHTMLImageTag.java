// Stand-in for the runtime library type com.galvedor.text.KStringHTMLImageTag (no registry serves it).
package com.galvedor.text;

import java.util.LinkedHashMap;

/**
 * An image tag of an HTML KString: {@code <IMG src="image definition reference">}.
 */
public class KStringHTMLImageTag extends KStringTag {

	KStringHTMLImageTag(String name, LinkedHashMap<String, String> attributes, String source, int sourcePosition) {
		super(Type.IMAGE, true, name, attributes, "src", source, sourcePosition);
	}

}
