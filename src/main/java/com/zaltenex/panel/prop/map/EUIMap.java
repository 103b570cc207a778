/*
 * Defines the designer's map component: a container whose only component children are markers
 * groups, whose layout manager is an EMapLayout, and which has its own designer and its own style,
 * extends and link settings. Two context-menu actions add a markers group or a single marker. Both
 * walk up from the clicked prop to the map, add through PropHelper.doAdd with the undo/redo
 * handler, and then open the new prop with revealProp. The actions are registered only once
 * Startup.callOnStart runs. verify adds zoom warnings, and the transfer props come from EUIMap0.
 */
package com.zaltenex.panel.prop.map;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuActionAdapter;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.prop.EUIComps;
import com.zaltenex.panel.prop.IEUIContainer;
import com.zaltenex.panel.prop.UIContainerDesignerProp;
import com.zaltenex.panel.prop.mlist.EMLGroup;
import com.zaltenex.panel.prop.table.EUITable;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.NumberProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.map.UIMap;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIMap extends UIMap implements IEUIContainer {
   /**
    * Returned by getSupportedStyles whatever styles object is passed in.
    */
   private static final String[] supportedStyles = { "*extends", "*border", "*outline", "*margin", "*padding", "*opacity" };

   /**
    * Walks from a comps container to its parent, and from a markers group to its UI parent, so the
    * action is enabled on the map, on its components or on an existing markers group.
    */
   private static final ContextMenuActionAdapter addMarkersAction = new ContextMenuActionAdapter() {
      @Override
      public boolean isEnabled(DesignerProp prop) {
         PropCnr propCnr = prop.getPropCnr();
         if (propCnr instanceof UIComps) {
            propCnr = propCnr.getParent();
         }
         if (propCnr instanceof EMapMarkers) {
            propCnr = ((EMapMarkers) propCnr).getUIParent();
         }
         return propCnr instanceof EUIMap;
      }

      @Override
      public void run(DesignerProp prop, IPropUndoRedo redo) {
         // Repeats the walk in isEnabled, but starts from the prop returned by
         // Activator.fileToData rather than the prop itself.
         PropCnr propCnr = Activator.fileToData(prop).getPropCnr();
         if (propCnr instanceof UIComps) {
            propCnr = propCnr.getParent();
         }
         if (propCnr instanceof EMapMarkers) {
            propCnr = ((EMapMarkers) propCnr).getUIParent();
         }
         if (propCnr instanceof EUIMap) {
            EUIMap map = (EUIMap) propCnr;
            final UIComps compsCnr = map.getCompsCnr();
            EMapMarkers newMarkers = new EMapMarkers(compsCnr.createUniqueAtom("markers"));
            // Passes redo to doAdd so the addition is recorded under the "Add markers" label.
            PropHelper.doAdd("Add markers", compsCnr, newMarkers, redo, true);
            revealProp(newMarkers, redo);
         }
      }
   };

   private static final ContextMenuActionAdapter addMarkerAction = new ContextMenuActionAdapter() {
      @Override
      public boolean isEnabled(DesignerProp prop) {
         PropCnr propCnr = prop.getPropCnr();
         if (propCnr instanceof UIComps) {
            propCnr = propCnr.getParent();
         }
         // A clicked marker resolves to its UI parent, so the action is also offered from a
         // marker.
         if (propCnr instanceof EMapMarkerProp) {
            propCnr = ((EMapMarkerProp) propCnr).getUIParent();
         }
         if (propCnr instanceof EUIMap) {
            EUIMap map = (EUIMap) propCnr;
            // Enabled on the map only while fewer than two EMapMarkers children exist; otherwise the
            // click must come from a markers group, since with several groups the target is
            // ambiguous.
            if (map.getCompsCnr().getProps(EMapMarkers.class).length < 2) {
               return true;
            }
         }
         // A map with two or more markers groups reaches this line and returns false, because an
         // EUIMap is not an EMapMarkers.
         return propCnr instanceof EMapMarkers;
      }

      @Override
      public void run(DesignerProp prop, IPropUndoRedo redo) {
         PropCnr propCnr = Activator.fileToData(prop).getPropCnr();
         if (propCnr instanceof UIComps) {
            propCnr = propCnr.getParent();
         }
         if (propCnr instanceof EMapMarkerProp) {
            propCnr = ((EMapMarkerProp) propCnr).getUIParent();
         }
         if (propCnr instanceof EUIMap) {
            EUIMap map = (EUIMap) propCnr;
            EMapMarkers[] props = map.getCompsCnr().getProps(EMapMarkers.class);
            if (props.length == 1) {
               propCnr = props[0];
            } else if (props.length == 0) {
               // we add one default markers group holding one marker
               final UIComps compsCnr = map.getCompsCnr();
               EMapMarkers markers = new EMapMarkers(compsCnr.createUniqueAtom("markers"));
               UIComps compsCnr1 = markers.getCompsCnr();
               // The marker goes in with addProp2 before the group is attached, so a single doAdd
               // call adds both group and marker.
               compsCnr1.addProp2(new EMapMarkerProp(compsCnr1.createUniqueAtom("")));
               PropHelper.doAdd("Add marker", compsCnr, markers, redo, true);
               // The new group is the only one because props was empty, so getFirstMarkers returns
               // it and its prop 0 is the marker just created.
               revealProp(map.getFirstMarkers().getCompsCnr().getProp(0), redo);
               return;
            }
         }
         if (propCnr instanceof EMapMarkers) {
            EMapMarkers markers = (EMapMarkers) propCnr;
            UIComps compsCnr = markers.getCompsCnr();
            EMapMarkerProp newMarkerProp = new EMapMarkerProp(compsCnr.createUniqueAtom(""));
            PropHelper.doAdd("Add marker", compsCnr, newMarkerProp, redo, true);
            revealProp(newMarkerProp, redo);
         }
      }
   };


   static {
      // The icons come from ApplicationUI.getInstance(), so registration is put off until
      // Startup.callOnStart runs this code.
      Startup.callOnStart(() -> {
         final ApplicationUI appUI = ApplicationUI.getInstance();
         ContextMenuItem item = new ContextMenuItem("Add Markers", "M", appUI.getNewImageDescriptor(appUI.imageUIMapMarkers), addMarkersAction);
         item.setSeparatorBefore();
         DesignerProp.addCommandContributionItem(item, EUIMap.class, EUIComps.class, EMapMarkers.class);

         // "Add Marker" is also registered for EMapMarkerProp, matching the marker-to-parent step
         // in addMarkerAction.
         DesignerProp.addCommandContributionItem(new ContextMenuItem("Add Marker", "M", appUI.getNewImageDescriptor(appUI.imageUIMapMarker), addMarkerAction), EUIMap.class, EUIComps.class,
            EMapMarkers.class, EMapMarkerProp.class);
      });
   }

   /**
    * Does nothing unless the handler's target viewer is a StructuredViewer. Only a PanelEditor
    * handler gets its viewers refreshed before doOpen is called on the prop.
    */
   private static void revealProp(GProp<?> prop, IPropUndoRedo redo) {
      if (redo.getTargetViewer() instanceof StructuredViewer) {
         StructuredViewer treeViewer = (StructuredViewer) redo.getTargetViewer();
         treeViewer.getControl().setFocus();
         if (redo instanceof PanelEditor) {
            ((PanelEditor) redo).refreshViewers();
            ((PanelEditor) redo).doOpen(prop, -1, null);
         }
      }
   }


   private UIContainerDesignerProp designer = new UIContainerDesignerProp(this);
   private EMapLayout layoutMgr;

   public EUIMap() {
      super();
   }

   public EUIMap(Atom name) {
      super(name);
   }

   @Override
   public void addPredefinedPropsImpl() throws PropException {
      // layoutMgr is set here when predefined props are added, and read again by name and class in
      // getPredefinedProps.
      layoutMgr = maybeAddProp(new EMapLayout(Atom.LAYOUT_MANAGER));
   }

   @Override
   public void getPredefinedProps() {
      super.getPredefinedProps();
      layoutMgr = getProp(Atom.LAYOUT_MANAGER, EMapLayout.class);
   }

   @Override
   public EMapLayout getLayoutMgr() {
      return layoutMgr;
   }

   @Override
   public EUIComps createCompsCnr() {
      return new EUIComps(Atom.COMPONENTS);
   }

   @Override
   public Styles createStyles() {
      return new EditorStyles(Atom.STYLES);
   }

   @Override
   public UIContainerDesignerProp getDesigner() {
      return designer;
   }

   @Override
   public ImagePreview getImagePreview() {
      return null;
   }

   @Override
   public Image getCNImage(boolean mobile) {
      return ApplicationUI.getInstance().imageUIMap;
   }

   @Override
   public String getCNDescriptionType() {
      return "Map";
   }

   @Override
   public EUIMap clone() {
      EUIMap map = (EUIMap) super.clone();
      map.designer = new UIContainerDesignerProp(map);
      return map;
   }

   /**
    * An empty array: no direct children are offered, and components are limited to EMapMarkers
    * through getPossibleCompChildren.
    */
   private static final Class<?>[] possibleChildClasses = new Class[0];

   @Override
   public Class<?>[] getPossibleChildren() {
      return possibleChildClasses;
   }

   private static final Class<?>[] possibleCompChildClasses = new Class[] { EMapMarkers.class };

   @Override
   public Class<?>[] getPossibleCompChildren() {
      return possibleCompChildClasses;
   }

   private static final Class<?>[] acceptedLayoutMgrClasses = { EMapLayout.class };

   @Override
   public Class<?>[] getAcceptedLayoutMgrs() {
      return acceptedLayoutMgrClasses;
   }

   @Override
   public String getStylesName(EditorStyles styles) {
      return "Map styles";
   }

   @Override
   public String[] getSupportedStyles(EditorStyles styles) {
      return supportedStyles;
   }

   private static final Class<?>[] extendsPossibleClassList = { EUIMap.class };

   @Override
   public Class<?>[] getExtendsPossibleClasses() {
      return extendsPossibleClassList;
   }

   @Override
   public String getSelectPropDialogTitle() {
      return "Select Extends Map";
   }

   @Override
   public ViewerFilter getSelectPropViewerFilter() {
      return new SelectPropViewerFilter(extendsPossibleClassList);
   }

   static private final AnnotationType[] methodReferenceAnnotations = new AnnotationType[]{ AnnotationType.OnUICreate, AnnotationType.OnUIDestroy, AnnotationType.OnUISelection };

   @Override
   public AnnotationType[] getMethodReferenceAnnotationTypes() {
      return methodReferenceAnnotations;
   }

   @Override
   public IStatus isLinkCapable(LinkData link) {
      return isUIComponentLinkCapable(link);
   }

   @Override
   public Collection<ILinkOperation> getLinkOperations(LinkData link) {
      return getUIComponentLinkOperations(link);
   }

   @Override
   public boolean verify(PropVerification verify) {
      if (!super.verify(verify)) {
         return false;
      }
      // A missing prop falls back to zoom 8, maxZoom 20 and minZoom 1, the same values passed as
      // defaults to getDouble and getInt.
      NumberProp zoomProp = getProp("zoom", NumberProp.class);
      double zoom = zoomProp != null ? zoomProp.getDouble(8) : 8;
      IntProp maxZoomProp = getProp("maxZoom", IntProp.class);
      int maxZoom = maxZoomProp != null ? maxZoomProp.getInt(20) : 20;
      IntProp minZoomProp = getProp("minZoom", IntProp.class);
      int minZoom = minZoomProp != null ? minZoomProp.getInt(1) : 1;
      // Example: minZoom 5 and maxZoom 5 give a "limits" warning, attached to maxZoom if it
      // exists, otherwise to minZoom, otherwise to the map. The range check below is skipped in
      // that case.
      if (minZoom >= maxZoom) {
         verify.add(new PropVerificationError("limits", PropVerificationError.Severity.WARNING, "Zoom", maxZoomProp != null ? (GProp) maxZoomProp : minZoomProp != null ? (GProp) minZoomProp : this,
            "Zoom minimum (" + minZoom + ") must be smaller than maximum (" + maxZoom + ")", new String[] { "DeleteProperty" }));
      } else {
         // Example: zoom 22 with limits 1 to 20 gives a "level" warning, attached to the first of
         // zoom, maxZoom, minZoom or the map that exists.
         if (zoom > maxZoom || zoom < minZoom) {
            verify.add(new PropVerificationError("level", PropVerificationError.Severity.WARNING, "Zoom", zoomProp != null ? (GProp) zoomProp : maxZoomProp != null ? (GProp) maxZoomProp
               : minZoomProp != null ? (GProp) minZoomProp : this, "Default zoom value (" + zoom + ") range is " + minZoom + " to " + maxZoom, new String[] { "DeleteProperty" }));
         }
      }
      // Zoom problems are only warnings, so verification still passes once super.verify has
      // passed.
      return true;
   }

   @Override
   public Object[] getTransferProps() {
      return EUIMap0.transferProps;
   }

}
