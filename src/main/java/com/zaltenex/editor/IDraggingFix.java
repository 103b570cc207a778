package com.zaltenex.editor;

// Indicates whether a drag has been initiated
public interface IDraggingFix
{
	/**
	 * True while a drag is in progress.
	 */
	boolean isDragging();
}
