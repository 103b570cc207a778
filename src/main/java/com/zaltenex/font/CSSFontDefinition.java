package com.zaltenex.font;

import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.galvedor.ILog;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.font.FontFormat;
import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.CSSValueImpl;
import com.steadystate.css.dom.Property;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

/**
 *	This class represents a definition of a CSS font.
 */

public class CSSFontDefinition
{
	private static final char[] selectorDelimiters = " .*>:(#+~|".toCharArray();

	
	/**
	 *	Constructor.
	 * 
	 * 	@param f01 The font family.
	 * 	@param f02 The font stretch property, null for default.
	 * 	@param f03 The font style property, null for default.
	 * 	@param f04 The font weight property, null for default.
	 * 	@param f05 The unicode range, null if not defined.
	 */
	private CSSFontDefinition(String f01, String f02, String f03, String f04, String f05)
	{
		fontFamily = f01;
		fontStretch = f02;
		fontStyle = f03;
		fontWeight = f04;
		unicodeRange = f05;
	}
	
	
	/**
	 * 	Create a list of all icons in a true type font.
	 * 
	 * 	@param dst The destination where the definitions are to be added.
	 * 	@param xf The true type font file to convert to a font definition.
	 * 	@return The number of characters found.
	 * 	@throws IOException If the font file cannot be read.
	 */
	public static int buildFromTTF(CSSFontDefinition dst, File xf) throws IOException, FontFormatException
	{
		try (
			FileInputStream fis = new FileInputStream(xf);
			BufferedInputStream bis = new BufferedInputStream(fis))
		{
			Font f = Font.createFont(Font.TRUETYPE_FONT, bis);
			int count = 0;
			// Scans from space (32) to 65534; control characters and code points above the Basic
			// Multilingual Plane are never checked.
			for (int i = 32; i < 65535; i++)
				if (f.canDisplay(i))
					count++;
			// Width of the icon keys; a first pass counts the glyphs so the padding is known
			// before any key is built.
			int zeroes = Integer.toString(count).length();
			int icons = 0;
			for (int i = 32; i < 65535; i++)
			{
				if (f.canDisplay(i))
				{
					icons++;
					String key = Integer.toString(icons);
					key = "i" + "00000".substring(0, zeroes - key.length()) + key;

					// Keys are zero-padded to the digit count of the total, so with 1234 glyphs
					// the first key is "i0001"; this keeps keys sortable as strings. Padding only
					// covers up to six digits, so more than 999999 displayable glyphs would fail
					// the substring.
					dst.icons.put(key, new CSSFontIcon(i));
				}
			}
			return icons;
		}
	}
	
	
	/**
	 * 	Parse contents from stream containing a CSS file, and build font definitions.
	 * 	<br><br>
	 * 	Ditto @FontFace rules will be identified, and 'font-family' rules that are looking
	 * 	something like the following ones will be picked up, which defines icons. The specific
	 * 	letters doesn't matter for the parser, so pick something representative. Having the
	 * 	prefix ending with '-' is important though, since it means that for example 'fa-' prefixed letters
	 * 	form their own group.
	 * 	<br><br>
	 * 	The 'icon declarations' (as in the last two rules in the example below) can also be
	 * 	picked up, and optionally added to the @FontFace definitions when decorating icons
	 * 	in the editor.
     *	<pre>{@code
     *		@FontFace {
     *			font-family: "fontawesome";
     *			src: url("fa-solid-900.woff2");
     *		}
     *
     *		.fa:before, .fab:before, .fas:before, .far:before, .fal:before {
     *			display: inline-block;
     *			font-family: "fontawesome";
     *			font-weight: 900;
     *			font-style: italic; 
     *		}
     *
     *		i.fa-periscope:before, .fa-periscope:before {
     *			content: '\00f83d'
     *		}
     *
     *		.fa-python:before, .fab-python:before {
     *			content: '\00f83d'
     *		}
     *	  }</pre>
     * 	Note, in the last rule set, an entry like the following would <b><u>NOT</u></b> be good since there is no icon assigned to it, it
     * 	is an invalid 'icon declaration' rule and cannot be assigned to any icon font.
     *	<pre>{@code
     *		i.fa-periscope:before, .fa-periscope:before {
     *			font-weight: 500;
     *		}
     *	  }</pre>  
	 * 
	 * 	@param ff The input file to read CSS data from, and the directory where font files are found for a discovered font.
	 * 	@param messages Optional list that will receive error messages from parsing. If <code>null</code> is assigned, parse errors and warnings will be written to the log regardless of the validate mode.
	 * 	@param validate If <code>true</code>, the font file is parsed with strict validation (messages are added to list for any missing icons).
	 */
	public static List<CSSFontDefinition> parse(File ff, ArrayList<String> messages, boolean validate) throws IOException
	{
		// The canonical path is passed to the parser as the style sheet href, so parser messages
		// and URIs refer to the real location.
		String ss = ff.getCanonicalPath();
		try (
			FileInputStream fis = new FileInputStream(ff);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader brr = new BufferedReader(isr))
		{
			InputSource isrc = new InputSource(brr);
			CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
		    parser.setErrorHandler(new ErrorHandler() {
				@Override
				public void warning(CSSParseException e) throws CSSException {
					String msg = "(" + ff.getName() + ":" + e.getLineNumber() + "): " + e.getMessage();
					if (messages != null)
						messages.add(msg);
					else
						ILog.WARNING(CSSFontDefinition.class, msg);
				}

				@Override
				public void error(CSSParseException e) throws CSSException {
					String msg = "(" + ff.getName() + ":" + e.getLineNumber() + "): " + e.getMessage();
					if (messages != null)
						messages.add(msg);
					else
						ILog.SEVERE(CSSFontDefinition.class, msg);
				}

				@Override
				public void fatalError(CSSParseException e) throws CSSException {
					// Fatal parse errors abort the whole parse and propagate to the caller, unlike
					// warnings and errors which are only collected or logged.
					throw e;
				}
		    });
		    CSSStyleSheet ssh = parser.parseStyleSheet(isrc, null, ss);
		    CSSRuleList crl = ssh.getCssRules();
		    // Font files named in url(...) are resolved against the CSS file's own directory.
		    return parse(crl, messages, ff.getCanonicalFile().getParentFile(), validate);
		}
	}

	
	/**
	 * 	Parse contents from the rule list, and build font definitions.
	 * 
	 * 	@param crl The rules to parse.
	 * 	@param messages Optional list that will receive error messages from parsing. If <code>null</code> is assigned, some warnings are written to the log and other messages are dropped.
	 * 	@param baseDir The directory where font files are found for fonts. Also the root directory for relative paths in the style sheet.
	 * 	@param validate If <code>true</code>, the font file is parsed with strict validation (messages are added to list for any missing icons).
	 */
	public static List<CSSFontDefinition> parse(CSSRuleList crl, final ArrayList<String> messages, File baseDir, boolean validate) throws IOException
	{
		// Remembers the last @font-face seen; with validation on, a second distinct one adds a
		// message but parsing continues.
		CSSFontDefinition activateFontFace = null;
		ArrayList<CSSFontDefinition> dst = new ArrayList<>();
		ArrayList<String> selectors = new ArrayList<>();
		
		int a = 0, b = crl.getLength();
		while (a < b)
		{
			CSSRule cr = crl.item(a++);
			switch (cr.getType())
			{
				case CSSRule.FONT_FACE_RULE:
					CSSFontDefinition font = parseFontFace((CSSFontFaceRule) cr, dst, messages, baseDir);
					// parseFontFace returns null when no family is declared, so a face without
					// font-family does not count as a second definition.
					if (validate && messages != null && activateFontFace != null && activateFontFace != font)
						messages.add("Multiple @font-face definitions");
					activateFontFace = font;
					break;  
				case CSSRule.STYLE_RULE:
					if (validate)
					{
						CSSStyleRule csr = (CSSStyleRule) cr;
						selectors.clear();
						for (String css : csr.getSelectorText().split(","))
						{
							css = css.trim();
							if (css.endsWith(":before") && (css.startsWith("*.") || css.startsWith(".")))
							{
								// Strips the leading "." (or "*.") and the trailing ":before" (7
								// chars), so ".fa-python:before" becomes "fa-python" and
								// "*.fa-x:before" becomes "fa-x".
								css = css.substring(1 + (css.charAt(0) == '*' ? 1 : 0), css.length() - 7);
								for (char cc : CSSFontDefinition.selectorDelimiters)
								{
									// Any remaining delimiter means a compound or descendant
									// selector, so the whole selector is dropped; the loop body
									// runs at most once, acting as an "if" that clears and exits.
									while (css.indexOf(cc) >= 0)
									{
										css = "";
										break;
									}
								}
								// Runs at most once: an attribute selector such as
								// "i[data-x='abc']" is replaced by its quoted value "abc", and one
								// without "=" is dropped. Only a '[' after position 0 is handled.
								while (css.indexOf('[') > 0)
								{
									int ia = css.indexOf('['), ib = css.indexOf(']', ia);
									if (ib <= 0)
									{
										// Unterminated attribute selector, skip it
										css = "";
										break;
									}
									int ic = css.indexOf('=', ia);
									if (ic > ia && ic < ib)
									{
										css = css.substring(ic + 1, ib);
										// "abc" or 'abc' are allowed
										if (css.length() > 2)
										{
											char cc = css.charAt(0);
											// A double quote at the start is stripped without
											// checking the end character; a single quote is
											// stripped only when the string also ends with one.
											if (cc == '"' || (cc == '\'' && css.charAt(css.length() - 1) == cc))
												css = css.substring(1, css.length() - 1);
										}
									}
									else
										css = "";
									break;
								}
								if (!css.isEmpty())
									selectors.add(css);
							}
						}
						// Called even when no selector survived, so a rule with a font-family but
						// no content can still register an icon style declaration.
						addIconRule(selectors, csr, dst, messages);
					}
					break;
			}
		}
		
		if (validate)
		{
			if (messages != null)
			{
				/*
				 * Verify that each font has an 'icon style declaration'.
				 * A regular rule, like:
				 *   .fa:before, .fab:before, .fad:before, .fal:before,...
				 *	 fill: var(--fa-icon-color, inherit)
				 * Is required for each icon font
				 */
				for (CSSFontDefinition ff : dst)
				{
					// A family counts as complete only if some style rule naming it without
					// "content" and with more than one property was seen.
					if (ff.iconStyleDecls.isEmpty())
						messages.add("Font family '" + ff.fontFamily + "' is missing the basic icon style declaration");
				}
			}

			// Verify the id prefixes
			ArrayList<String> ps = new ArrayList<>();
			for (CSSFontDefinition ff : dst)
			{
				String p = null;
				// Every icon key of a font must share the same prefix up to and including the
				// first '-', for example "fa-"; a key without '-', or with another prefix,
				// disables stripping for that font.
				for (String cs : ff.icons.keySet())
				{
					if (p == null)
					{
						int ix = cs.indexOf('-');
						if (ix >= 0)
						{
							p = cs.substring(0, ix + 1);
							continue;
						}
					}
					else if (cs.startsWith(p))
						continue;

					// Icon without prefix in this font, or prefixes doesn't match
					p = null;
					break;
				}
				// One entry per font, in the same order as dst, so the next loop can pair them by
				// index; null means keep keys unchanged.
				ps.add(p);
			}
			int a2 = 0;

			// If a valid prefix, rebuild the table with IDs without the prefix
			for (CSSFontDefinition ff : dst)
			{
				String xa = ps.get(a2++);
				if (xa != null)
				{
					int ix = xa.length();
					// Works on a copy because the map is cleared and refilled; the copy keeps
					// insertion order, so "fa-python" becomes "python" in the same position. Two
					// keys that become equal after stripping collapse into one, the later winning.
					HashMap<String, CSSFontIcon> src = (HashMap<String, CSSFontIcon>) ff.icons.clone();
					ff.icons.clear();
					for (Map.Entry<String, CSSFontIcon> xb : src.entrySet())
						ff.icons.put(xb.getKey().substring(ix), xb.getValue());
				}
			}

			// If no icons found, try to use a true type font instead (like "MaterialSymbols.ttf")
			for (CSSFontDefinition ff : dst)
			{
				// A font that already has icons from CSS rules is never overwritten by glyphs from
				// a font file.
				if (!ff.icons.isEmpty())
					continue;
				
				File xff = null;
				// Only the first ".ttf" file in src order is used; other formats are not read for
				// glyphs.
				for (File fxx : ff.fontFiles)
					if (fxx.getName().endsWith(".ttf"))
					{
						xff = fxx;
						break;
					}

				if (xff != null)
				{
					try
					{
						int findings = buildFromTTF(ff, xff);
						if (messages != null)
							messages.add("Found " + findings + " defined characters in TrueType font");
					}
					catch (FontFormatException e)
					{
						// Wrapped so callers only need to handle IOException; the message names
						// the file.
						throw new IOException("Failed reading TrueType font file '" + xff.getAbsolutePath() + "'", e);
					}
				}
				else if (messages != null)
					messages.add("The font family '" + ff.fontFamily + "' does not have icons and has no TrueType font defined in the @FontFace");
			}
		}
		else if (messages != null && dst.isEmpty())
			messages.add("No font faces found");
		
		return dst;
	}


