/*
 * Runs an iiziRun runtime build for one project as an Eclipse background job. run passes the
 * stored settings and the console print adapter to the given IRuntimeBuilder and returns its
 * status. Each exception kind it can throw is turned into a returned status. On every outcome the
 * project is then refreshed and the monitor finished.
 */
package com.zaltenex.run;

import com.zaltenex.Activator;
import com.zaltenex.Console;
import com.galvedor.app.BuildException;
import com.galvedor.app.CancelException;
import com.galvedor.prop.PropException;
import com.galvedor.run.RuntimeBuilderSettings;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * iiziRun build background job.
 */
public class EditorRuntimeBuilderJob extends Job {
	private final IProject  project;
	private final RuntimeBuilderSettings settings;
	private final IRuntimeBuilder runtimeBuilder;
	
	/**
	 * iiziRun build job.
	 * @param project selected module project
	 * @param settings of the runtime build
	 * @param runtimeBuilder plugin
	 */
	public EditorRuntimeBuilderJob(IProject project, RuntimeBuilderSettings settings, IRuntimeBuilder runtimeBuilder) {
		// The job label shows the app name from the settings, so settings must be non-null at
		// construction.
		super("Build iiziRun for app '"+settings.app_name+"'");
		this.project = project;
		this.settings = settings;
		this.runtimeBuilder = runtimeBuilder;
		// Sets build priority for the job.
		setPriority(Job.BUILD);
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Creating iiziRun Builder for project '"+project.getName()+"'", 100);
		try {
			// The monitor was started with 100 units of work, so the builder reports progress
			// against that total.
			return runtimeBuilder.buildRuntime(monitor, settings, Console.getPrintAdapter(), true);
		} catch (CoreException e) {
			return e.getStatus();
		} catch (CancelException e) {
			// A user cancel is reported as CANCEL_STATUS, not as an error.
			return Status.CANCEL_STATUS;
		} catch (BuildException e) {
			// Build failures report only their message.
			return Activator.createErrorStatus(e.getMessage());
		} catch (IOException | PropException e) {
			// I/O and property failures also keep the exception as the status cause.
			return Activator.createErrorStatus(e.getMessage(), e);
		} finally {
			try {
				// Refreshing the whole resource tree lets files written by the build appear in the
				// workspace, even after a failed or cancelled build.
				project.refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				// Ignore
			}
			monitor.done();
		}
	}
	
	@Override
	public boolean belongsTo(Object family) {
        // Operations that wait on or cancel the manual-build family include this job.
        return ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family);
    }
}
