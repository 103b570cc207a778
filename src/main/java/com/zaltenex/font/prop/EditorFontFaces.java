/*
 * Editor-side font faces node that adds a tree image, type, label, undo context, verification and
 * a live preview tooltip to FontFaces. createTooltip builds the text rows directly. When the node
 * has font files and a Browser can be created, it hides the browser and loads an internal preview
 * page that calls back into the onJSInitialized function. The first call injects the background
 * colour, @font-face CSS and sample HTML for every font file. A later two-argument call reports
 * the content size, so the browser is shown and the tooltip shell repacked. verify adds duplicate
 * checks across the child font files.
 */
package com.zaltenex.font.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.FontFacesEditor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.SystemConfig;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.font.FontFaces;
import com.galvedor.swt.SWTHelper;

import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class EditorFontFaces
extends FontFaces
implements IEditorFont, IPropDesigner, IPropUndoContext
{
	/**
	 * Bound to this node; clone swaps in a new one so the copy's designer refers to the copy.
	 */
	private FontDesignerProp designer;

	private final UndoContext undoContext;

	/** Construct default.
	 */
	public EditorFontFaces()
	{
		this.undoContext = new UndoContext();
		this.designer = new FontDesignerProp(this);
	}

	/** Construct.
	 *  @param atom atom
	 */
	public EditorFontFaces( final Atom atom )
	{
		super(atom);
		this.undoContext = new UndoContext();
		this.designer = new FontDesignerProp(this);
	}

	@Override public EditorFontFiles[] getFontFiles()
	{
		return this.getProps(EditorFontFiles.class);
	}

	@Override public Image getCNImage()
	{
		return ApplicationUI.getInstance().imageFontFaces;
	}

	@Override public String getCNType()
	{
		return "Font faces";
	}

	@Override public String getCNText()
	{
		// Inside a file container the label is the container designer's first-column text, so the
		// tooltip and tree show the file name; otherwise the fixed type text is used.
		final FilePropCnr fontfile = this.getParent(FilePropCnr.class);
		if (fontfile != null)
		{ // Get filename separated
			return fontfile.getDesigner().getCNText(0);
		}
		return "Font faces";
	}

	/** Clear in-memory cache after changes.
	 *  @param event  event
	 */
	@Override public void onEventSelf( final GEvent event )
	{
		// Only clear-cache events drop the model's installed-fonts map and custom CSS cache; every
		// event, including this one, is then passed on to the base handler.
		if (event.isClearCacheEvent())
		{ // Clear locally cached data
			final ModuleModel model = this.designer.getModel();
			if (model != null)
				model.clearInstalledFontsMapAndCustomCSSCache();
		}
		super.onEventSelf(event);
	}

	@Override public Composite createTooltip( final Composite parent )
	{
		final ApplicationUI ui = ApplicationUI.getInstance();
		final Font fontBold = ui.getBoldFont();
		final int SIZE10 = ui.s10();
		final int SIZE8 = ui.s8();
		// Derived spacings: if s8() gives 8, SIZE4 is 4 and the vertical spacing is 2.
		final int SIZE4 = SIZE8 / 2;

		final GridLayout glayout = new GridLayout(2, false);
		glayout.verticalSpacing = SIZE4/2;
		glayout.marginHeight = SIZE4;
		glayout.marginWidth = SIZE8;
		glayout.horizontalSpacing = SIZE8;

		// - Container for text content -----------------------------------------------
		final Composite result = new Composite(parent, SWT.NONE);
		result.setLayout(glayout);

		// - Caption for left section of content ---------------------------------
		final CLabel text = new CLabel(result, SWT.NONE);
		text.setText("Font Faces:");
		text.setFont(fontBold);
		text.setImage(this.getCNImage());
		text.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		// - Description text after caption ---------------------------------
		final Label desc = new Label(result, SWT.NONE);
		desc.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		final String descr = this.getCNText();
		// Ampersands are doubled because SWT labels treat a single & as a mnemonic marker.
		if (descr != null)
			desc.setText(descr.replace("&", "&&")); ;

		// - Horizontal Separator Line ----
		final GridData gsep = new GridData(GridData.FILL, SWT.CENTER, true, false, 2,1);
		gsep.heightHint = SIZE10;
		new Label(result,SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gsep);

		// Tooltip description -----
		final String tooltip = this.getString(Atom.DESCR);
		// Description rows are added only when a DESCR value exists.
		if (tooltip != null)
		{
			final GridData data1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data1.verticalIndent = SIZE4;

			final Label label1 = new Label(result, SWT.NONE);
			label1.setText("Description:");
			label1.setLayoutData(data1);

			final GridData data2 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data2.verticalIndent = SIZE4;

			final Label label2 = new Label(result, SWT.NONE);
			label2.setText(tooltip.replace( "&", "&&" ));
			label2.setLayoutData(data2);
		}

		// - Instantiate a browser with font data -------------------------------------
		final EditorFontFiles[] fontFiles = this.getFontFiles();
		// Without font files the tooltip holds only text and no preview page is loaded.
		if (fontFiles.length == 0)
			return result;

		final GridData gdata = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);

		final Composite browserOrText = SWTHelper.createBrowserOrCompositeForFailure(result, ui.widgetBackground);
		browserOrText.setLayoutData(gdata);

		// If the helper could not create a Browser, it returns another composite, and the tooltip
		// is returned with that in place and no preview.
		if (!(browserOrText instanceof Browser))
			return result;
		final Browser browser = (Browser) browserOrText;
		// Excluded from layout, hidden and zero-sized until the page reports its content size, so
		// the tooltip first packs to its text rows.
		gdata.exclude = true; // invisible
		browser.setLayoutData(gdata);
		browser.setVisible(false);
		browser.setSize(0,0);

		// - Function called by the preview page: with the content size once sized, otherwise once its script is initialized -------------------------------------
		final Display display = browser.getDisplay();
		final GridData gridData = gdata; // final, for accessibility in initialize function

		final BrowserFunction init = new BrowserFunction(browser, "onJSInitialized")
		{
			// Ensures the content injection runs once even if the page calls without two arguments
			// again.
			private boolean initialized;

			@Override public Object function( final Object[] args )
			{
				if (args.length == 2)
				{
					final ApplicationUI ui = ApplicationUI.getInstance();
					// Numbers from JavaScript arrive as Double, so they are narrowed to int here.
					final int contentWidth = ((Double)args[0]).intValue();
					final int contentHeight = ((Double)args[1]).intValue();

					// Update size
					gridData.widthHint = ui.cx( Math.min( contentWidth, 800 ));
					// Hints are capped before scaling: content 1000 by 300 gives widthHint cx(800)
					// and heightHint cy(300), while setSize below uses the raw 1000 by 300.
					gridData.heightHint = ui.cy( Math.min( contentHeight, 600 ));
					gridData.exclude = false; // visible
					browser.setSize(contentWidth, contentHeight);
					browser.setVisible(true);

					// The shell is repacked with redraw suspended so the tooltip grows to fit the
					// browser without repainting in between.
					final Shell parentShell = parent.getShell();
					parentShell.setRedraw(false);
					parentShell.pack(true);
					parentShell.setRedraw(true);
					parentShell.update();
				}
				else
				if (!this.initialized)
				{
					// Set before queuing the work, so a repeated call does not queue a second
					// injection.
					this.initialized = true;

					// Queued on the display rather than run inside the callback; the browser may
					// be disposed by then if the tooltip has closed.
					display.asyncExec(() ->
					{
						if (browser.isDisposed()) return;
						// --- Fix background color on the body
						final ApplicationUI ui = ApplicationUI.getInstance();
						final RGB rgb = ui.widgetBackground.getRGB();
						browser.evaluate( "document.body.style.backgroundColor='rgb(" + rgb.red + "," + rgb.green + "," + rgb.blue + ")';");

						// Generate CSS and get html
						final StringBuilder css = new StringBuilder();
						final StringBuilder html = new StringBuilder("<div style='display:inline-block'>");

						final int defaultFontFormat = EditorFontFaces.this.getInt(Atom.TYPE);

						for (final EditorFontFiles file : fontFiles)
						{
							// A file without its own TYPE uses the faces node's TYPE.
							int formatIndex = file.getInt(Atom.TYPE, defaultFontFormat);
							String fontText;

							// Set text contents
							if (formatIndex < (FontFacesEditor.TEXTS.length/2))
							{
								// Odd TEXTS entries hold the sample text: format 0 maps to index
								// 1, format 2 to index 5, and a negative format to index 1.
								formatIndex = Math.max(0,formatIndex*2) + 1;
								fontText = FontFacesEditor.TEXTS[formatIndex];
							}
							else
							{
								// Formats past the TEXTS pairs show the file's own glyphs, or
								// TEXTS[1] if it has none.
								fontText = file.getAvailableGlyphs(null);
								if (fontText == null)
									fontText = FontFacesEditor.TEXTS[1];
							}
							
							// Collect CSS to generate
							final String fontCSS = file.getLocalFontFaceCSS(null);
							// Files whose local CSS is empty add no @font-face rule but still get
							// a heading and sample.
							if (!fontCSS.isEmpty())
							{
								css.append("@font-face{").append(fontCSS).append('}');
							}

							final String fontFamily = file.getFontFamily();
							final String fontStyle = file.getFontStyle();
							final String fontWeight = file.getFontWeight();
							// The heading shows the descriptive weight, while the sample div uses
							// the raw weight value in its style.
							html.append("<h1>").append(fontFamily).append(", style: ").append(fontStyle).append(", weight: ").append(file.getDescriptiveFontWeight()).append("</h1>");
							html.append("<div class='text' style='min-width:500px;font-family:\"").append(fontFamily).append("\";font-style:").append(fontStyle).append(";font-weight:").append(fontWeight).append(";font-size:12px'>").append(fontText).append("</div>");
						}
						// Set CSS String in javascript
						browser.evaluate( "setFontFaceCSS(\"" + css.toString().replace("\"", "\\\"") + "\");");
						// Set HTML
						html.append("</div>");
						// Double quotes are backslash-escaped so each string fits inside the
						// double-quoted JavaScript literal.
						browser.evaluate( "document.body.innerHTML=\"" + html.toString().replace("\"", "\\\"") + "\";");
						// Called after the body is filled so the page can report the new content
						// size through the two-argument call.
						browser.evaluate( "sized();" );
					});
				}
				return null;
			}
		};

		// Trigger font preview webpage into the browser -----------------------
		display.asyncExec(() ->
		{
			if (browser.isDisposed())
				return;

			// The build value is appended as a query parameter, so a different build gives a
			// different URL.
			final String fontFacePreviewUrl = InternalWebServer.getInstance().getFileUrl("fontFaces/fontFacePreview.html") + "?bust=" + SystemConfig.BUILD;
			// A failed load is only logged; the tooltip keeps its text rows and the hidden
			// browser.
			if (!browser.setUrl(fontFacePreviewUrl))
				ILog.WARNING(this.getClass(), "Failed setting browser URL = " + fontFacePreviewUrl);
		});

		return result;
	}

	@Override
	public FontDesignerProp getDesigner()
	{
		return this.designer;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return this.undoContext;
	}

	@Override
	public EditorFontFaces clone()
	throws CloneNotSupportedException
	{
		final EditorFontFaces props = (EditorFontFaces) super.clone();
		// The clone from the base class still holds the original's designer, so a new one is bound
		// to the copy.
		props.designer = new FontDesignerProp(props);
		return props;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return null;
	}

	/** Verify all properties.
	 *  @param verif  verification
	 *  @return 'false' if the base verification failed, otherwise 'true'
	 */
	@Override public boolean verify( final PropVerification verif )
	{
		// Counter that makes each error key unique: dup1, dup2, and so on.
		int n = 0;
		if (!super.verify(verif))
			return false;

		// - - Check for duplicates
		final EditorFontFiles[] fontFiles = this.getFontFiles();
		final int cnt = fontFiles.length;

		// With zero or one file there is nothing to compare.
		if (cnt > 1) // ignore checks if there's only one
		{
			final String[] styles = new String[cnt];
			{
				int i = cnt;
				while (--i >= 0)
					styles[i] = fontFiles[i].getFontIdentification();
			}

			HashSet<EditorFontFiles> dups = null; // lazy instantiation
			final HashMap<String,EditorFontFiles> smap = new HashMap<>();

			// Scans from the last file down, so the highest-index file with a given identification
			// is the one kept in the map.
			int i = cnt;
			while (--i >= 0)
			{
				final String k = styles[i];
				final EditorFontFiles v = fontFiles[i];

				// Example with A, B and C sharing one identification: C is stored; B gives a
				// warning on C (dup1) and an error on B (dup2); A gives only an error on A (dup3).
				final EditorFontFiles collision = smap.putIfAbsent(k, v);
				if (collision != null) // same family/style/weight is defined multiple times
				{
					if (dups == null)
						dups = new HashSet<>();

					final String text = "Identical font face declaration: same font family, style and weight will cause font not to be rendered, " + k;

					// The set makes sure the stored file is warned about once, however many files
					// collide with it.
					if (dups.add(collision)) // report first duplicate font file
					{
						n++;
						final PropVerificationError err = new PropVerificationError("dup" + n, PropVerificationError.Severity.WARNING, "Font face", collision, text);
						verif.add(err);
					}
					{
						// Each later file that collides gets its own error.
						n++;
						final PropVerificationError err = new PropVerificationError("dup" + n, PropVerificationError.Severity.ERROR, "Font face", v, text);
						verif.add(err);
					}
				}
			}
		}
		// Duplicates are reported through verif but do not make verification fail.
		return true;
	}

}
