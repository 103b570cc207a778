/*
 * Runs a background Eclipse job that drains the inherited translation queue, either one element
 * per pass or, when more than one element is waiting at start, by handing every text from getAll
 * to a thread pool of TranslateTask callables. Each finished translation goes through onCompleted,
 * which, when usage counting is on, adds this queue's translated count to the count stored at
 * construction, writes the sum back to the preferences and ends the trial at 1000. The job and
 * executor fields are shared with cancelJob, which cancels the job and stops the pool.
 * clearJobInstance must null the job before scheduleJobInstance will create another.
 */
package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.text.KString;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.Translation;
import com.galvedor.translate.TranslationException;
import com.galvedor.translate.TranslationQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;

/**
 * The countUsage flag is decided once in the constructor and is only ever switched off afterwards,
 * by onCompleted at the trial limit.
 */
class DemoTranslationQueue extends TranslationQueue {
    /** The translation job */
    private Job                 job;
    /** Thread pool used while translating several texts at once */
    private ThreadPoolExecutor  executor;
    /** True if we are counting translations */
    private boolean             countUsage;
    /** The preferences store */
    private IPreferenceStore    preferences;
    /** Previously translated count */
    private long                previousCount;

    /**
     * Create new queue
     */
    DemoTranslationQueue( String sourceLanguageCode, String targetLanguageCode, ITranslator translator, boolean countUsage )
    {
        super( sourceLanguageCode, targetLanguageCode, translator );

        // Counting needs the plug-in preference store, so without an activator the flag is forced
        // off and onCompleted does not touch the preferences.
        if( countUsage )
        {
            Activator activator = Activator.getInstance( );

            if( activator != null )
            {
                this.preferences = activator.getPreferenceStore( );
                // The stored count is keyed by the translator's class name, so all queues using
                // the same translator class read and write the same key; getLong yields the store
                // default when nothing was written yet.
                previousCount = this.preferences.getLong( "com.zaltenex.translate.translatedCount." + translator.getClass( ).getName( ) );
            }
            else
                countUsage = false;
        }

        this.countUsage = countUsage;
    }

    @Override
    protected void scheduleJobInstance( )
    {
        // Only one job exists at a time; schedule requests while the field is set are ignored
        // until clearJobInstance resets it.
        if( this.job == null )
        {
            this.job = new TranslationJob( );
            this.job.setPriority( Job.SHORT );
            this.job.schedule( 200 ); // start after 200 ms
        }
    }

    @Override
    protected void clearJobInstance( )
    {
        this.job = null;
    }

    @Override
    protected void cancelJob( )
    {
        // Cancelling covers both paths: the job's monitor stops the loop in run, and shutdownNow
        // interrupts pool threads of a batch in progress, while tasks not yet started still check
        // cancellation before translating.
        if( this.job != null )
        {
            this.job.cancel( );
        }

        if( this.executor != null )
            this.executor.shutdownNow( );
    }

    @Override
    protected void onCompleted( KString text, Translation translation )
    {
        super.onCompleted( text, translation );

        if( this.countUsage && (this.preferences != null) )
        {
            // Example: 990 stored at construction plus 10 translated by this queue gives 1000,
            // which is written back and also crosses the limit checked below.
            long count = this.getTranslatedCount( ) + this.previousCount;
            String tagName = this.translator.getClass( ).getName( );
            this.preferences.setValue( "com.zaltenex.translate.translatedCount." + tagName, count );

            if( (count >= 1000) && (this.preferences != null) )
            {
                // Switching counting off first stops later completions on this queue from
                // rewriting the count or showing the message again; clearing the per-translator
                // demo flag makes newTranslationQueue create later queues with counting off.
                this.countUsage = false;
                this.preferences.setValue( "translationDemo." + tagName, false );

                // Empties the stored translator list and demo flag and deconfigures every queue of
                // the engine.
                EditorTranslationEngine.clearTranslators( );

                // This can run on a TranslateTask pool thread rather than the UI thread, because
                // TranslateTask.call invokes onCompleted directly.
                Activator
                    .messageBoxAsync(
                        "Translation Engines Trial",
                        "The trial period for the translation engines is over.\n\n"
                                              + "You must configure the translation engines to keep on using automatic translation.",
                        SWT.OK | SWT.ICON_INFORMATION );
            }
        }
    }

    /**
     * Translation job.
     */
    private class TranslationJob extends Job {
        private TranslationJob( )
        {
            super( "Translation from "
                       + DemoTranslationQueue.this.sourceLanguageDescription
                       + " to "
                       + DemoTranslationQueue.this.targetLanguageDescription
                       + " using "
                       + DemoTranslationQueue.this.translator.getName( ) );
        }

        @Override
        public boolean belongsTo( Object family )
        {
            // Tagging the job with this family string lets the Eclipse job manager find, cancel or
            // join all translation jobs together by family.
            return "com.zaltenex.translate".equals( family );
        }

