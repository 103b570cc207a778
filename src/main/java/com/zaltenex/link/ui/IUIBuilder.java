package com.zaltenex.link.ui;

import com.zaltenex.panel.prop.IEUIContainer;
import com.galvedor.prop.ui.UIComp;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;

/** Provides services to build UI components */
public interface IUIBuilder {
	/** Returns an array of UI components */
	UIComp[] getUIBuildComponents();

	/** Returns the common description of builds */
	String getBuildDescription(IEUIContainer uiContainer);

	/** Tells if the specified source can be used to construct the specified component */
	boolean canBuild(IEUIContainer container, IAdaptable source);

	/** Adds the sub operations to the specified list */
	void addSubOperations(IEUIContainer uiContainer, IAdaptable source, Collection<UIBuilderSubOperation> operations);
}
