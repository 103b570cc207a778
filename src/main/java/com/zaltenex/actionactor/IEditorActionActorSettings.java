package com.zaltenex.actionactor;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.vs.actor.IActionActorSettings;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Interface for pluggable action actor settings in the editor.
 */
public interface IEditorActionActorSettings extends IPropDesigner, IActionActorSettings
{
	/**
	 * @return action actor designer delegate.
	 */
	ActionActorDesignerProp getDesigner();

	/**
	 * Image shown for these settings in the property tree.
	 */
	Image getActorImage();

	default boolean canGoto()
	{
		return false;
	}

	default String getGotoText()
	{
		return null;
	}

	default void gotoActionActorDefinition(@SuppressWarnings("unused") Shell parent)
	{}

	/**
	 * When true, the editor lets the user edit these actor settings.
	 */
	default boolean doEditActorSettings()
	{
		return true;
	}
	
	default PropertyEditorSetup	getPropertyEditorSetup()
	{
		return null;
	}

	public String getDetails();

	/**
	 * An actor can provide this in order to have the editor to listen to
	 * changes that will need a refresh to apply of the settings view.
	 * 
	 * @param button control used for the refresh
	 * @param refresh refresh action
	 * @return <code>true</code> if a refresh button is needed
	 */
	default public boolean needsRefreshButton(@SuppressWarnings("unused") final Control button, @SuppressWarnings("unused") final Runnable refresh)
	{
		return false;
	}
	
	/**
	 * Null means the actor has no fixed settings to show.
	 */
	default ArrayList<PropertyEditorInfo> getFixedSettings()
	{
		return null;
	}
}
