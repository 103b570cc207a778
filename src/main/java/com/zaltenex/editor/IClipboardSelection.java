/*
 * Operations a selection offers for the clipboard, each with its own enablement check.
 */
package com.zaltenex.editor;

public interface IClipboardSelection
{
	boolean canPaste();

	boolean canCut();

	boolean canCopy();

	boolean canDelete();

	void copy();

	void cut();

	void paste();

	void delete();

	void selectAll();
}
