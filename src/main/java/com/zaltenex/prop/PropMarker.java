/*
 * Creates and removes Eclipse workspace problem markers. Each instance holds a fixed description
 * of one marker, built by one of three constructors: a file-level marker, a text-range marker or a
 * property error. createMarker either writes a new marker or, for non-immediate instances, adopts
 * an existing marker of the same type by remembering its id. applyMarkerAttributes does the actual
 * write and records the id that dispose later uses to delete it. Workspace calls that throw
 * CoreException become Runnables on a shared static queue, which one MarkerUpdateJob drains in the
 * background; the queue and job fields are only touched inside synchronized static methods.
 */
package com.zaltenex.prop;

import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.quickfix.QuickFixer;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropErrorItemOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;

/**
 * Utility class provided to create and remove markers.
 * To add an error marker during property processing,
 * use 'new PropMarker(...).createMarker(resource)'.
 * Markers are removed with dispose or PropMarker.deleteAllMarkers.
 * Operations that fail are retried later in a background job.
 */
public class PropMarker implements Runnable
  {
    /**
     * Marker type that the property-error constructor always uses; it is registered as
     * non-persistent, so these markers get the TRANSIENT attribute.
     */
    public static final String MARKER_ID_PROPERTY = "com.zaltenex.moduleproblem.property";

    /**
     * Attribute key holding the property reference string, which getProperty reads back to resolve
     * the GProp a marker belongs to.
     */
    public static final String MARKER_ATTRIBUTE_PROPERTY_REFERENCE = "com.zaltenex.propref";

    public static final String MARKER_ATTRIBUTE_CHILD_NAME = "com.zaltenex.childName";

    public static final String MARKER_ATTRIBUTE_PROPERTY_INDEX = "com.zaltenex.propref.index";

    /**
     * The one background job draining pendingRunnables, or null when none is scheduled; enqueue
     * creates it, and pollPending, removePending and clearJob reset it.
     */
    private static MarkerUpdateJob updateJob;
    /**
     * FIFO of deferred marker operations: PropMarker instances retrying creation, MarkerDeleter
     * instances, and delete lambdas from deleteAllMarkers.
     */
    private static final ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Maps a marker type to its persistent flag; the key set is what deleteMarkers clears when
     * given a null type, and the value decides whether TRANSIENT is set.
     */
    private static final HashMap<String, Boolean> registeredMarkers = new HashMap<>();
    static
      {
        // Only the resource-name type is persisted with the workspace; the load-file and property
        // types are transient.
        registerMarker("com.zaltenex.moduleproblem.resourcename", true);
        registerMarker("com.zaltenex.moduleproblem.loadfile", false);
        registerMarker(PropMarker.MARKER_ID_PROPERTY, false);
      }

    public final String markerID;
    public final int severity;
    public final String message;
    public final String location;
    public final String reference;
    public final int index;
    public final int start;
    public final int length;
    public final String[] quickFixIDs;
    public final String childError;

    /**
     * True for text-range and property-error markers, so createMarker always adds a new marker;
     * false for file-level markers, so an existing marker of the same type is reused instead of
     * duplicated.
     */
    private boolean immediate;
    /**
     * Workspace id of the marker this instance created or adopted; null before createMarker and
     * after dispose.
     */
    private Long markerId;
    private IResource resource;
    /**
     * Set by dispose so that a retry still queued as this Runnable does nothing once the owner has
     * let go.
     */
    private boolean disposed;

    /**
     * Resolves the property behind a marker through its reference attribute and the marker's own
     * resource; a marker without that attribute is logged as severe and yields null.
     */
    public static GProp<?> getProperty(IMarker marker)
      {
        IResource resource = marker.getResource();
        String propReference = marker.getAttribute(MARKER_ATTRIBUTE_PROPERTY_REFERENCE, null);
        if (propReference == null)
          {
            ILog.SEVERE(
                PropMarker.class,
                "Resource '" + resource.getName() + "' marker does not have the attribute '" + MARKER_ATTRIBUTE_PROPERTY_REFERENCE + "' set"
            );
            return null;
          }
        return ProjectRootPropCnr.getAnyPropFromReference(resource, propReference);
      }

    /**
     * Adds a marker type to the list of marker types that are deleted individually when no type is given.
     *
     * @param markerID     The marker ID to add.
     * @param persistent   Whether markers of this type are persistent (not transient).
     */
    public static void registerMarker(String markerID, boolean persistent)
      {
        registeredMarkers.put(markerID, persistent);
      }

    /**
     * Unregistered types count as transient; the null check avoids unboxing a missing entry.
     */
    private static boolean isPersistent(String markerId)
      {
        Boolean persistent = registeredMarkers.get(markerId);

        return persistent != null && persistent;
      }

    /**
     * A null type deletes each registered type separately, exact type only, on the resource
     * itself; the first CoreException propagates and the remaining types are left undeleted.
     */
    public static void deleteMarkers(IResource resource, String markerID) throws CoreException
      {
        if (markerID == null)
          {
            for (String id : registeredMarkers.keySet())
              {
                resource.deleteMarkers(id, false, IResource.DEPTH_ZERO);
              }
          }
        else
          resource.deleteMarkers(markerID, false, IResource.DEPTH_ZERO);
      }

    /**
     * Deletes markers of every type, subtypes included, on the resource itself, with no
     * notification.
     */
    public static void deleteAllMarkers(IResource resource)
      {
        deleteAllMarkers(resource, null, true, IResource.DEPTH_ZERO, null);
      }

    /**
     * The notification runs only after a successful delete. It is never run when the resource is
     * inaccessible, when findMarkers fails or when no markers match. A failed delete is retried
     * once in the background.
     */
    public static void deleteAllMarkers(IResource resource,
                                        String type,
                                        boolean includeSubtypes,
                                        int depth,
                                        final Runnable notification)
      {
        /**
         * Try to delete the markers. If that succeeds notify the caller immediately. If not,
         * start a background job to do it.
         */
        IMarker[] markers = null;
        if (resource.isAccessible())
          {
            try
              {
                markers = resource.findMarkers(type, includeSubtypes, depth);
              }
            catch (CoreException e)
              {
                markers = null;
              }
          }

        if (markers != null && markers.length > 0)
          {
            try
              {
                resource.deleteMarkers(type, includeSubtypes, depth);
                if (notification != null)
                  {
                    notification.run();
                  }
              }
            catch (CoreException e)
              {
                final IResource f_resource = resource;

                // The queued retry does not enqueue itself again on failure, so each failed
                // deletion gets at most one more attempt, whose failure is only logged.
                PropMarker.enqueue(
                    () -> {
                      try
                        {
                          f_resource.deleteMarkers(type, includeSubtypes, depth);
                          if (notification != null)
                            {
                              notification.run();
                            }
                        }
                      catch (CoreException e1)
                        {
                          ILog.SEVERE(
                              PropMarker.class,
                              "Failed deleting markers for resource " + f_resource.getFullPath(),
                              new Object[] {
                                  "type=" + type,
                                  "includeSubtypes=" + includeSubtypes,
                                  "depth=" + depth,
                                  e1
                              }
                          );
                        }
                    }
                );
              }
          }
      }

    /**
     * The first enqueue while no job exists schedules a new job after a 1000 ms delay; later calls
     * only add to the queue that job is already draining.
     */
    static synchronized void enqueue(Runnable runnable)
      {
        pendingRunnables.add(runnable);

        if (updateJob == null)
          {
            updateJob = new MarkerUpdateJob();
            updateJob.schedule(1000);
          }
      }

    /**
     * Called from dispose. Removing the last entry cancels the job and clears the field, so the
     * next enqueue schedules a fresh job.
     */
    private static synchronized void removePending(Runnable runnable)
      {
        pendingRunnables.remove(runnable);
        if (pendingRunnables.isEmpty())
          {
            if (updateJob != null)
              {
                updateJob.cancel();
              }
            updateJob = null;
          }
      }

    /**
     * Clearing updateJob under the same lock as enqueue means an enqueue racing with the job's end
     * is either polled by this job or starts a new one.
     */
    private static synchronized Runnable pollPending()
      {
        if (!pendingRunnables.isEmpty())
          return pendingRunnables.remove(0);
        updateJob = null;
        return null;
      }

    /**
     * Used when the job stops because it was cancelled or the workbench is closing; anything still
     * queued waits until a later enqueue schedules a new job.
     */
    private static synchronized void clearJob()
      {
        updateJob = null;
      }

    /**
     * File-level marker: start and length are -1, so no character range is written, and immediate
     * stays false, so createMarker reuses an existing marker of this type.
     */
    public PropMarker(String markerID, boolean error, String message, String location, String... quickFixIDs)
      {
        // Marker on the file
        this.markerID = markerID;
        severity = error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
        this.message = message;
        this.location = location;
        this.quickFixIDs = quickFixIDs;

        childError = null;
        reference = null;
        index = -1;
        length = -1;
        start = -1;
      }

    /**
     * Text-range marker: for example start 10 and length 5 give CHAR_START 10 and CHAR_END 15.
     */
    public PropMarker(String markerID, boolean error, String message, int start, int length, String... quickFixIDs)
      {
        // Marker on the text
        this.markerID = markerID;
        severity = error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
        this.message = message;
        this.start = start;
        this.length = length;
        this.quickFixIDs = quickFixIDs;

        reference = null;
        index = -1;
        location = null;
        childError = null;
        immediate = true;
      }

    /**
     * Severity is taken directly from the error item rather than derived from a boolean. A
     * negative index means no index attribute is written.
     */
    public PropMarker(PropErrorItemOrigin origin)
      {
        // Marker for a property error item
        IPropErrorItem errorItem = origin.errorItem;

        this.markerID = MARKER_ID_PROPERTY;
        severity = errorItem.getSeverity();
        message = errorItem.getMessage();
        index = errorItem.getIndex();

        reference = origin.reference;
        childError = errorItem.getChildPropName();
        location = errorItem.getLocationOrName();

        quickFixIDs = errorItem.getQuickFixes();

        length = -1;
        start = -1;

        // Always create a new marker, even if one of the same type exists
        immediate = true;
      }

    /**
     * Returns false only for a null or inaccessible resource or a failed findMarkers. It also
     * returns true when creation was deferred to the background queue. The resource is stored for
     * later use by run and applyMarkerAttributes.
     */
    public synchronized boolean createMarker(IResource resource)
      {
        try
          {
            if (resource == null || !resource.isAccessible())
              return false;

            this.resource = resource;

            if (immediate)
              return tryCreateMarker();

            /**
             * Only set the marker attributes if it does not already exist.
             */
            IMarker markers[] = resource.findMarkers(markerID, false, IResource.DEPTH_ZERO);
            if (markers.length == 0)
              return tryCreateMarker();

            // Remember the id
            markerId = markers[0].getId();

            return true;
          }
        catch (CoreException e)
          {
            ILog.SEVERE(PropMarker.class,
                "Failed getting markers for resource " + resource.getFullPath(),
                e
            );
            return false;
          }
      }

    /**
     * On failure this instance is queued, so MarkerUpdateJob calls run later; true is returned
     * because creation is still pending rather than abandoned.
     */
    private boolean tryCreateMarker()
      {
        try
          {
            applyMarkerAttributes(true);
            return true;
          }
        catch (CoreException e1)
          {
            enqueue(this);
            return true;
          }
      }

    /**
     * Background retry of creation. It is skipped once disposed or when the resource is no longer
     * accessible; a second failure is only logged.
     */
    @Override
    public void run()
      {
        try
          {
            synchronized (this)
              {
                if (disposed || !resource.isAccessible())
                  {
                    return;
                  }
                applyMarkerAttributes(false);
              }
          }
        catch (CoreException e)
          {
            ILog.WARNING(
                PropMarker.class, "Failed creating marker to resource " + resource.getFullPath(),
                e
            );
          }
      }

    /**
     * Every call creates a new marker and then sets all its attributes in one setAttributes call.
     * The recorded id is what dispose later deletes.
     */
    private void applyMarkerAttributes(boolean create) throws CoreException
      {
        // Create the marker and set its attributes
        IMarker marker = resource.createMarker(markerID);
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(IMarker.MESSAGE, message);
        attributes.put(IMarker.SEVERITY, severity);
        if (!isPersistent(markerID))
          {
            /**
             * This is not a persistent marker type, so the marker is not saved with the workspace.
             */
            attributes.put(IMarker.TRANSIENT, Boolean.TRUE);
          }
        if (location != null)
          {
            attributes.put(IMarker.LOCATION, location);
          }
        if (start >= 0)
          {
            attributes.put(IMarker.LINE_NUMBER, 0);
            attributes.put(IMarker.CHAR_START, start);
            attributes.put(IMarker.CHAR_END, start + length);
          }
        // The index and child name are only written together with a reference, since getProperty
        // needs the reference to resolve the property.
        if (reference != null)
          {
            attributes.put(MARKER_ATTRIBUTE_PROPERTY_REFERENCE, reference);
            if (index >= 0)
              attributes.put(MARKER_ATTRIBUTE_PROPERTY_INDEX, index);
            if (childError != null)
              {
                attributes.put(MARKER_ATTRIBUTE_CHILD_NAME, childError);
              }
          }
        if (quickFixIDs != null && quickFixIDs.length > 0)
          {
            // QuickFixer folds all ids into one attribute value; a null result leaves the marker
            // without a quick-fix attribute.
            String quickFixID = QuickFixer.getMarkerAttribute(quickFixIDs);
            if (quickFixID != null)
              {
                attributes.put(QuickFixer.ID, quickFixID);
              }
          }
        marker.setAttributes(attributes);
        markerId = marker.getId();
      }

    /**
     * Marks this instance disposed and drops its own pending retry first, so the job cannot
     * recreate the marker afterwards. Clearing markerId makes a second dispose a no-op. It uses
     * the resource argument, not the stored field. Nothing is deleted while the workbench is
     * closing. A failed lookup is ignored, and a failed delete is queued as a MarkerDeleter.
     */
    public synchronized void dispose(IResource resource)
      {
        disposed = true;
        removePending(this);
        Long id = markerId;
        markerId = null;
        if (id != null && resource != null && resource.isAccessible())
          {
            try
              {
                if (PlatformUI.getWorkbench().isClosing())
                  {
                    return;
                  }
                IMarker marker = resource.findMarker(id);
                if (marker != null)
                  {
                    try
                      {
                        marker.delete();
                      }
                    catch (CoreException e)
                      {
                        PropMarker.enqueue(new MarkerDeleter(marker));
                      }
                  }
              }
            catch (CoreException e)
              {
              }
          }
      }


    @Override
    public String toString()
      {
        String s = "@" + getClass().getName()
            + "[" +
            "markerID=" + markerID
            + ",id=" + markerId
            + ",severity=" + severity
            + ",message=" + message
            + ",location=" + location
            + ",reference=" + reference
            + ",start=" + start
            + ",length=" + length;
        if (quickFixIDs != null && quickFixIDs.length > 0)
          {
            // Arrays.toString yields "[a, b]" and removing spaces gives "[a,b]".
            s += ",quickFixIDs=" + Arrays.toString(quickFixIDs).replace(" ", "");
          }
        s += "]";
        return s;
      }

    /**
     * Runs the queued marker operations until the queue is empty,
     * the job is cancelled or the workbench is closing.
     */
    private static class MarkerUpdateJob extends Job
      {
        /**
         * Runs at interactive priority under the workspace's build rule, so it does not run at the
         * same time as jobs holding a conflicting rule.
         */
        private MarkerUpdateJob()
          {
            super("Update resource markers");
            setPriority(Job.INTERACTIVE);
            setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
          }

        /**
         * Drains the queue one entry at a time. When pollPending finds the queue empty, that call
         * has already cleared updateJob, so OK is returned. Cancellation or workbench shutdown
         * clears the job and returns CANCEL, leaving remaining entries queued.
         */
        protected IStatus run(IProgressMonitor monitor)
          {
            while (!monitor.isCanceled() && !PlatformUI.getWorkbench().isClosing())
              {
                Runnable runnable = pollPending();
                if (runnable != null)
                  {
                    runnable.run();
                    continue;
                  }
                return Status.OK_STATUS;
              }
            clearJob();
            return Status.CANCEL_STATUS;
          }
      }

    /**
     * Retries deletion of one marker. It skips the delete when the workbench is closing, the
     * marker no longer exists or its resource is inaccessible; a second failure is only logged.
     */
    private static class MarkerDeleter implements Runnable
      {
        private IMarker marker;

        private MarkerDeleter(IMarker marker)
          {
            this.marker = marker;
          }

        public void run()
          {
            if (PlatformUI.getWorkbench().isClosing())
              {
                return;
              }
            try
              {
                if (marker.exists() && marker.getResource().isAccessible())
                  {
                    marker.delete();
                  }
              }
            catch (CoreException e)
              {
                ILog.SEVERE(PropMarker.class, "Failed deleting marker " + marker.getResource().getFullPath(), e);
              }
          }
      }
  }
