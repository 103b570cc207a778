/*
 * Supplies KString processing with a web server root, an HTTP server, image lookup and font
 * handling. Image references resolve through resolveProperty. DPR, target language and resource
 * prefix come from the globally registered provider when there is one and it is another object,
 * otherwise from fixed defaults. installFonts delegates the same way; otherwise it gathers
 * @font-face CSS per family, which getStyleTagText wraps into a style tag until resetFontFace
 * clears it.
 */
package com.zaltenex.text;

import com.zaltenex.font.prop.EditorFontFiles;
import com.galvedor.prop.GProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.text.IKStringInfoProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

public class KStringInfoProviderAdapter implements IKStringInfoProvider
{
	private final File serverRoot;
	private final String httpServer;
	private final GProp<?> resolveProperty;
	private final boolean resolve;
	private LinkedHashMap<String, String> fontFaceCss;

	public KStringInfoProviderAdapter(File serverRoot, String httpServer, GProp<?> resolveProperty, boolean resolve)
	{
		this.serverRoot = serverRoot;
		this.httpServer = httpServer;
		this.resolveProperty = resolveProperty;
		this.resolve = resolve;
	}

	@Override
	public File getWebServerRoot()
	{
		return serverRoot;
	}

	@Override
	public String getHTTPServer()
	{
		return httpServer;
	}

	@Override
	public IImageTarget getImageTarget(String imageReference)
	{
		GProp<?> prop = resolveProperty.getPropFromReference(imageReference);
		// Null unless the reference resolves to an IImageTarget that reports itself valid.
		return (prop instanceof IImageTarget) && ((IImageTarget)prop).isImageTargetValid() ? (IImageTarget)prop: null;
	}

	@Override
	public boolean doAddReference()
	{
		return true;
	}

	@Override
	public boolean shouldResolve()
	{
		return resolve;
	}

	/**
	 * Returns {@link #resolveProperty}
	 */
	@Override
	public GProp<?> getResolveReferenceProperty()
	{
		return resolveProperty;
	}

	@Override
	public double getDPR()
	{
		IKStringInfoProvider otherInfoProvider = IKStringInfoProvider.getKStringInfoProviderInstance();
		// The identity check stops this adapter from delegating to itself, which would recurse
		// without end when it is the registered instance.
		return otherInfoProvider == null || otherInfoProvider == this ? 1 : otherInfoProvider.getDPR();
	}

	@Override
	public String getTargetLanguageCode()
	{
		IKStringInfoProvider otherInfoProvider = IKStringInfoProvider.getKStringInfoProviderInstance();
		return otherInfoProvider == null || otherInfoProvider == this ? null : otherInfoProvider.getTargetLanguageCode();
	}

	@Override
	public String getResourcePrefix()
	{
		IKStringInfoProvider otherInfoProvider = IKStringInfoProvider.getKStringInfoProviderInstance();
		return otherInfoProvider == null || otherInfoProvider == this ? "/$" : otherInfoProvider.getResourcePrefix();
	}

	@Override
	public boolean installFont(String fontName)
	{
		// nothing done here
		return false;
	}

	@Override
	public boolean installFonts(List<FontFiles> fontFiles)
	{
		IKStringInfoProvider otherInfoProvider = IKStringInfoProvider.getKStringInfoProviderInstance();
		// if other than this always use the other font list installer
		if (otherInfoProvider != null && otherInfoProvider != this)
		{
			return otherInfoProvider.installFonts(fontFiles);
		}
		else
			// keep all font file info internally for a style tag at later time
			for (FontFiles face : fontFiles)
			{
				// Casts every entry to EditorFontFiles; entries whose local CSS is empty are
				// skipped.
				EditorFontFiles fileFaces = (EditorFontFiles) face;
				String fontFaceCSS = fileFaces.getLocalFontFaceCSS(null);
				if (!fontFaceCSS.isEmpty())
				{
					if (fontFaceCss == null)
						fontFaceCss = new LinkedHashMap<>();
					fontFaceCss.put(fileFaces.getFontFamily(), fontFaceCSS);
				}
			}
			return true;
	}

	/**
	 * Returns "<style type='text/css'>" with all previously added font families
	 */
	public String getStyleTagText()
	{
		if (fontFaceCss != null && !fontFaceCss.isEmpty())
		{
			StringBuilder styleCSS = new StringBuilder("<style type='text/css'>");
			for (String fontCSS : fontFaceCss.values())
				styleCSS.append("@font-face{").append(fontCSS).append('}');
			styleCSS.append("</style>");
			return styleCSS.toString();
		}
		else
			return null;
	}
	
	/**
	 * Drops the collected faces, so getStyleTagText returns null until installFonts adds more.
	 */
	public void resetFontFace()
	{
		fontFaceCss = null;
	}
}
