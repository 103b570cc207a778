/*
 * Navigator tree item that offers a Javadoc tooltip for a Java member, when a member is given.
 */
package com.zaltenex.java;

import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.IzToolTipImpl;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class MemberTreeItemNavigatorPresentation extends TreeItemNavigatorPresentation implements INavigatorTooltip
{	private final IMember member;

	public MemberTreeItemNavigatorPresentation(String text, Image image, IMember member)
	{	super(text, image);
		this.member = member;
	}

    /**
     * The tooltip is offered only when a member was supplied to the constructor.
     */
    @Override
	public boolean hasCNToolTip(ViewerCell viewerCell) 
    {	if (member != null)
			return true;
		else
			return false;
    }

	/**
	 * Builds the Javadoc composite for the member, passing the parent for both composite
	 * arguments.
	 */
	@Override
	public Composite createCNToolTip(Event event, ViewerCell viewerCell, Composite parent)
	{	return IzToolTipImpl.createJavaDocComposite(parent, parent, member);
	}
}
