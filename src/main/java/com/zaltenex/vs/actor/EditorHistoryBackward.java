/*
 * Editor binding for the history-backward action actor. The provider constant builds an actor from
 * an EditorVSAction, createSettings supplies the editor Settings subclass, and the actor and its
 * settings both show the workbench's shared Back tool image. Setup gives the property editor a
 * fixed descriptor list holding only "$descr". Settings owns an ActionActorDesignerProp tied to
 * Activator.setupVS, rebuilt on clone, and describes itself by its description text or a default
 * label.
 */
package com.zaltenex.vs.actor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.actionactor.ActionActorDesignerProp;
import com.zaltenex.actionactor.IEditorActionActor;
import com.zaltenex.actionactor.IEditorActionActorProvider;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.actor.HistoryBackward;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;

public class EditorHistoryBackward extends HistoryBackward
		implements IEditorActionActor<HistoryBackward.Settings, EditorHistoryBackward.Settings>
{
	/**
	 * The action passed to the provider becomes the actor's parent.
	 */
	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = editorAction -> new EditorHistoryBackward(
			editorAction);

	public EditorHistoryBackward(EditorVSAction parent)
	{
		super(parent, null);
	}

	@Override
	public EditorHistoryBackward.Settings createSettings()
	{
		// The new settings are created with Atom.SETTINGS as their creator atom.
		return new EditorHistoryBackward.Settings(Atom.SETTINGS);
	}

	@Override
	public Image getImage()
	{
		return ApplicationUI.getInstance().getWorkBenchImage(ISharedImages.IMG_TOOL_BACK);
	}

	//
	// Inner types
	//

	static public class Setup implements IPropCnrEditorProperties
	{
		private static final Object[] descriptors = { "$descr" };
		/**
		 * Built once per class; getEditProperties ignores forCnr and returns this same instance
		 * for every container.
		 */
		private static final PropCnrEditorProperties editProperties = new PropCnrEditorProperties(Activator.setupVS,
				descriptors);

		public PropCnrEditorProperties getEditProperties(PropCnr forCnr)
		{
			return editProperties;
		}
	}

	static public class Settings extends HistoryBackward.Settings implements IEditorActionActorSettings
	{
		/**
		 * One designer per settings instance, always tied to Activator.setupVS.
		 */
		private ActionActorDesignerProp designer = new ActionActorDesignerProp(this, Activator.setupVS);

		public Settings()
		{
		}

		public Settings(Atom creator)
		{
			super(creator);
		}

		@Override
		public ActionActorDesignerProp getDesigner()
		{
			return designer;
		}

		@Override
		public EditorHistoryBackward.Settings clone()
		{
			EditorHistoryBackward.Settings clone = (EditorHistoryBackward.Settings) super.clone();
			// super.clone leaves the designer bound to the original, so the copy gets a fresh one
			// bound to itself.
			clone.designer = new ActionActorDesignerProp(clone, Activator.setupVS);
			return clone;
		}

		@Override
		public Image getActorImage()
		{
			return ApplicationUI.getInstance().getWorkBenchImage(ISharedImages.IMG_TOOL_BACK);
		}

		@Override
		public String getDetails()
		{
			String descr = getString(Atom.DESCR);
			// Falls back to the default label when the description is null or empty, e.g. "" gives
			// "History backward" while "Undo step" is shown as is.
			return descr != null && !descr.isEmpty() ? descr : "History backward";
		}
	}
}
