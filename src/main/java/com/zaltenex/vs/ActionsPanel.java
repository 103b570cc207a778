/*
 * Builds the property panel for one edited VS action, with two tabs: a filtered tree of the
 * action's actor settings and a sortable table of the other components connected to the action.
 * onEditedProperty binds the panel to an action by moving this panel's action listener, rebuilding
 * the actor prototypes behind the "Add" context menu and pointing the tree at the action's actors
 * designer. refreshConnections rebuilds the table under rootPresentation and listens on each
 * connected designer's properties, so later changes schedule another refresh through refreshLater.
 * The action must be set by onEditedProperty before the menu, createActor, getTarget or a refresh
 * can run, because until then action is null. Disposing the panel removes the listeners on the
 * action and on connected properties.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.actionactor.EditorJavaActionActor;
import com.zaltenex.actionactor.IEditorActionActor;
import com.zaltenex.actionactor.IEditorActionActorProvider;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.IContextMenuContributor;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.INavigatorTooltip;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.TreeItemNavigatorPresentation;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.vs.actor.EditorActionActors;
import com.zaltenex.vs.actor.EditorHistoryBackward;
import com.zaltenex.vs.actor.EditorHistoryForward;
import com.zaltenex.vs.actor.EditorSetFocus;
import com.zaltenex.vs.actor.EditorSetSourceFieldValue;
import com.zaltenex.vs.actor.EditorSetTargetFieldValue;
import com.zaltenex.vs.actor.EditorTransportField;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.VirtualSpaceDesignerProp;
import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.WidgetSelected;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Property designer for {@link EditorVSAction} VSActions.
 */
public class ActionsPanel extends Composite implements IContextMenuContributor, IVirtualSpacePanel, IVSActionListener {

	/**
	 * Actor prototypes shown in the "Add" menu, in menu order, where each null entry becomes a
	 * separator; rebuilt from scratch by every onEditedProperty call.
	 */
	private final ArrayList<IEditorActionActor<?, ?>> actorList = new ArrayList<>();

	/**
	 * Root node of the connections table; refreshConnections replaces its ConnectionItem children
	 * and then refreshes the table.
	 */
	private final TreeItemNavigatorPresentation rootPresentation = new TreeItemNavigatorPresentation("root");

	private final VirtualSpaceEditor editor;

	private final ApplicationUI applicationUI;

	/**
	 * Actors of the current action; createActor takes unique names from it and inserts new
	 * settings into it.
	 */
	private EditorActionActors actors;

	/**
	 * Action being edited; stays null until the first onEditedProperty call.
	 */
	private EditorVSAction action;

	private CTabFolder tabFolder;

	private CTabItem actionsTab;

	private CTabItem connectionsTab;

	private FilteredCommonViewer treeViewer;

	private TooltipTableViewer tableViewer;

	private Table table;

	private Tree tree;

	/**
	 * Removes this panel from the current action's listeners when the composite is disposed, so
	 * the action stops calling into a dead panel.
	 */
	private DisposeListener disposeListener = (event) -> detachActionListener();

	/**
	 * Connected designer properties that currently carry propListener; the set keeps a designer
	 * from getting the listener twice and allows its removal later. Created lazily on the first
	 * refreshConnections call.
	 */
	private HashSet<DesignerProp> designerProps;

	/**
	 * Runs refreshConnections later, so change events and connection notices schedule a rebuild
	 * through trigger instead of rebuilding the table inside each callback.
	 */
	private final InvokeSWTLater refreshLater = new InvokeSWTLater(500, () -> refreshConnections());

	/**
	 * Schedules a connection refresh on verify events and on event ID 17 from a connected
	 * property; other events are ignored.
	 */
	private final EventListener propListener = (event) -> {
		if (event.isVerifyEvent() || event.getEventID() == 17) {
			refreshLater.trigger();
		}
	};

