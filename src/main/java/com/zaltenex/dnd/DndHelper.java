package com.zaltenex.dnd;

import com.zaltenex.editor.NavigatorDecoratingLabelProviderEx;
import com.zaltenex.navigator.DragAdapterAssistant;
import com.zaltenex.navigator.DropAdapterAssistant;

import java.util.HashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.navigator.INavigatorContentService;

/**
 * This class wraps all the Drag'n'Drop information that must be shared across the application.
 */
public class DndHelper {
  private static INavigatorContentService navigatorContentService;
  private final static HashMap<Control, Viewer> viewersByControl = new HashMap<>();

  /**
   * Save the navigator content service, unless one is already saved.
   * @param contentService The {@link INavigatorContentService} used.
   */
  public static void saveNavigatorContentService(INavigatorContentService contentService) {
    // The first service saved is kept; later calls do not replace it.
    if (navigatorContentService == null)
      navigatorContentService = contentService;
  }

  /**
   * Prepare a viewer for drag'n'drop.
   * @param viewer The viewer to prepare
   */
  public static void register(Viewer viewer) {

    Control control = viewer.getControl();
    assert control != null && !control.isDisposed() : "Invalid control in register viewer";

    // A control is registered only once, so a second call never adds another dispose listener.
    if (!viewersByControl.containsKey(control)) {
      viewersByControl.put(control, viewer);

      // Create a listener that removes this viewer when the control is disposed.
      control.addDisposeListener(new DisposeListener() {

        @Override
        public void widgetDisposed(DisposeEvent event) {
          // Removing the entry on dispose keeps the map from holding disposed controls and their
          // viewers.
          viewersByControl.remove(event.widget);
        }
      });
    }
  }

  /**
   * Get the {@link Viewer} for the {@link Control}.
   * @param control The <code>control</code> to check
   * @return {@link Viewer} for the {@link Control}, or <code>null</code> if unknown
   */
  public static Viewer getViewer(Control control) {
    return viewersByControl.get(control);
  }

  /**
   * Register a {@link TableViewer} or {@link TreeViewer} for drag source and drop target operations.
   * @param dragOperations the operations supported for drag when initiated from this control.
   * @param dropOperations the operations supported for dropping on this control.
   * @param viewer The {@link StructuredViewer}, which must be {@link TableViewer} or {@link TreeViewer}.
   */
  public static void register(int dragOperations, int dropOperations, final StructuredViewer viewer) {
    assert viewer instanceof TreeViewer || viewer instanceof TableViewer : "Not valid class";

    register(viewer);

    // Drag...
    final DragAdapterAssistant dragAssistant = new DragAdapterAssistant();
    // Uses the service saved before this call; registering before saveNavigatorContentService
    // passes null.
    dragAssistant.setContentService(navigatorContentService);
    DragSourceListener dragSourceListener = new DragSourceListener() {

      @Override
      public void dragStart(DragSourceEvent event) {
        // Each drag callback reads the current selection again and does nothing when it is not
        // structured.
        if (viewer.getSelection() instanceof IStructuredSelection)
          dragAssistant.dragStart(event, (IStructuredSelection) viewer.getSelection());
      }

      @Override
      public void dragSetData(DragSourceEvent event) {
        if (viewer.getSelection() instanceof IStructuredSelection)
          dragAssistant.setDragData(event, (IStructuredSelection) viewer.getSelection());
      }

      @Override
      public void dragFinished(DragSourceEvent event) {
        if (viewer.getSelection() instanceof IStructuredSelection)
          dragAssistant.dragFinished(event, (IStructuredSelection) viewer.getSelection());
      }
    };
    viewer.addDragSupport(dragOperations, dragAssistant.getSupportedTransferTypes(), dragSourceListener);

    // Drop...
    DropAdapterAssistant dropAssistant = new DropAdapterAssistant();
    CommonDropAdapter commonDropAdapter = new CommonDropAdapter(navigatorContentService, viewer);
    dropAssistant.setCommonDropAdapter(commonDropAdapter);
    // The drop side accepts the same transfer types that the drag side offers.
    viewer.addDropSupport(dropOperations, dragAssistant.getSupportedTransferTypes(), commonDropAdapter);
  }

  /**
   * Get the actual target out of a {@link IResource}. If it is a file, its parent container is the target, otherwise the
   * resource itself is the target.
   * @param resource the {@link IResource}
   * @return the actual target {@link IContainer}
   */
  public static IContainer getActualTarget(IResource resource) {
    // Any resource that is not a file is cast straight to IContainer, so a folder or project is
    // its own target.
    return resource.getType() == IResource.FILE ? resource.getParent() : (IContainer) resource;
  }

  /**
   * @return an {@link ITreeContentProvider} created by the saved navigator content service.
   */
  public static ITreeContentProvider createCommonContentProvider() {
    // Needs saveNavigatorContentService to have been called first, since the saved service is used
    // directly.
    return navigatorContentService.createCommonContentProvider();
  }

  /**
   * @return a {@link NavigatorDecoratingLabelProviderEx} wrapping the label provider of the saved navigator content
   *         service.
   */
  public static NavigatorDecoratingLabelProviderEx createCommonLabelProvider() {
    return new NavigatorDecoratingLabelProviderEx(navigatorContentService.createCommonLabelProvider());
  }
}
