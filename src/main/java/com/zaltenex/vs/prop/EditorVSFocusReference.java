/*
 * Shows on itself, as a "focus" property error, whether the component it resolves to could take
 * focus, and keeps that error current. On resolve it attaches a listener to the component and
 * checks at once. After that, each verify event re-checks and only changes the error when the
 * message differs from the cached one. On removal it clears the error and detaches the listener.
 */
package com.zaltenex.vs.prop;

import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSFocusReference;

/**
 * Specialized {@link VSFocusReference} for {@link EditorVirtualSpace} usage.
 */
public class EditorVSFocusReference extends VSFocusReference {
   /**
    * The last result of couldRequestFocusIfVirtualized, with null meaning no error; compared on
    * each verify event so unchanged results cause no update.
    */
   private String focusError;
   /**
    * Created once on first resolve and reused, so the same instance that was added can later be
    * removed.
    */
   private EventListener propListener;
   
   public EditorVSFocusReference() {
   }
   
   /**
    * Constructor for linkData with component id/path.
    */
   public EditorVSFocusReference(Atom componentRef) {
      super(componentRef);
   }
   
   /**
    * Constructor for linkData with propName/propValue reference for field/component.
    */
   public EditorVSFocusReference(Atom propName, String propValue) {
      super(propName, propValue);
   }


   @Override
   public EditorVSFocusReference clone() {
      final EditorVSFocusReference c = (EditorVSFocusReference) super.clone();
      // The copy must not share the listener or the cached error; it builds its own listener when
      // it is first resolved.
      c.propListener = null;
      c.focusError = null;
      return c;
   }

   
   @Override
   protected void onResolved(VSComponent component) {
      if (propListener == null) {
         propListener = (event) -> onComponentEvent(event);
      }
      component.addPropListener(propListener);
      
      // check if focus can be set and/or list error if available
      String error = focusError = component.couldRequestFocusIfVirtualized(true);
      if (error == null) {
         removePropError("focus");
      } else {
         addPropError(new PropErrorItem("focus", "Focus cannot be set to component: " +error, 1));
      }
   }

   @Override
   protected void onRemoved(VSComponent componentRef) {
      removePropError("focus");
      componentRef.removePropListener(propListener);
   }

   private void onComponentEvent(GEvent event) {
      if (event.isVerifyEvent()) {
         // A verify event with no current target is ignored.
         PropCnr component = currentTarget;
         if (component != null) {
            String newFocusError = component.couldRequestFocusIfVirtualized(true);
            // Null-safe comparison: null to null or equal text changes nothing, while a switch
            // from null to a message adds the error and a switch back removes it.
            if (!(newFocusError != null ? newFocusError.equals(focusError) : focusError == null)) {
               // has changed
               focusError = newFocusError;
               if (newFocusError == null) {
                  removePropError("focus");
               } else {
                  addPropError(new PropErrorItem("focus", "Focus cannot be set to component: " +newFocusError, 1));
               }
            }
         }
      }
   }
}