	ActionsPanel(VirtualSpaceEditor editor, ApplicationUI applicationUI, Composite parent, CLabel titleLbl) {
		super(parent, SWT.NONE);

		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		addDisposeListener(disposeListener);
		this.editor = editor;
		this.applicationUI = ApplicationUI.getInstance();

		titleLbl.setImage(applicationUI.imageActions);
		titleLbl.setText("Action definition");

		tabFolder = new CTabFolder(this, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		actionsTab = new CTabItem(tabFolder, SWT.NULL);
		actionsTab.setText("Action Actors  ");
		actionsTab.setImage(applicationUI.imageActors);

		connectionsTab = new CTabItem(tabFolder, SWT.NULL);
		connectionsTab.setText("Connections  ");
		connectionsTab.setImage(applicationUI.imageConnectionsOneToMany);

		// Opens on the tab last chosen in this editor and stores each new choice in
		// editor.lastIndex, so the next panel starts on the same tab.
		tabFolder.setSelection(editor.lastIndex);
		tabFolder.addSelectionListener(new WidgetSelected((event) -> editor.lastIndex = tabFolder.getSelectionIndex()));

		Composite propertyBody = new Composite(tabFolder, SWT.NONE);
		actionsTab.setControl(propertyBody);
		GridLayout gl_propertyBody = new GridLayout(1, false);
		gl_propertyBody.verticalSpacing = 0;
		gl_propertyBody.marginHeight = 0;
		gl_propertyBody.marginWidth = 0;
		propertyBody.setLayout(gl_propertyBody);

		LineWidget topLine = new LineWidget(propertyBody, true, 0, -1);
		topLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		int scaledSize4 = applicationUI.s4();
		int scaledSize5 = applicationUI.s5();

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = scaledSize4;
		layout.horizontalSpacing = scaledSize5;

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The height hint here and the computeSize override below both pin the filter row to
		// cyProperty() + 6, whatever height the label, filter and toolbar would ask for.
		layoutData.heightHint = applicationUI.cyProperty() + 6;

		Composite filter = new Composite(propertyBody, SWT.NONE) {

			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point size = super.computeSize(wHint, hHint, changed);
				size.y = applicationUI.cyProperty() + 6;
				return size;
			}
		};
		filter.setLayout(layout);
		filter.setLayoutData(layoutData);

		Label lbl = new Label(filter, SWT.NONE);
		lbl.setText("Filter:");
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		IzFilter izFilter = new IzFilter(filter);
		izFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		ToolBar tb = new ToolBar(filter, SWT.FLAT);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		LineWidget line = new LineWidget(propertyBody, true, 0, -1);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite treeBody = new Composite(propertyBody, SWT.NONE);
		treeBody.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The tree is filtered by the text typed into izFilter and allows a single selection that
		// spans the full row.
		treeViewer = editor.createFilteredCommonViewer(treeBody,
				(SWT.SINGLE | SWT.FULL_SELECTION), izFilter);
		tree = treeViewer.getTree();
		TreeColumnLayout tableLayout = new TreeColumnLayout();
		treeBody.setLayout(tableLayout);
		TreeColumn column = new TreeColumn(tree, SWT.NONE);
		column.setAlignment(SWT.LEFT);
		column.setText("Type");
		column.setImage(applicationUI.imageVSType);
		// TreeColumnLayout splits the width 30:70 between Type and Details, with cx(150) as the
		// minimum for Type.
		tableLayout.setColumnData(column, new ColumnWeightData(30, applicationUI.cx(150)));
		column = new TreeColumn(tree, SWT.LEFT);
		column.setAlignment(SWT.LEFT);
		column.setText("Details");
		column.setImage(applicationUI.imageDescription);
		tableLayout.setColumnData(column, new ColumnWeightData(70));

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		treeViewer.setContentProvider(new ContentProvider());
		treeViewer.setLabelProvider(new LabelProvider());
		// A double-click opens the settings dialog of the selected actor, the same path as the
		// "Edit" menu item.
		treeViewer.addDoubleClickListener((event) -> editSelectedSettings());
		editor.registerViewer(treeViewer, 1, this);

		ViewerToolTipSupport.enableFor(treeViewer);

		// connections panel

		Composite connectionsBody = new Composite(tabFolder, SWT.NONE);
		connectionsTab.setControl(connectionsBody);

		tableViewer = new TooltipTableViewer(connectionsBody, (SWT.SINGLE | SWT.FULL_SELECTION));
		table = tableViewer.getTable();

		TableColumnLayout tvLayout = new TableColumnLayout();
		connectionsBody.setLayout(tvLayout);
		TableColumn tColumn = new TableColumn(table, SWT.NONE);
		tColumn.setAlignment(SWT.LEFT);
		tColumn.setImage(applicationUI.imageVSType);
		tColumn.setText("Type");
		tvLayout.setColumnData(tColumn, new ColumnWeightData(20, applicationUI.cx(80)));

		tColumn = new TableColumn(table, SWT.LEFT);
		tColumn.setImage(applicationUI.imageVSReference);
		tColumn.setAlignment(SWT.LEFT);
		tColumn.setText("Reference");
		tvLayout.setColumnData(tColumn, new ColumnWeightData(90));

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// The Reference column is marked as the sort column with no direction, so no sort arrow
		// shows at first.
		SWTHelper.addTableSorter(table);
		table.setSortColumn(tColumn);
		table.setSortDirection(SWT.NONE);

		ViewerToolTipSupport.enableFor(tableViewer);

		// A double-click opens the designer of the selected connection.
		tableViewer.addDoubleClickListener((event) -> {
			openSelectedDesigner();
		});
		tableViewer.setContentProvider(new ContentProvider(64));
		tableViewer.setLabelProvider(new LabelProvider());

		// The input is set once; later refreshes change only rootPresentation's children.
		tableViewer.setInput(rootPresentation);
	}

