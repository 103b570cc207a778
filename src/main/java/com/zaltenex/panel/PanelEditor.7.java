package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.Preference;
import com.zaltenex.comm.WebSocketServer;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.ReadTransaction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider
{
	private static final boolean debugEnabled;
	/** Selects the web panel instead of the browser panel for the canvas. */
	private static final boolean debugEnabled2;

	private static CompContext compContext;

	UIPanelBase panel;
	PropCnr panelProps;
	Composite canvasComposite;
	private PropertyEditor propertyEditor;
	private String pendingName;
	private FilteredCommonViewer treeViewer;
	private IzFilter componentFilter;
	IzMenu contextMenu;
	private IzMenu secondaryMenu;
	private final ArrayList<UIComp> selectedComps = new ArrayList<>();

	@Override
	protected void createEditorComposite(Composite parent)
	{
		finishEditorSetup();
		
		desktopTheme = defaultDesktopName;
		mobileTheme = defaultDesktopTheme;
		// When defaultDesktopTheme holds a non-empty value, the desktop theme becomes the built-in
		// default desktop name in place of defaultDesktopName.
		if (mobileTheme != null && !mobileTheme.isEmpty()) {
			desktopTheme = UIThemes.DEFAULT_DESKTOP_NAME.name;
		}
		
		// The returned value is kept in pendingName.
		pendingName = WebSocketServer.registerTransactionProcessor(transactionProcessor);

		panelProps = Preference.getInstance().getDesignerParameters();
		// The listener keeps insert mode, selection options and grid size in step with changes to
		// the designer parameters.
		panelProps.addPropListener( eventListener  );
		
		// Defaults to 2, the same as the field initializer; it also indexes gridInsertItems, which
		// has 5 slots.
		dropMode = panelProps.getInt( "gridInsertControlsStyle", 2 );

		createMoveSizeActions();
		createDistributeActions();
		createGridActions();
		createPasteButton();
		createToolbar2();
		createComponentLabels();

		//
		// Components tree
		//
		parent.setLayout( new FillLayout() );
		SashForm ss = new SashForm( parent, SWT.HORIZONTAL | SWT.SMOOTH );

		Composite tree = new Composite( ss, SWT.NONE );
		GridLayout layout = new GridLayout( 2, false );
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		tree.setLayout( layout );

		SashForm components = new SashForm( tree, SWT.VERTICAL | SWT.SMOOTH );
		components.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

		LineWidget line = new LineWidget( tree, false, 0, -1 );
		line.setLayoutData( new GridData( SWT.CENTER, SWT.FILL, false, true ) );

		GridLayout layout3 = new GridLayout( 1, false );
		layout3.verticalSpacing = 0;
		layout3.marginWidth = 0;
		layout3.marginHeight = 0;
		Composite treeCmp = new Composite( components, SWT.NONE );
		treeCmp.setLayout( layout3 );
		createStructurePanel( treeCmp );
		new LineWidget( treeCmp, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		GridLayout layout4 = new GridLayout( 1, false );
		layout4.marginWidth = 0;
		layout4.marginHeight = 0;
		layout4.verticalSpacing = 0;
		Composite propsCmp = new Composite( components, SWT.NONE );
		propsCmp.setLayout( layout4 );
		new LineWidget( propsCmp, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		Composite styleVContainer = new Composite( propsCmp, SWT.NONE );
		styleVContainer.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
		styleVContainer.setLayout( new FillLayout() );
		

		/*
		 * Properties box
		 */
		try {
			propertyEditor = new PropertyEditor( this, styleVContainer, Activator.setupPanel, true, true, null );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			// Without the property editor the editor cannot work, so the failure is rethrown as an
			// error after printing it.
			throw new InternalError( "Cannot create properties", e );
		}
		propertyEditor.setFixedTooltips();
		components.setWeights( new int[] { 5, 5 } );

		/*
		 * Browser composite
		 */
		Composite browserCmp = new Composite( ss, SWT.NONE );
		GridLayout layout2 = new GridLayout( 2, false );
		layout2.horizontalSpacing = 0;
		layout2.marginWidth = 0;
		layout2.marginHeight = 0;
		browserCmp.setLayout( layout2 );
		
		LineWidget line2 = new LineWidget( browserCmp, false, 0, -1 );
		line2.setLayoutData( new GridData( SWT.CENTER, SWT.FILL, false, true ) );
	
		int lev = ((IEUICompCommon)panel).getEditorPropCnr( true ).getInt( "zoomLevel" );

		// Stored zoom levels outside 5..1000 are ignored and the default of 100 is kept.
		if( lev >= 5 && lev <= 1000 ) zoomLevel = lev;
		
		canvasComposite = debugEnabled2? createWebPanel( browserCmp ) : createBrowserPanel( browserCmp );

		//
		// Edit menu
		//
		IzSubMenu alignComponents = new IzSubMenu( "Component alignment", appUI.getImage( "comp_align_left.gif" ) );
		IzSubMenu alignSurround = new IzSubMenu( "Align components", appUI.getImage( "alignleft.png" ) );
		IzSubMenu distribute = new IzSubMenu( "Distribute components", appUI.getImage( "distribute_horizontal_centers.gif" ) );
		IzSubMenu coordinatesEdit = new IzSubMenu( "Absolute layout", appUI.getImage( "absolute_edit.png" ) );
		IzSubMenu gridEdit = new IzSubMenu( "Grid", appUI.getImage( "grid_edit.gif" ) );

		IzSubMenu show = new IzSubMenu( "Show", appUI.getImage( "show.gif" ) );

		// A null entry places a separator. The same list is kept in clipboardItems so the
		// structure tree context menu shows the same entries as the canvas menu.
		Object[] ctx = //
			new Object[] { //
				alignSubMenu, //
				alignComponentsSubMenu, //
				containerMenu, //
				null, //
				pasteOverAction, //
				duplicateAction, //
				null, //
				pauseAction, //
				layoutAction, //
				null, //
				show, // Show sub menu
				null, //
				alignComponents, //
				alignSurround, //
				distribute, //
				null, //
				coordinatesEdit, //
				gridEdit//
		};
		this.clipboardItems = ctx;

		this.contextMenu = new IzMenu( canvasComposite );
		// updateMenuActions runs each time the menu opens so enabled states fit the current
		// selection; omitDisabled leaves out disabled items.
		this.contextMenu.setMenu( canvasComposite, false ).omitDisabled().addMenuListener( () -> updateMenuActions() ).addItems( ctx, null, //
			cutAction, copyAction, pasteBeforeAction, pasteAction, pasteAfterAction, //
			null, deleteAction, //
			null, externalizeTextsAction );
		
		show.add( importAction,
			null, alignTopAction, extraAction2,
			alignLeftAction, extraAction4, alignRightAction, extraAction6, extraAction7, null );
		for ( PartAction a : contextActions ) {
			show.add( a );
		}
		show.addSeparator();
		for ( PartAction a : panelAnnotationActions ) {
			show.add( a );
		}
		
		gridEdit.add( //
			bottomAction, null, //
			gridShowAction, gridClearAction, null, //
			gridMergeAction, alignLeftAction3, null, //
			deleteRowAction, deleteColumnAction, null, //
			centerAction, alignBottomAction2, null, //
			alignTopAction2, distributeAction, null, //
			gridColorAction, gridDeleteAction, null, // 
			gridPreviewAction, 
			gridEnableAction
		);

		coordinatesEdit.add( //
			absoluteAction, absoluteSizeAction, null, //
			absoluteMoveAction, absoluteResetAction, null, //
			absoluteOptionAction );

		alignComponents.add( //
			alignComponentLeftAction, //
			alignComponentCenterAction, //
			alignComponentRightAction, //
			alignComponentFillAction, //
			null, //
			alignComponentTopAction, //
			alignComponentMiddleAction, //
			alignComponentBottomAction, //
			alignComponentVFillAction//
		);

		alignSurround.add( //
			alignLeftAction2, //
			alignCenterAction, //
			alignEndAction, //
			null, //
			alignMiddleAction, //
			alignMiddleAction2, //
			alignBottomAction, //
			null, //
			alignSpacingAction, //
			alignHeightAction, //
			alignWidthAction );

		distribute.add( distributeHorizontalAction, distributeVerticalAction );


		ss.setWeights( new int[] { 2, 5 } );
		
		/*
		 * Restore selection from memento.
		 */
		ClientSideEditor editor = getClientEditor();
		// The client editor is given the saved memento before the tree selection and selected
		// component are restored from it.
		if (editor != null && restoreMemento != null )
			editor.saveState( restoreMemento );

		PropHelper.restoreTree( fileResource, restoreMemento, "treeSelection", treeViewer, panel );
		restoreSelectedComponent();

		refreshLanguage();
	}

	
	/*
	 * Shared actions - update at menu init.
	 */
	private void updateMenuActions()
	{
		updateSelectionState();
		updateAbsoluteActions();
		updateAlignmentActions();
		updateCellInsertState();
	}


	private boolean includeStyles;
	private FlatToolbarButton includeStylesButton;

	/**
	 * Does nothing when the value is unchanged; otherwise updates the button, stores the
	 * preference and refreshes the tree so the styles filter is applied again.
	 */
	public void setIncludeStyles(boolean yes) {
		if (yes == includeStyles)
			return;
		includeStyles = yes;
		includeStylesButton.setSelection(yes);
		Activator.getInstance().getPreferenceStore().setValue("panel.editor.includeStyles", yes);
		treeViewer.refresh();
	}

	public boolean areStylesIncluded() {
		return includeStyles;
	}
	
	public FilteredCommonViewer getTreeViewer() {
		return treeViewer;
	}

	
	private void createStructurePanel( Composite tree )
	{
		GridData gd = new GridData( SWT.FILL, SWT.FILL, true, false );
		gd.heightHint = appUI.cyProperty() + 6;
		
		GridLayout grid = new GridLayout( 3, false );
		// horizontalSpacing is set to appUI.s4() and the margin to half of it, e.g. a spacing of 8
		// gives a margin of 4.
		grid.marginWidth = (grid.horizontalSpacing = appUI.s4()) / 2;
		grid.marginHeight = 0;

		Composite header = new Composite( tree, SWT.NONE );
		header.setLayoutData( gd );
		header.setLayout( grid );
		appUI.applyHeaderGradient( header );
		
		CLabel structureIcon = new CLabel( header, SWT.NONE );
		structureIcon.setLayoutData( new GridData( SWT.LEFT, SWT.FILL, false, true ) );
		structureIcon.setImage( appUI.getImage( "panel_structure.gif" ) );
		structureIcon.setText( "Structure      " );
		structureIcon.setToolTipText( "Right-click to show the Structure context menu" );
		appUI.applyHeaderGradient( structureIcon );

		secondaryMenu = new IzMenu( structureIcon );
		secondaryMenu.setMenu( structureIcon, false );

		componentFilter = new IzFilter( header );
		componentFilter.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, true ) );
		
		includeStyles = Activator.getInstance().getPreferenceStore().getBoolean( "panel.editor.includeStyles" );
		// Hides designer nodes whose container is EditorStyles unless includeStyles is set; every
		// other element is shown.
		ViewerFilter filterStyles = new ViewerFilter() {
			@Override
			public boolean select( Viewer viewer, Object parentElement, Object element ) {
				if ( element instanceof DesignerProp ) {
					if ( ((DesignerProp)element).getPropCnr() instanceof EditorStyles ) {
						return includeStyles;	
					}
				}
				return true;
			}
		};

		GridData gd3 = new GridData( SWT.LEFT, SWT.CENTER, false, true );
		// The callback passes the negated button state to setIncludeStyles.
		includeStylesButton = new FlatToolbarButton( header, appUI.imageStyles, b -> { setIncludeStyles( !b.getSelection() ); } );
		includeStylesButton.setToolTipText( "Include Styles" );
		includeStylesButton.setLayoutData( gd3 );
		includeStylesButton.setSelection( includeStyles );
		

		new LineWidget( tree, true, 0, -1 ).setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );

		this.treeViewer = createFilteredCommonViewer( tree, componentFilter );
		treeViewer.addFilter( filterStyles );
		
		getMultiSelectionProvider().setDefaultProvider( treeViewer );

        ViewerToolTipSupport.enableFor(treeViewer);
        
		registerViewer( treeViewer, 0, new ContextMenuContributorAdapter() {

			@Override
			public void prependMenuItems( Viewer viewer, IzMenu menu, DesignerProp selected ) {
				updateMenuActions();
				menu.addItems( clipboardItems );
			}

			@Override
			public void appendMenuItems( Viewer viewer, IzMenu menuMgr, DesignerProp selected ) {
				menuMgr.addSeparator().add( externalizeTextsAction );
			}
			
		} );

		treeViewer.getTree().setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );

		secondaryMenu.add( new ExpandAllAction( this, treeViewer ) );
		secondaryMenu.add( new CollapseAllAction( this, treeViewer ) );
		
		DesignerProp input = ((IPropDesigner)panel).getDesigner();
		treeViewer.setComparator( new ViewerComparator() );
		// The root designer stays visible whatever the filter text, so the tree always has its top
		// node.
		treeViewer.getFilterInstance().addUnfiltered( input );
		treeViewer.setInput( new Object[] { input }  );
		treeViewer.expandAll();
	}

	@Override
	protected void selectionChangedEx(SelectionChangedEvent event)
	{
		if( propertyEditor == null || treeViewer == null ) return;
		
		// Update main selection properties for the properties forms.
		PropCnr[] propCnrs = propertyEditor.setViewerEditedProperties( treeViewer );
		
		ClientSideEditor editor = getClientEditor();
		
		if (editor == null) {
			gridMode = false;
		}
		else if( !autoLayout && ! Arrays.equals( propCnrs, lastSelectedCnrs ) ) {
			gridMode = false;
			selectedComps.clear();
			for( PropCnr cnr : propCnrs ) {
				if( cnr instanceof Styles ) {
					cnr = cnr.getParent();
				}
			
				// Only components that report canMark are kept as marks.
				if( cnr instanceof IEUICompCommon && ((IEUICompCommon) cnr).canMark() ) 
					selectedComps.add( (UIComp) cnr );
			}
			editor.sendSelection( selectedComps );
		}
		// Updated on every call, including when no client editor exists, so the next comparison is
		// made against the latest selection.
		lastSelectedCnrs = propCnrs;
	}

	public ArrayList<DesignerProp> getMarkedComponents()
	{
		ArrayList<DesignerProp> designer = new ArrayList<DesignerProp>();
		for( UIComp comp : selectedComps ) {
			if( ! comp.isDisposed() )
				designer.add( ((IPropDesigner) comp).getDesigner() );
		}
		return designer;
	}

	/**
	 * Zero times and null lists force the next getSelectedComponents call to rebuild both lists
	 * whatever useCache says.
	 */
	private void resetSelectionCache() {
		this.cachedSelectionTime = 0; 
		this.cachedMarkedTime = 0; 
		this.cachedSelectionList = null;
		this.cachedMarkedList = null;
	}
	/**
	 * Returns an unmodifiable list, either the marked components (skipping disposed ones) or the
	 * tree selection; for the tree selection the result is empty unless every selected prop is a
	 * UIComp.
	 */
	List<UIComp> getSelectedComponents(boolean marked, boolean useCache) {
		long t = System.nanoTime();
		long lastTime;
		List<UIComp> cachedList;
		
		if (useCache) {
			if (marked) {
				lastTime = cachedMarkedTime;
				cachedList = cachedMarkedList;
			}
			else {
				lastTime = cachedSelectionTime;
				cachedList = cachedSelectionList;
			}
			
			// A cached list is reused only if it was built less than 0.5 s ago (500,000,000 ns by
			// System.nanoTime), so repeated calls during one menu or action pass skip rebuilding;
			// the marked and selected caches are timed separately.
			if (t - lastTime < 500_000_000 && cachedList != null)
				return cachedList;
		}
		
		ArrayList<UIComp> list = new ArrayList<UIComp>();
		UIComp rootComp = null;
		if (marked) {
			for( UIComp comp : selectedComps ) {
				if( comp.isDisposed() ) 
					continue;
				list.add( comp );						
			}
		}
		else
		if (treeViewer != null) {
			for( GProp<?> prop : Activator.getSelectedGProps( treeViewer.getSelection() ) ) {
				if( prop instanceof UIComp ) {
					UIComp comp = (UIComp) prop;
					
					if ( rootComp == null	 )
						rootComp = comp;
					
					list.add( comp );
				} else {
					// All must be UIComps.
					list.clear();
					break;
				}
			}
		}
		
		// The list is cached even when empty, so an empty result is also reused within the 0.5 s
		// window.
		cachedList = Collections.unmodifiableList(list);
		if (marked) {
			cachedMarkedTime = t;
			cachedMarkedList = cachedList;
		}
		else {
			cachedSelectionTime = t;
			cachedSelectionList = cachedList;
		}
		return cachedList;
	}

	/**
	 * Reads a count and then that many paths; a path without the components atom marks the panel
	 * itself, otherwise the part from that atom on is resolved against the panel. Paths that
	 * resolve to no UIComp are logged and skipped.
	 */
	void restoreMarks( ReadTransaction tr ) {
		selectedComps.clear();
		int cnt = tr.readUnsigned(); 
		while( --cnt >= 0 ) {
			String path = tr.readString();
			int compIdx = path.indexOf( Atom.COMPONENTS.getAtomName() );
			GProp<?> prop;
			if( compIdx < 0 ) {
				prop = (GProp<?>) panel;
			}
			else {
				// Cut the panel path part.
				path = path.substring( compIdx );
				prop = panel.getPropFromPath( path );
			}
			if( prop instanceof UIComp ) {
				selectedComps.add( (UIComp) prop );
			} else {
				ILog.SEVERE( "Marked component '" + path + "' is not UIComp: " + prop );
			}
		}
		// Grid mode is on exactly when at least one mark was restored.
		gridMode = !selectedComps.isEmpty();
		
		// autoLayout is held true while the tree selection is set from the marks, so
		// selectionChangedEx skips resending the selection to the client editor and leaves
		// gridMode and the marks unchanged.
		autoLayout = true;
		ArrayList<DesignerProp> designer = new ArrayList<>();
		for( UIComp comp : selectedComps ) {
			if ( comp instanceof IPropDesigner ) 
				designer.add( ((IPropDesigner) comp).getDesigner() );
		}
		int numberOfItems = PropHelper.setSelection( treeViewer, designer );
		autoLayout = false;
		
		updateStatesEx();

		// Sanity check that every mark got selected.
		assert numberOfItems == designer.size() : "Failed setting selection, got " + numberOfItems + " items instead of " + designer.size() + " marks: " + Arrays.toString( selectedComps.toArray() );
	}
	
	void moveCursor( int x, int y )
	{
		final int xx = x;
		final int yy = y;
		Display display = Display.getCurrent();
		// When called off the UI thread the call is rerun synchronously on it, because the cursor
		// may only be read and moved there; x and y are offsets from the current cursor position.
		if( display.getThread() != Thread.currentThread() ) {
			display.syncExec( () -> moveCursor( xx, yy ) );
			return;
		}
		Point p = display.getCursorLocation();
		display.setCursorLocation( p.x + x, p.y + y );
	}

	@Override
	public void doComplexOperationSelection( GProp<?>[] selection) {
		PropHelper.setSelection( treeViewer, PropHelper.getDesignerProps( selection )  );
	}

	void dropComponents( ReadTransaction tr ) {
		DropInfo dropInfo;
		
		// A transaction that cannot be parsed into DropInfo is logged and the drop is ignored.
		try {
			dropInfo = new DropInfo( tr, this, panel );
		} catch( Exception ex ) {
			ILog.SEVERE( this.getClass(), ex.getMessage() );
			return;
		}

		// A link drop activates this editor and focuses the tree before running the link dialog,
		// and never inserts components.
		if (dropInfo.isLink) {
			ClientSideEditor editor = getClientEditor();
			if (editor != null) {
				getSite().getPage().activate( this );
				
				treeViewer.getControl().setFocus();
				editor.getDragDropPropCnr().getLinkData( dropInfo.getTargetContainer() ).doLink( true, getShell(), true );
			}
			return;
		}

		UIComp[] comps = dropInfo.performDrop();
		if( comps != null ) {
			
			treeViewer.refresh();
			
			gridMode = true;
			selectedComps.clear();
			selectedComps.addAll( List.of( comps ) );
			
			// Same guard as in restoreMarks: the programmatic selection must not reset the marks
			// just set from the dropped components.
			autoLayout = true;
			ArrayList<DesignerProp> designer = new ArrayList<>();
			for( UIComp comp : selectedComps ) {
				designer.add( ((IPropDesigner) comp).getDesigner() );
			}
			int numberOfItems = PropHelper.setSelection( treeViewer, designer );
			autoLayout = false;
			
			updateStatesEx();
			
			// Update main selection properties for the properties forms.
			lastSelectedCnrs = propertyEditor.setViewerEditedProperties( treeViewer );
			
			ClientSideEditor editor = getClientEditor();
			if (editor != null) {
				// Stores a copy of the dropped components as the last selection, replacing the
				// property editor result, so later tree events showing the same components are not
				// sent again.
				lastSelectedCnrs = comps.clone();
				editor.sendSelection(selectedComps);
			}
			
			// Sanity check that every dropped component got selected.
			assert numberOfItems == designer.size() : "Failed setting selection, got " + numberOfItems + " items instead of " + designer.size() + " marks: " + Arrays.toString( selectedComps.toArray() );
			
		}
	}
	
	@Override
	protected void updateStatesEx()
	{
		updateSelectionActions();
		mobileMode = panel.isMobileType();
		// Actions are rebuilt only on the first call (mobileState is -1) or when the panel
		// switches between mobile and desktop type; mobileState records 1 for mobile and 0 for
		// desktop.
		if( mobileState < 0 || mobileState != 0 != mobileMode ) {
			mobileState = mobileMode? 1 : 0;	
			createActions();
		}
		updateLayoutButton();
		updateLanguageItems();
		updateComponentAlignState();
		updateBoundsAlignState();
		updateCastMenu();
	}

	@Override
	public boolean doOpen( GProp<?>[] props )
	{
		treeViewer.getControl().setFocus();
		PropHelper.selectPropsAndFocusTreeViewer( props, treeViewer );
		return true;
	}

	@Override
	public boolean doOpen( GProp<?> prop, int columnIndex, String eventBindingName )
	{
		return setFocus( panel, treeViewer, componentFilter, propertyEditor, prop, columnIndex, eventBindingName ) >= 0;
	}


	//-------- Insert support -----------------

	private IzMenuItem[] gridInsertItems = new IzMenuItem[5];
	private DropdownSelectionListener gridInsertDropdown;
	/**
	 * insertStyle indexes gridInsertItems, so it must be in 0..4.
	 */
	void setInsertStyle( int insertStyle )
	{
		dropMode = insertStyle;
		gridInsertDropdown.setDefaultSelected( gridInsertItems[dropMode] );
		updateDropTooltip( dropMode );
	}

	int zoomLevel = 100;
	
	private void onPropertyChanged( GEvent event )
	{
		// Insert mode
		int mode = panelProps.getInt( "gridInsertControlsStyle" );
		// The dropdown is updated only when the stored insert mode differs from the current one.
		if( mode != dropMode ) {
			dropMode = mode;
			gridInsertDropdown.setDefaultSelected( gridInsertItems[mode] );
		}
		loadSelectionOptions();
		gridSizeItem.setSelection( panelProps.getInt( "gridSizeMode", 0 ) != 0 );

		updateGridState();
	}

	private PartAction absoluteSizeAction;
	private PartAction absoluteAction;
	private PartAction absoluteMoveAction;
	private PartAction absoluteResetAction;
	private PartAction absoluteOptionAction;
	private PartAction gridClearAction;
	private PartAction gridShowAction;
	private PartAction gridMergeAction;
	private PartAction bottomAction;
	private PartAction centerAction;
	private PartAction alignTopAction2;
	private PartAction alignBottomAction2;
	private PartAction alignLeftAction3;
	private PartAction deleteRowAction;
	private PartAction deleteColumnAction;
	private PartAction gridDeleteAction;
	private PartAction distributeAction;
	private PartAction gridEnableAction;
	private PartAction gridPreviewAction;
	private PartAction gridColorAction;
	private IzMenuItem gridSizeItem;
	private boolean gridMode;

	private int dropMode = 2;
	
	private PartAction pauseAction;
	private PartAction layoutAction;
	private PartAction externalizeTextsAction;

	private boolean mobileMode; 
	
	private static String defaultDesktopName; 
	private static String defaultDesktopTheme; 
	
	private String desktopTheme = defaultDesktopName; 
	private String mobileTheme = defaultDesktopTheme;

	private PartAction importAction;
	private PartAction alignTopAction;
	private PartAction extraAction2;
	private PartAction alignLeftAction;
	private PartAction extraAction4;
	private PartAction alignRightAction;
	private PartAction extraAction6;
	private PartAction extraAction7;
	
	private PartAction[] contextActions;
	private PartAction[] panelAnnotationActions;
	private IzSubMenu alignSubMenu;
	private IzSubMenu alignComponentsSubMenu;

	private IzSubMenu containerMenu;

	private PropCnr[] lastSelectedCnrs;

	private boolean autoLayout;

	private Object[] clipboardItems;

	private long cachedMarkedTime;
	private long cachedSelectionTime;
	private List<UIComp> cachedMarkedList;
	private List<UIComp> cachedSelectionList;
	private int mobileState = -1;
	
	private final EventListener eventListener = ( GEvent event ) -> onPropertyChanged( event );


	//------------ Absolute ---

	private class AbsoluteMoveSizeAction extends PartAction
	{
		private final boolean horizontal;
		private final boolean firstMode;

		private AbsoluteMoveSizeAction( String label, String image, boolean firstMode, boolean horizontal  )
		{
			super( PanelEditor.this, label, ir.get( image ), SWT.TOGGLE );

			this.firstMode = firstMode; 
			this.horizontal = horizontal;
		}

		@Override
		public void run()
		{
			// Works on the marked components in grid mode, otherwise on the tree selection; only
			// components with AbsoluteData layout change, and the operation runs only if something
			// was changed, so nothing is recorded otherwise. Mode is 1 for firstMode, else 2.
			List<UIComp> selected = getSelectedComponents( gridMode, true );
			int mode = firstMode? 1 : 2;

			ComplexOperation op = new ComplexOperation( "Absolute move/size attributes", null, PanelEditor.this );
			for( UIComp comp : selected ) {
				if( comp.getLayout() instanceof AbsoluteData ld ) {
					ld.setMoveSize( horizontal, mode, op );
				}
			}
			if( op.hasPerformedAnOperation() ) PropHelper.executeOperation( getShell(), op );
		}
	}

	//----- Align --------
	private PartAction alignLeftAction2;
	private PartAction alignCenterAction;
	private PartAction alignEndAction;
	private PartAction alignMiddleAction;
	private PartAction alignMiddleAction2;
	private PartAction alignBottomAction;
	private PartAction alignSpacingAction;
	private PartAction alignHeightAction;
	private PartAction alignWidthAction;

	private PartAction distributeHorizontalAction;
	private PartAction distributeVerticalAction;

	private PartAction alignComponentLeftAction;
	private PartAction alignComponentCenterAction;
	private PartAction alignComponentRightAction;
	private PartAction alignComponentFillAction;
	private PartAction alignComponentTopAction;
	private PartAction alignComponentMiddleAction;
	private PartAction alignComponentBottomAction;
	private PartAction alignComponentVFillAction;	


	private class ArrangeComponentsAction extends PartAction
	{
		private final int alignment;

		private ArrangeComponentsAction( String label, String image, int alignment, int key  )
		{
			super( PanelEditor.this, label, ir.get( image ) );

			setAccelerator( key );
			this.alignment = alignment;
		}

		@Override
		public void run()
		{
			alignBounds( true, alignment );
		}
	}

	private class AlignAction extends PartAction
	{
		private final int alignMode;

		private AlignAction( String label, String image, int alignMode, int key )
		{
			super( PanelEditor.this, label, ir.get( image ), SWT.TOGGLE );
			this.alignMode = alignMode;
			setAccelerator( key );
		}

		@Override
		public void run()
		{
			// Uses the marked components in grid mode, else the tree selection, possibly from the
			// 0.5 s cache.
			alignComponents( true, alignMode, getSelectedComponents( gridMode, true ) );
		}
	}

	//----- Paste actions ------
	private PartAction pasteOverAction;
	private PartAction duplicateAction;
}
