package com.zaltenex.prop.editor.dialog;

import com.zaltenex.image.prop.EditorFontIconDefinition;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.image.prop.EditorSVGDefinition;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.IImageTarget;

/** Filter that accepts image definitions. */
public class ImageDefinitionFilter extends SelectPropViewerFilter {
	private boolean imageOrFontIconOnly;
	private boolean imageOnly;
	private boolean svgIncluded;
	private boolean svgOnly;

	public ImageDefinitionFilter() {
	}

	/**
	 * @param imageOrFontIconOnly Only images and font icons allowed;
	 *            <code>false</code> if all image types + folders are allowed
	 */
	public ImageDefinitionFilter(boolean imageOrFontIconOnly) {
		this.imageOrFontIconOnly = imageOrFontIconOnly;
	}
	
	/**
	 * @param imageOrFontIconOnly <code>false</code> if all image types + folders are allowed 
	 * @param imageOnly <code>true</code> if only images are allowed
	 */
	public ImageDefinitionFilter(boolean imageOrFontIconOnly, boolean imageOnly) {
		this.imageOrFontIconOnly = imageOrFontIconOnly;
		this.imageOnly = imageOnly;
	}
	
	/**
	 * @param imageOrFontIconOnly <code>false</code> if all image types + folders are allowed 
	 * @param imageOnly <code>true</code> if only images are allowed
	 * @param svgIncluded <code>true</code> if SVG's are allowed
	 */
	public ImageDefinitionFilter(boolean imageOrFontIconOnly, boolean imageOnly, boolean svgIncluded) {
		this.imageOrFontIconOnly = imageOrFontIconOnly;
		this.imageOnly = imageOnly;
		this.svgIncluded = svgIncluded;
	}
	
	/**
	 * @param imageOrFontIconOnly <code>false</code> if all image types + folders are allowed 
	 * @param imageOnly <code>true</code> if only images are allowed
	 * @param svgIncluded <code>true</code> if SVG's are allowed
	 * @param svgOnly <code>true</code> if only SVG's are allowed
	 */
	public ImageDefinitionFilter(boolean imageOrFontIconOnly, boolean imageOnly, boolean svgIncluded, boolean svgOnly) {
		if (svgOnly) {
			this.svgIncluded = true;
			this.svgOnly = true;
		} else {
			this.imageOrFontIconOnly = imageOrFontIconOnly;
			this.imageOnly = imageOnly;
			this.svgIncluded = svgIncluded;
		}
	}

	@Override
	public boolean isValid(PropCnr container) {
		if (container instanceof IImageTarget) {
			if (svgIncluded) {
				// SVG is accepted before the imageOnly and imageOrFontIconOnly checks, so
				// svgIncluded overrides them for SVG definitions.
				if (container instanceof EditorSVGDefinition) {
					return true;
				}
			}
			if (svgOnly) {
				if (!(container instanceof EditorSVGDefinition)) {
					return false;
				}
			}
			if (imageOnly) {
				if (!(container instanceof EditorImageDefinition)) {
					return false;
				}
			} else if (imageOrFontIconOnly) {
				if (!(container instanceof EditorImageDefinition) && !(container instanceof EditorFontIconDefinition)) {
					return false;
				}
			}
			return ((IImageTarget)container).isImageTargetValid();
		}

		// In these modes a folder with no valid descendant is hidden; otherwise the base filter
		// decides.
		if (imageOnly || svgIncluded) {
			for (GProp prop : container.getProps()) {
				if (prop instanceof PropCnr) {
					if (isValid((PropCnr)prop)) {
						return true;
					}
				}
			}

			return false;
		}

		return super.isValid(container);
	}

}
