package com.zaltenex.link.ui;

import com.zaltenex.panel.prop.IEUIContainer;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSComponent;

import java.util.Collection;

import org.eclipse.core.runtime.IAdaptable;

/** Interface to add operations to UIBuilder if the source is a VSComponent */
public interface IUIBuilderFromVS<VS_COMP extends VSComponent> extends IUIBuilder {
	/** Returns the class of supported objects */
	Class<VS_COMP> getVSComponentClass();

	/**
	 * Tells if the specified source is an instance of the specified class
	 * and this class can be used to construct the specified component
	 */
	default boolean canBuild(IEUIContainer uiContainer, IAdaptable source) {
		// isInstance returns false for a null adapter, so a source with no GProp adapter is never
		// buildable.
		GProp vsObject = source.getAdapter(GProp.class);
		return getVSComponentClass().isInstance(vsObject);
	}

	/** Adds the sub operations to the specified list */
	default void addSubOperations(IEUIContainer uiContainer, IAdaptable source, Collection<UIBuilderSubOperation> operations) {
		Class<VS_COMP> vsClass = getVSComponentClass();
		GProp vsObject = source.getAdapter(GProp.class);
		// Same check as canBuild, so a source that cannot be adapted adds no sub operation instead
		// of failing the cast.
		if (vsClass.isInstance(vsObject)) {
			addSubOperations(uiContainer, vsClass.cast(vsObject), operations);
		}
	}

	/** Adds the sub operations to the specified list */
	void addSubOperations(IEUIContainer uiContainer, VS_COMP source, Collection<UIBuilderSubOperation> operations);
}
