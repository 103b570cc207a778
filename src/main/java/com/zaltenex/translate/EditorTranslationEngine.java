/*
 * Engine that reads an ordered, comma-separated list of translator class names from the plug-in
 * preferences, instantiates each by reflection and answers requests with the first translator that
 * can handle the language pair. initialize seeds a demo configuration on first start and then
 * constructs the engine; resetDemo and clearTranslators rewrite the same preference keys that
 * DemoTranslationQueue reads and writes for its trial count. After construction or a confirmed
 * configuration dialog, updateReadyState recomputes the ready flags and message.
 * newTranslationQueue builds a DemoTranslationQueue whose usage counting follows the
 * "translationDemo." preference of the chosen translator class.
 */
package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.zaltenex.translate.google.GoogleTranslate;
import com.zaltenex.translate.microsoft.AzureCognitiveServices;
import com.galvedor.ILog;
import com.galvedor.translate.ITranslator;
import com.galvedor.translate.TranslationEngine;
import com.galvedor.translate.TranslationQueue;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * The translators array and the three state fields are replaced together: both the constructor and
 * reconfigure load the array and then call updateReadyState.
 */
@SuppressWarnings("null")
public class EditorTranslationEngine extends TranslationEngine {
    /** Preferences key where plug-in stores translator classes */
    public static final String TRANSLATORS_KEY = "com.zaltenex.translators";
    /** The configured translators, in priority order */
    private IEditorTranslator[] translators;
    /** True if at least one translator is ready */
    private boolean anyReady;
    /** True if at least one translator is not ready */
    private boolean hasWarnings;
    /** The ready state message, null when ready */
    private String readyState;

    /**
     * Initializes the translation engine
     */
    public static void initialize()
    {
        final Activator activator = Activator.getInstance( );

        // Without a running activator nothing is seeded and no engine is created.
        if( activator != null )
        {
            final IPreferenceStore ps = activator.getPreferenceStore( );

            // The translationStart flag makes the seeding below a one-time step; resetDemo clears
            // it so the step runs again.
            if( !ps.getBoolean( "com.zaltenex.translators.translationStart" ) )
            {
                ps.setValue( "com.zaltenex.translators.translationStart", true );

                AzureCognitiveServices.setDemo( );
                // Each demo translator's count restarts at 0 under the same key
                // DemoTranslationQueue reads in its constructor.
                ps.setValue( "com.zaltenex.translate.translatedCount." + AzureCognitiveServices.class.getName( ), 0 );
                GoogleTranslate.setDemo( );
                ps.setValue( "com.zaltenex.translate.translatedCount." + GoogleTranslate.class.getName( ), 0 );

                ps.setValue( "com.zaltenex.translators.demo", true );
                // AzureCognitiveServices is stored first, so getTranslator tries it before
                // GoogleTranslate.
                ps.setValue(
                    EditorTranslationEngine.TRANSLATORS_KEY,
                    AzureCognitiveServices.class.getName( ) + "," + GoogleTranslate.class.getName( ) );
            }

            // An engine is built on every call that has an activator, whether or not seeding
            // happened; configure later reaches it by casting getInstance() to this class.
            new EditorTranslationEngine( );
        }
    }

    /**
     * Resets demo mode
     */
    static void resetDemo( )
    {
        final Activator activator = Activator.getInstance( );

        if( activator != null )
        {
            final IPreferenceStore ps = activator.getPreferenceStore( );

            // Clearing the start flag before initialize makes it re-seed the demo keys, zero both
            // counts and build a new engine.
            ps.setValue( "com.zaltenex.translators.translationStart", false );

            initialize( );
        }
    }

    /**
     * Clears all translators
     */
    static void clearTranslators( )
    {
        final Activator activator = Activator.getInstance( );

        if( activator != null )
        {
            final IPreferenceStore ps = activator.getPreferenceStore( );

            // An empty list is what loadTranslators treats as no translators, so an engine built
            // afterwards reports that it is not configured.
            ps.setValue( EditorTranslationEngine.TRANSLATORS_KEY, "" );
            ps.setValue( "com.zaltenex.translators.demo", false );
        }

        // This loop runs even without an activator: every existing queue of the current engine
        // instance is deconfigured.
        for( final TranslationQueue queue : TranslationEngine.getInstance( ).getQueues( ) )
            queue.deconfigure( );
    }

    /**
     * Creates a new instance of a translator.
     *
     * @param typeName The name of the translator class.
     *
     * @return the translator instance
     */
    static IEditorTranslator createTranslator( String typeName )
        throws InstantiationException,
               IllegalAccessException,
               ClassNotFoundException,
               IllegalArgumentException,
               InvocationTargetException,
               NoSuchMethodException,
               SecurityException
    {
        // The class needs a no-argument constructor; a class that is not an IEditorTranslator
        // fails the cast with ClassCastException, which is not among the declared exceptions.
        return (IEditorTranslator)Class.forName( typeName ).getDeclaredConstructor( ).newInstance( );
    }

    /**
     * Opens the settings dialog and applies the result to the translation engine (if confirmed by the user).
     * @param parent The parent shell.
     */
    public static void configure( Shell parent )
    {
        ((EditorTranslationEngine)getInstance( )).reconfigure( parent );
    }

