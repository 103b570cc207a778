/*
 * Editor-side font icon entry that supplies its tree image, type label and first-column text, owns
 * a designer, and builds a hover tooltip. The tooltip is a two-column grid of labels followed by a
 * hidden browser. Once the page calls back through onJSInitialized, the icon's CSS, content and
 * per-state styles are pushed into the page by script, and the browser is shown. Font-face CSS and
 * the default style come from the enclosing EditorFontIconsDefinition.
 */
package com.zaltenex.image.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.image.FontIconDefinition;
import com.galvedor.prop.image.IImageStyle;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class EditorFontIconDefinition extends FontIconDefinition
	implements IEditorImage, IPropDesigner
{
	public EditorFontIconDefinition()
	{
		super();
	}

	public EditorFontIconDefinition(Atom type)
	{
		super(type);
	}

	/**
	 * Designer bound to this instance; clone() replaces it so a copy never shares its designer
	 * with the original.
	 */
	private ImageDesignerProp designer = new ImageDesignerProp(this);

	/*!
	 *********************************************************************************************
	 * Virtual properties
	 ********************************************************************************************* 
	 */
	  
	@Override
	public Image getCNImage() {  return ApplicationUI.getInstance().imageFontIconDefinition; }

	
	@Override
	public String getCNType() {  return "Font icon"; }

	
	/**
	 * Only the first column shows text, the prop name; every other column gets null.
	 */
	@Override
	public String getCNText(int columnIndex) {  return (columnIndex == 0) ? getPropName() : null; }


	/*!
	 *********************************************************************************************
	 * Implementation
	 ********************************************************************************************* 
	 */
	
	@Override
	public Composite createTooltip(Composite parent)
	{
		ApplicationUI appUI = ApplicationUI.getInstance();
		Font boldFont = appUI.getBoldFont();
		int i8 = appUI.s8(); 
		// Integer division, so an odd i8 of 9 gives an i4 of 4; these values drive all margins and
		// indents below.
		int i4 = i8 / 2; 
		int i10 = appUI.s10();
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = i8 / 4;
		layout.marginHeight = i4;
		layout.marginWidth = i8;
		layout.horizontalSpacing = i8;
		composite.setLayout(layout);
		
		CLabel typeLabel = new CLabel(composite, SWT.NONE);
		typeLabel.setText("Font Icon:");
		typeLabel.setFont(boldFont);
		typeLabel.setImage(getCNImage());
		typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		// name
		GridData nameData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		nameData.verticalIndent = i4; 
		Label label = new Label(composite, SWT.NONE);
		// Ampersands are doubled because SWT labels treat a single & as a mnemonic marker; a name
		// A&B would otherwise show as AB.
		label.setText(getPropName().replace("&", "&&"));
		
		// separator
		label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		GridData data;
		String string = getString(Atom.DESCR);
		if (string != null) {
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = i4; 
			label = new Label(composite, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(data);
	
			data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			data.verticalIndent = i4; 
			label = new Label(composite, SWT.NONE);
			label.setText(string.replace("&", "&&"));
			label.setLayoutData(data);
			
			// The description row already carries the gap, so the RTL row below gets no extra
			// indent.
			i4 = 0;
		}

		data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.verticalIndent = i4; 
		label = new Label(composite, SWT.NONE);
		label.setText("RTL flip horizontal:");
		label.setLayoutData(data);

		data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		data.verticalIndent = i4; 
		label = new Label(composite, SWT.NONE);
		label.setText(Boolean.toString(isHorizontallyFlippedRTL()));
		label.setLayoutData(data);
		
		data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
		data.verticalIndent = i10;
		// The browser spans both columns and stays hidden until its content is filled in, so the
		// empty page is never shown.
		Browser browser = SWTHelper.createBrowser(composite, appUI.widgetBackground);
		browser.setLayoutData(data);
		browser.setSize(500, 258 + appUI.cy(48) - 48);
		browser.setVisible(false);
		// Registration and loading run in a later UI event, and each runnable checks disposal
		// because the browser may be gone before it runs.
		Display.getDefault().asyncExec(() -> {
			if (browser.isDisposed()) return;
			// Registered before the URL is set, since the setUrl runnable below is only queued
			// from inside this one; the function therefore exists when the loaded page calls it.
			new BrowserFunction(browser, "onJSInitialized") {
				@Override
				public Object function(Object[] arguments) 
				{
					// The DOM updates run as a separate UI event after the callback has returned,
					// not inside it.
					Display.getDefault().asyncExec(() -> {
						if (browser.isDisposed()) return;

						// Assumes this icon sits under an EditorFontIconsDefinition; with no such
						// parent getParent yields null and the next line throws.
						EditorFontIconsDefinition fontIcons = 
							getParent(EditorFontIconsDefinition.class);
							
						String str = fontIcons.getFontFiles().getLocalFontFaceCSS(null);
						if (!str.isEmpty()) {
							 // Every value sent to the page goes through the same chain so it fits
							 // in a single-quoted script literal: CR and LF become spaces,
							 // backslashes are doubled, then single quotes get a backslash. With
							 // that order, it's becomes it\'s; the other order would yield it\\'s
							 // and end the literal early.
							 str = "@font-face{" + str.replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "}";
							 browser.evaluate("document.getElementById('fontFaceCSS').innerHTML='" + str + "';");
						}
						 
						// The container's $default style is applied to every .icon>div preview
						// cell.
						str = ".icon>div{" + fontIcons.getString("$default").replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "}";
						browser.evaluate("document.getElementById('iconCSS').innerHTML='" + str + "';");

						KString text = getPropValue(Atom.TEXT, KString.class);
						// With no icon text the previews show a question mark, and the RTL and
						// selected variants below fall back to this same string when their own
						// content is unset.
						str = text != null && !text.isEmpty() ? text.getRawHTMLString() : "?";

						KString rtlContent = getPropValue("rtlContent", KString.class);
						String rtlStr = (rtlContent == null || rtlContent.isEmpty()) ? str : rtlContent.getRawHTMLString(); 

						KString selectContent = getPropValue("selectContent", KString.class);
						String checkStr = (selectContent == null || selectContent.isEmpty()) ? str : selectContent.getRawHTMLString(); 
						
						browser.evaluate("setPreviewsContent('" + str.replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "');");
						browser.evaluate("setStateContent('" + str.replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "');");
						browser.evaluate("document.getElementById('icon_rtl').innerHTML='" + rtlStr.replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "';");
						browser.evaluate("document.getElementById('icon_select').innerHTML='" + checkStr.replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "';");

						// Builds eight rules. Index 0 is a plain .icon>div rule, and each later
						// index is prefixed by its type class: for i = 1 the rule is
						// .T.icon>div{...}, where T is IImageStyle.TYPES[1]. Both arrays need at
						// least eight entries.
						String[] states = getStatesCSS();
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < 8; i++) {
							if (i > 0) builder.append('.').append(IImageStyle.TYPES[i]);
							builder.append(".icon>div{").append(states[i]).append('}');
						}
						browser.evaluate("document.getElementById('stateStyle').innerHTML='" + //
								builder.toString().replace('\r', ' ').replace('\n', ' ').replace("\\","\\\\").replace("'","\\'") + "';");
						
						// show browser once its content is set
						browser.setVisible(true);
					});

					return null;
				}
			};
		
			// Queued only after the function above exists, which keeps registration ahead of
			// loading.
			Display.getDefault().asyncExec(() -> {
				if (!browser.isDisposed()) 
					browser.setUrl(JSFiles.getFileUrl("fontIcon/fontIconPreview.html"));
			});
		});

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
	 * Cloning
	 ********************************************************************************************* 
	 */
	
	@Override
	public EditorFontIconDefinition clone() throws CloneNotSupportedException
	{
	    EditorFontIconDefinition clone = (EditorFontIconDefinition)super.clone();
	    // Without a new designer bound to the copy, the copied field would still point at the
	    // original.
	    clone.designer = new ImageDesignerProp(clone);
	    return clone;
	}


	/*!
	 *********************************************************************************************
	 * Hierarchy
	 ********************************************************************************************* 
	 */
	
	@Override
	public Class<?>[] getPossibleChildren() {	return null;  }
}
