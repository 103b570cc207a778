package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

/**
 * Return a {@link IPropEditorExtender} instance which defines a property editor extension
 * @param <EDITOR>
 * @param <PROP>
 * @param <VALUE>
 */
public interface IPropEditorExtenderProvider<EDITOR extends BaseEditor<PROP, VALUE>, PROP extends GProp<VALUE>, VALUE> {

	/**
	 * Return a {@link IPropEditorExtender} instance or return null
	 * @param propEditor
	 * @param object
	 * @return the extender, or null
	 */
	IPropEditorExtender<EDITOR, PROP, VALUE> getEditorExtender(EDITOR propEditor, Atom object);

}
