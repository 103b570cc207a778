// Stand-in for the runtime library type com.galvedor.prop.image.FontIconsDefinition (no registry serves it).
package com.galvedor.prop.image;

import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.font.FontFiles;

/**
 * Icons drawn with an icon font: the font's files in the {@link FontFiles} child named
 * {@link Atom#INPUT}, the CSS every icon gets ("$default") and a {@link FontIconDefinition} child
 * per icon.
 */
public class FontIconsDefinition extends AbstractImageDefinition {

	/** The font files child. */
	protected FontFiles fontFiles;

	public FontIconsDefinition() {
		fontFiles = createFontFiles();
		addProp2(fontFiles);
	}

	public FontIconsDefinition(Atom atom) {
		super(atom);
		fontFiles = createFontFiles();
		addProp2(fontFiles);
	}

	/**
	 * @return a new, empty font files container named {@link Atom#INPUT}
	 */
	protected FontFiles createFontFiles() {
		return new FontFiles(Atom.INPUT);
	}

	/**
	 * @return the font files of the icon font
	 */
	public FontFiles getFontFiles() {
		return fontFiles;
	}

	/**
	 * Keeps {@link #fontFiles} on the font files child when that child is replaced, e.g. by the one
	 * read from a file.
	 */
	@Override
	public void onEventSelf(GEvent event) {
		if (event instanceof PropCnrEvent added && event.getEventID() == 2 && added.getContainer() == this
				&& added.getProperty() instanceof FontFiles files && Atom.INPUT.equals(files.getPropAtom())) {
			fontFiles = files;
		}
		super.onEventSelf(event);
	}

	@Override
	public FontIconsDefinition clone() throws CloneNotSupportedException {
		FontIconsDefinition clone = (FontIconsDefinition)super.clone();
		FontFiles files = clone.getProp(Atom.INPUT, FontFiles.class);
		if (files != null) {
			clone.fontFiles = files;
		}
		return clone;
	}
}
