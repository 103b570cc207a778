/*
 * Settings panel that edits an ordered list of configured translators, which the caller can then
 * persist. The combo offers translators instantiated from DEFAULT_TRANSLATORS, and typed text is
 * loaded as a class name instead. Add, Edit, Remove and the move buttons change
 * configuredTranslators; refresh then rebuilds the table from it, records the first not-ready
 * message in readyState and calls onChanged. Table rows match configuredTranslators index for
 * index, which the button handlers rely on. saveTranslators writes the list back under the key
 * EditorTranslationEngine reads, and during the trial any add, edit or remove first asks the user
 * to end it.
 */
package com.zaltenex.translate;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.translate.google.GoogleTranslate;
import com.zaltenex.translate.microsoft.AzureCognitiveServices;
import com.galvedor.ILog;
import com.galvedor.swt.WidgetSelected;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Translators settings composite
 */
public class SettingsComposite extends Composite {
    /** The default translators of the editor. */
    private static final Class<?>[] DEFAULT_TRANSLATORS = {
        AzureCognitiveServices.class,
        GoogleTranslate.class,
    };
    /** Available translators. */
    private final ArrayList<IEditorTranslator> translators = new ArrayList<>( );
    /** Configured translators. */
    private final ArrayList<IEditorTranslator> configuredTranslators = new ArrayList<>( );
    // Widgets
    /** Translators table */
    private final Table table;
    /** Available translators combo */
    private final Combo translatorCombo;
    /** Add button */
    private final Button addButton;
    /** Edit button */
    private final Button editButton;
    /** Remove button */
    private final Button removeButton;
    /** Move up button */
    private final Button moveUpButton;
    /** Move down button */
    private final Button moveDownButton;
    /** Called after updating translators */
    private final Runnable onChanged;
    /** Current ready state message */
    String readyState;
    /** True if demo configured */
    private boolean demoMode;
    /** Number of double clicks on the combo */
    private int demoClicks;