	/**
	 * 	Convert the @FontFace rule to a font family.
	 * 
	 * 	@param cr The rule to convert.
	 * 	@return The font definition, or <code>null</code> if no font family is declared.
	 */
	private static CSSFontDefinition parseFontFace(CSSFontFaceRule cr, ArrayList<CSSFontDefinition> dst, ArrayList<String> messages, File baseDir)
	{
		String fontFamily = null;
		CSSStyleDeclaration sy = cr.getStyle();
		// Scanned from the last declaration backwards, so when font-family is repeated the last
		// usable value wins.
		for (int i = sy.getLength(); --i >= 0; )
		{
			String name = sy.item(i);
			if (!name.equals("font-family"))
				continue;
			fontFamily = extractFontFamily(name, sy.getPropertyCSSValue(name));
			if (fontFamily != null)
				break;
		}

		if (fontFamily != null)
		{
			String str01 = null, str02 = null, str03 = null, str04 = null;
			// Each optional property is read in its own try: a missing property or a value that is
			// not a string primitive leaves that field null instead of failing the face.
			try { str01 = ((CSSPrimitiveValue) sy.getPropertyCSSValue("font-stretch")).getStringValue(); } catch (Exception ign) { }
			try { str02 = ((CSSPrimitiveValue) sy.getPropertyCSSValue("font-style"  )).getStringValue(); } catch (Exception ign) { }
			try { str03 = ((CSSPrimitiveValue) sy.getPropertyCSSValue("font-weight" )).getStringValue(); } catch (Exception ign) { }
			CSSValue cs = sy.getPropertyCSSValue("unicode-range");
			if (cs != null)
			{
				String css = cs.getCssText();
				// Uses the text after the first ':' when present; without a ':' the range stays
				// null.
				int ix = css.indexOf(':'); 
				if (ix >= 0)
					str04 = css.substring(ix + 1).trim();
			}
			CSSFontDefinition font = new CSSFontDefinition(fontFamily, str01 , str02, str03, str04);
			// Must run after construction: it records the src font files and rewrites the url
			// values before the face CSS text is captured.
			font.applyDeclaration(sy, messages, baseDir);
			dst.add(font);
			return font;
		}
		else if (messages != null)
			messages.add("font-family declaration not found in @FontFace definition");
		return null;
	}

	
	/**
	 * 	If the rule contains an icon declaration, it is added to the proper
	 * 	font family.
	 * 
	 * 	@param ids List of icon group IDs to use.
	 * 	@param sr The rule that might contain icon declaration information.
	 * 	@param fonts List of defined fonts to add information to.
	 * 	@param messages Optional list where messages are added (can be null).
	 */
	private static void addIconRule(ArrayList<String> ids, CSSStyleRule sr, ArrayList<CSSFontDefinition> fonts, final ArrayList<String> messages)
	{
		String content = null, fontFamily = null;
		CSSStyleDeclaration sy = sr.getStyle();
		// Assumes the declaration comes from the CSSOM parser implementation; another
		// CSSStyleDeclaration would fail this cast.
		CSSStyleDeclarationImpl simpl = (CSSStyleDeclarationImpl) sy;
		List<Property> ps = simpl.getProperties();
		for (Property pr : ps)
		{
			// Property names are lowercased here, so "Font-Family" is recognised; applyDeclaration
			// matches names as written.
			String name = pr.getName().toLowerCase();
			CSSValue value = pr.getValue();
			if (value == null)
				continue;
				
			switch (name)
			{
				case "content":
					if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
					{
						CSSPrimitiveValue css = (CSSPrimitiveValue) value;
						if (css.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING)
						{
							String css2 = css.getStringValue();
							if (css2 != null && !css2.isEmpty())
								content = css2;
						}
					}
					break;
				default:
					String family = extractFontFamily(name, value);
					if (family != null)
						fontFamily = family;
					break;
			}
		}
		
		// An icon needs both a usable selector id and a non-empty string content; otherwise
		// nothing is added.
		if (!ids.isEmpty() && content != null)
		{
			// ----- Add the icon to one or more font families
			CSSFontIcon fci = new CSSFontIcon(content);
			// With a named family the icon goes only to that font; without one it is added to
			// every font parsed so far, so order of @font-face and style rules in the sheet
			// matters.
			if (fontFamily != null)
			{
				CSSFontDefinition fx = findByFamily(fonts, fontFamily);
				if (fx != null)
				{
					for (String id : ids)
						fx.icons.put(id, fci);
				}
				else if (messages != null)
					messages.add("@FontFace declaration for font-family '" + fontFamily + "' is not found, ignoring icon " + (ids.size() == 1 ? ids.get(0) : ids.toString()));
			}
			else if (!fonts.isEmpty())
			{
				for (CSSFontDefinition fx : fonts)
				{
					for (String id : ids)
						fx.icons.put(id, fci);
				}
			}
			else if (messages != null && !" ".equals(" "))
				messages.add("Potential icon declaration ignored, cannot be assigned to any icon font: " + sr); 
		}

		// A rule that names a family but has no content, and has at least two properties, is
		// treated as the family's shared icon style.
		if (content == null && fontFamily != null && ps.size() > 1)
		{
			CSSFontDefinition fx = findByFamily(fonts, fontFamily);
			if (fx != null)
				fx.addIconStyleDecl(sy);
		}
	}

	
	/**
	 * 	Find font family.
	 * 
	 * 	@param fonts List of font families to search.
	 * 	@param family The family to find.
	 * 	@return The family, or <code>null</code> if not found.
	 */
	private static CSSFontDefinition findByFamily(ArrayList<CSSFontDefinition> fonts, String family)
	{
		for (CSSFontDefinition font : fonts)
			if (font.fontFamily.equals(family))
				return font;
		return null;
	}
	
	
	/**
	 * 	Extract the font family property if present.
	 */
	private static String extractFontFamily(String name, CSSValue value)
	{
		if (value == null)
			return null;
		
		switch (name)
		{
			case "font-family":
				if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
				{
					CSSPrimitiveValue css = (CSSPrimitiveValue) value;
					try
					{
						String style = css.getStringValue();
						// "initial" is compared case-sensitively while "inherit" is not.
						if (style != null && !style.equals("initial") && !style.equalsIgnoreCase("inherit"))
							return style;
					}
					catch (DOMException ign) { }
				}
				break;
			case "font":
				if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST)
				{
					CSSValueList css = (CSSValueList) value;
					int a = css.getLength();
					if (a > 0)
					{
						// In the "font" shorthand the family is the last value of the list; system
						// font keywords and "initial"/"inherit" yield no family.
						CSSValue cs = css.item(a - 1);
						if (cs.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
						{
							CSSPrimitiveValue csp = (CSSPrimitiveValue) cs;
							try
							{
								String style = csp.getStringValue();
								if (style != null && "|caption|icon|menu|message-box|small-caption|status-bar|initial|inherit|".indexOf("|" + style + "|") < 0)
									return style;
							}
							catch (DOMException ign) { }
						}
					}
				}
				break;
		}
		return null;
	}

	
	/**
	 * 	Parse and add a font file.
	 * 
	 * 	@param pv Property to parse.
	 * 	@param locals Local declarations to add (<code>null</code> for none).
	 * 	@param format The font format type to use (<code>null</code> for unknown).
	 * 	@param messages Queue for messages (can be <code>null</code>).
	 * 	@param baseDir The directory where the font file is located.
	 */
	private void addFontFile(CSSPrimitiveValue pv, ArrayList<String> locals, FontFormat format, ArrayList<String> messages, File baseDir)
	{
		String query = null;
		String file = pv.getStringValue();
		// A '?' suffix wins over '#'; either is split off and kept separately so the file name
		// resolves on disk, e.g. "a.woff?v=2" gives file "a.woff" and query "?v=2".
		int a = file.indexOf('?');
		if (a >= 0)
		{
			query = file.substring(a);
			file = file.substring(0, a);
		}
		else
		{
			a = file.indexOf('#');
			if (a >= 0)
			{
				query = file.substring(a);
				file = file.substring(0, a);
			}
		}
		
		if (format == null)
			format = FontFormat.fromFileExtension(file);

		if (locals != null)
		{
			for (String local : locals)
				if (!fontLocals.contains(local))
					fontLocals.add(local);
		}
		
		// Add the file, replace the Url with a simple ID starting with "$URL-"
		File ff = new File(baseDir, file);
		// fontFiles, fontFormats and fontQueries are always appended together, so the same index
		// refers to one src entry; initializeFontFiles relies on this.
		fontFiles.add(ff);
		fontFormats.add(format);
		fontQueries.add(query);

		if (messages != null && !ff.isFile())
			messages.add("@font-face file '" + ff.getAbsolutePath() + "' is not found");

		// Rewrites the url in the parsed declaration to a 1-based placeholder, so the first file
		// becomes "$URL-1$"; the stored @font-face text therefore holds placeholders rather than
		// paths.
		pv.setStringValue(CSSPrimitiveValue.CSS_URI, "$URL-" + fontFiles.size() + "$");
	}

	
	/**
	 * 	Apply a declaration to the font family.
	 * 
	 * 	@param sy Declaration to apply.
	 * 	@param messages Optional message queue (can be <code>null</code>).
	 */
	private void applyDeclaration(CSSStyleDeclaration sy, ArrayList<String> messages, File baseDir)
	{
		CSSStyleDeclarationImpl simpl = (CSSStyleDeclarationImpl) sy;
		List<Property> ps = simpl.getProperties();
		for (Property pr : ps)
		{
			String name = pr.getName();
			CSSValue value = pr.getValue();
			if (name == null || value == null)
				continue;

			boolean handled = true;
			switch (name)
			{
				case "font-family":
				case "font-stretch":
				case "font-weight":
				case "font-style":
				case "unicode-range":
					break;
	
				case "src":
					parseSrc(value, messages, baseDir);
					break;
					
				default:
					handled = false;
					break;
			}

			if (!handled)
			{
				// Unrecognised properties are kept as "name:value" joined by ';' so they can be
				// re-emitted.
				name = name + ":" + value.getCssText();
				extraDeclarations = (extraDeclarations != null ? extraDeclarations + ";" + name : name);
			}
		}
		// Read after all src values are rewritten, so it contains the "$URL-n$" placeholders.
		fontFaceCssText = sy.getCssText();
	}

	
	/**
	 * 	Parse the "&#064;FontFace src" declaration. It is allowed to have multiple
	 * 	font files, but the ones after the first one probably make no sense.<br>
	 * 	URL paths are relative to the file defining the &#064;FontFace.
     * 	<pre>{@code
     * 		src: url("fa-light-300.ttf"),
     * 			 local('FontAwesome light'),
     * 			 local('FontAwesome-light'),
     * 			 url("fa-light-300.ttf") format("truetype");
     *	  }</pre>
     * 
	 * 	@param value Value to parse.
	 * 	@param messages Optional message queue (can be <code>null</code>).
	 * 	@param baseDir The directory where the font file is located.
	 */
	private void parseSrc(CSSValue value, ArrayList<String> messages, File baseDir)
	{
		switch (value.getCssValueType())
		{
			case CSSValue.CSS_PRIMITIVE_VALUE:
				CSSPrimitiveValue ps = (CSSPrimitiveValue) value;
				if (ps.getPrimitiveType() == CSSPrimitiveValue.CSS_URI)
				{
					addFontFile(ps, null, null, messages, baseDir);
				}
				else
				{
					String msg = "Invalid @FontFace 'src' declaration, missing 'url': " + value;
					if (messages != null)
						messages.add(msg);
					else 
						ILog.WARNING(getClass(), msg);
				}
				break;
			case CSSValue.CSS_VALUE_LIST:
				boolean foundUrl = false;
				ArrayList<String> locals = null;
				FontFormat format;
				CSSValueList cvl = (CSSValueList) value;
				int max = cvl.getLength();
				for (int a = 0; a < max; a++)
				{
					CSSValue cc = cvl.item(a);
					if (cc.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
					{
						ps = (CSSPrimitiveValue) cc;
						if (ps.getPrimitiveType() == CSSPrimitiveValue.CSS_URI)
						{
							format = null;
							// The format(...) function, when present, is the list entry right
							// after the url; an unknown format name keeps extension guessing.
							if (a + 1 < max)
							{
								// Look for entry with font "format type"
								CSSValue vf = cvl.item(a + 1);
								if (vf.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
								{
									Object obj = ((CSSValueImpl) vf).getValue();
									if (obj instanceof LexicalUnit)
									{
										LexicalUnit lex = (LexicalUnit) obj;
										if ("format".equalsIgnoreCase(lex.getFunctionName()))
										{
											lex = lex.getParameters();
											if (lex != null)
											{
												String ss = lex.getStringValue();
												if (ss != null)
												{
													FontFormat ft = FontFormat.fromTypeName(ss);
													if (ft != FontFormat.UNDEFINED)
														format = ft;
													else if (messages != null)
														messages.add("Unknown font format type encountered: " + ss);
												}															
											}
										}
									}
								}
							}
							addFontFile(ps, locals, format, messages, baseDir);
							// local() names collected before a url belong to that url; the list
							// restarts after each url.
							locals = null;
							foundUrl = true;
						}
						else
						{
							Object obj = ((CSSValueImpl) cc).getValue();
							if (obj instanceof LexicalUnit)
							{
								LexicalUnit lex = (LexicalUnit) obj;
								if ("local".equalsIgnoreCase(lex.getFunctionName()))
								{
									lex = lex.getParameters();
									if (lex != null)
									{
										String xs = lex.getStringValue();
										if (xs != null)
										{
											xs = xs.trim();
											if (!xs.isEmpty())
											{
												if (locals == null)
													locals = new ArrayList<>();
												if (!locals.contains(xs))
													locals.add(xs);
											}
										}
									}
								}
							}
						}
					}
				}
				
				if (!foundUrl)
				{
					String msg = "Invalid @FontFace 'src' declaration, missing 'url': " + value;
					if (messages != null)
						messages.add(msg);
					else 
						ILog.WARNING(getClass(), msg);
				}
				break;
			default:
				String msg = "Unknown @FontFace 'src' declaration: " + value;
				if (messages != null)
					messages.add(msg);
				else 
					ILog.WARNING(getClass(), msg);
				break;
		}
	}

	
	/**
	 * 	Add the 'icon style declaration', if not already in place.
	 * 
	 * 	@param sy Declaration to add to the list (unique strings).
	 */
	private void addIconStyleDecl(CSSStyleDeclaration sy)
	{
		String content = sy.getCssText();
		if (!iconStyleDecls.contains(content))
			iconStyleDecls.add(content);
	}
	
	
	/**
	 * 	The following fields represents the font properties.
	 */
	public final String fontFamily;
	public final String fontStretch, fontStyle, fontWeight;
	public final String unicodeRange;
	
	/**
	 * 	List of 'icon style declarations' assigned to the font. This can
	 * 	be used when decorating editor icons.
	 */
	public final ArrayList<String> iconStyleDecls = new ArrayList<>();

	/**
	 * 	The defined CSS code for the &#064;FontFace rule.
	 */
	private String fontFaceCssText;
	
	/**
	 * 	The following list represents font icons.
	 */
	public final LinkedHashMap<String, CSSFontIcon> icons = new LinkedHashMap<>();
	
	/**
	 * 	Paths to font files that can be used for the font family. Some
	 * 	font files can be used for different weights and styles, but
	 * 	what file is used for what combination cannot be extracted
	 * 	directly from the file list.
	 */
	public final ArrayList<File> fontFiles = new ArrayList<>();
	
	/**
	 * 	List of font formats assigned to the fonts.
	 */
	public final ArrayList<FontFormat> fontFormats = new ArrayList<>();

	/**
	 * 	List of font queries assigned to files.
	 */
	public final ArrayList<String> fontQueries = new ArrayList<>();
	
	
	/**
	 * 	List of local definitions (see &#064;FontFace definition).
	 */
	public final ArrayList<String> fontLocals = new ArrayList<>();
	
	/**
	 * 	Any extra declarations to put in the section.
	 */
	private String extraDeclarations;

	/**
	 * 	Retrieve a list of required font files for this font, which are
	 * 	all font files defined for the font.
	 * 
	 * 	@return The list of font files.
	 */
	public List<File> getRequiredFontFiles()
	{
		return fontFiles;
	}
	
	/**
	 * 	Retrieve required font files as an array.
	 * 
	 * 	@return The array containing all required font file paths. 
	 */
	public String[] getRequireFontFileNames()
	{
		int a = fontFiles.size();
		String[] ps = new String[a];
		while (--a >= 0)
			ps[a] = fontFiles.get(a).getAbsolutePath();
		return ps;
	}
	
	/**
	 * 	Retrieve the icon CSS. It consists of a bunch of CSS declarations (the ones
	 * 	assigned to the ".fa-" class(es)). It could contain some noise as well,
	 * 	but that should be fine. It is better than not having a working declaration
	 * 	list.
	 * 
	 * 	@return A CSS declaration section, or an empty string if none.
	 */
	public String getIconCSS()
	{
		return String.join(";", iconStyleDecls);
	}

	/**
	 * 	Initialize the font family prop information from this definition.
	 * 
	 * 	@param dst The structure to assign properties to.
	 * 	@param baseDir The base directory for files. Relative paths will be created from there.
	 */
	public void initializeFontFiles(EditorFontFiles dst, String baseDir)
	{
		dst.setString(Atom.NAME, fontFamily);
		dst.setString("$fontFace", fontFaceCssText);

		// Font weight keywords are mapped to numbers; a missing weight defaults to 400, any other
		// value passes through unchanged.
		String s1 = fontWeight;
		if (s1 == null)
			s1 = "400";
		else
		{
			if (s1.equalsIgnoreCase("normal"))
				s1 = "400";
			if (s1.equalsIgnoreCase("bold"))
				s1 = "700";
		}
		String s2 = fontStyle;
		if (s2 == null)
			s2 = "normal";

		dst.assignValue(s2, Atom.STYLE , FontFiles.STYLES , "font-style" , "normal");
		dst.assignValue(s1, Atom.WEIGHT, FontFiles.WEIGHTS, "font-weight", "normal");
		
		if (unicodeRange != null && !unicodeRange.isEmpty())
			dst.setString(Atom.RANGE, unicodeRange);
		
		s2 = null;
		for (String s3 : fontLocals)
			s2 = s2 != null ? s2 + "," + s3 : s3;
		if (s2 != null)
			dst.setString("local", s2);

		if (extraDeclarations != null)
			dst.setString("add", extraDeclarations);
			
		int max = fontFiles.size();
		for (int a = 0; a < max; a++)
		{
			EditorFontFile fx = new EditorFontFile(dst.createUniqueAtom(""));
				
			// References for all font files defined in the @FontFace
			File ff = fontFiles.get(a);
			// File paths are rebased to baseDir plus the bare file name, so baseDir must end with
			// a separator and subdirectories of the CSS folder are dropped.
			fx.addProp2((IGProp) new AssetReference(Atom.FILENAME, baseDir + ff.getName()));
			// The format is stored as its enum ordinal, so reordering FontFormat constants changes
			// stored values.
			fx.setInt("format", fontFormats.get(a).ordinal());
			
			String gs = fontQueries.get(a);
			if (gs != null)
				fx.setString("query", gs);
			
			dst.addProp2(fx);
		}
	}
}
