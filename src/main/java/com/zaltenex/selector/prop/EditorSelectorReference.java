/*
 * Selector reference for the editor. Whenever it resolves, gets an error, clears an error or loses
 * its reference, it re-verifies both the selector it pointed to before and the one it points to
 * now. Renames are passed on when the parent is an EditorSelector.
 */
package com.zaltenex.selector.prop;

import com.zaltenex.editor.PropHelper;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Selector;
import com.galvedor.prop.SelectorReference;

public class EditorSelectorReference extends SelectorReference
{
	private Selector previousTarget;

	public EditorSelectorReference()
	{}
	
	public EditorSelectorReference(Atom type)
	{
		super(type);
	}
	
	public EditorSelectorReference(Atom type, String text)
	{
		super(type, text);
	}

	protected void onRefactored(String oldPropName, String newPropName)
	{
		PropCnr parent = getParent();
		if (parent instanceof EditorSelector)
			((EditorSelector)parent).refactorSelectorReference(oldPropName, newPropName);
	}
	
	@Override
	protected void onReferenceDisposed()
	{
		verifyTarget();
	}

	@Override
	protected void informResolved()
	{
		verifyTarget();
	}
	
	@Override
	protected void informError()
	{
		verifyTarget();
	}

	@Override
	protected void informClearError()
	{
		verifyTarget();
	}

	/**
	 * previousTarget is swapped under the lock so concurrent callers act on each change once;
	 * verification runs outside the lock, and nothing happens when the target is unchanged.
	 */
	private void verifyTarget()
	{
		Selector currentTarget = getTargetReference();
		Selector oldTarget;
		
		synchronized(this)
		{
			if (currentTarget == previousTarget)
				return;
			oldTarget      = previousTarget;
			previousTarget = currentTarget;
		}

		if (oldTarget != null)
			PropHelper.doVerify(oldTarget);
		if (currentTarget != null)
			PropHelper.doVerify(currentTarget);
	}
}
