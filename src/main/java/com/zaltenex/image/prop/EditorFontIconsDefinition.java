/*
 * Editor-side container of font icons that owns its font files, a designer, an undo context and
 * the list of allowed children, and builds a tooltip with a rendered preview of its icons.
 * createTooltip lays out the name, description and asset file rows, then calls createPreview.
 * createPreview turns each child icon that has text into HTML, fills a template with it and the
 * font-face CSS, writes the result to a temporary file and loads that file in a browser. The temp
 * file is created once and reused, and deletion is attempted when the browser is disposed.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.image.FontIconsDefinition;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.text.KString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class EditorFontIconsDefinition extends FontIconsDefinition 
	implements IEditorImage, IPropDesigner, IPropUndoContext
{
	public EditorFontIconsDefinition()
	{
		super();
	}

	public EditorFontIconsDefinition(Atom type)
	{
		super(type);
	}

	private ImageDesignerProp designer = new ImageDesignerProp(this);
	private UndoContext undoContext = new UndoContext();
	/**
	 * Only single font icons may be added as children.
	 */
	private final Class<?>[] possibleChildren = { EditorFontIconDefinition.class };

	/**
	 * Created on the first preview and reused until the dispose listener deletes it.
	 */
	private File previewFile;
	
	/**
	 * Factory override so that fontFiles holds an EditorFontFiles, which the cast in getFontFiles
	 * relies on.
	 */
	@Override
	protected EditorFontFiles createFontFiles() {  return new EditorFontFiles(Atom.INPUT);  }


	/*!
	 *********************************************************************************************
	 * Virtual properties
	 ********************************************************************************************* 
	 */

	@Override
	public EditorFontFiles getFontFiles() {  return (EditorFontFiles)fontFiles;  }
	
	
	@Override
	public Image getCNImage() {  return ApplicationUI.getInstance().imageFontIconsDefinition; }
	
	@Override
	public String getCNType() {  return "Font icons"; }
	
	
	@Override
	public String getCNText(int columnIndex) 
	{  
		// Negative columns get no text; otherwise the enclosing file container's designer supplies
		// the name, with "Font icons" when there is none.
		if (columnIndex < 0) return null;
		FilePropCnr filePropCnr = getParent(FilePropCnr.class);
		return (filePropCnr != null) ? filePropCnr.getDesigner().getCNText(0) : "Font icons"; 
	}


	/*!
	 *********************************************************************************************
	 * Implementation
	 ********************************************************************************************* 
	 */	

	static private final String STYLE1 = "<style type=\"text/css\">#icon-style-";
	/**
	 * STYLE1 to STYLE4 wrap a per-icon default style: a style element scopes an i rule to
	 * #icon-style-N, then the div carrying that id is opened.
	 */
	static private final String STYLE2 = ">i{"; 
	static private final String STYLE3 = "}</style><div id=\"icon-style-";
	static private final String STYLE4 = "\">"; 
	
	void createPreview(Composite parent)
	{	
		// first create icons HTML string plus style properties to generate preview from ...
		int x = 0, maxLen = 0, style = 0;
		StringBuilder builder = new StringBuilder();
		
		EditorFontIconDefinition[] fontIcons = getProps(EditorFontIconDefinition.class);
		for (EditorFontIconDefinition fontIcon : fontIcons) {
			String name = fontIcon.getPropName();
			KString text = fontIcon.getPropValue(Atom.TEXT, KString.class);
			// Icons without text are left out of the preview and of the count x.
			if (text == null || text.isEmpty()) continue;
			x++;
			
			// close ends two divs in either case: the plain or styled inner div, and the outer
			// clickable div.
			String open = "<div>", close = "</div></div>";
		
			maxLen = Math.max(maxLen, name.length());
			
			String defaultStyle = fontIcon.getString("$default");
			if (defaultStyle != null) {
				// N counts only icons that have a $default style, so if the first and third icons
				// are styled they get icon-style-0 and icon-style-1.
				open = STYLE1 + style + STYLE2 + defaultStyle + STYLE3 + style + STYLE4;
				style++;
			}
			
			// The icon text is escaped to character codes and the name is escaped as tag text.
			builder.append("<div onclick=\"onJSClick('" + name +"');\">").append(open)
				.append("<i>").append(HTMLUtilities.escapeCharsCodes(text.getRawHTMLString())).append("</i>")
				.append("<code>").append(HTMLUtilities.escapeTagValueString(name)).append("</code>") 
				.append(close); 
		}
		
		// With no icon that has text, nothing is added: no separator, browser or temp file.
		if (x == 0) return;
		
		// icons per row
		int icx = 7;
		// Preview size, with at most seven icons per row. With x = 10 and maxLen = 8: cc = 7,
		// width pic = 7 × (26 + 40 + 25 + 4) = 665, rows pcy = (10 + 6) / 7 = 2, and height pcd =
		// 2 × 21 − 5 = 37.
		int cc = Math.min(icx, x);
		int pic = cc * (26 + (5 * maxLen) + 25 + 4);
		int pcy = (x + icx - 1) / icx;
		int pcd = pcy * 21 - 5; 
		// Height is capped at 700. For example, x = 300 gives 43 rows and 898, which is cut to
		// 700, and pcs later adds the etc label.
		boolean pcs = pcd > 700;
		if (pcs) pcd = 700;
		
		String iconsCSS = getFontFiles().getLocalFontFaceCSS(null);
		String defaultStyle = getString("$default");
		// A missing container style becomes an empty rule body.
		if (defaultStyle == null) defaultStyle = "";

		ApplicationUI appUI = ApplicationUI.getInstance();
		Color widgetBackground = appUI.widgetBackground;
		int i4 = appUI.s4();
		RGB rgb = widgetBackground.getRGB();
		
		// Name cells are sized to the longest name, in ex units.
		StringBuilder css = new StringBuilder("#icons tt{width:").append(maxLen).append("ex}\n");
		
		// The font-face block is emitted only when there is local font CSS.
		if (!iconsCSS.isEmpty()) {
			css.append("@font-face{\n").append(iconsCSS).append("\n}\n"); 
		}
		
		css.append("#icons>div>div>i{\n").append(defaultStyle).append("\n}") .
			append("body{background-color:rgb(").append(rgb.red).append(',').append(rgb.green) .
			append(',').append(rgb.blue).append(")}\n");
		
		// file names the current step for the error log and is updated once the temp file path is
		// known.
		String file = "load fontIcon/rawFontIcons.html";
					
		try {
			// Placeholder and replacement pairs insert the CSS and the icons HTML into the
			// template.
			String string = JSFiles.getReplacementsFile("fontIcon/rawFontIcons.html", new String[] {
				"/*%REPLACE%*/", css.toString(),
				"<!--%ICONS%-->", builder.toString(),
			});
			
			// temporary HTML file needed to preview icons within SWT browser
			if (previewFile == null) {
				previewFile = File.createTempFile("iz-fontIcons-preview-", ".html");
			}
			
			// write HTML string to temporary HTML file
			file = "create preview HTML " + previewFile.getAbsolutePath(); 
			// try-with-resources closes the UTF-8 writer before the browser is pointed at the
			// file.
			try (OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream(previewFile), Utilities.UTF8)) 
			{
				writer.write(string);
			}

			// preview separation line 
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			data.verticalIndent = appUI.s10(); 
			new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(data);
				
			data = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
			data.verticalIndent = i4;
			data.widthHint = pic;
			data.heightHint = pcd;

			Browser browser = SWTHelper.createBrowser(parent, widgetBackground);
			browser.setLayoutData(data);
			// Disabled, so the browser receives no mouse or keyboard input.
			browser.setEnabled(false); 
			browser.setSize(pic, pcd);

			// When the page calls onLoad, the browser is made visible in a later UI event, after a
			// disposal check.
			new BrowserFunction(browser, "onLoad") {
				@Override
				public Object function(Object[] arguments) 
				{
					Display.getDefault().asyncExec(() -> {
						if (!browser.isDisposed()) browser.setVisible(true);							
					});
					
					return null;
				}
			};
			
			// load the preview file asynchronously
			browser.getDisplay().asyncExec(() -> {
				if (browser.isDisposed()) return;
				try {
					// The URL is taken from the absolute file's URI; a MalformedURLException falls
					// back to a hand-built file URL with forward slashes.
					browser.setUrl(previewFile.getAbsoluteFile().toURI().toURL().toExternalForm());
				} catch (MalformedURLException e) {
					// fallback to a plain file URL
					browser.setUrl("file:/" + previewFile.getAbsolutePath().replace('\\', '/'));
				}
			});
			
			// delete HTML file when browser gets disposed 
			browser.addListener(SWT.Dispose, (event) -> {
				// The field is cleared only when deletion succeeds; otherwise the next preview
				// overwrites the same file.
				if (previewFile != null && previewFile.delete()) previewFile = null;
			});

			if (pcs) {
				data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
				data.verticalIndent = i4; 
		
				Label label = new Label(parent, SWT.NONE);
				label.setText(". . . etc . . .");
				label.setLayoutData(data);
			}
		}
		catch (IOException e) {
			// The message includes file, which names the step that failed.
			ILog.SEVERE(getClass(), "Failed creating icons preview: " + file, e);
		}
	}
	

	@Override
	public Composite createTooltip(Composite parent)
	{
		ApplicationUI appUI = ApplicationUI.getInstance();
		Font boldFont = appUI.getBoldFont();
		int i10 = appUI.s10(); 
		int i8 = appUI.s8(); 
		int i4 = i8 / 2; 
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// Integer division: with i8 = 8, i4 is 4 and the vertical spacing is 2.
		layout.verticalSpacing = i4 / 2;
		layout.marginHeight = i4;
		layout.marginWidth = i8;
		layout.horizontalSpacing = i8;
		composite.setLayout(layout);
		
		CLabel typeLabel = new CLabel(composite, SWT.NONE);
		typeLabel.setText("Font Icons:");
		typeLabel.setFont(boldFont);
		typeLabel.setImage(getCNImage());
		typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Same text the tree shows in column 0.
		String text = getCNText(0);
		if (text != null) nameLabel.setText(text.replace("&", "&&"));
		
		// separator
		GridData separatorData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		separatorData.heightHint = i10; 
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(separatorData);

		// description
		String string = getString(Atom.DESCR);
		if (string != null) {
			GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = i4; 

			Label label = new Label(composite, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(data);
	
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = i4; 
			
			label = new Label(composite, SWT.NONE);
			label.setText(string.replace("&", "&&"));
			label.setLayoutData(data);
		}
		
		// asset files label
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		data.verticalIndent = i4; 

		Label label = new Label(composite, SWT.NONE);
		label.setText("Asset files:");
		label.setLayoutData(data);
		
		// asset files names
		for (EditorFontFile fontFile : getFontFiles().getFontFiles()) {
			// Each asset file gets its own row spanning both columns, indented by i10.
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
			data.horizontalIndent = i10; 
			
			label = new Label(composite, SWT.NONE);
			label.setLayoutData(data);
			
			text = fontFile.getCNText();
			if (text != null) label.setText(text.replace("&", "&&"));
		}
		
		// Built last so the preview sits below the asset list.
		createPreview(composite);
		
		return composite;
	}

	
	/*!
	 *********************************************************************************************
	 * IPropDesigner
	 ********************************************************************************************* 
	 */
	
	@Override
	public ImageDesignerProp getDesigner() {  return designer; }

	
	/*!
	 *********************************************************************************************
	 * IPropUndoContext
	 ********************************************************************************************* 
	 */
	
	@Override
	public IUndoContext getUndoContext() {  return undoContext; }

	
	/*!
	 *********************************************************************************************
	 * Cloning
	 ********************************************************************************************* 
	 */
	
	@Override
	public EditorFontIconsDefinition clone() throws CloneNotSupportedException
	{
	    // The copy gets its own designer and a fresh undo context, so it shares no undo history
	    // with the original.
	    EditorFontIconsDefinition clone = (EditorFontIconsDefinition)super.clone();
	    clone.designer = new ImageDesignerProp(clone);
	    clone.undoContext = new UndoContext();
	    return clone;
	}
	
	
	/*!
	 *********************************************************************************************
	 * Hierarchy
	 ********************************************************************************************* 
	 */

	@Override
	public Class<?>[] getPossibleChildren() {  return possibleChildren;  }
}