    /**
     * Loads the translators from the preference store.
     *
     * @return translators
     */
    static IEditorTranslator[] loadTranslators( )
    {
        List<IEditorTranslator> translators = new ArrayList<>( );

        Activator activator = Activator.getInstance( );

        if( activator != null )
        {
            String translatorsList = activator.getPreferenceStore( ).getString( EditorTranslationEngine.TRANSLATORS_KEY );

            // A missing or empty entry yields an empty array rather than null, which
            // updateReadyState reports as not configured.
            if( (translatorsList != null) && !translatorsList.isEmpty( ) )
            {
                // Names are split on commas without trimming, so the stored list must contain no
                // spaces; list order is the priority order getTranslator walks.
                for( String translatorType : translatorsList.split( "," ) )
                {
                    try
                    {
                        translators.add( EditorTranslationEngine.createTranslator( translatorType ) );
                    }
                    catch( Exception ex )
                    {
                        // A name that fails to load, construct or cast is logged and skipped, and
                        // the remaining names still load.
                        ILog.WARNING( EditorTranslationEngine.class, "Failed creating translator " + translatorType, ex );
                    }
                }
            }
        }

        return translators.toArray( new IEditorTranslator[translators.size( )] );
    }

    /**
     * Creates a new translation engine
     */
    private EditorTranslationEngine( )
    {
        super( true );

        this.translators = EditorTranslationEngine.loadTranslators( );

        // updateReadyState iterates the array, so it has to be loaded first.
        this.updateReadyState( );
    }

    /**
     * Opens the configuration dialog and reloads the translators if confirmed.
     */
    private void reconfigure( Shell parent )
    {
        final ConfigurationDialog configurationDialog = new ConfigurationDialog( parent );

        if( configurationDialog.showDialog( ) )
        {
            // Only a confirmed dialog reloads; the array is rebuilt from the preferences, so new
            // instances replace the old ones.
            this.translators = EditorTranslationEngine.loadTranslators( );

            this.updateReadyState( );

            this.clearLanguageQueue( ); // Clear the queue since any or all of the previous translation queue implementations may have changed.
        }
    }

    /**
     * Updates the state of the translation engine.
     */
    private void updateReadyState( )
    {
        String text;

        // anyReady ends up true when at least one translator is ready, and hasWarnings when
        // at least one is not; both are reset before counting.
        if( this.translators.length != 0 )
        {
            this.anyReady = false;
            this.hasWarnings = false;
            String detail = "";

            for( IEditorTranslator t : this.translators )
            {
                String state = t.getReadyState( );

                // A null ready state means ready; only ready translators get
                // updateSupportedLanguages called.
                if( state == null )
                {
                    state = "Ready";
                    this.anyReady = true;

                    t.updateSupportedLanguages( );
                }
                else
                    this.hasWarnings = true;

                if( !detail.isEmpty( ) )
                    detail += ", ";

                detail += t.getName( ) + " is " + state;
            }

            // Example: with one ready and one not-ready translator, hasWarnings and anyReady are
            // both true, so readyState stays null while the warning text is still logged; with
            // none ready the warning text becomes readyState.
            if( this.hasWarnings )
            {
                text = "Translation engine loaded, warning: " + detail;
                this.readyState = this.anyReady ? null : text;
            }
            else
            {
                text = "Translation engine ready: " + detail;
                this.readyState = null;
            }
        }
        else
        {
            text = "Translation engine is not configured";
            this.readyState = text;
            this.anyReady = false;
            this.hasWarnings = false;
        }

        // Logged as a warning whenever no translator is ready, including the unconfigured case,
        // and as info otherwise, even when some translators have warnings.
        if( !this.anyReady )
            ILog.WARNING( this.getClass( ), text );
        else
            ILog.INFO( this.getClass( ), text );
    }

    @Override
    protected TranslationQueue newTranslationQueue( String sourceLanguageCode, String targetLanguageCode, ITranslator translator )
    {
        final Activator activator = Activator.getInstance( );
        // Counting is on only with an activator and a true "translationDemo." flag for this
        // translator class, the flag DemoTranslationQueue clears at the limit.
        final boolean countUsage = (activator != null) && activator.getPreferenceStore( ).getBoolean( "translationDemo." + translator.getClass( ).getName( ) );

        // Codes are mapped to the translator's own form; a null mapping keeps the caller's code,
        // and a null source code is passed on unmapped.
        String realTargetLanguageCode = translator.getLanguageCode( targetLanguageCode );
        if( realTargetLanguageCode != null )
            targetLanguageCode = realTargetLanguageCode;

        if( sourceLanguageCode != null )
        {
            String realSourceLanguageCode = translator.getLanguageCode( sourceLanguageCode );

            if( realSourceLanguageCode != null )
                sourceLanguageCode = realSourceLanguageCode;
        }

        return new DemoTranslationQueue( sourceLanguageCode, targetLanguageCode, translator, countUsage );
    }

    @Override
    public ITranslator getTranslator( String sourceLanguageCode, String targetLanguageCode )
    {
        // Returns the first translator in priority order that accepts the pair, or null when none
        // does or none is configured.
        for( IEditorTranslator t : this.translators )
        {
            if( t.canTranslate( sourceLanguageCode, targetLanguageCode ) )
                return t;
        }

        return null;
    }

    @Override
    public String getReadyState( )
    {
        return this.readyState;
    }

    @Override
    public boolean isLanguageHandled( String languageCode )
    {
        // True as soon as any configured translator handles the code; false for an empty list.
        for( IEditorTranslator t : this.translators )
        {
            if( t.isLanguageHandled( languageCode ) )
                return true;
        }

        return false;
    }

    @Override
    public Proxy getProxy( URL url )
    {
        Activator activator = Activator.getInstance( );

        // Without an activator connections go direct.
        if( activator != null )
        {
            return activator.getProxy( url );
        }

        return Proxy.NO_PROXY;
    }

    @Override
    public void configureProxy( HttpURLConnection connection )
    {
        Activator activator = Activator.getInstance( );

        // Without an activator the connection is left unchanged.
        if( activator != null )
        {
            activator.configureProxy( connection );
        }
    }
}
