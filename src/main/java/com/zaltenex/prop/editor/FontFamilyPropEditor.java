package com.zaltenex.prop.editor;

import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.font.prop.FontDesignerProp;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.Utilities;
import com.galvedor.prop.font.FontFiles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Font family name property editor.
 */
public class FontFamilyPropEditor extends StringPropEditor
{
	private IzToolTip toolTip;
	private Map<String, List<FontFiles>> installedFonts;

	/**
	 * Preset font names to display at the top of the list of fonts.
	 */
	public static final String[] STANDARD_FONTS = {
		"Courier New,Courier,monospace", 
		"monospace", 
		"Open Sans,sans-serif",
		"sans-serif",
		"-apple-system,HelveticaNeue,Helvetica,Arial,sans-serif",
		"serif",
		"Times New Roman,serif"};
	
	@Override
	protected void create()
	{
		// Get the list of font names from the ModuleModel so the font name
		// (or CSS font-family) can be selected from a list.
		ArrayList<String> list = new ArrayList<String>();
		
		// add the preset and standard fonts first
		for (String string : STANDARD_FONTS)
		{
			list.add(string);
		}

		ModuleModel moduleModel = this.controller.getModuleModel();
		
		if (moduleModel != null)
		{
			// and add all installed fonts in the project
			this.installedFonts = moduleModel.getInstalledFontsMap();
			// obtain the font names from the installed fonts map.
			ArrayList<String> keys = new ArrayList<String>(installedFonts.keySet());
			// sort the font names.
			keys.sort(Utilities.COLLATOR);
			// add the sorted keys.
			list.addAll(keys);
		}

		// simply convert list to string array.
		options = list.toArray(new String[list.size()]);
		super.create();
	}

	
	/**
	 * Returns a tool tip with the designer of the installed font matching the
	 * current input and the font weight and style of the edited style,
	 * or null if no installed font matches.
	 */
	@Override 
	public IzToolTip getNativeToolTip() 
	{
		String fontFamily = getCurrentInput();
		FontFiles fontFiles = null;

		// The tooltip matches the input exactly against the installed font names; a standard font
		// list entry never matches.
		if (installedFonts != null)
		{
			List<FontFiles> fontFilesList = installedFonts.get(fontFamily);
			if (fontFilesList != null)
			{
				fontFiles = fontFilesList.get(0); // the first font file unless a better match is found.

				int styleIndex = 0;
				// Index 3 is used when the style gives no weight or one not in FontFiles.WEIGHTS.
				int weightIndex = 3; // default weight index.
				
				if (this.propController.getParents()[0] instanceof EditorStyles)
				{
					EditorStyles editorStyles = (EditorStyles) this.propController.getParents()[0];
					String fontWeight = editorStyles.getFontWeight();

					// Keywords are turned into numbers before the search in FontFiles.WEIGHTS.
					if ("bold".equals(fontWeight))
					{
						fontWeight = "700";
					} 
					else if ("normal".equals(fontWeight))
					{
						fontWeight = "400";
					}
					
					if (fontWeight != null)
					{
						for (int i = FontFiles.WEIGHTS.length; --i >= 0;)
						{
							if (fontWeight.equals(FontFiles.WEIGHTS[i]))
							{
								weightIndex = i;
								break;
							}
						}
					}
					
					String fontStyle = editorStyles.getFontStyle();

					if (fontStyle != null)
					{
						for (int i = FontFiles.STYLES.length; --i >= 0;)
						{
							if (fontStyle.equals(FontFiles.STYLES[i]))
							{
								styleIndex = i;
								break;
							}
						}
					}
				}
				// look for the font file with the requested style and weight.
				for (FontFiles currentFontFiles : fontFilesList)
				{
					if ((currentFontFiles.getFontStyleIndex() == styleIndex) && (currentFontFiles.getFontWeightIndex() == weightIndex))
					{
						fontFiles = currentFontFiles;
						break;
					}
				}
			}
		}

		if (fontFiles == null)
		{
			// With no match the old tooltip is disposed, so a later match makes a new one.
			if (this.toolTip != null)
			{
				this.toolTip.dispose();
				this.toolTip = null;
			}
			
			return null;
		}
		
		if (this.toolTip == null)
		{
			// Attached to the combo when there is one, otherwise to the text field.
			this.toolTip = new IzToolTip(this.combo != null ? this.combo : this.text, false);
		}
		
		FontDesignerProp designer = ((EditorFontFiles) fontFiles).getDesigner();
		
		this.toolTip.setProperty(designer);
		
		return this.toolTip;
	}
}
