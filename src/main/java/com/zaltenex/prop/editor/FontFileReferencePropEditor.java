package com.zaltenex.prop.editor;

import com.zaltenex.font.FontFileFilter;
import com.zaltenex.prop.FilePropCnr;
import com.galvedor.prop.FileURIPropCnr;

/**
 * Editor for the asset file of a font file: the selection dialog lists the font asset files of the
 * module's assets folder.
 */
public class FontFileReferencePropEditor extends ReferencePropEditor<FileURIPropCnr> {

	@Override
	protected void setup() {
		TEXT_MESSAGE = "Enter a font asset file reference";
		SELECT_MESSAGE = "Select Font asset file";
		image = appUI.imageFontFile;
		// Limits the selection to font asset files.
		filter = new FontFileFilter();
		classes = new Class<?>[] { FilePropCnr.class };
		// Reads the module model through the controller, which must therefore be set before setup
		// runs.
		alternateSelection = controller.getModuleModel().getAssetsModuleFolder().getContainer().getDesigner();
	}
}
