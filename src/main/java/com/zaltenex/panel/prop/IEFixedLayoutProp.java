package com.zaltenex.panel.prop;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor;

/**
 * 	interface that must be implemented by the layout properties
 * 	that supports drag- and drop and drag on a control border
 * 	for absolute layout or flex box layout (when-not auto).
 *
 */
public interface IEFixedLayoutProp extends IELayoutProp {

	/**
	 * Called when a control's width is set by dragging its border in a fixed-size layout.
	 */
	void onFixedWidth(PanelEditor panelEditor, ComplexOperation operation, int newWidth);
	/**
	 * Height counterpart of onFixedWidth.
	 */
	void onFixedHeight(PanelEditor panelEditor, ComplexOperation operation,	int newHeight);
}
