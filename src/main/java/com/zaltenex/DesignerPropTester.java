package com.zaltenex;

import com.zaltenex.project.ModuleRootPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.ResourceDesignerProp;
import com.galvedor.ILog;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Simple Property Tester.
 */
public class DesignerPropTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// Only the "module" property is supported; every other property tests false.
		switch (property) {
			case "module":
				return isModuleDesignerProp(receiver);
		}
		return false;
	}

	/**
	 * Checks if the given {@link DesignerProp} is instance of a
	 * {@link ResourceDesignerProp} and if the latter one is connected with a
	 * {@link ModuleRootPropCnr}.
	 */
	private boolean isModuleDesignerProp(Object receiver) {
		// A receiver that is not a DesignerProp throws ClassCastException, which is logged as a
		// warning and gives false.
		try {
			DesignerProp designerProp = (DesignerProp) receiver;
			if ((designerProp instanceof ResourceDesignerProp)
				&& (designerProp.getPropCnr() instanceof ModuleRootPropCnr)) {
				return true;
			}
		} catch (Throwable e) {
			ILog.WARNING(this.getClass(), "Not a DesignerProp instance", receiver);
		}
		return false;
	}

} // class DesignerPropTester
