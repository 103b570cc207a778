/*
 * Builds a three-column SWT form for one text table's settings (description, base ID,
 * derived-table reference, entry checkboxes, language code and translation options) and writes the
 * edited values back as props. The constructor fills every control from the EditorTextTable and
 * registers each one with a single ValidatorManager. Typing in the derives field runs
 * updateDerivesState, which in turn drives updateLanguageState, so which checkboxes are enabled
 * follows the derives text, the language checkbox and the chosen code. apply validates first, then
 * records each change as a remove, set or add, inside one ComplexOperation when an undo/redo
 * target was given.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.dialog.SelectPropDialog;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.selector.LanguageCodeComposite;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IComplexOperation;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropValidateException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.TextTableReference;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SettingsComposite extends Composite {		
	private final ApplicationUI appUI = ApplicationUI.getInstance();
	/**
	 * Horizontal indent used only for the auto-translate-to checkbox inside the language group.
	 */
	private final int checkIndent = appUI.cx( 20 );	
	
	private final ModuleModel moduleModel;
	private final EditorTextTable textTable;
	private final IPropUndoRedo undoRedo;
	
	private final Composite languageGroup;	
	private final LanguageCodeComposite languageComposite;
	
	private final ValidatorManager validatorManager;
	
	private final Text derivesText;
	private final Text descriptionText;
	private final Text baseIdText;
	
	private final Button languageButton;
	private final Button mustDefineButton;
	private final Button verifyButton;	
	private final Button autoXlateToButton;
	private final Button autoXlateFromButton;
	
	private final Label referenceLabel;
	private final Label optionsLabel;

	/**
	 * Checkbox state that languageGroup was last recursively enabled or disabled for.
	 * updateLanguageState compares against it so the recursive enable runs only when the checkbox
	 * changes or when forced; it starts true when the table already has a LANG value.
	 */
	private boolean languageEnabled;
	/**
	 * Whether the derives text was non-empty at the previous updateDerivesState call; a switch
	 * between empty and non-empty forces a full language refresh.
	 */
	private boolean derivesWasSet;
	private String languageCode;
	/**
	 * Reference of the edited table, shown in referenceLabel and used by the browse filter to hide
	 * the table itself; setReference replaces it.
	 */
	private String reference;
			
	public SettingsComposite( Composite parent, int style, int marginWidth, int marginHeight,
			ModuleModel moduleModel, EditorTextTable textTable, String reference, GProp<?> textTableProp,
			IValidationMessage validationMessage, IPropUndoRedo undoRedo ) {
		super( parent, style );
		
		this.moduleModel = moduleModel;
		this.textTable = textTable;
		this.reference = reference;
		this.undoRedo = undoRedo;		

		// A null LANG value means no language is set, so the language checkbox starts cleared.
		languageCode = textTable.getString( Atom.LANG );
		languageEnabled = languageCode != null;
		
		final GridLayout mainLayout = new GridLayout( 3, false );
		mainLayout.marginWidth = marginWidth;
		mainLayout.marginHeight = marginHeight;
		setLayout( mainLayout );

		validatorManager = new ValidatorManager( validationMessage );
		
		// Reference
		GridData gd = new GridData( SWT.LEFT, SWT.CENTER, false, false );
		gd.widthHint = appUI.cx( 80 );
		
		Label referenceTitleLabel = new Label( this, SWT.NONE );
		referenceTitleLabel.setText( "Reference:" );
		referenceTitleLabel.setLayoutData( gd );
		
		referenceLabel = new Label( this, SWT.NONE );
		referenceLabel.setText( reference );
		referenceLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 ) );
		
		// Description
		final int sep4 = appUI.s4();		
		gd = new GridData( SWT.LEFT, SWT.CENTER, false, false );
		gd.verticalIndent = sep4;
		
		Label descriptionTitleLabel = new Label( this, SWT.NONE );
		descriptionTitleLabel.setText( "Description:" );
		descriptionTitleLabel.setLayoutData( gd );
		
		gd = new GridData( SWT.FILL, SWT.CENTER, true, false, 2, 1 );
		gd.verticalIndent = sep4;

		final String description = textTable.getDescription(); 
		descriptionText = new Text( this, SWT.BORDER | SWT.SINGLE );
		descriptionText.setLayoutData( gd );
		descriptionText.setMessage( "Description of text table" );
		// A null description leaves the field empty so it shows its hint message instead.
		if ( description != null ) descriptionText.setText( description );
		validatorManager.newValidator( descriptionText, "description", false );
		
		// Base ID
		Label baseIdTitleLabel = new Label( this, SWT.NONE );
		baseIdTitleLabel.setText( "Base ID:" );
		baseIdTitleLabel.setLayoutData(  new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		
		gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 );
		gd.widthHint = appUI.cx( 100 );
		
		baseIdText = new Text( this, SWT.BORDER | SWT.SINGLE );
		baseIdText.setTextLimit( 20 );
		baseIdText.setText( textTable.getBaseID() );
		baseIdText.setToolTipText( "Base ID for generation of text ID when externalizing texts from e.g. panels" );
		baseIdText.setMessage( "Short ID" );
		baseIdText.setLayoutData( gd );
		// Base ID is limited to 20 characters and must also pass the atom-name check.
		validatorManager.newValidator( baseIdText, "Base ID", false ).setAtomNameValidator( null, null, false );
		
		// Derives
		Label derivesTitleLabel = new Label( this, SWT.NONE );
		derivesTitleLabel.setText( "Derives:" );
		derivesTitleLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false ) );
		
		derivesText = new Text( this, SWT.BORDER );
		derivesText.setMessage( "Reference to text table" );

		final String derives = textTable.getDerivesReference();
		// The text is filled before the modify listener is added, so loading the stored reference
		// does not trigger updateDerivesState.
		if ( derives != null ) derivesText.setText( derives );
		derivesText.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		
		derivesText.addModifyListener( e -> {
			updateDerivesState( false );
		} );

		// An empty field passes, meaning no derived table. Otherwise the reference must differ
		// from the reference given at construction, resolve through the module's root container to
		// a prop, be an EditorTextTable and not form a circular chain back to this table; each
		// failure sets its own message. Any exception thrown during these checks is swallowed and
		// the reference is then accepted.
		validatorManager.newValidator( derivesText, "text table reference", false ).
			setValidatorCallback( ( validator, derivesReference ) -> {
				if ( !derivesReference.isEmpty() ) {
					try {
						if ( derivesReference.equals( reference ) ) {
							validator.setErrorMessage( "Self-reference not allowed" );
							return false;
						}
						
						GProp<?> prop = Activator.fileToData( moduleModel.getRootContainer().getPropFromReference( derivesReference ) );
						if ( prop == null ) {
							validator.setErrorMessage( "Reference not found" );
							return false;
						}
						
						if ( !( prop instanceof EditorTextTable ) ) {
							validator.setErrorMessage( "Not a Text table reference" );
							return false;
						}
						
						if ( EditorTextTable.hasCircularReference( textTable, textTableProp, derivesReference ) ) {
							validator.setErrorMessage( "Circular references" );
							return false;
						}
					} catch ( Throwable e ) {
						// Ignore
					}
				}
				
				return true;
			} );
		
		// Seeds the previous-state flag from the loaded text; the forced update at the end of the
		// constructor then applies the full enabled state.
		derivesWasSet = !derivesText.getText().isEmpty();
		
		GridData gd2 = new GridData( SWT.FILL, SWT.CENTER, false, false );
		gd2.widthHint = appUI.cx( 80 );
		
		Button browseDerivesButton = new Button( this, SWT.PUSH );
		browseDerivesButton.setText( "Browse" );
		browseDerivesButton.setLayoutData( gd2 );
		browseDerivesButton.addSelectionListener( new WidgetSelected( event -> {
			browseDerives();
		} ) );
		
		// Settings
		gd = new GridData( SWT.LEFT, SWT.TOP, false, false, 1, 3 );
		gd.verticalIndent = sep4;
		
		Label settingsLabel = new Label( this, SWT.NONE );
		settingsLabel.setText( "Entries:" );
		settingsLabel.setLayoutData( gd );

		gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 );
		gd.verticalIndent = sep4;
		
		mustDefineButton = new Button( this, SWT.CHECK );
		mustDefineButton.setSelection( textTable.mustDefineDerivedEntries() );
		mustDefineButton.setLayoutData( gd );
		mustDefineButton.setText( "All entries from derived text table must be defined" );
		mustDefineButton.setToolTipText( "This option enforces that every entry must be defined in this text table.\n" +
									"A warning is otherwise set for the text table. This option is important\n" +
									"for translated language tables." );
		validatorManager.newValidator( mustDefineButton );	
		
		verifyButton = new Button( this, SWT.CHECK );
		verifyButton.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );
		verifyButton.setSelection( textTable.isEntryVerificationEnabled() );
		verifyButton.setText( "Enable derived entry verification" );
		verifyButton.setToolTipText( "Enables tracking and enforcing manual verification of derived entries by competent person" );
		validatorManager.newValidator( verifyButton );	
		
		autoXlateFromButton = new Button( this, SWT.CHECK );
		autoXlateFromButton.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 ) );
		autoXlateFromButton.setText( "Enable automatic translation from this table to other derived tables" );
		autoXlateFromButton.setToolTipText( "Enables automatic translation from this text table to derived tables\n" +
				"if they have a language set and the automatic translate to table set" );
		autoXlateFromButton.setSelection( textTable.isAutomaticTranslationFromTableEnabled() );
		validatorManager.newValidator( autoXlateFromButton );	

		// Language
		gd = new GridData( SWT.FILL, SWT.BOTTOM, true, false, 3, 1 );
		gd.verticalIndent = sep4;
		
		Label separator = new Label( this, SWT.HORIZONTAL | SWT.SEPARATOR );
		separator.setLayoutData( gd );

		gd = new GridData( SWT.LEFT, SWT.CENTER, false, false );
		gd.verticalIndent = sep4;

		Label languageLabel = new Label( this, SWT.NONE );
		languageLabel.setText( "Language:" );
		languageLabel.setLayoutData( gd );
		
		gd = new GridData( SWT.LEFT, SWT.CENTER, false, false, 2, 1 );
		gd.verticalIndent = sep4;
		
		languageButton = new Button( this, SWT.CHECK );
		languageButton.setLayoutData( gd );
		languageButton.setText( "Enable language selection and translation" );
		languageButton.setSelection( languageEnabled );
		languageButton.addSelectionListener(
			new WidgetSelected( event -> {
				updateLanguageState( false );
			} ) );
		validatorManager.newValidator( languageButton );

		gd = new GridData( SWT.FILL, SWT.FILL, true, true, 3, 1 );
		gd.verticalIndent = sep4;

		GridLayout groupLayout = new GridLayout( 1, false );
		groupLayout.marginWidth = 0;
		groupLayout.marginHeight = 0;

		languageGroup = new Composite( this, SWT.NONE );
		languageGroup.setLayout( groupLayout );
		languageGroup.setLayoutData( gd );
		
		gd = new GridData( SWT.FILL, SWT.FILL, true, true );
		gd.verticalIndent = sep4;
		gd.heightHint = appUI.cx( 350 );

		languageComposite = new LanguageCodeComposite( languageGroup, SWT.NONE, 0, 0, true );
		languageComposite.setLayoutData( gd );
		// The callback reruns the language state whenever the code changes, because an empty code
		// disables the options row.
		languageComposite.setLanguageCode( languageCode, () -> updateLanguageState( false ) );
		languageComposite.addValidator( validatorManager, true );
		
		gd = new GridData( SWT.LEFT, SWT.TOP, false, false );
		gd.verticalIndent = sep4;
		
		optionsLabel = new Label( languageGroup, SWT.NONE );
		optionsLabel.setText( "Options:" );
		optionsLabel.setLayoutData( gd );
		
		gd = new GridData( SWT.LEFT, SWT.TOP, false, false );
		gd.horizontalIndent = checkIndent;
		
		autoXlateToButton = new Button( languageGroup, SWT.CHECK );
		autoXlateToButton.setLayoutData( gd );
		autoXlateToButton.setText( "Enable automatic translation to this table from its derived table" );
		autoXlateToButton.setToolTipText( "Enables automatic translation to this table from its derived table.\n" +
				"This option requires the IIZI Translation engine to be configured." );
		autoXlateToButton.setSelection( textTable.isAutomaticTranslationToTableEnabled() );
		validatorManager.newValidator( autoXlateToButton );

		// Forced so languageGroup is enabled or disabled to match the loaded checkbox even though
		// the flags have not changed yet, and the options row is computed once from the loaded
		// values.
		updateDerivesState( true );
		validatorManager.resetModified();
	}
	
	/**
	 * Only the stored reference and its label change; browseDerives then hides the table under the
	 * new reference.
	 */
	void setReference( String reference ) {
		this.reference = reference;
		referenceLabel.setText( reference );
	}
		
	/**
	 * mustDefine is enabled only while the derives field has text. A switch between empty and
	 * non-empty, or force, makes updateLanguageState reapply the recursive enable. Example: with
	 * derives "tables.base", the language box checked and code "en", clearing the derives text
	 * disables mustDefine, the flag goes from true to false, and the options row becomes disabled.
	 */
	private void updateDerivesState( boolean force ) {
		final boolean hasDerives = !derivesText.getText().isEmpty();

		mustDefineButton.setEnabled( hasDerives );
		
		updateLanguageState( force || derivesWasSet != hasDerives );
		derivesWasSet = hasDerives;
	}

	/**
	 * Runs every registered validator; apply calls this first and changes nothing when it fails.
	 */
	public boolean validate() {		
		return validatorManager.validate();
	}
	
	/**
	 * Opens the prop selection dialog over the text table classes, filtering out the table being
	 * edited so it cannot derive from itself. A non-null result is written into derivesText, whose
	 * modify listener then updates the dependent checkboxes.
	 */
	private void browseDerives() {
		SelectPropViewerFilter filter = new SelectPropViewerFilter( TextTableEditor.TEXT_TABLE_CLASSES ) {
			@Override
			public boolean isValid( PropCnr entry ) {
				if ( ( entry instanceof EditorTextTable ) &&
					 entry.getReferencePropName().equals( reference ) ) return false;
				return super.isValid( entry );
			} } ;
		
		final SelectPropDialog dlg = new SelectPropDialog( getShell(), "Select parallel text table",
					ApplicationUI.getInstance().imageTextTable, moduleModel, null, filter,
					TextTableEditor.TEXT_TABLE_CLASSES, "", -1 );
		final String newReference = dlg.open();
		
		if ( newReference != null ) derivesText.setText( newReference );
	}
	
	/**
	 * The recursive enable of languageGroup runs only when the checkbox differs from the recorded
	 * flag or when forced, and it enables the options row as well. The lines after it then
	 * override that row: it is enabled only when derives is set (read through mustDefineButton's
	 * enabled state), the language box is checked and a code is chosen. Reversing these two steps
	 * would let the recursive enable undo the override.
	 */
	private void updateLanguageState( boolean force ) {
		if ( force || languageButton.getSelection() != languageEnabled ) {
			languageEnabled = languageButton.getSelection();
			SWTHelper.setEnabledRecursive( languageGroup, languageEnabled );
		}
		
		final boolean groupEnabled = mustDefineButton.isEnabled() && languageButton.getSelection() &&
									!languageComposite.getLanguageCode().isEmpty();
		optionsLabel.setEnabled( groupEnabled );
		autoXlateToButton.setEnabled( groupEnabled );
	}
	
	@SuppressWarnings("nls")
	public boolean apply() {
		if ( !validate() ) return false;
		
		// Without an undo/redo target no operation is built, and null is passed to each
		// IComplexOperation helper.
		final ComplexOperation op = undoRedo != null ? new ComplexOperation( "Edit text table settings", null, undoRedo ) : null;
			
		String strValue;
		BoolProp boolProp;
		StringProp strProp;
		TextTableReference derivesProp;
		
		// Description
		strValue = descriptionText.getText();		
		strProp = textTable.getProp( Atom.DESCR, StringProp.class );
		if ( strValue.isEmpty() ) {
			if ( strProp != null ) IComplexOperation.removeProp( op, strProp );
		} else {
			if ( strProp != null ) IComplexOperation.setPropValue( op, strProp, strValue );
			else {
				// A PropValidateException while adding the description is swallowed, leaving that
				// setting unchanged.
				try {
					IComplexOperation.addProp( op, textTable, new StringProp( Atom.DESCR, strValue ) );
				} catch ( PropValidateException e ) {
					// Ignore
				}
			}
		}
		
		// Base ID
		strValue = baseIdText.getText();
		strProp = textTable.getProp( "baseID", StringProp.class );
		if ( strValue.isEmpty() ) {
			if ( strProp != null ) IComplexOperation.removeProp( op, strProp );
		} else {
			if ( strProp != null ) IComplexOperation.setPropValue( op, strProp, strValue );
			else {
				try {
					IComplexOperation.addProp( op, textTable, new StringProp( Atom.get("baseID"), strValue ) );
				} catch ( PropValidateException e ) {
					// Ignore
				}
			}
		}		
		
		// Derives
		strValue = derivesText.getText();
		derivesProp = textTable.getProp( Atom.DERIVES, TextTableReference.class );
		if ( strValue.isEmpty() ) {
			if ( derivesProp != null ) IComplexOperation.removeProp( op, derivesProp );
		} else {
			if ( derivesProp == null ) IComplexOperation.addProp( op, textTable, new TextTableReference( Atom.DERIVES, strValue ) );
			else IComplexOperation.setPropValue( op, derivesProp, new ReferenceString( strValue ) );
		}
		
		// Must define
		boolean boolValue = mustDefineButton.getSelection();
		boolProp = textTable.getProp( "$mustDefine", BoolProp.class );
		if ( boolValue ) {
			if ( boolProp != null ) IComplexOperation.setPropValue( op, boolProp, true );
			else IComplexOperation.addProp( op, textTable, new BoolProp( Atom.get("$mustDefine"), true ) );
		} else if ( boolProp != null ) IComplexOperation.removeProp( op, boolProp );
		
		// Verify
		boolValue = verifyButton.getSelection();
		boolProp = textTable.getProp( "$verify", BoolProp.class );
		if ( boolValue ) {
			if ( boolProp != null ) IComplexOperation.setPropValue( op, boolProp, true );
			else IComplexOperation.addProp( op, textTable, new BoolProp( Atom.get("$verify"), true ) );
		} else if ( boolProp != null ) IComplexOperation.removeProp( op, boolProp );

		// Language
		boolean languageEnabled = languageButton.getSelection();
		strValue = languageEnabled ? languageComposite.getLanguageCode() : "";
		strProp = textTable.getProp( Atom.LANG, StringProp.class );
		if ( strValue.isEmpty() ) {
			if ( strProp != null ) IComplexOperation.removeProp( op, strProp );
		} else {
			if ( strProp != null ) IComplexOperation.setPropValue( op, strProp, strValue );
			else {
				try {
					IComplexOperation.addProp( op, textTable, new StringProp( Atom.LANG, strValue ) );
				} catch ( PropValidateException e ) {
					// Ignore
				}
			}
		}
		
		// Auto translate from
		boolValue = autoXlateFromButton.getSelection();
		boolProp = textTable.getProp( "$autoXlateFrom", BoolProp.class );
		if ( boolValue ) {
			if ( boolProp != null ) IComplexOperation.setPropValue( op, boolProp, true );
			else IComplexOperation.addProp( op, textTable, new BoolProp( Atom.get("$autoXlateFrom"), true ) );
		} else if ( boolProp != null ) IComplexOperation.removeProp( op, boolProp );
		
		// Auto translate to
		boolValue = languageEnabled && autoXlateToButton.getSelection();
		boolProp = textTable.getProp( "$autoXlateTo", BoolProp.class );
		if ( boolValue ) {
			if ( boolProp != null ) IComplexOperation.setPropValue( op, boolProp, true );
			else IComplexOperation.addProp( op, textTable, new BoolProp( Atom.get("$autoXlateTo"), true ) );
		} else if ( boolProp != null ) IComplexOperation.removeProp( op, boolProp );
		
		return undoRedo != null ? PropHelper.executeOperation( getShell(), op ) == null : true;
	}
}
