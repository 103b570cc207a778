// Stand-in for the runtime library type com.galvedor.prop.image.FontIconDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

/**
 * One icon of a font icons definition: its text in the icon font ({@link Atom#TEXT}, with
 * "rtlContent", "selectContent" and "rtlSelectContent" variants), whether it is mirrored for
 * right-to-left ("flipRTL") and its CSS per state ("$default" and "$" + a state name of
 * {@link IImageStyle#TYPES}).
 */
public class FontIconDefinition extends PropCnr implements IImageTarget {

	public FontIconDefinition() {
	}

	public FontIconDefinition(Atom atom) {
		super(atom);
	}

	/**
	 * @return the CSS of the icon for each state: index 0 the default, index i (i &gt; 0) the
	 *         state {@link IImageStyle#TYPES}[i]; an empty string where none is set
	 */
	public String[] getStatesCSS() {
		String[] states = new String[IImageStyle.TYPES.length];
		for (int i = 0; i < states.length; i++) {
			String css = getString(i == 0 ? "$default" : "$" + IImageStyle.TYPES[i]);
			states[i] = css != null ? css : "";
		}
		return states;
	}

	/**
	 * @return true when the icon is mirrored horizontally in right-to-left layouts
	 */
	public boolean isHorizontallyFlippedRTL() {
		BoolProp flip = getProp("flipRTL", BoolProp.class);
		return flip != null && flip.getBool();
	}

	/**
	 * @return true when the icon has text to show
	 */
	@Override
	public boolean isImageTargetValid() {
		KString text = getPropValue(Atom.TEXT.getAtomName(), KString.class);
		return text != null && !text.isEmpty();
	}

	/**
	 * @return null: a font icon is text in a font, it has no image file
	 */
	@Override
	public ClientImageData getClientImageData() {
		return null;
	}
}
