/*
 * A factory through which the editor creates an action actor for a visual-space action.
 */
package com.zaltenex.actionactor;

import com.zaltenex.vs.prop.EditorVSAction;

public interface IEditorActionActorProvider
{
	public IEditorActionActor<?,?> createEditorActionActor(EditorVSAction editorAction);
}
