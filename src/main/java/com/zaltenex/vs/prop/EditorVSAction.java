/*
 * Adapts a component action for the editor: each action owns a designer helper and editor-specific
 * actors, and it checks and offers links to Java code and UI elements. When the action's listener
 * set changes, every ActionsPanel among the listeners is told about the full set. Java
 * back-references resolve against the action itself, and method annotation references use its name
 * relative to its EditorVirtualSpace. Linking runs in two steps: isLinkCapable accepts a link
 * whose target is an IVSActionLinkEnabler or that qualifies as a method link. getLinkOperations
 * then collects a VS action operation, then method operations, then UI-creation operations, in
 * that order.
 */
package com.zaltenex.vs.prop;

import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.link.java.IJavaClassLinkEnabler;
import com.zaltenex.link.java.IJavaMethodLinkEnabler;
import com.zaltenex.link.vs.IUICreationFromVS;
import com.zaltenex.link.vs.IVSActionLinkEnabler;
import com.zaltenex.link.vs.LopVSAction;
import com.zaltenex.vs.ActionsPanel;
import com.zaltenex.vs.actor.EditorActionActors;
import com.galvedor.api.AnnotationType;
import com.galvedor.api.IBackReferenceProvider;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.actor.ActionActors;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Editor version of a component action.
 */
public class EditorVSAction extends VSAction implements IJavaMethodLinkEnabler, IUICreationFromVS, IEVSComponent, IBackReferenceProvider {
   /**
    * The only class offered for extension; getExtendsPossibleClasses hands out this one shared
    * array.
    */
   private static final Class<?>[] extendsClasses = new Class[] {EditorVSAction.class};
   /**
    * The five annotation kinds a Java method can be linked to for an action, returned as one
    * shared array by getMethodReferenceAnnotationTypes.
    */
   private static final AnnotationType[] methodReferenceTypes = new AnnotationType[] {AnnotationType.OnVSCreate, AnnotationType.OnVSDestroy, AnnotationType.OnVSFocus, AnnotationType.OnVSState, AnnotationType.OnVSAction};
   /**
    * Each instance gets its own designer built around itself; clone replaces it, so a copy never
    * works through the original's designer.
    */
   private VirtualSpaceDesignerProp designer = new VirtualSpaceDesignerProp(this);
   
   /** 
    * Constructor.
    */
   public EditorVSAction() {
   }
   
   /** 
    * Constructor.
    */
   public EditorVSAction(Atom propName) {
      super(propName);
   }

   public VirtualSpaceDesignerProp getDesigner() {
      return designer;
   }

   @Override
   protected ActionActors createActionActors() {
      // Supplies editor actors in place of the base ones; getActors depends on this when it casts
      // the inherited actors field.
      return new EditorActionActors(Atom.ACTORS);
   }
   
   public EditorActionActors getActors() {
      // The cast holds only because createActionActors always creates an EditorActionActors.
      return (EditorActionActors) actors;
   }
   
   @Override
   public EditorVSAction clone() {
      // super.clone leaves the copy pointing at this object's designer, so a new designer bound to
      // the copy is assigned next.
      final EditorVSAction c = (EditorVSAction) super.clone();
      c.designer = new VirtualSpaceDesignerProp(c);
      return c;
   }
   
   @Override
   public EditorVirtualSpace getVirtualSpace() {
      // The cast expects an editor action to sit inside an EditorVirtualSpace.
      return (EditorVirtualSpace) super.getVirtualSpace();
   }
   
   @Override
   public void onEventSelf(GEvent event) {
      super.onEventSelf(event);
      // When the ignore-focus flag changes, the designer queues verification of the module's
      // panels.
      if (event.isPropertyChange(this, ATOM_IGNORE_UI_FOCUS)) {
         designer.queueVerifyPanels();
      }
   }
   
   @Override
   protected void onListenerChanged(IVSActionListener vl) {
      // A change coming from an ActionsPanel ends here; any other listener change sends the whole
      // current listener array to each ActionsPanel in it.
      if (vl instanceof ActionsPanel)
         return;
      
      IVSActionListener[] actionListeners = getActionListeners();
      for (IVSActionListener vl2 : actionListeners) {
         if (vl2 instanceof ActionsPanel)
            ((ActionsPanel) vl2).onConnections(actionListeners);
      }
   }      
   
   /**
    * Java back-references are resolved relative to the action itself.
    */
   public PropCnr getBaseJavaReference() {
      return this;
   }      
   
   public String isBackReferenceValid(AnnotationType annotationType, String reference, boolean createIfNotFound) {
      // Only JavaActionActor references are checked, and the actors do that check; any other
      // annotation type gets a message naming that type.
      switch (annotationType) {
      case JavaActionActor:
         return (getActors().isBackReferenceValid(annotationType, reference, createIfNotFound));
      }
      return "Unsupported VSAction annotation '" +annotationType.name() + "'";
   }


   /**
    * Class extends. 
    */
   public Class<?>[] getExtendsPossibleClasses() {
      return extendsClasses;      
   }   

   /**
    * Return array with method reference types.
    * @return array
    */
   public AnnotationType[] getMethodReferenceAnnotationTypes() {
      return methodReferenceTypes;
   }

   public String getRelativeMethodAnnotationReference() {
      // The reference is this action's property name relative to its virtual space.
      return getRelativePropName(getVirtualSpace());
   }

   public IJavaClassLinkEnabler getJavaClassLinkEnabler() {
      return getVirtualSpace();
   }


   public IStatus isLinkCapable(LinkData linkData) {
      // Either condition is enough; anything else gets STATUS_LINK_NOT_SUPPORTED.
      if (linkData.getTargetProperty() instanceof IVSActionLinkEnabler || isMethodLinkCapable(linkData))
         return Status.OK_STATUS;
      return STATUS_LINK_NOT_SUPPORTED;
   }


   public Collection<ILinkOperation> getLinkOperations(LinkData ld) {
      final ArrayList<ILinkOperation> lops = new ArrayList<ILinkOperation>();
      // The target property is expected to be a PropCnr; only IVSActionLinkEnabler targets add an
      // action operation, named by the target.
      PropCnr target = (PropCnr) ld.getTargetProperty();
      if (target instanceof IVSActionLinkEnabler)
         lops.add(new LopVSAction(this, target, ((IVSActionLinkEnabler) target).getLinkVSActionName(ld)));
      
      // Method and UI-creation operations are appended after any action operation, so an empty
      // list means none applied.
      addMethodLinkOperations(ld, lops);
      addCreateUILinkOperations(ld, lops);

      return lops;
   }

}
