package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.FontFacesEditor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AssetReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.font.BrowserFontFormat;
import com.galvedor.prop.font.FontFile;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.font.FontFormat;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Font-face property container whose children are EditorFontFile props; supplies its designer,
 * tooltip with a live browser preview, and verification of the family name.
 */
public class EditorFontFiles extends FontFiles implements IEditorFont, IPropDesigner
	{
	/**
	 * Default constructor.
	 */
	public EditorFontFiles()
		{
		super();
		}

	/**
	 * Constructor.
	 * @param propertyId The property id.
	 */
	public EditorFontFiles(final Atom propertyId)
		{
		super(propertyId);
		}

	@Override
	public Image getCNImage()
		{
		return (ApplicationUI.getInstance().imageFontFiles);
		}

	@Override
	public String getCNType()
		{
		return ("Font files");
		}

	@Override
	public String getCNText()
		{
		return (getFontFamily());
		}

	/**
	 * Each instance needs its own designer bound to it.
	 */
	private FontDesignerProp designer = new FontDesignerProp(this); //Required by Designers.

	@Override
	public FontDesignerProp getDesigner()
		{
		return (designer);
		}

	/** Cache for {@link #getAvailableGlyphs(Collection)}. */
	private String availableGlyphsCache;

	@Override
	public void onEventSelf(final GEvent event)
		{
		// A clear-cache event drops the glyph string, so the next preview rescans the font files.
		if (event.isClearCacheEvent())
			availableGlyphsCache = null;

		super.onEventSelf(event);
		}

	@Override
	public EditorFontFiles clone()
		{
		final EditorFontFiles clone = (EditorFontFiles)super.clone();

		// A fresh designer bound to the clone is needed; the shallow copy would otherwise share
		// the original's designer, which points back at the original.
		clone.designer = new FontDesignerProp(clone); //Required by Designers.

		return (clone);
		}

	@Override
	public EditorFontFile[] getFontFiles()
		{
		return getProps(EditorFontFile.class);
		}

	private static final List<TooltipItem> tooltipItems = List.of(
		TooltipItem.HEADER_IMAGE_DESCR_TYPE,
		TooltipItem.SEPARATOR,
		TooltipItem.newNormal("Font family", Atom.NAME),
		TooltipItem.newNormal("Description", Atom.DESCR),
		TooltipItem.newIntIndex("Cache on client", Atom.CACHE, CACHES),
		TooltipItem.newNormal("Local font name(s)", "local"),
		TooltipItem.SPACER_4PX,
		TooltipItem.newIntIndex("Font style", Atom.STYLE, STYLES),
		TooltipItem.newIntIndex("Font weight", Atom.WEIGHT, WEIGHTS_DESCR),
		TooltipItem.newNormal("Unicode range", Atom.RANGE),
		TooltipItem.newNormal("Additional styles", "add")
		);

	@Override
	public Composite createTooltip(final Composite parent)
		{
		//Do default tooltip.
		final Composite composite = DesignerProp.createCNToolTipItemList(parent, this, tooltipItems, false);

		final EditorFontFile[] fontFiles = getFontFiles();
		if (fontFiles.length > 0)
			{
			GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);

			gridData.verticalIndent = 4;
			Label label = new Label(composite, SWT.NONE);
			label.setText("Asset files:");
			label.setLayoutData(gridData);
			for (EditorFontFile fontFile : fontFiles)
				{
				gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				gridData.horizontalIndent = 10;
				label = new Label(composite, SWT.NONE);
				label.setLayoutData(gridData);
				final String text = fontFile.getCNText();
				if (text != null)
					label.setText(text.replace("&", "&&"));
				}
			}

		final ApplicationUI appUi = ApplicationUI.getInstance();

		// Use (possible) '@font-face' section.
		final String localFontFaceCss = getLocalFontFaceCSS(null);
		if (!localFontFaceCss.isEmpty())
			{
			GridData gridDataSeparator = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			gridDataSeparator.verticalIndent = appUi.s10();
			new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gridDataSeparator);
			final GridData browserData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
			browserData.verticalIndent = 6;

			final Composite browserOrCompositeForFailure = SWTHelper.createBrowserOrCompositeForFailure(composite, appUi.widgetBackground);
			//Since we do not really know till runtime if a Browser could be created within the SWT engine, we make the final decision on what to do here.
			browserOrCompositeForFailure.setLayoutData(browserData); //We can use it anyway, as we can set any child control that might be created within it.
			// The preview only runs when a real Browser could be created; otherwise the fallback
			// composite stays empty and the tooltip still shows its label rows.
			if (browserOrCompositeForFailure instanceof Browser browser)
				{
				// Kept hidden at zero size until the page reports its content size, so the shell
				// is not packed around an empty browser.
				browser.setVisible(false);
				browser.setSize(0, 0);
				final Display display = browser.getDisplay();
				new BrowserFunction(browser, /*name*/ "onJSInitialized")
					{
					private boolean initialized;

					public Object function(Object[] arguments)
						{
						// The page calls back twice: first with no size (page loaded, ready for
						// CSS and text), then after sized() with width and height.
						if (arguments.length == 2)
							{
							// JavaScript numbers arrive as Double, hence the cast before
							// truncating to int.
							final int w = ((Double)arguments[0]).intValue();
							final int h = ((Double)arguments[1]).intValue();

							//Size the browser to its content, the layout hints limited to a maximum.
							browserData.widthHint = appUi.cx(Math.min(w, 800));
							browserData.heightHint = appUi.cy(Math.min(h, 600));
							browserData.exclude = false;
							browser.setSize(w, h);
							browser.setVisible(true);

							// Repack the tooltip shell with redraw off to avoid flicker while the
							// browser grows.
							final Shell shell = parent.getShell();
							shell.setRedraw(false);
							shell.pack(true);
							shell.setRedraw(true);
							shell.update(); //Get the actual size after relayout.
							}
						else if (!initialized)
							{
							// Guard so the content is injected once, even if the page signals
							// readiness again.
							initialized = true;
							display.asyncExec(() ->
								{
								if (browser.isDisposed())
									return; //Extreme circumstance.

								//Set current font face css, wrapped in an '@font-face{...}' section.
								final RGB rgb = ApplicationUI.getInstance().widgetBackground.getRGB();
								// Double quotes are escaped because the CSS is placed inside a
								// double-quoted JavaScript string literal.
								final String fontFaceCss = "@font-face{" + localFontFaceCss.replace("\"", "\\\"") + "}";
								browser.evaluate("document.body.style.backgroundColor='rgb(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")';"
									+ "setFontFaceCSS(\"" + fontFaceCss + "\");");

								//Set used css family and styles the body innerHTML to previews' text.
								final int fontFacePreviewType = getInt(Atom.TYPE, getParent().getInt(Atom.TYPE));

								String text;
								// TEXTS holds pairs (name, preview text); a type at or beyond the
								// pair count means "show the font's own glyphs". For type 2 the
								// text is TEXTS[5].
								if (fontFacePreviewType < (FontFacesEditor.TEXTS.length / 2))
									{
									// Use the preview text of the type.
									text = FontFacesEditor.TEXTS[Math.max(0, fontFacePreviewType * 2) + 1];
									}
								else
									{
									// Otherwise use the available glyphs of the font.
									text = getAvailableGlyphs(null);
									// No loadable TrueType/OpenType file, so fall back to the
									// first preview text.
									if (text == null) // No available glyphs found/returned.
										text = FontFacesEditor.TEXTS[1];
									}
								final String divForText =
									new StringBuilder("<div style='min-width:500px;display:inline-block;font-family:\"")
										.append(getFontFamily())
										.append("\";font-style:").append(getFontStyle())
										.append(";font-weight:").append(getFontWeight())
										.append(";font-size:20px'>")
										.append(text)
										.append("</div>").toString();
								browser.evaluate("document.body.innerHTML=\"" + divForText.replace("\"", "\\\"") + "\";");

								//Calculate dimensions.
								browser.evaluate("sized();");
								});
							}
						return null;
						}
					};
				// Loading the page is deferred so the BrowserFunction is registered before the
				// page can call onJSInitialized.
				display.asyncExec(() ->
					{
					if (browser.isDisposed())
						return; //Extreme circumstance.

					// The build number is appended as a query so a new build is not served a
					// cached page.
					final String sizingUrl = InternalWebServer.getInstance().getFileUrl("fontFaces/fontFacePreview.html") + "?bust=" + SystemConfig.BUILD;
					if (!browser.setUrl(sizingUrl))
						ILog.WARNING(this.getClass(), "Failed setting browser URL = " + sizingUrl);
					});
				}
			}

		return (composite);
		}

	@Override
	public Class<?>[] getPossibleChildren()
		{
		return (possibleChildren);
		}

	/**
	 * Only EditorFontFile props may be added as children.
	 */
	private final Class<?>[] possibleChildren = new Class<?>[] { EditorFontFile.class };

	/**
	 * Matches value case-insensitively against strings and stores its index under atom. Returns
	 * null on success, otherwise a message naming the default; the property is then left
	 * unchanged. If entries repeat, the highest index wins.
	 */
	public String assignValue(final String value, final Atom atom, final String[] strings, final String name, final String defaultValue)
		{
		for (int i = strings.length; --i >= 0; )
			{
			if (strings[i].equalsIgnoreCase(value))
				{
				setInt(atom, i);
				return (null);
				}
			}
		return ("Value ('" + value + "') for " + name + " not valid, assuming " + defaultValue);
		}

	@Override
	public boolean verify(final PropVerification propVerification)
		{
		if (!super.verify(propVerification))
			return (false);

		// A missing name property and an empty name both only warn; verification still passes.
		final StringProp stringProp = getProp(Atom.NAME, StringProp.class);

		if (stringProp == null)
			propVerification.add(new PropVerificationError(this, Atom.NAME, PropVerificationError.Severity.WARNING, "Font family", "Missing font family name"));
		else
			{
			final String string = stringProp.getString();

			if (string.isEmpty())
				propVerification.add(new PropVerificationError("no.name", PropVerificationError.Severity.WARNING, "Font family", stringProp,
					"Missing font family name"));
			}

		return (true);
		}

	/**
	 * Returns the CSS declarations of the local font face: font family, base declaration and src (local names and url).
	 * @param relativePathRoot The root used when adding relative paths for the url assets. If <code>null</code>, file URLs are being used.
	 * @return the css, or the empty String if anything failed (then already logged).
	 */
	public String getLocalFontFaceCSS(String relativePathRoot)
		{
		// Internet Explorer based browsers get the file format they accept; other engines may use
		// any format.
		final BrowserFontFormat fontFileFormatToUse = SWTHelper.isUsingMSIE() ? BrowserFontFormat.MSIE : BrowserFontFormat.ALL;
		String localFontUrl = null;
		String problem = null;

		final FontFile fontFile = getFontFile(fontFileFormatToUse);
		if (fontFile != null)
			{
			final AssetReference assetReference = fontFile.getAssetReference();
			if (assetReference != null)
				{
				// The ":/" in asset references becomes "$/" to form a relative path below
				// relativePathRoot.
				if (relativePathRoot != null)
					localFontUrl = relativePathRoot + assetReference.getReference().replace(":/", "$/");
				else
					{
					final URL fileURL = assetReference.getFileURL();
					if (fileURL != null)
						localFontUrl = fileURL.toExternalForm();
					else
						problem = "asset reference URL is undefined";
					}
				}
			else
				problem = "asset reference is undefined";
			}
		else
			problem = "supported font file type cannot be found for the browser";

		// fontFile is checked again so the compiler knows it is non-null; localFontUrl is only set
		// when fontFile exists.
		if ((localFontUrl != null) && (fontFile != null))
			{
			final StringBuilder result = new StringBuilder(1024);

			result.append("font-family:'").append(getFontFamily()).append("';").append(getFontFaceBaseDeclaration()).append("src:");
			final String localNames = getLocalNames();
			// Local names are comma separated and each becomes local('...'), listed before the url
			// so installed fonts are preferred. Example: "A,B" gives
			// src:local('A'),local('B'),url('...').
			if (localNames != null)
				for (String localName : localNames.split(","))
					result.append("local('").append(localName).append("'),");

			result.append("url('").append(localFontUrl).append("')");

			final FontFormat fontFormat = fontFile.getFormat();
			if (fontFormat != FontFormat.UNDEFINED)
				result.append(" format('").append(fontFormat.type).append("')");
			result.append(';');

			return (result.toString());
			}
		else if (problem != null)
			ILog.WARNING(this.getClass(), "Failed processing font family '" + getFontFamily() + "': " + problem + ", property = " + this);

		return ("");
		}

	/**
	 * Retrieves the available unicode characters/glyphs of the first TrueType or OpenType font file of this font that can be loaded.
	 * The result is cached, and escaped to HTML entity codes, ready to add to an HTML page.
	 * @param faultingFontFiles An optional Collection of font files to skip; files that fail to load are added to it.
	 * @return The HTML escaped available glyphs, or <tt>null</tt> if no font file could be loaded.
	 */
	public String getAvailableGlyphs(final Collection<File> faultingFontFiles)
		{
		String ret = availableGlyphsCache;
		if (ret != null)
			return ret; // Already calculated and cached.

		// Only the first TrueType or OpenType file that loads is used; the later ones are not
		// tried.
		for (EditorFontFile fontFile : getFontFiles())
			{
			final FontFormat format = fontFile.getFormat();
			if ((format == FontFormat.TrueType) || (format == FontFormat.OpenType))
				{
				final AssetReference assetReference = fontFile.getAssetReference();
				if (assetReference != null)
					{
					final FilePropCnr filePropCnr = (FilePropCnr)assetReference.getFileURIPropCnr();
					if (filePropCnr != null)
						{
						final File file = filePropCnr.getFile();
						// Skip missing files and files the caller already knows to be faulty.
						if ((file != null) && ((faultingFontFiles == null) || !faultingFontFiles.contains(file)) && file.isFile())
							{
							try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file)))
								{
								Font font = Font.createFont(Font.TRUETYPE_FONT, bis);
								StringBuilder code = new StringBuilder();

								// Tests every code point up to 0x10FFFE, but the char cast keeps
								// only the low 16 bits of each one.
								for (int i = 32 /*skip control chars: space is first allowed char*/; i < 1114111; i++)
									if (font.canDisplay(i))
										code.append((char)i);

								// Escape it to HTML entity code escapes.
								ret = HTMLUtilities.escapeTagValueString(code.toString());

								// Set (/update) available glyphs cache reference.
								ret = availableGlyphsCache = ret;

								return ret;
								}
							catch (IOException | FontFormatException e)
								{
								// Only existing files are recorded as faulting, so the caller
								// skips them next time.
								if ((faultingFontFiles != null) && file.isFile())
									faultingFontFiles.add(file);
								ILog.WARNING(this.getClass(), "Failed loading font file " + file.getAbsolutePath() + ": " + e.getMessage());
								}
							}
						}
					}
				}
			}
		// Null here when no file loaded; nothing is cached, so the next call retries.
		return ret;
		}
	}
