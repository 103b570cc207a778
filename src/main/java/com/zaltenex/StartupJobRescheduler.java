/*
 * While Startup reports that startup is in progress, a single listener registered with the Eclipse
 * job manager puts auto-build and manual-build jobs to sleep just as they are about to run, and
 * remembers them in the order they arrived. start creates that listener once, and stop detaches
 * it, marks it stopped and wakes every held job on a virtual thread. User jobs and jobs passed to
 * addExceptionJob are left alone, and done drops finished jobs from both sets. Each of the two
 * sets is guarded by its own monitor, and the static instance is guarded by the class lock.
 */
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.virtual.VirtualThreads;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

public class StartupJobRescheduler implements IJobChangeListener
{
	/**
	 * The active rescheduler, or null before start, outside startup and after stop.
	 */
	private static StartupJobRescheduler instance;

	/**
	 * Jobs that we let continue outside of the normal flow.
	 */
	private final HashSet<Job> exceptionJobs = new HashSet<>();
	
	/**
	 * Jobs that we've paused until we release them.
	 */
	private final LinkedHashSet<Job> pendingJobs = new LinkedHashSet<>();

	/**
	 * Once set, incoming jobs are no longer paused.
	 */
	private boolean stopped;

	// //////////////////////////////////////////////////////////////////////////
	//
	// Create
	//
	// //////////////////////////////////////////////////////////////////////////

	static void start()
	{
		// Outside startup nothing is created or logged. Checking inside the class lock makes
		// repeated or concurrent calls create only one listener.
		if (Startup.isStartingUp())
			synchronized (StartupJobRescheduler.class)
			{
				if (instance != null)
					return;

				instance = new StartupJobRescheduler();
			}
		else
			return;

		ILog.INFO(StartupJobRescheduler.class, "Startup job rescheduler started");
	}

	/**
	 * Returns null when no rescheduler is active, so a caller must check before calling
	 * addExceptionJob.
	 */
	public static StartupJobRescheduler getRunnningInstance()
	{
		return instance;
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Terminate
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * May be called several times.
	 */
	static void stop()
	{
		StartupJobRescheduler temp;
		// The instance is cleared under the lock but released outside it. A second or concurrent
		// call sees null and returns, and releasing the jobs does not hold the class lock.
		synchronized (StartupJobRescheduler.class)
		{
			temp = instance;
			if (temp == null)
				return;

			instance = null;
		}

		temp.releaseJobs();
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Implementation
	//
	// //////////////////////////////////////////////////////////////////////////

	private StartupJobRescheduler()
	{
		// Registering in the constructor means aboutToRun sees jobs as soon as start assigns the
		// instance.
		Job.getJobManager().addJobChangeListener(this);
	}

	public void addExceptionJob(Job job)
	{
		synchronized (exceptionJobs)
		{
			exceptionJobs.add(job);
		}
	}

	private void releaseJobs()
	{
		// The listener is removed first so the job manager stops calling aboutToRun while the
		// pending set is drained.
		Job.getJobManager().removeJobChangeListener(this);

		synchronized (exceptionJobs)
		{
			exceptionJobs.clear();
		}

		final Job[] jobs;
		synchronized (pendingJobs)
		{
			// aboutToRun returns early once this flag is set, so no further jobs are paused.
			stopped = true;

			if (pendingJobs.isEmpty())
			{
				ILog.INFO(StartupJobRescheduler.class, "Startup job rescheduler stopped");
				return;
			}

			// The array is a snapshot in insertion order, so the jobs are logged and woken in the
			// order they were first paused.
			jobs = pendingJobs.toArray(new Job[pendingJobs.size()]);
			pendingJobs.clear();
		}

		// With two held jobs named A and B, the log line reads: Startup job rescheduler stopped,
		// releasing jobs: "A", "B".
		StringBuilder builder = new StringBuilder("Startup job rescheduler stopped, releasing job");
		if (jobs.length > 1)
			builder.append('s');
		builder.append(':');

		boolean subsequent = false;
		for (Job job : jobs)
		{
			if (subsequent)
				builder.append(',');
			else
				subsequent = true;

			builder.append(" \"").append(job.getName()).append('"');
		}

		ILog.INFO(StartupJobRescheduler.class, builder.toString());

		// wakeUp(100) lets each job run after a 100 ms delay. The loop runs on a separate virtual
		// thread rather than on the thread that called stop.
		VirtualThreads.getVirtualThreads().startThread(() ->
		{
			for (Job job : jobs)
				job.wakeUp(100);
		}, "Releasing jobs");
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// IJobChangeListener - Interface
	//
	// //////////////////////////////////////////////////////////////////////////

	public void aboutToRun(IJobChangeEvent event)
	{
		final Job job = event.getJob();

		synchronized (exceptionJobs)
		{
			// Nothing is paused after stop, and user jobs and exception jobs are never paused.
			if (stopped || job.isUser() || exceptionJobs.contains(job))
				return;
		}

		// Only jobs in the auto-build or manual-build family are held back; every other job runs
		// normally.
		if (!job.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD) && !job.belongsTo(ResourcesPlugin.FAMILY_MANUAL_BUILD))
			return;

		boolean currentlyPaused;

		synchronized (pendingJobs)
		{
			// Removing and then re-adding moves a job that is already held to the end of the
			// order. The removal result tells whether it was already held, so the pause is logged
			// only the first time.
			currentlyPaused = pendingJobs.remove(job);
			pendingJobs.add(job);
		}
		// Sleeping the job from aboutToRun keeps it from running until releaseJobs wakes it.
		job.sleep();

		if (!currentlyPaused)
			ILog.INFO(StartupJobRescheduler.class, "Startup job rescheduler: \"" + job.getName() + "\" is paused");
	}

	/**
	 * A finished job is dropped from both sets so that neither set keeps a reference to it.
	 */
	public void done(IJobChangeEvent event)
	{
		final Job job = event.getJob();

		synchronized (exceptionJobs)
		{
			exceptionJobs.remove(job);
		}

		synchronized (pendingJobs)
		{
			pendingJobs.remove(job);
		}
	}

	public void awake(IJobChangeEvent event)
	{}

	public void running(IJobChangeEvent event)
	{}

	public void scheduled(IJobChangeEvent event)
	{}

	public void sleeping(IJobChangeEvent event)
	{}

}
