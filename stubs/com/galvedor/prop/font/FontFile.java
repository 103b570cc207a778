// Stand-in for the runtime library type com.galvedor.prop.font.FontFile (no registry serves it).
package com.galvedor.prop.font;

import com.galvedor.SendTransaction;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * One file of a font face: the asset font file ({@link Atom#FILENAME}), its format ("format", the
 * ordinal of a {@link FontFormat}) and a query or SVG font name to append to its URL ("query").
 */
public class FontFile extends PropCnr {

	public FontFile() {
	}

	public FontFile(Atom atom) {
		super(atom);
	}

	/**
	 * @return the asset reference to the font file, or null
	 */
	public AssetReference getAssetReference() {
		return getProp(Atom.FILENAME, AssetReference.class);
	}

	/**
	 * @return the file's format, {@link FontFormat#UNDEFINED} when not set or unknown
	 */
	public FontFormat getFormat() {
		IntProp format = getProp("format", IntProp.class);
		FontFormat[] formats = FontFormat.values();
		int i = format != null ? format.getInt() : 0;
		return i > 0 && i < formats.length ? formats[i] : FontFormat.UNDEFINED;
	}

	/**
	 * Appends the font to a transaction for a client to install it: the face's family, style and
	 * weight, the CSS format type ("" when undefined) and the file's content as a base64 data URL
	 * (with a "query" fragment, e.g. an SVG font's id, appended).
	 *
	 * @param transaction transaction to append to
	 * @throws IOException if the file is not found or cannot be read
	 */
	public void appendFontData(SendTransaction transaction) throws IOException {
		AssetReference assetReference = getAssetReference();
		FileURIPropCnr target = assetReference != null ? assetReference.getFileURIPropCnr() : null;
		File file = target != null ? target.getFile() : null;
		if (file == null || !file.isFile()) {
			throw new IOException("Font file not found: " + (assetReference != null ? assetReference.getReference() : getPropName()));
		}
		byte[] data = Files.readAllBytes(file.toPath());
		FontFormat format = getFormat();
		PropCnr parent = getParent();
		FontFiles face = parent instanceof FontFiles files ? files : null;
		transaction.appendString(face != null ? face.getFontFamily() : "undefined");
		transaction.appendString(face != null ? face.getFontStyle() : FontFiles.STYLES[0]);
		transaction.appendString(face != null ? face.getFontWeight() : FontFiles.WEIGHTS[3]);
		transaction.appendString(format.type != null ? format.type : "");
		String query = getString("query");
		transaction.appendString("data:" + mimeType(format) + ";base64," + Base64.getEncoder().encodeToString(data)
				+ (query != null && query.startsWith("#") ? query : ""));
	}

	private static String mimeType(FontFormat format) {
		switch (format) {
		case TrueType:
			return "font/ttf";
		case OpenType:
			return "font/otf";
		case WOFF:
			return "font/woff";
		case WOFF2:
			return "font/woff2";
		case EOT:
			return "application/vnd.ms-fontobject";
		case SVG:
			return "image/svg+xml";
		default:
			return "application/octet-stream";
		}
	}
}
