package com.zaltenex.panel.prop;

import com.zaltenex.prop.ITransferContainerProps;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.UnitProp;
import com.galvedor.prop.ui.UIComp;

/**
 * Available layout properties in this layout
 *
 */

public interface IELayoutProp extends ITransferContainerProps, ITooltipPropList {
	/**
	 * Indexed by the layout type; index 0 is never returned by getAlignXString.
	 */
	public String[]	ALIGN_X	= {"undefined", "left", "horizontal center", "right", "horizontal fill"};

	public String[] ALIGN_Y = {"undefined", "top",  "vertical middle",   	"bottom", "vertical fill"};

	/**
	 * Return the name and value text of the group to be placed in a group box.
	 * @param layoutRefProps 
	 * @param descText Description text that shall be generated
	 * @return String built with group name and resulting text.
	 * 		   When null is returned, no group box will be created.
	 *		   Empty text "" will be taken as ok title. (the label will be omitted)
	 */
	public String	getGroupText(PropCnr[] layoutRefProps, StringBuilder descText, boolean[] html);
	
	/**
	 * Verify that both sizes are defined in either x or y direction
	 * @param verification
	 */
	default void verifySizeAndMinMax(PropVerification verification) {
		// The parent must be a UIComp, otherwise the cast throws ClassCastException.
		Object parent = getParent();
		UIComp parentComp = (UIComp) parent;

		UnitProp widthUnitProp = getProp("cx", UnitProp.class);
		GUnit widthUnit = widthUnitProp != null ? widthUnitProp.getUnit() : null;
		// NaN means no width unit; a zero unit is forced to 0.0 so it is reported as a zero width.
		double widthPix = widthUnit == null ? Double.NaN : widthUnit.isZero() ? 0.0 : widthUnit.getPixelValue(parentComp, true);

		// A missing or zero width is checked against the parent's requirements; NaN only reaches
		// here through a missing prop.
		if (widthUnitProp == null || widthPix == 0) {
			// Dimension is not explicitly defined, but it can be possible to define it indirectly (or it can be ignored)
			if (parentComp.getLayout().isWidthIndirectlyDefined()) {
				// Width can be defined indirectly
			}
			else
			if ((parentComp.mustHaveWidth() && !parentComp.hasImplicitWidth() || parentComp.mustHaveExplicitWidth() && !parentComp.hasExplicitWidth())) {
				// Parent have width requirement which is not set
				if (widthUnitProp == null) {
					// A missing prop is reported against the "cx" name; a zero value is reported
					// against the existing prop.
					verification.add(new PropVerificationError((PropCnr) this, "cx", PropVerificationError.Severity.WARNING, "Width", "Width must be defined for the component"));
				}
				else {
					verification.add(new PropVerificationError("width0", PropVerificationError.Severity.WARNING, "Width", (GProp) widthUnitProp, "Width cannot be zero for the component"));
				}
			}		
		}
		else if (!Double.isNaN(widthPix)) {
			// Component have explicit width. Check minimum and maximum size

			// Min/Max must be evaluated relative the parent, when based on text-height
			UnitProp unitProp = getProp("cxMin", UnitProp.class);
			GUnit unit = unitProp == null ? null : unitProp.getUnit();
			// Example: a width of 100px and cxMin 120px warns that the minimum is larger.
			double value = unit == null ? Double.NaN : unit.getPixelValue(parentComp, true);
			if (!Double.isNaN(value) && value > widthPix) {
				verification.add(new PropVerificationError("cxMin", PropVerificationError.Severity.WARNING, "Minimum width", (GProp) unitProp, 
						"Minimum width (" + value + "px) is larger than Width (" + widthPix + "px)"));
			}
			else {
				unitProp = getProp("cxMax", UnitProp.class);
				unit = unitProp == null ? null : unitProp.getUnit();
				value = unit == null ? Double.NaN : unit.getPixelValue(parentComp, true);
				if (!Double.isNaN(value) && value < widthPix) {
					verification.add(new PropVerificationError("cxMax", PropVerificationError.Severity.WARNING, "Maximum width", (GProp) unitProp, 
							"Maximum width (" + value + "px) is smaller than Width (" + widthPix + "px)"));
				}
			}
		}

		UnitProp heightUnitProp = getProp("cy", UnitProp.class);
		GUnit heightUnit = heightUnitProp != null ? heightUnitProp.getUnit() : null;
		double heightPix = heightUnit == null ? Double.NaN : heightUnit.isZero() ? 0.0 : heightUnit.getPixelValue(parentComp, true);

		if (heightUnitProp == null || heightPix == 0) {
			// Dimension is not explicitly defined, but it can be possible to define it indirectly (or it can be ignored)
			if (parentComp.getLayout().isHeightIndirectlyDefined()) {
				// Height can be defined indirectly
			}
			else
			if ((parentComp.mustHaveHeight() && !parentComp.hasImplicitHeight() || parentComp.mustHaveExplicitHeight() && !parentComp.hasExplicitHeight())) {
				if (heightUnitProp == null) {
					verification.add(new PropVerificationError((PropCnr) this, "cy", PropVerificationError.Severity.WARNING, "Height", "Height must be defined for the component"));
				}
				else {
					verification.add(new PropVerificationError("height0", PropVerificationError.Severity.WARNING, "Height", (GProp) heightUnitProp, "Height cannot be zero for the component"));
				}
			}		
		}
		else if (!Double.isNaN(heightPix)) {
			// Component have explicit Height. Check minimum and maximum size

			// Min/Max must be evaluated relative the parent, when based on text-height
			UnitProp unitProp = getProp("cyMin", UnitProp.class);
			GUnit unit = unitProp == null ? null : unitProp.getUnit();
			// For height the pixel conversion is called with false, while width uses true.
			double value = unit == null ? Double.NaN : unit.getPixelValue(parentComp, false);
			if (!Double.isNaN(value) && value > heightPix) {
				verification.add(new PropVerificationError("cyMin", PropVerificationError.Severity.WARNING, "Minimum height", (GProp) unitProp, 
						"Minimum height (" + value + "px) is larger than Height (" + heightPix + "px)"));
			}
			else {
				unitProp = getProp("cyMax", UnitProp.class);
				unit = unitProp == null ? null : unitProp.getUnit();
				value = unit == null ? Double.NaN : unit.getPixelValue(parentComp, false);
				if (!Double.isNaN(value) && value < heightPix) {
					verification.add(new PropVerificationError("cyMax", PropVerificationError.Severity.WARNING, "Maximum height", (GProp) unitProp, 
							"Maximum height (" + value + "px) is smaller than Height (" + heightPix + "px)"));
				}
			}
		}
	}

	
	default public String getAlignXString(int layoutXType) {
		// Values outside 1..4, including 0 meaning undefined, give null.
		return layoutXType > 0  && layoutXType <= 4 ?  ALIGN_X[layoutXType] : null;
	}

	default public String getAlignYString(int layoutYType) {
		// Same range as getAlignXString: only 1..4 give text.
		return layoutYType > 0  && layoutYType <= 4 ? ALIGN_Y[layoutYType] : null;
	}

}
