/*
 * Provides the editor side of the Java action actor. A provider constant creates an actor for a
 * visual-space action, and each actor creates a Settings container whose designer delegate is an
 * ActionActorDesignerProp. The Settings resolve the referenced Java class to offer navigation to
 * its declaration, text for the designer, and a list of fixed settings read from JavaActorParam
 * annotations on that type. needsRefreshButton registers a property listener that schedules a UI
 * refresh when actionActorClass changes, and removes that listener when the button is disposed.
 */
package com.zaltenex.actionactor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.parser.type.IzAnnotation;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.ILog;
import com.galvedor.actionactor.JavaActionActorBase;
import com.galvedor.api.vs.JavaActorParam;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditorJavaActionActor extends JavaActionActorBase implements IEditorActionActor<JavaActionActorBase.Settings, EditorJavaActionActor.Settings>
{
	public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER = new IEditorActionActorProvider()
	{
		public IEditorActionActor<?, ?> createEditorActionActor(EditorVSAction vsAction)
		{
			return new EditorJavaActionActor(vsAction);
		}
	};

	public EditorJavaActionActor(EditorVSAction editorVSAction)
	{
		super(editorVSAction, null);
	}
	
	@Override public EditorJavaActionActor.Settings createSettings()
	{
		return new EditorJavaActionActor.Settings(Atom.SETTINGS);
	}

	@Override public Image getImage()
	{
		return ApplicationUI.getInstance().imageJavaActionActor;
	}
	
	public static class Setup implements IPropCnrEditorProperties
	{
		/**
		 * These keys choose which properties the setup editor shows: the description and the actor
		 * class.
		 */
		private static final Object[]	propertyKeys		= new Object[] { "$descr", "actionActorClass" };
		private static final PropCnrEditorProperties	editProperties	= new PropCnrEditorProperties(Activator.setupVS,propertyKeys);
		
		@Override public PropCnrEditorProperties getEditProperties(@SuppressWarnings("unused") PropCnr cnr)
		{
			return editProperties;
		}
	}
	
	public static class Settings extends JavaActionActorBase.Settings implements IEditorActionActorSettings
	{
		/**
		 * Each Settings instance owns a designer bound to itself.
		 */
		private ActionActorDesignerProp designer = new ActionActorDesignerProp(this,Activator.setupVS);

		public Settings()
		{
		}
		
		public Settings(Atom propName)
		{
			super(propName);
		}
		
		public ActionActorDesignerProp getDesigner()
		{
			return designer;
		}

		/**
		 * Calls {@code super.clone()} and replaces the designer delegate
		 */
		@Override public Settings clone()
		{
			Settings cloneTemp = (Settings)super.clone();
			// Replacing the designer makes the clone's designer refer to the clone rather than to
			// the original.
			cloneTemp.designer = new ActionActorDesignerProp(cloneTemp,Activator.setupVS);
			return cloneTemp;
		}

		public boolean canGoto()
		{
			// The cast assumes that in the editor the class reference is always an
			// EditorClassReference.
			EditorClassReference cnr = (EditorClassReference)getClassReference();
			
			return cnr != null && cnr.canShowInJavaEditor();
		}
		
		public String getGotoText()
		{
			ClassReference cnr = getClassReference();
			
			// A reference holding com.x.MyActor gives "Show class 'com.x.MyActor' declaration"; a
			// missing reference gives 'n/a' instead of the class name.
			return "Show class '" + (cnr != null ? cnr.getString("n/a") : "n/a") + "' declaration";
		}
		
		public void gotoActionActorDefinition(Shell parent)
		{
			EditorClassReference cnr = (EditorClassReference)getClassReference();
			
			if (cnr != null)
				cnr.showInJavaEditor(parent);
		}

		public Image getActorImage()
		{
			return ApplicationUI.getInstance().imageJavaActionActor;
		}
		
		public String getDetails()
		{
			ClassReference cnr = getClassReference();
			
			return cnr != null ? cnr.getString() : "<undefined>";
		}
		
		@Override public ArrayList<PropertyEditorInfo> getFixedSettings()
		{
			EditorClassReference cnr = (EditorClassReference)getClassReference();
			
			// Returns null rather than an empty list when there is no reference, no resolved type,
			// no annotations or a Java model error.
			if (cnr == null)
				return null;
			
			IType type = cnr.getType();
			
			if (type == null)
				return null;
			
			IAnnotation[] annotations;
			
			try
			{
				annotations = type.getAnnotations();
				if (annotations.length == 0)
					return null;
			}
			catch(JavaModelException e)
			{
				return null;
			}
			
			LinkedHashMap<String,IzAnnotation> fixedSettings = null;

			String fixedSettingsAnnotationType = JavaActorParam.class.getName();
			
			// All annotations on the type are resolved in one binding pass, using the Java project
			// of the first annotation.
			for (IBinding binding : JavaHelper.createBindings(annotations[0].getJavaProject(), annotations))
				if (binding instanceof IAnnotationBinding)
				{
					IAnnotationBinding annotationBinding = (IAnnotationBinding)binding;
					
					if (!annotationBinding.getAnnotationType().getQualifiedName().equals(fixedSettingsAnnotationType))
						continue;
					
					// The map is created lazily, so a type with no JavaActorParam annotation ends
					// with null below.
					if (fixedSettings == null)
						fixedSettings = new LinkedHashMap<>();
					
					IzAnnotation annotation = new IzAnnotation(annotationBinding,true);
					
					String name = annotation.getParam("name");
					// Annotations without a name are skipped, and for a repeated name the first
					// one wins. For example, two annotations named timeout yield one entry, taken
					// from the first.
					if (name == null || fixedSettings.containsKey(name))
						continue;
					
					fixedSettings.put(name, annotation);
				}
				
			if (fixedSettings == null)
				return null;
				
			ArrayList<PropertyEditorInfo> l = new ArrayList<>();
			
			for (IzAnnotation entry : fixedSettings.values())
				try
				{
					// An annotation whose PropertyEditorInfo cannot be built is logged and
					// skipped, so the others still appear. If all of them fail, the result is
					// null.
					l.add(new PropertyEditorInfo(entry));
				}
				catch (Exception e)
				{
					ILog.WARNING(getClass(), "Ignoring '@" + fixedSettingsAnnotationType + "' annotation due to error: " + e.getMessage(), entry.list());
				}
			
			return l.isEmpty() ? null : l;		
		}
		
		/**
		 * Detects when the class reference changes so that the settings view
		 * needs a refresh.
		 * 
		 * <p>
		 * Implemented only for {@link Settings#getFixedSettings()}
		 * 
		 * @param button control whose display runs the refresh
		 * @param refresh refresh action
		 * @return always <code>true</code>
		 */
		public boolean needsRefreshButton(final Control button, final Runnable refresh)
		{
			// Reacts only to changes of the actionActorClass property whose parent is this
			// Settings. asyncExec runs the refresh on the button's display thread.
			final EventListener detector = (GEvent event) ->
			{
				GProp propSource = event.getSource();

				// Is event generated from the correct obj
				if (propSource.getParent() != this || !"actionActorClass".equals(propSource.getPropName()))
					return; // NO REFRESH

				// This will happen now or later, concurrently with UI
				button.getDisplay().asyncExec(refresh);
			};

			addPropListener(detector);

			// Removing the listener on dispose stops the Settings from triggering refreshes for a
			// button that is gone.
			button.addDisposeListener((e) -> { removePropListener(detector); } );
			
			return true;
		}
	}
}
