package com.zaltenex.swt;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface used to enhance a property tooltip
 */
public interface IzToolTipPropEnhancer {

	/**
	 * Enhances the bottom part of the tooltip
	 */
	public void enhanceBottom(DesignerProp prop, Composite bottom);
}