    /**
     * Create a new settings composite
     *
     * @param parent       the parent
     * @param style        the style
     * @param marginWidth  the horizontal margin
     * @param marginHeight the vertical margin
     * @param onChanged    called after updating translators
     */
    public SettingsComposite( Composite parent, int style, int marginWidth, int marginHeight, Runnable onChanged )
    {
        super( parent, style );

        this.onChanged = onChanged;

        // Demo mode is read once; confirmTrial clears the field when the user ends the trial, and
        // a later reset through the combo does not set it again.
        this.demoMode = Activator.getInstance( ).getPreferenceStore( ).getBoolean( "com.zaltenex.translators.demo" );

        // This only fills configuredTranslators; the table stays empty until refresh is called,
        // which this constructor does not do.
        this.loadTranslators( );

        ApplicationUI appUI = ApplicationUI.getInstance( );
        this.setBackground( appUI.background );

        GridLayout gridLayout = new GridLayout( 3, false );
        gridLayout.marginWidth = marginWidth;
        gridLayout.marginHeight = marginHeight;
        this.setLayout( gridLayout );

        Label translatorLabel = new Label( this, 0 );
        translatorLabel.setLayoutData( new GridData( 16384, 16777216, false, false ) );
        translatorLabel.setText( "Translator: " );

        this.translatorCombo = new Combo( this, 2048 );
        this.translatorCombo.setLayoutData( new GridData( 4, 16777216, true, false ) );

        for( Class<?> c : SettingsComposite.DEFAULT_TRANSLATORS )
        {
            try
            {
                IEditorTranslator t = (IEditorTranslator)c.getDeclaredConstructor( ).newInstance( );
                // The combo entry is added right after the list entry, keeping combo index i
                // aligned with translators.get(i) for addTranslator.
                this.translators.add( t );
                this.translatorCombo.add( t.getName( ) );
            }
            catch( Throwable ex )
            {
                ILog.WARNING( this.getClass( ), "Failed creating translator", ex );
            }
        }

        // The fifth double click on the combo resets the demo mode
        this.translatorCombo.addListener( SWT.MouseDoubleClick, ( e ) -> {
            // Only the exact fifth click triggers it, and later clicks do nothing. The reset
            // rewrites the preferences and builds a new engine, but this panel's lists and
            // demoMode are not reloaded.
            if( ++this.demoClicks == 5 )
            {
                EditorTranslationEngine.resetDemo( );

                Activator.messageBox(
                    this.getShell( ),
                    "Demo Mode", "Demo mode is now configured, please close dialog.",
                    SWT.OK | SWT.ICON_INFORMATION );
            }
        } );

        int buttonWidth = appUI.cx( 90 );
        GridData buttonLayout = new GridData( 4, 128, false, false );
        buttonLayout.widthHint = buttonWidth;

        this.addButton = new Button( this, 8 );
        this.addButton.setText( "&Add..." );
        this.addButton.setLayoutData( buttonLayout );
        this.addButton.addSelectionListener( new WidgetSelected( ( e ) -> {
            this.addTranslator( );
        } ) );
        // Add stays disabled until the combo has a selection or typed text.
        this.addButton.setEnabled( false );

        Listener listener = ( e ) -> {
            // Either a chosen entry or any non-empty typed text enables Add; addTranslator treats
            // typed text as a class name.
            this.addButton.setEnabled( this.translatorCombo.getSelectionIndex( ) >= 0 || !this.translatorCombo.getText( ).isEmpty( ) );
        };

        this.translatorCombo.addListener( SWT.Selection, listener );
        this.translatorCombo.addListener( SWT.Modify, listener );

        Composite tableComposite = new Composite( this, 2048 );
        tableComposite.setLayoutData( new GridData( 4, 4, true, true, 2, 4 ) );

        TableColumnLayout columnLayout = new TableColumnLayout( );
        tableComposite.setLayout( columnLayout );

        this.table = new Table( tableComposite, 65540 );
        this.table.setHeaderVisible( true );
        this.table.setLinesVisible( true );

        TableColumn tableColumn1 = new TableColumn( this.table, 0 );
        tableColumn1.setText( "Name" );
        tableColumn1.setAlignment( SWT.LEFT );

        // Column weights split the table width 40 to 60 between Name and State.
        columnLayout.setColumnData( tableColumn1, new ColumnWeightData( 40 ) );

        TableColumn tableColumn2 = new TableColumn( this.table, 0 );
        tableColumn2.setText( "State" );
        tableColumn2.setAlignment( SWT.LEFT );

        columnLayout.setColumnData( tableColumn2, new ColumnWeightData( 60 ) );

        GridData editLayout = new GridData( 4, 128, false, false );
        editLayout.widthHint = buttonWidth;

        this.editButton = new Button( this, 8 );
        this.editButton.setText( "&Edit..." );
        this.editButton.setLayoutData( editLayout );
        this.editButton
            .addListener(
                13,
                ( ev ) -> {
                    this.editTranslator( );
                } );

        GridData moveUpLayout = new GridData( 4, 128, false, false );
        moveUpLayout.widthHint = buttonWidth;

        this.moveUpButton = new Button( this, 8 );
        this.moveUpButton.setText( "Move &up" );
        this.moveUpButton.setLayoutData( moveUpLayout );
        this.moveUpButton
            .addListener(
                13,
                ( ev ) -> {
                    this.moveUp( );
                } );

        GridData moveDownLayout = new GridData( 4, 128, false, false );
        moveDownLayout.widthHint = buttonWidth;

        this.moveDownButton = new Button( this, 8 );
        this.moveDownButton.setText( "Move &down" );
        this.moveDownButton.setLayoutData( moveDownLayout );
        this.moveDownButton
            .addListener(
                13,
                ( ev ) -> {
                    this.moveDown( );
                } );

        GridData removeLayout = new GridData( 4, 128, false, false );
        removeLayout.widthHint = buttonWidth;

        this.removeButton = new Button( this, 8 );
        this.removeButton.setText( "&Remove" );
        this.removeButton.setLayoutData( removeLayout );
        this.removeButton
            .addListener(
                13,
                ( ev ) -> {
                    this.removeTranslator( );
                } );

        this.table
            .addSelectionListener(
                new SelectionListener( ) {
                    @Override
                    public void widgetSelected( SelectionEvent e )
                    {
                        // Example with three rows: selecting row 2 enables Edit, Remove and Move
                        // up but not Move down, and row 0 disables Move up; with no selection (-1)
                        // all four are disabled.
                        int selected = SettingsComposite.this.table.getSelectionIndex( );
                        boolean ok = selected >= 0;

                        SettingsComposite.this.editButton.setEnabled( ok );
                        SettingsComposite.this.removeButton.setEnabled( ok );
                        SettingsComposite.this.moveUpButton.setEnabled( selected > 0 );
                        SettingsComposite.this.moveDownButton.setEnabled( ok && selected < (SettingsComposite.this.table.getItemCount( ) - 1) );
                    }

                    @Override
                    public void widgetDefaultSelected( SelectionEvent e )
                    {
                        // A double click or Enter on a row opens the same configuration as Edit.
                        SettingsComposite.this.editTranslator( );
                    }
                } );
    }

