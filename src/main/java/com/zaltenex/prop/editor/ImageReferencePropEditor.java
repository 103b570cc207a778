/*
 * Configures a reference editor for image definitions from its option strings. setup turns boolean
 * flags into an ImageDefinitionFilter, points the alternate selection at the module's image
 * definition designer, and collects plain options as numeric image types; initialize later hands
 * those types to each reference.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.image.ImageHelper;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.ImageDefinitionFilter;
import com.galvedor.prop.AbstractReference;
import com.galvedor.prop.ImageReference;
import com.galvedor.prop.PropException;
import com.galvedor.prop.image.IImageTarget;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;

public class ImageReferencePropEditor extends ReferencePropEditor<IImageTarget> {

	public static final Class<?>[] CLASSES = new Class<?>[] { IProject.class, IImageTarget.class };

	private int[] imageTypes;

	@Override
	protected void setup() {
		TEXT_MESSAGE = "Enter an Image Definition reference";
		SELECT_MESSAGE = "Select Image Definition";

		image = appUI.getImage("image.png");
		// Each flag is true only when its option text parses as "true"; an absent option gives
		// false.
		boolean bgImage =  Boolean.parseBoolean(getOption("BGIMAGE"));
		boolean single = Boolean.parseBoolean(getOption("SINGLE"));
		boolean svg = Boolean.parseBoolean(getOption("SVG"));
		boolean onlySvg = Boolean.parseBoolean(getOption("ONLYSVG"));

		ModuleModel moduleModel = controller.getModuleModel();

		filter = new ImageDefinitionFilter(single, bgImage, svg, onlySvg);
		classes = CLASSES;
		selectionRoot = null;
		alternateSelection = moduleModel.getImageDefinitionModuleFolder().getContainer().getDesigner();

		// Type options count only for editors that are neither single nor background; options
		// containing '=' are not treated as types.
		if(!single && !bgImage && options != null) {
			ArrayList<Integer> imageOptions = new ArrayList<Integer>();
			for (String option : options) {
				if(option.indexOf('=') < 0) {
					int value = ImageHelper.getTypeValue(option);
					// One negative type value ends setup at once, leaving imageTypes unassigned.
					if(value < 0) return;
					imageOptions.add(value);
				}
			}
			if(imageOptions.size() > 0) {
				imageTypes = new int[imageOptions.size()];
				int n = 0;
				for (int option : imageOptions) {
					imageTypes[n++] = option;
				}
			}
		}
	}

	/**
	 * Assumes the reference passed in is an ImageReference.
	 */
	@Override
	public void initialize(AbstractReference<IImageTarget> ref) throws PropException {
		((ImageReference)(Object)ref).setImageTypes(imageTypes);
	}

}
