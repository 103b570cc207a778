/*
 * Builder interface for appending actions, contribution items and separators; each method returns
 * the receiver so calls can be chained.
 */
package com.zaltenex.jface;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;

public interface IAddActionsOrContributions {

    public IAddActionsOrContributions addSeparator();

    public IAddActionsOrContributions add(IAction action);

    public IAddActionsOrContributions add(IContributionItem item);
}