    /**
     * Refreshes the view
     */
    void refresh( )
    {
        // readyState is rebuilt from scratch and ends as the first non-ready message in list
        // order, or null when every translator is ready or the list is empty.
        this.readyState = null;

        this.table.removeAll( );

        for( IEditorTranslator t : this.configuredTranslators )
        {
            TableItem item = new TableItem( this.table, 0 );
            item.setText( 0, t.getName( ) );

            String state = t.getReadyState( );

            if( state == null )
                state = "Ready";
            else if( this.readyState == null )
                this.readyState = state;

            item.setText( 1, state );
        }

        // removeAll drops the selection, so every selection-dependent button starts disabled until
        // the user selects a row again.
        this.editButton.setEnabled( false );
        this.removeButton.setEnabled( false );
        this.moveUpButton.setEnabled( false );
        this.moveDownButton.setEnabled( false );

        // onChanged runs after each rebuild, so the owner sees the new readyState.
        this.onChanged.run( );
    }

    /**
     * Add a new translator
     */
    private void addTranslator( )
    {
        // User declined ending the trial?
        if( this.confirmTrial( ) )
            return;

        IEditorTranslator t;

        int selection = this.translatorCombo.getSelectionIndex( );

        // A combo index picks the prebuilt instance from translators; with no index, the typed
        // text is loaded as a class name and a failure shows an error and adds nothing.
        if( selection >= 0 )
            t = this.translators.get( selection );
        else
        {
            String typeName = this.translatorCombo.getText( );

            try
            {
                t = EditorTranslationEngine.createTranslator( typeName );
            }
            catch( Exception ex )
            {
                Activator
                    .openError(
                        this.getShell( ),
                        "Translator error",
                        "Failed loading the translator class '" + typeName + "'.",
                        ex );
                return;
            }
        }

        // Nothing is added unless the translator's own configure returns true; the new row is
        // last, so the last index is selected.
        if( t.configure( this.getShell( ) ) )
        {
            this.configuredTranslators.add( t );

            this.refresh( );

            this.table.setSelection( this.configuredTranslators.size( ) - 1 );
        }
    }

    /**
     * Configure the selected translator
     */
    private void editTranslator( )
    {
        int selected = this.table.getSelectionIndex( );

        // The trial question is only asked when a row is selected.
        if( selected >= 0 )
        {
            // User declined ending the trial?
            if( this.confirmTrial( ) )
                return;

            IEditorTranslator t = this.configuredTranslators.get( selected );

            // On success the same row is selected again after refresh has rebuilt the table.
            if( t.configure( this.getShell( ) ) )
            {
                this.refresh( );
                this.table.setSelection( selected );
            }
        }
    }

