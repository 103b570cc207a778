package com.zaltenex.adapter;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;

/**
 * The ZalteNex module plugin adapter manager. To get an adapter:<br>
 * <code>XXXXX object = Object.getAdapter(XXXXX.class);</code>
 *
 */
public class AdapterManager
   {
   private static final AdapterManager instance = new AdapterManager();

   public static AdapterManager getInstance()
      {
      return instance;
      }

   /**
    * Register a factory for each of the given adaptable types. When an adapter is requested from an object of one of these types, the factory will be consulted.
    *
    * @param factory the adapter factory
    * @param classes the adaptable classes
    */
   private static void registerFactory(IAdapterFactory factory, Class<?>[] classes)
      {
      IAdapterManager manager = Platform.getAdapterManager();
      for (Class<?> c : classes)
         {
         manager.registerAdapters(factory, c);
         }
      }

   /**
    * Prevent instantiation.
    */
   private AdapterManager()
      {
      }

   /**
    * Initialize the adapter manager and register any adapters.
    */
   public void initialize()
      {
      // The factory is registered for the designer types, so only DesignerProp, IPropDesigner and
      // GProp objects consult it; getAdapterList still reports the resource types it can return.
      registerFactory(new AdapterFactory(), AdapterFactory.designerTypes);
      }

   /**
    * Adapts designer objects to their project, Java project or workspace resource; every other
    * combination yields null.
    */
   private static class AdapterFactory
      implements IAdapterFactory
      {
      /**
       * Resource object and Java project adapter types.
       */
      @SuppressWarnings("rawtypes")
      private final static Class<?>[] resourceTypes = new Class[] { IResource.class, IFile.class, IFolder.class, IProject.class, IJavaProject.class };

      /**
       * Designer object adapter types.
       */
      @SuppressWarnings("rawtypes")
      private final static Class<?>[] designerTypes = new Class[] { DesignerProp.class, IPropDesigner.class, GProp.class };

      /**
       * @param adaptable the adaptable object being queried (an instance of the adaptableType)
       * @param adapterType the type of adapter to look up
       * @return an object castable to the given adapter type, or null if this adapter factory does not have an adapter of the given type for this object
       */
      @SuppressWarnings("unchecked")
      public <T> T getAdapter(Object adaptable, Class<T> adapterType)
         {
         // Stays null when nothing matches, so the final cast returns null rather than throwing.
         Object adapter = null;
         // DesignerProp is tested before IPropDesigner, so an object of both kinds is adapted
         // through its own project and resource.
         if (adaptable instanceof DesignerProp)
            {
            DesignerProp designer = (DesignerProp)adaptable;
            if (adapterType.equals(IProject.class))
               {
               adapter = designer.getProject();
               }
            else if (adapterType.equals(IJavaProject.class))
               {
               ModuleModel moduleModel = designer.getModel();
               // A designer with no module model has no Java project, so null is returned instead
               // of dereferencing the model.
               adapter = moduleModel != null ? moduleModel.getJavaProject() : null;
               }
            else
               {
               IResource resource = designer.getIResource();
               // isInstance is false for a null resource, so a designer without a resource adapts
               // to null for any resource type.
               if (adapterType.isInstance(resource))
                  {
                  adapter = resource;
                  }
               }
            }
         else if (adaptable instanceof IPropDesigner)
            {
            // The wrapped designer is used without a null check, so getDesigner must return a
            // designer here.
            DesignerProp designer = ((IPropDesigner)adaptable).getDesigner();
            if (adapterType.equals(IProject.class))
               {
               adapter = designer.getProject();
               }
            else if (adapterType.equals(IJavaProject.class))
               {
               ModuleModel moduleModel = designer.getModel();
               // Returns directly; the cast gives the same result as falling through to the final
               // return.
               return adapterType.cast(moduleModel != null ? moduleModel.getJavaProject() : null);
               }
            else
               {
               IResource resource = designer.getIResource();
               if (adapterType.isInstance(resource))
                  {
                  adapter = resource;
                  }
               }
            }
         return adapterType.cast(adapter);
         }

      /**
       * @return the adapter types this factory can provide
       */
      public Class<?>[] getAdapterList()
         {
         // The list advertises the resource types and IJavaProject.
         return resourceTypes;
         }
      }
   }