        @Override
        protected IStatus run( IProgressMonitor monitor )
        {
            // The element count is read once: it sets the progress total and decides between batch
            // and one-by-one processing for the whole run.
            int counter = DemoTranslationQueue.this.getQueueElementCount( );
            String taskName = "Translating "
                                  + DemoTranslationQueue.this.sourceLanguageDescription
                                  + " to "
                                  + DemoTranslationQueue.this.targetLanguageDescription
                                  + " using "
                                  + DemoTranslationQueue.this.translator.getName( );

            monitor.beginTask( taskName, counter );

            try
            {
                // Either a cancel in the progress UI (monitor) or the queue's own cancel flag ends
                // the loop with CANCEL_STATUS.
                while( !monitor.isCanceled( ) && !DemoTranslationQueue.this.isCanceled( ) )
                {
                    // In batch mode counter is not lowered, so each pass takes whatever getAll
                    // returns and runs it; passes repeat until getAll returns null, which falls
                    // through to OK_STATUS.
                    if( counter > 1 )
                    {
                        // Each text becomes one task sharing this job's monitor, so progress is
                        // reported per text from the pool threads.
                        KString[] all = DemoTranslationQueue.this.getAll( );

                        if( all != null )
                        {
                            List<TranslateTask> tasks = new ArrayList<>( );

                            for( KString text : all )
                                tasks.add( new TranslateTask( text, monitor ) );

                            int poolSize = Math.min( 128, Math.max( 256, tasks.size( ) ) );

                            DemoTranslationQueue.this.executor = new ThreadPoolExecutor(
                                poolSize,
                                128,
                                0L,
                                TimeUnit.SECONDS,
                                new LinkedBlockingQueue<Runnable>( ) );

                            try
                            {
                                // invokeAll blocks until every task has finished or failed; the
                                // tasks report their own progress.
                                DemoTranslationQueue.this.executor.invokeAll( tasks );
                                DemoTranslationQueue.this.executor.shutdown( );
                                // shutdown plus awaitTermination lets the pool threads exit before
                                // the field is cleared, so cancelJob finds an executor while a
                                // batch is running.
                                DemoTranslationQueue.this.executor.awaitTermination( Long.MAX_VALUE, TimeUnit.SECONDS );
                                DemoTranslationQueue.this.executor = null;
                            }
                            catch( InterruptedException ex )
                            {
                                // An interrupted wait is logged and the loop goes on to the cancel
                                // checks; the executor field stays set in this case.
                                ILog.SEVERE( "Failed executing the translation tasks, interrupted", ex );
                            }

                            continue;
                        }
                    }
                    else if( DemoTranslationQueue.this.processQueuedElement( ) )
                    {
                        // While processQueuedElement returns true the loop repeats; the guard
                        // stops worked calls once the total given to beginTask is used up, if more
                        // elements are processed than were counted at start.
                        if( counter > 0 )
                        {
                            --counter;
                            monitor.worked( 1 );
                        }

                        continue;
                    }

                    // Reached when the single-element call returns false or getAll returns null,
                    // and the queue is treated as drained.
                    return Status.OK_STATUS;
                }

                return Status.CANCEL_STATUS;
            }
            finally
            {
                // done runs on every exit path, including cancel and exceptions thrown from the
                // loop.
                monitor.done( );
            }
        }
    }

    /**
     * A task to translate a piece of text.
     */
    private class TranslateTask implements Callable<Void> {
        /** Text to translate */
        private final KString            sourceText;
        /** Progress monitor */
        private final IProgressMonitor   monitor;

        /**
         * Create a new translation task
         */
        private TranslateTask( KString sourceText, IProgressMonitor monitor )
        {
            this.sourceText = sourceText;
            this.monitor = monitor;
        }

        @Override
        public Void call( ) throws Exception
        {
            // A task that starts after cancellation returns without translating, completing or
            // reporting progress.
            if( !this.monitor.isCanceled( ) && !DemoTranslationQueue.this.isCanceled( ) )
            {
                Translation translation = null;

                try
                {
                    translation = DemoTranslationQueue.this.translator.translate( this.sourceText, DemoTranslationQueue.this.sourceLanguageCode, DemoTranslationQueue.this.targetLanguageCode );
                }
                catch( TranslationException ex )
                {
                    // A failure still yields a Translation carrying the untranslated raw text and
                    // the exception, so onCompleted runs for every task that passed the cancel
                    // check.
                    ILog.SEVERE(
                        this.getClass( ),
                        "Translator failed: " + ex.getMessage( ),
                        new Object[] {
                            "sourceText = " + this.sourceText,
                            "sourceLanguageCode = " + DemoTranslationQueue.this.sourceLanguageCode,
                            "targetLanguageCode = " + DemoTranslationQueue.this.targetLanguageCode } );

                    translation = new Translation(
                        DemoTranslationQueue.this.translator,
                        this.sourceText,
                        this.sourceText.getRawString( ),
                        DemoTranslationQueue.this.sourceLanguageCode,
                        DemoTranslationQueue.this.targetLanguageCode,
                        ex );
                }
                catch( Throwable ex )
                {
                    // Any other throwable from the translator gets the same fallback, with the
                    // exception logged among the detail objects.
                    ILog.SEVERE(
                        this.getClass( ),
                        "Translator failed",
                        new Object[] {
                            "sourceText = " + this.sourceText,
                            "sourceLanguageCode = " + DemoTranslationQueue.this.sourceLanguageCode,
                            "targetLanguageCode = " + DemoTranslationQueue.this.targetLanguageCode,
                            ex } );

                    translation = new Translation(
                        DemoTranslationQueue.this.translator,
                        this.sourceText,
                        this.sourceText.getRawString( ),
                        DemoTranslationQueue.this.sourceLanguageCode,
                        DemoTranslationQueue.this.targetLanguageCode,
                        ex );
                }

                // Completion runs on this pool thread, so during a batch onCompleted and its
                // counting are entered from several threads.
                DemoTranslationQueue.this.onCompleted( this.sourceText, translation );

                this.monitor.worked( 1 );
            }

            return null;
        }
    }
}