    /**
     * Remove the selected translator
     */
    private void removeTranslator( )
    {
        // User declined ending the trial?
        if( this.confirmTrial( ) )
            return;

        // The trial question comes before the selection check, so the trial can end even when no
        // row is selected.
        int selected = this.table.getSelectionIndex( );

        if( selected >= 0 )
        {
            this.configuredTranslators.remove( selected );

            this.refresh( );
        }
    }

    /**
     * Move a translator up in priority
     */
    private void moveUp( )
    {
        int selected = this.table.getSelectionIndex( );

        // Example: row 2 is removed, reinserted at index 1, and row 1 is then selected; row 0
        // cannot move up.
        if( selected > 0 )
        {
            IEditorTranslator t = this.configuredTranslators.remove( selected );
            this.configuredTranslators.add( --selected, t );

            this.refresh( );
            this.table.setSelection( selected );
        }
    }

    /**
     * Move a translator down in priority
     */
    private void moveDown( )
    {
        int selected = this.table.getSelectionIndex( );

        // Example with three rows: row 0 moves to index 1, while the last row fails the check and
        // stays in place.
        if( selected < (this.configuredTranslators.size( ) - 1) )
        {
            IEditorTranslator t = this.configuredTranslators.remove( selected );
            this.configuredTranslators.add( ++selected, t );

            this.refresh( );
            this.table.setSelection( selected );
        }
    }

    /**
     * Loads the configured translators from the preference store.
     */
    private void loadTranslators( )
    {
        String translatorsList = Activator.getInstance( ).getPreferenceStore( ).getString( EditorTranslationEngine.TRANSLATORS_KEY );

        // Same key and comma format as EditorTranslationEngine.loadTranslators; a missing or empty
        // value leaves the list empty.
        if( (translatorsList == null) || translatorsList.isEmpty( ) )
            return;

        for( String translatorType : translatorsList.split( "," ) )
        {
            try
            {
                // A failing name is logged and skipped, so a later saveTranslators no longer
                // writes it.
                IEditorTranslator t = EditorTranslationEngine.createTranslator( translatorType );
                this.configuredTranslators.add( t );
            }
            catch( Exception ex )
            {
                ILog.WARNING( this.getClass( ), "Failed creating translator " + translatorType, ex );
            }
        }
    }

    /**
     * Saves the configured translators to the preference store.
     */
    void saveTranslators( )
    {
        IPreferenceStore store = Activator.getInstance( ).getPreferenceStore( );
        StringBuilder translatorNames = new StringBuilder( );

        // Class names are joined with commas and no spaces, the format both loaders split; an
        // empty list stores an empty string, which the engine reports as not configured.
        for( IEditorTranslator t : this.configuredTranslators )
        {
            if( translatorNames.length( ) > 0 )
                translatorNames.append( ',' );

            translatorNames.append( t.getClass( ).getName( ) );
        }

        store.setValue( EditorTranslationEngine.TRANSLATORS_KEY, translatorNames.toString( ) );
    }

    /**
     * Called to get permission to continue if we are in demo mode.
     *
     * @return true if not allowed
     */
    private boolean confirmTrial( )
    {
        if( this.demoMode )
        {
            // Returns true, blocking the operation, when the user cancels; otherwise the trial
            // ends and false lets the operation continue.
            if( !MessageDialog
                .openConfirm(
                    this.getShell( ),
                    "Translation Engines Trial",
                    "The translation engines are currently in a trial period.\n\n"
                                      + "If you proceed with this operation, the trial period for the translation engines will end now." ) )
                return true;

            // With the flag cleared, this panel asks the question at most once.
            this.demoMode = false;

            // Each configured translator is deconfigured, and the stored list and demo flag are
            // cleared; configuredTranslators itself is kept, so a later saveTranslators can write
            // it back.
            for( IEditorTranslator t : this.configuredTranslators )
                t.deconfigure( );
            EditorTranslationEngine.clearTranslators( );
        }

        return false;
    }
}