	@Override
	public void saveSettings() {
	}

	/**
	 * Rebinds the panel to a new action: the listener on the previous action is removed first so
	 * it stops notifying this panel.
	 */
	@Override
	public void onEditedProperty(GProp<?> prop) {

		detachActionListener();

		action = (EditorVSAction) prop;
		attachActionListener();

		actors = action.getActors();

		// Built-in actors come in fixed groups split by null separators, followed by one actor
		// from each provider of each plugin in the designer's model.
		actorList.clear();
		actorList.add(EditorJavaActionActor.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(null);
		actorList.add(EditorSetFocus.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(EditorHistoryBackward.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(EditorHistoryForward.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(null);
		actorList.add(EditorSetSourceFieldValue.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(EditorSetTargetFieldValue.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(null);
		actorList.add(EditorTransportField.ACTION_ACTOR_PROVIDER.createEditorActionActor(action));
		actorList.add(null);

		for (PluginDescriptor pd : action.getDesigner().getModel().getPlugins()) {
			for (IEditorActionActorProvider p : pd.getActionActorProviders()) {
				actorList.add(p.createEditorActionActor(action));
			}
		}

		VirtualSpaceDesignerProp designer = action.getActors().getDesigner();
		treeViewer.setInput(designer);

		// refreshConnections runs right away here, not through refreshLater, so the tab choice
		// uses a current result: the Connections tab is selected when a connection exists and
		// hasCNChildren(32) on the actors designer returns false.
		if (refreshConnections() && !designer.hasCNChildren(32)) {
			tabFolder.setSelection(connectionsTab);
		}
	}

	private void attachActionListener() {
		action.addListener(this);
	}

	private void detachActionListener() {
		if (action != null) {
			action.removeListener(this);
		}
	}

	/**
	 * Adds an "Add" cascade with one item per prototype, each lambda holding its own loop actor.
	 * When the first selected row belongs to actor settings, it also adds "Edit" if the settings
	 * can be edited and a go-to item whose text falls back to "Go to <name>" when getGotoText
	 * returns null.
	 */
	@Override
	public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp context) {
		IzMenuItem item = new IzMenuItem(menu, SWT.CASCADE, "Add", applicationUI.imageNewActionActor);
		IzMenu addMenu = new IzMenu(item);
		item.setMenu(addMenu);
		for (IEditorActionActor<?, ?> actor : actorList) {
			if (actor == null) {
				addMenu.addSeparator();
			} else {
				addMenu.add(actor.getDefaultDescription(), applicationUI.getNewImage(actor.getImage()),
						(event) -> createActor(actor));
			}
		}

		DesignerProp dp = Activator.getFirstSelectedProperty(viewer.getSelection());
		if (dp != null && dp.getPropCnr() instanceof IEditorActionActorSettings) {
			IEditorActionActorSettings s = (IEditorActionActorSettings) dp.getPropCnr();
			String name = s.getActionActor(action).getDefaultDescription();

			if (s.doEditActorSettings()) {
				menu.add("&Edit " + name + "...", applicationUI.imageEditProperties, (event) -> editSelectedSettings());
			}
			if (s.canGoto()) {
				menu.addSeparator();
				String text = s.getGotoText();
				if (text == null)
					text = "Go to " + name;
				menu.add(text, applicationUI.imageGotoInput, (event) -> s.gotoActionActorDefinition(getShell()));
			}
		}
	}

	@Override
	public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp context) {
	}

	@Override
	public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menu, DesignerProp context) {
		return false;
	}

	/**
	 * Needs a prior onEditedProperty call, because it reads the current action.
	 */
	@Override
	public DesignerProp getTarget() {
		return action.getActors().getDesigner();
	}

	//
	// implementation
	//

	private void createActor(IEditorActionActor<?, ?> actor) {

		final String name = actor.getDefaultDescription();
		IEditorActionActorSettings settings;
		PropCnr cnr = actor.createSettings();

		try {
			cnr.renameProp(actors.createUniqueAtom(""));
		} catch (PropException e) {
		}
		cnr.setString(Atom.DESCR, name);

		// If the new container is not actor settings, the cast fails and the method logs and
		// returns before anything is inserted.
		try {
			settings = (IEditorActionActorSettings) cnr;
		} catch (Exception e) {
			ILog.SEVERE(getClass(), "Failed settings creation, not instance of IEditorActionActorSettings", e);
			return;
		}

		// With a selected row, the new settings go just after it: selection at index 2 gives index
		// 3; with no selection, -1 appends at the end.
		int index = -1; // add to the end of the list
		DesignerProp dp = Activator.getFirstSelectedProperty(treeViewer.getSelection());
		if (dp != null) {
			index = dp.getPropCnr().getPropIndex() + 1;
		}

		ComplexOperation op = new ComplexOperation("New " + name, null, editor);
		op.insertProp(actors, (GProp<?>) cnr, index);
		PropHelper.executeOperation(getShell(), op);

		// When the create dialog returns false, a second operation removes the settings that were
		// just inserted, so a cancelled creation leaves no actor behind.
		if (new ActionActorDialog(getShell(), editor, action, settings, true).openDialog() == false) {

			ComplexOperation opBack = new ComplexOperation("Remove " + name, null, editor);
			opBack.removeProp((GProp<?>) cnr);
			PropHelper.executeOperation(getShell(), opBack);
		}
	}

	/**
	 * Acts only when the first selected row belongs to actor settings. It opens the dialog in edit
	 * mode (false, unlike createActor) or shows a warning when the actor has no editable settings.
	 */
	private void editSelectedSettings() {

		// find the field Designer

		DesignerProp dp = Activator.getFirstSelectedProperty(treeViewer.getSelection());
		if (dp != null && dp.getPropCnr() instanceof IEditorActionActorSettings) {
			IEditorActionActorSettings s = (IEditorActionActorSettings) dp.getPropCnr();
			if (s.doEditActorSettings()) {
				new ActionActorDialog(getShell(), editor, action, s, false).openDialog();
			} else {
				Activator.messageBox(getShell(), "Edit Action Actor", "The Action Actor does not have editable settings.",
						SWT.ICON_WARNING | SWT.OK);
			}
		}
	}

	/**
	 * A change in connections only schedules a refresh; the table is rebuilt later by
	 * refreshConnections.
	 */
	@Override
	public void onConnections(IVSActionListener[] connections) {
		refreshLater.trigger();
	}

	/**
	 * Removes propListener from every tracked designer and empties the set; it runs only after
	 * refreshConnections has created the set.
	 */
	private void clearPropListeners() {
		for (DesignerProp dp : designerProps) {
			dp.getPropCnr().removePropListener(propListener);
		}
		designerProps.clear();
	}

	/**
	 * Rebuilds the connections table and returns true when at least one designer connection was
	 * listed.
	 */
	private boolean refreshConnections() {

		// It can run late through refreshLater, so a disposed panel returns false without touching
		// widgets.
		if (isDisposed())
			return false;

		// The first call creates the tracking set and hooks disposal to remove the listeners;
		// later calls first drop the listeners from the previous pass.
		if (designerProps == null) {
			designerProps = new HashSet<>();
			addListener(SWT.Dispose, (e) -> clearPropListeners());
		} else {
			clearPropListeners();
		}

		boolean hasConnections = false;
		IVSActionListener[] connections = action.getActionListeners();

		rootPresentation.removeAllChildren();

		for (IVSActionListener c : connections) {

			// ActionsPanel listeners, including this one, are panels and not connections, so they
			// are not listed.
			if (c instanceof ActionsPanel)
				continue;

			if (c instanceof IPropDesigner) {
				DesignerProp dp = ((IPropDesigner) c).getDesigner();
				rootPresentation.addChild(new ConnectionItem(dp, rootPresentation));
				hasConnections = true;

				// HashSet.add returns false for a designer already seen in this pass, so each
				// distinct designer gets propListener once.
				if (designerProps.add(dp)) {
					dp.getPropCnr().addPropListener(propListener);
				}
			} else {
				// Listeners that are not designers are reported on stderr; they are not listed and
				// do not count as connections.
				System.err.println("Connection in VSAction is not a Designer Property: " + c);
			}
		}

		tableViewer.refresh();

		return hasConnections;
	}

	/**
	 * The remaining action events need no response from this panel, so these methods are empty.
	 */
	@Override
	public void onResolved(VSRelativeReference<?> relref, VSAction action) {
	}

	@Override
	public void onBroken(VSRelativeReference<?> relref, VSAction action) {
	}

	@Override
	public void onStateChanged(VSAction action, com.galvedor.prop.vs.IVSComponentState.State state, boolean reset) {
	}

	@Override
	public void onParentStateChanged(IVSComponent component,
			com.galvedor.prop.vs.IVSComponentState.State state, boolean reset) {
	}

	@Override
	public void onActionInvoked(VSAction action, VSActionTXProcess process) {
	}

	@Override
	public void onActionCompleted(VSAction action, VSActionTXProcess process, Throwable error) {
	}

	/**
	 * Opens the property behind the selected connection row; an empty selection gives a null first
	 * element and does nothing.
	 */
	private void openSelectedDesigner() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		Object obj = selection.getFirstElement();

		if (obj instanceof ConnectionItem) {
			PropHelper.doOpen(true, new GProp<?>[] { (GProp<?>) ((ConnectionItem) obj).designer.getPropCnr() });
		}
	}

	/**
	 * Table row for one connected designer: its image and initial text come from the designer's
	 * column 0, and tooltips go to the designer.
	 */
	static class ConnectionItem extends TreeItemNavigatorPresentation implements INavigatorTooltip {

		final DesignerProp designer;

		ConnectionItem(DesignerProp dp, Object parent) {
			super(dp.getCNText(0), dp.getCNImage(0), parent);
			designer = dp;
		}

		/**
		 * Returns the container's reference name for every column, in place of the text given to
		 * the constructor.
		 */
		@Override
		public String getCNText(int columnIndex, int activeColumn) {
			return designer.getPropCnr().getReferencePropName();
		}

		@Override
		public boolean hasCNToolTip(ViewerCell cell) {
			return designer.hasCNToolTip(cell);
		}

		@Override
		public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
			return designer.createCNToolTip(event, cell, parent);
		}
	}

}
