// Stand-in for the runtime library type com.galvedor.text.IKStringInfoProvider (no registry serves it).
package com.galvedor.text;

import java.io.File;
import java.util.List;

import com.galvedor.prop.GProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;

/**
 * What rendering a KString for a client needs: where its references resolve, the resource prefix,
 * the device pixel ratio and the target language.
 */
public interface IKStringInfoProvider {

	/**
	 * The provider of the running server, if one is registered; none is in the designer.
	 */
	static IKStringInfoProvider getKStringInfoProviderInstance() {
		return null;
	}

	/**
	 * @return the property that text table references are resolved from.
	 */
	GProp<?> getResolveReferenceProperty();

	double getDPR();

	/**
	 * @return the language code texts are rendered for, or null for the default.
	 */
	String getTargetLanguageCode();

	/**
	 * @return the path prefix of application resources in rendered addresses.
	 */
	String getResourcePrefix();

	/**
	 * Makes the font faces available where the text is rendered; by default nowhere.
	 *
	 * @return true if they are installed.
	 */
	default boolean installFonts(List<FontFiles> fontFiles) {
		return false;
	}

	default File getWebServerRoot() {
		return null;
	}

	default String getHTTPServer() {
		return null;
	}

	default IImageTarget getImageTarget(String imageReference) {
		return null;
	}

	default boolean doAddReference() {
		return false;
	}

	/**
	 * @return true to render tags with the texts they reference.
	 */
	default boolean shouldResolve() {
		return true;
	}

	default boolean installFont(String fontName) {
		return false;
	}

}
