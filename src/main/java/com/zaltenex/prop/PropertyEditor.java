/*
 * Builds and maintains a scrolling property sheet for one or more selected property containers:
 * applyEditedProperties asks the setup for editor infos, then builds one row per property under
 * bold group header rows, all linked into one Node chain that starts at firstNode. Filtering,
 * collapse and expand, the group toolbar's on/off buttons and focus requests all walk that chain
 * and switch rows on and off through setRowVisible. Collapsed group keys and the base-group toggle
 * are static, shared by every editor instance, and saved to the plug-in's preference store.
 * Listeners on the edited containers trigger a delayed rebuild when the set of editable properties
 * changes. On win32 a 500 ms timer clears the editor once it is no longer visible.
 */
package com.zaltenex.prop;

import com.ibm.icu.util.StringTokenizer;
import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.IThemeListener;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.PropertyEditorInfo.CreateItem;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IFilterListener;
import com.zaltenex.swt.IFlatToolbarButton;
import com.zaltenex.swt.IFlatToolbarButtonIntegration;
import com.zaltenex.swt.InvokeSWTLater;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.IzToolTip;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.swt.widget.IZ_Label;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;

/**
 * Composite that owns the header (title, optional filter, optional group toolbar), a separator
 * line and a ScrolledComposite whose content is replaced on each rebuild. The editor registers
 * itself as a theme listener in the constructor and removes itself on dispose.
 */
public class PropertyEditor extends Composite
		implements IThemeListener, IFilterListener, IPersistableEditor {

	/**
	 * Keys of collapsed groups, shared by all editors. It stays null until loadCollapsedGroups
	 * runs, which applyEditedProperties calls before any node can be collapsed.
	 */
	private static HashSet<String> collapsedGroupKeys;
	/**
	 * Lazily read preference: -1 means not read yet, 1 means the base-properties button is on, 0
	 * means it is off.
	 */
	private static int baseGroupSetting = -1;

	/**
	 * Joins the bundle symbolic name and the definition name with no separator, e.g. "a.b" and
	 * "Font" give "a.bFont". That key identifies a group across rebuilds and across editors.
	 */
	private static String infoKey(PropertyEditorInfo info) {
		return info.setup.getBundleSymbolicName() + info.definitionName;
	}
	
	/**
	 * Runs only on the first call. Afterwards the in-memory set is authoritative. The preference
	 * value is a tab-separated list, and an empty or missing value, or a missing Activator, leaves
	 * the set empty.
	 */
	private static void loadCollapsedGroups() {
		if (collapsedGroupKeys == null) {
			Activator instance = Activator.getInstance();
			collapsedGroupKeys = new HashSet<>();
			if (instance != null) {		
				String value = instance.getPreferenceStore().getString("collapsedGroups"); //$NON-NLS-1$
				if (value != null && !value.isEmpty()) {
					for (StringTokenizer tok = new StringTokenizer(value, "\t"); tok.hasMoreTokens();) { //$NON-NLS-1$
						collapsedGroupKeys.add(tok.nextToken());
					}
				}
			}
		}
	}

	/**
	 * Writes the whole set back as one tab-separated string, e.g. {"x", "y"} becomes "x\ty" in
	 * HashSet iteration order. Nothing is saved when there is no Activator.
	 */
	private static void saveCollapsedGroups() {
		Activator instance = Activator.getInstance();
		if (instance != null) {	
			StringBuilder sb = new StringBuilder();
			for (String groupKey:collapsedGroupKeys) {
				if (sb.length() > 0) {
					sb.append('\t');
				}
				sb.append(groupKey);
			}
			instance.getPreferenceStore().setValue("collapsedGroups", sb.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * One row of the sheet, either a group header or a property. Nodes form a doubly linked chain
	 * through next and previous, in display order. The children of a group are the consecutive
	 * nodes after it whose groupHeader is that group.
	 */
	public final class Node implements Runnable, FocusListener {
		final PropertyEditor parentEditor;
		final ArrayList<Control> focusControls = new ArrayList<>();
		boolean isGroup;
		boolean expanded = true;
		/**
		 * For a property this is its owning group. For a group header it is set to the following
		 * group header when that one is created, so starting at firstNode and following
		 * groupHeader visits every group.
		 */
		Node groupHeader;
		Node next;
		Node previous;
		String groupKey;
		TreeIconCanvas rowLabelWidget;
		PropertyEditorInfo info;
		PropertyEditorInfo.CreateItem createItem;
		MultiPropEditor multiPropEditor;
		IEditedPropertyEntry<?,?> entry;
		Composite rowComposite;
		LineWidget separator;
		GroupLabelUpdater groupFormatterLabel;
		DefinedButton defineButton;
		/**
		 * Coalesces bursts of focus events into a single queued run().
		 */
		private boolean focusUpdatePending;
		PropLabel propLabel;
		PropertyEditorGroupInfo groupInfo;
		GroupToolbarState toolbarState;
		final PropertyEditor ownerEditor;
		
		/**
		 * Every node registers itself in the editor's nodes list, so disposeNodes and
		 * onThemeChanged reach it without walking the chain.
		 */
		private Node() {
			ownerEditor = PropertyEditor.this;
			parentEditor = PropertyEditor.this;
			nodes.add(this);
		}

		/**
		 * Releases the property editors created for this row. The row widgets themselves go away
		 * with the content composite.
		 */
		private void disposeEditors() {
			if (entry != null) {
				entry.dispose();
			}
			if (multiPropEditor != null) {
				multiPropEditor.dispose();
			}
		}

		/**
		 * Called through addFocusInfo while the row's editors are being created. The order of
		 * registration gives the indices used by setFocus's sub-control argument.
		 */
		void addFocusControl(Control control) {
			focusControls.add(control);
			control.addFocusListener(this);
		}

		/**
		 * The background update is queued rather than done here, so that when run() executes,
		 * isFocusControl already reflects where focus moved to.
		 */
		@Override
		public void focusGained(FocusEvent e) {
			if (!focusUpdatePending) {
				focusUpdatePending = true;
				Display.getDefault().asyncExec(this);
			}
		}

		@Override
		public void focusLost(FocusEvent e) {
			if (!focusUpdatePending) {
				focusUpdatePending = true;
				Display.getDefault().asyncExec(this);
			}
		}

		/**
		 * True if any control registered for this row currently holds keyboard focus.
		 */
		boolean hasFocus() {
			for (Control c:focusControls) {
				if (c.isFocusControl()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Paints the label area with the selected or the normal background, depending on
		 * hasFocus(). Multi-property rows let their editor apply the colour, other rows recolour
		 * the define button's label. onThemeChanged also calls this to repaint with new colours.
		 */
		@Override
		public void run() {
			focusUpdatePending = false;
			if (defineButton != null) {
				PropLabel propLabel = defineButton.getLabel();
				if (propLabel != null && !propLabel.isDisposed()) {
					Color bkg = hasFocus() ? ownerEditor.appUI.selectedPropBackground : ownerEditor.appUI.propEditorBackground;
					rowLabelWidget.setBackground(bkg);
					propLabel.setBackground(bkg);
					if (multiPropEditor == null) {
						defineButton.setLabelBackground(bkg);
					} else {
						multiPropEditor.setBackgroundColor(bkg);
					}
				}
			}
		}
		
		/**
		 * Returns whether the row passes the current filter text and updates the label highlight
		 * as a side effect. An empty or null filter always passes and clears highlighting. A group
		 * passes if any of its children passes.
		 */
		boolean matchesFilter() {
			if (filterText == null || filterText.isEmpty()) {
				if (propLabel != null) {
					propLabel.clearStyle();
				}
				return true;
			}
			if (isGroup) {
				for (Node group = next; group != null && group.groupHeader == this; group = group.next) {
					if (group.matchesFilter()) {
						return true;
					}
				}
			} else {
				// Case-insensitive substring search. For example, prompt "Font Size" with filter
				// "size" gives ix 5, so characters 5 to 8 are highlighted. A miss (-1) clears the
				// style.
				int ix = info.textPrompt.toLowerCase().indexOf(filterText.toLowerCase());
				if (propLabel != null) {
					if (ix < 0) {
						propLabel.clearStyle();
					} else {
						propLabel.highlightRange(ix, filterText.length());
					}
				}
				if (ix >= 0) {
					return true;
				}
			}
			return false;
		}

		void toggleExpanded() {
			if (expanded) {
				collapse();
			} else {
				expand();
			}
		}

		/**
		 * Collapse needs canCollapse, meaning an expanded visible group with at least one visible
		 * child.
		 */
		void collapse() {
			if (!canCollapse()) {
				return;
			}
			for (Node node = next; node != null && node.groupHeader == this; node = node.next) {
				if (node.rowComposite != null && node.isRowVisible()) {
					node.setRowVisible(false);
				}
			}
			expanded = false;;
			ownerEditor.redrawProperties();
			// Recording the key makes the group start collapsed again after the next rebuild, in
			// this and any other editor.
			collapsedGroupKeys.add(groupKey);
			saveCollapsedGroups();
		}

		/**
		 * Shows only the hidden children that pass the filter. Children a deselected toolbar
		 * section should hide are left to the next applyFilter.
		 */
		void expand() {
			if (!canExpand()) {
				return;
			}
			for (Node node = next; node != null && node.groupHeader == this; node = node.next) {
				// Rows without a row composite are skipped. Every node built by
				// applyEditedProperties has one.
				if (node.rowComposite != null && !node.isRowVisible() && node.matchesFilter()) {
					node.setRowVisible(true);
				}
			}
			expanded = true;
			ownerEditor.redrawProperties();
			collapsedGroupKeys.remove(groupKey);
			saveCollapsedGroups();
		}

		/**
		 * True only for a visible, expanded group with at least one visible child row. Calls on
		 * property nodes return false, so collapse and expand do nothing for them.
		 */
		boolean canCollapse() {
			if (!expanded || !isGroup || !isRowVisible()) {
				return false;
			}
			for (Node node = next; node != null && node.groupHeader == this; node = node.next) {
				if (node.rowComposite != null && node.isRowVisible()) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * True only for a visible, collapsed group none of whose children is visible.
		 */
		boolean canExpand() {
			if (expanded || !isGroup || !isRowVisible()) {
				return false;
			}
			for (Node node = next; node != null && node.groupHeader == this; node = node.next) {
				if (node.rowComposite != null && node.isRowVisible()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * SWT's isVisible also reports false when an ancestor up to the shell is hidden, so every
		 * row reads as invisible while the editor itself is hidden.
		 */
		boolean isRowVisible() {
			return rowComposite.isVisible();
		}

		boolean hasNoVisibleChildren() {
			for (Node node = next; node != null && node.groupHeader == groupHeader; node = node.next) {
				if (node.rowComposite != null && node.isRowVisible()) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Setting GridData.exclude together with visibility makes a hidden row and its separator
		 * take no space in the grid. The layout data must be a GridData.
		 */
		void setRowVisible(boolean visible) {
			rowComposite.setVisible(visible);
			((GridData) rowComposite.getLayoutData()).exclude = !visible;
			if (separator != null) {
				separator.setVisible(visible);
				((GridData) separator.getLayoutData()).exclude = !visible;
			}
			// Repaints the owning group's header row, so the header can reflect the changed
			// visibility of its children. This needs groupHeader to be set on every property node.
			if (!isGroup) {
				groupHeader.rowComposite.redraw();
			}
		}
	}

	/**
	 * One section of the group toolbar: the base section (groupInfo null, shown by the settings
	 * button) or one group's button. Each section spans the nodes from firstNode on whose
	 * groupInfo matches.
	 */
	private class GroupToolbarState {
		private final PropertyEditorGroupInfo groupInfo;
		private FlatToolbarButton button;
		/**
		 * Starts at 0, so decorated images are applied only once some row in the section reports a
		 * higher error level.
		 */
		private int severity;
		private final Node firstNode;
		private Image image;
		private Image disabledImage;
		private String imageKey;
		private String disabledImageKey;

		private GroupToolbarState(Node firstNode) {
			this.firstNode = firstNode;
			this.groupInfo = null;
		}

		private GroupToolbarState(Node firstNode, PropertyEditorGroupInfo groupInfo) {
			this.firstNode = firstNode;
			this.groupInfo = groupInfo;
			image = groupInfo.getImage();
		}
		
		private void setImageKeys(String imageKey, String disabledImageKey, Image image, Image disabledImage) {
			this.imageKey = imageKey;
			this.disabledImageKey = disabledImageKey;
			this.image = image;
			this.disabledImage = disabledImage;
		}
		
		/**
		 * An explicit image key overrides the group's own image. The base section gets its
		 * settings images from keys this way.
		 */
		private void refreshImages() {
			if (groupInfo != null) {
				image = groupInfo.getImage();
			}
			if (imageKey != null) {
				image = appUI.getImage(imageKey);
			}
			if (disabledImageKey != null) {
				disabledImage = appUI.getImage(disabledImageKey);
			}
		}

		/**
		 * Takes the highest error level among the section's rows and re-decorates the button only
		 * when the level changes.
		 */
		private void updateSeverity() {
			int severity = 0;
			for (Node node = firstNode; node != null && node.groupInfo == groupInfo; node = node.next) {
				if (node.rowLabelWidget != null) {
					int level = node.rowLabelWidget.getErrorLevel();
					if (level > severity) {
						severity = level;
						// The scan stops once a level of 2 is found.
						if (severity == 2) {
							break;
						}
					}
				}
			}
			if (severity != this.severity) {
				this.severity = severity;
				applyImages();
			}
		}

		/**
		 * The disabled image is decorated only if one was supplied, which is only done through
		 * setImageKeys.
		 */
		private void applyImages() {
			button.setImage(appUI.getDecoratedImage(image, severity));
			if (disabledImage != null) {
				button.setDisabledImage(appUI.getDecoratedImage(disabledImage, severity));
			}
		}

		/**
		 * Sections without a button yet, or without an image, have nothing to redraw.
		 */
		private void refreshOnThemeChange() {
			if (button == null || image == null) {
				return;
			}
			refreshImages();
			applyImages();
		}
	}
	
	private final ApplicationUI appUI = ApplicationUI.getInstance();
	/**
	 * Fixed at construction from the UI metrics. The header height is this value plus 6.
	 */
	final int propertyRowHeight;

	/**
	 * Index 0 is the base section and index i+1 belongs to groupInfos.get(i). rebuildGroupToolbar
	 * relies on this to attach the buttons.
	 */
	private final ArrayList<GroupToolbarState> groupSections = new ArrayList<>();
	private final ArrayList<Node> nodes = new ArrayList<>();
	private final CLabel headerLabel;
	/**
	 * -1 matches "no rows", so an empty editor never re-decorates the header on the first
	 * verifySeverity.
	 */
	private int severity = -1;
	/**
	 * Defaults to the larger of cx(150) and half the current client width, then any saved
	 * "vertDivider" replaces it.
	 */
	int verticalDivider;
	private String filterText;
	private IzFilter filter;
	private final ScrolledComposite scrollArea;
	private final IPropertyEditorController controller;
	private Composite contentComposite;
	private final Composite headerComposite;
	private final IzMenu headerContextMenu;
	private final PartAction expandAllAction;
	private final PartAction collapseAllAction;
	private Image titleImage;
	private Composite groupToolbar;
	private FlatToolbarButton settingsButton;
	private PropertyEditorSetup setup;
	private CLabel noMatchLabel;
	private boolean groupButtonsEnabled;
	private boolean fixedTooltips;
	private boolean emptyMessageShown;
	/**
	 * Set while buttons are changed in code, so the settings button's click handler ignores the
	 * change.
	 */
	private boolean suppressGroupToggle;
	/**
	 * Static tri-state shared by every editor: 0 means not decided, 1 means win32 polling is on,
	 * -1 means polling is off. Any popup-window call turns it off for all editors.
	 */
	private static int needsTimerRefresh;
	/**
	 * Each new timer chain captures the current value, and any increment makes older chains stop
	 * at their next tick.
	 */
	private int timerGeneration;

	/**
	 * Runs under a busy cursor with redraw off. Each group's expand relayouts and saves
	 * preferences on its own, and the final refreshLayout turns redraw back on. Multi-property
	 * editors expand their own sub-rows, and property nodes ignore expand.
	 */
	private void expandAll() {
		BusyIndicator.showWhile(getDisplay(), () -> {
			setRedraw(false);
			for (Node node = firstNode; node != null; node = node.next) {
				if (node.multiPropEditor != null) {
					node.multiPropEditor.setExpanded(true, false);
				} else {
					node.expand();
				}
			}
			refreshLayout(false);
		});
	}

	private void collapseAll() {
		BusyIndicator.showWhile(getDisplay(), () -> {
			setRedraw(false);
			for (Node node = firstNode; node != null; node = node.next) {
				if (node.multiPropEditor != null) {
					node.multiPropEditor.setExpanded(false, false);
				} else {
					node.collapse();
				}
			}
			refreshLayout(false);
		});
	}

	public void redrawProperties() {
		refreshLayout(true);
	}

	/**
	 * Scrolled content must be sized explicitly: the content is set to its preferred size, e.g.
	 * 300x1200, and the scroll area scrolls over it.
	 */
	private void refreshLayout(boolean redraw) {
		if (redraw) {
			setRedraw(false);
		}
		if (contentComposite != null) {
			Point size = contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			contentComposite.setSize(size);
		}
		if (scrollArea.getContent() != contentComposite) {
			scrollArea.setContent(contentComposite);
		}
		// Lays out from up to two levels above this editor, so the surrounding containers also
		// reflow when the header or toolbar changes size.
		Composite c = this;
		Composite p = getParent();
		if (p != null) {
			c = p;
			p = p.getParent();
			if (p != null) {
				c = p;
			}
		}
		c.layout(true, true);
		// Always re-enables redraw. The callers that passed false have already disabled it
		// themselves and rely on this call to turn it back on.
		setRedraw(true);
		c.redraw();
		c.update();
	}

	public PropertyEditor(IPropertyEditorController controller, Composite parent, PropertyEditorSetup setup) {
		this(controller, parent, setup, true, false, null, 0, SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public PropertyEditor(IPropertyEditorController controller, Composite parent,
			PropertyEditorSetup setup, boolean propSearch) {
		this(controller, parent, setup, propSearch, false, null, 0, SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public PropertyEditor(IPropertyEditorController controller, Composite parent,
			PropertyEditorSetup setup, boolean propSearch, IMemento state) {
		this(controller, parent, setup, propSearch, false, state, 0, SWT.V_SCROLL | SWT.H_SCROLL);
	}

	public PropertyEditor(IPropertyEditorController controller, Composite parent,
			PropertyEditorSetup setup, boolean propSearch, boolean toolBar, IMemento state) {
		this(controller, parent, setup, propSearch, toolBar, state, 0, SWT.V_SCROLL | SWT.H_SCROLL);
	}
	
	public PropertyEditor(IPropertyEditorController controller, Composite parent,
			PropertyEditorSetup setup, boolean propSearch, boolean toolBar, IMemento state, int style) {
		this(controller, parent, setup, propSearch, toolBar, state, style, SWT.V_SCROLL | SWT.H_SCROLL);
	}
	
	/**
	 * All other constructors delegate here. restoreState runs before any widget is built, so
	 * restored fields are in place for the first rebuild.
	 */
	public PropertyEditor(IPropertyEditorController controller, Composite parent,
			PropertyEditorSetup setup, boolean propSearch, boolean toolBar, IMemento state, int style, int scrollStyle) {
		super(parent, style);

		setBackground(appUI.propEditorBackground);

		this.controller = controller;
		ApplicationUI.addThemeListener(this);
		addListener(SWT.Dispose, (e) -> onDisposed());

		// The shared preference is read only once per session, and only by the first editor built.
		if (baseGroupSetting < 0) {
			Activator instance = Activator.getInstance();
			baseGroupSetting = (instance != null && instance.getPreferenceStore().getBoolean("prop.editor.baseGroup")) ? 1 : 0; //$NON-NLS-1$
		}

		propertyRowHeight = appUI.cyProperty();

		this.setup = setup;
		verticalDivider = Math.max(appUI.cx(150), getClientArea().width / 2);
		if (state != null) {
			restoreState(state);
		}

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = appUI.s4();
		setLayout(gridLayout);

		GridData headerLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerLayout.heightHint = propertyRowHeight + 6;

		// Columns are the title label, the filter if present, and the toolbar if requested, which
		// makes three when there is a toolbar. Without a filter, the toolbar takes the second
		// column.
		GridLayout headerBoxLayout = new GridLayout(toolBar ? 3 : 2, false);
		headerBoxLayout.horizontalSpacing = 0;
		headerBoxLayout.verticalSpacing = 0;
		headerBoxLayout.marginWidth = 0;
		headerBoxLayout.marginHeight = 0;
		headerBoxLayout.marginRight = 2;

		headerComposite = new Composite(this, SWT.NONE);
		headerComposite.setLayoutData(headerLayout);
		headerComposite.setLayout(headerBoxLayout);
		appUI.applyHeaderGradient(headerComposite);

		headerLabel = new CLabel(headerComposite, SWT.NONE);
		headerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		titleImage = appUI.imageProperties;
		headerLabel.setImage(titleImage);
		headerLabel.setText("Properties      ");
		headerLabel.setToolTipText("Right-click to show the Properties context menu");
		appUI.applyHeaderGradient(headerLabel);

		// The header's context menu hides disabled entries and offers expand all and collapse all
		// through the controller.
		expandAllAction = new ExpandAllAction(controller, (Runnable) this::expandAll);
		collapseAllAction = new CollapseAllAction(controller, (Runnable) this::collapseAll);
		headerContextMenu = new IzMenu(headerLabel).omitDisabled().setMenu(headerLabel, false)
				.add(expandAllAction).add(collapseAllAction);

		if (propSearch) {
			filter = new IzFilter(headerComposite, this);
			filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));	
		}

		if (toolBar) {
			GridData groupToolBoxLayout = new GridData(SWT.LEFT, SWT.FILL, false, true);
			GridLayout groupToolBoxGridLayout = new GridLayout(4, false);
			groupToolBoxGridLayout.horizontalSpacing = 0;
			groupToolBoxGridLayout.marginHeight = 0;
			groupToolBoxGridLayout.marginWidth = 0;
			groupToolBoxGridLayout.marginLeft = 4;
			// Centres the 14-pixel-high buttons vertically. For example, a row height of 22 gives
			// a top margin of 4.
			groupToolBoxGridLayout.marginTop = (appUI.cyProperty() - 14) / 2;
			// Width is 4 plus 23 per button and 6 per other child, and height is fixed at 20.
			// Settings, two group buttons, a separator, expand and collapse give 4 + 5*23 + 6 =
			// 125.
			groupToolbar = new Composite(headerComposite, SWT.NONE) {
				@Override
				public Point computeSize(int wHint, int hHint, boolean changed) {
					int w = 4;
					for (Control c:getChildren()) {
						w += (c instanceof FlatToolbarButton) ? 23 : 6;
					}
					return new Point(w, 20);
				}
			};
			groupToolbar.setLayoutData(groupToolBoxLayout);
			groupToolbar.setLayout(groupToolBoxGridLayout);
			groupToolbar.setBackground(appUI.transparent);
		}

		new LineWidget(this, true, SWT.NONE, -1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		scrollArea = new ScrolledComposite(this, scrollStyle);
		scrollArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollArea.setExpandHorizontal(true);
		scrollArea.setShowFocusedControl(true);
		scrollArea.setBackground(appUI.propEditorBackground);

		// Builds the initial "(No selection)" content, because a null argument with no previous
		// properties falls through to the empty case.
		applyEditedProperties(null, false);
	}

	@Override
	public final void onThemeChanged(ApplicationUI appUI) {
		if (isDisposed()) {
			return;
		}
		appUI.applyHeaderGradient(headerComposite);
		for (Node node:nodes) {
			node.run();
		}
		if (settingsButton != null) {
			settingsButton.setImage(appUI.getImage("settings.png")); //$NON-NLS-1$
			settingsButton.setDisabledImage(appUI.getImage("settings_disabled.png")); //$NON-NLS-1$
		}
		for (GroupToolbarState section:groupSections) {
			section.refreshOnThemeChange();
		}
		applyFilter(true);
		update();
	}

	/**
	 * On Windows, polls every 500 ms and clears the edited properties once the editor is no longer visible.
	 */
	private void scheduleRefresh() {
		if (needsTimerRefresh == 0) {
			// The platform check happens once and its result is kept in the static field.
			needsTimerRefresh = "win32".equals(Platform.getOS()) ? 1 : -1; //$NON-NLS-1$
		}
		if (needsTimerRefresh > 0) {
			// Incrementing first invalidates any chain still running for an earlier rebuild.
			int timerGeneration = ++this.timerGeneration;
			getDisplay().timerExec(500, () -> onRefreshTimer(timerGeneration));
		}
	}

	/**
	 * Walks this editor and its ancestors up to and including the first Shell, and fails on the
	 * first one whose isVisible is false.
	 */
	private boolean isEffectivelyVisible() {
		for (Composite c = this; c != null; c = c.getParent()) {
			if (!c.isVisible()) {
				return false;
			}
			if (c instanceof Shell) {
				break;
			}
		}		
		return true;
	}
	
	/**
	 * A stale generation or a disposed editor ends the chain. While visible the timer re-arms
	 * itself, and once hidden the editor is cleared to the empty array.
	 */
	private void onRefreshTimer(int timerGeneration) {
		if (!isDisposed() && this.timerGeneration == timerGeneration) {
			if (isEffectivelyVisible()) {
				getDisplay().timerExec(500, () -> onRefreshTimer(timerGeneration));
			} else {
				applyEditedProperties(PropCnr.EMPTY_CNRS, false);
			}
		}
	}

	private void bumpTimerGeneration() {
		timerGeneration++;
	}

	public void setTitle(Image icon, String title) {
		titleImage = icon;
		headerLabel.setImage(icon);
		headerLabel.setText(title);
	}

	public void setFixedTooltips() {
		this.fixedTooltips = true;
	}
	
	/**
	 * Discards the toolbar, then, when group buttons are enabled, cuts the node chain into
	 * sections. A new section starts at each group header whose next property has a group info
	 * different from the last one. Each node gets its section and group info, and the buttons for
	 * the settings, each group, expand and collapse are then recreated.
	 */
	private void rebuildGroupToolbar() {
		if (groupToolbar == null) {
			return;
		}
		Control[] children = groupToolbar.getChildren();
		// Disposes in reverse order.
		for (int ix = children.length; --ix >= 0;) {
			children[ix].dispose();
		}
		groupInfos.clear();
		groupButtons.clear();
		groupSections.clear();
		GridData ld;
		if (groupButtonsEnabled) {
			GroupToolbarState baseState = new GroupToolbarState(firstNode);
			GroupToolbarState state = baseState;
			PropertyEditorGroupInfo lastGroupInfo = null;
			groupSections.add(baseState);
			if (firstNode != null) {
				Node next;
				for (Node node = firstNode; node != null; node = next) {
					next = node.next;
					// The section is chosen from the first property after a group header.
					// Consecutive groups sharing one group info stay in a single section.
					if (node.isGroup && next != null && next.info != null) {
						PropertyEditorGroupInfo groupInfo = next.info.getGroupInfo();
						if (groupInfo != null && groupInfo != lastGroupInfo) {
							groupInfos.add(groupInfo);
							lastGroupInfo = groupInfo;
							state = new GroupToolbarState(node, groupInfo);
							groupSections.add(state);
						}
					}
					// Nodes before the first group info belong to the base section and keep a null
					// groupInfo.
					node.toolbarState = state;
					node.groupInfo = lastGroupInfo;
				}
			}
			String settingsKey = "settings.png"; //$NON-NLS-1$
			Image image = appUI.getImage(settingsKey);
			String settingsDisabledKey = "settings_disabled.png"; //$NON-NLS-1$
			Image disabledImage = appUI.getImage(settingsDisabledKey);
			// A click flips the base section on or off and refilters. setSelection happens in this
			// handler.
			settingsButton = new FlatToolbarButton(groupToolbar, image, disabledImage, (b) -> {
				if (suppressGroupToggle) {
					return;
				}
				b.setSelection(!b.getSelection());
				applyFilter(true);
			});
			// Double-clicking settings turns the base section on and every group button off, with
			// the click handler muted during the change.
			settingsButton.setDoubleClickListener(() -> {
				setBaseGroup(true);
				int ix = 0;
				suppressGroupToggle = true;
				for (FlatToolbarButton b:groupButtons) {
					b.setSelection(false);
					groupInfos.get(ix++).setSelection(false);
				}
				suppressGroupToggle = false;
				applyFilter(true);
			});
			settingsButton.setSelection(baseGroupSetting > 0);
			settingsButton.setToolTipText("Base properties:\ndouble-clicking an icon will automatically\ndeselect all other icons in the group."); //$NON-NLS-1$
			settingsButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			baseState.button = settingsButton;
			baseState.setImageKeys(settingsKey, settingsDisabledKey, image, disabledImage);
			// When no group button is on, the base section is forced on so at least one section
			// shows. With no group infos at all the base button is forced on and disabled.
			if (!groupInfos.isEmpty()) {
				settingsButton.setEnabled(true);
				boolean selection = false;
				for (int ix = 0; ix < groupInfos.size(); ix++) {
					PropertyEditorGroupInfo groupInfo = groupInfos.get(ix);
					FlatToolbarButton button = createGroupButton(groupInfo);
					// Offset by one because groupSections[0] is the base section.
					groupSections.get(ix +1).button = button;
					selection |= groupInfo.getSelection();
				}
				if (!selection) {
					setBaseGroup(true);
				}
			} else {
				setBaseGroup(true);
				settingsButton.setEnabled(false);
			}
			ld = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			ld.horizontalIndent = 2;
			ld.verticalIndent = 2;
			ld.heightHint = 16;
			new LineWidget(groupToolbar, false, SWT.NONE, 1).setLayoutData(ld);
			ld = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			ld.horizontalIndent = 2;
		} else {
			settingsButton = null;
			ld = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		}
		ld = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		ld.horizontalIndent = 2;
		FlatToolbarButton expand = new FlatToolbarButton(groupToolbar, appUI.imageExpandAll, (b) -> expandAll());
		expand.setToolTipText("Expand all"); //$NON-NLS-1$		
		expand.setLayoutData(ld);
		FlatToolbarButton collapse = new FlatToolbarButton(groupToolbar, appUI.imageCollapseAll, (b) -> collapseAll());
		collapse.setToolTipText("Collapse all"); //$NON-NLS-1$		
		((GridLayout)groupToolbar.getLayout()).numColumns = groupToolbar.getChildren().length;
		// Applies the section filter without its own relayout. The caller's refreshLayout follows.
		applyFilter(false);
	}

	/**
	 * Persists the base-section choice, updates the shared static and syncs the settings button.
	 * Callers must have built that button.
	 */
	private void setBaseGroup(boolean selection) {
		Activator instance = Activator.getInstance();
		if (instance != null) {
			instance.getPreferenceStore().setValue("prop.editor.baseGroup", selection); //$NON-NLS-1$
		}
		baseGroupSetting = selection ? 1 : 0;
		settingsButton.setSelection(selection);
	}

	public IzMenu getHeaderContextMenu() {
		return headerContextMenu;
	}

	/**
	 * Order matters: the theme listener goes first, so no theme callback reaches half-disposed
	 * nodes.
	 */
	private void onDisposed() {
		ApplicationUI.removeThemeListener(this);
		disposeNodes();
		headerContextMenu.dispose();
		detachListeners();
	}

	private void disposeNodes() {
		for (Node node:nodes) {
			node.disposeEditors();
		}
		nodes.clear();
	}

	/**
	 * Restores only the keys present in the memento. Missing keys keep their current values.
	 */
	@Override
	public void restoreState(IMemento state) {
		if (state == null) {
			return;
		}
		Integer i = state.getInteger("vertDivider"); //$NON-NLS-1$
		if (i != null) {
			verticalDivider = i;
		}
		Boolean b = state.getBoolean("sortAlpha"); //$NON-NLS-1$
		if (b != null) {
			sortAlphabetically = b;
		}
		b = state.getBoolean("showPropTree"); //$NON-NLS-1$
		if (b != null) {
			showPropTree= b;
		}
		b = state.getBoolean("showInherited"); //$NON-NLS-1$
		if (b != null) {
			showInherited = b;
		}
		b = state.getBoolean("showStarred"); //$NON-NLS-1$
		if (b != null) {
			showStarred = b;
		}		
	}

	/**
	 * Writes the same keys that restoreState reads.
	 */
	@Override
	public void saveState(IMemento state) {
		state.putInteger("vertDivider", verticalDivider); //$NON-NLS-1$
		state.putBoolean("sortAlpha", sortAlphabetically); //$NON-NLS-1$
		state.putBoolean("showPropTree", showPropTree); //$NON-NLS-1$
		state.putBoolean("showInherited", showInherited); //$NON-NLS-1$
		state.putBoolean("showStarred", showStarred); //$NON-NLS-1$
	}

	private boolean showPropTree = true;
	private boolean showInherited = true;
	private boolean showStarred = true;
	/**
	 * Containers being edited. null until the first non-null apply and after the two-argument
	 * setEditedProperties, and an empty array when nothing is selected.
	 */
	private PropCnr[] editedProperties;
	/**
	 * Extra entries appended whenever exactly one container is edited. They stay in effect for
	 * later single-container applies until replaced.
	 */
	private ArrayList<PropertyEditorInfo> extraEditorInfos;
	private boolean sortAlphabetically;
	private final ArrayList<PropertyEditorGroupInfo> groupInfos = new ArrayList<>();
	private final ArrayList<FlatToolbarButton> groupButtons = new ArrayList<>();
	/**
	 * Infos used for the last rebuild. propListener compares fresh results against this list to
	 * decide whether a rebuild is needed.
	 */
	private ArrayList<CreateItem> currentEditorInfos;
	
	/**
	 * Never returns null, so callers can always read the length.
	 */
	public PropCnr[] getEditedProperties() {
		return editedProperties != null ? editedProperties : PropCnr.EMPTY_CNRS;
	}

	public IPropertyEditorController getController() {
		return controller;
	}
	
	/**
	 * Collects the edited properties from the active selection of the viewer,
	 * sets them on the Properties Editor and returns them.
	 */
	public PropCnr[] setViewerEditedProperties(TreeViewer viewer) {
		ArrayList<PropCnr> props = new ArrayList<>();
		ISelection selection = viewer.getSelection();
		// For a tree selection each path's last segment is examined. Either way, only non-disposed
		// containers of DesignerProp elements are kept, in selection order.
		if (selection instanceof ITreeSelection) {		
			ITreeSelection treeSelection = (ITreeSelection) selection;
			for (TreePath path:treeSelection.getPaths()) {
				if (path.getLastSegment() instanceof DesignerProp) {
					PropCnr cnr = ((DesignerProp)path.getLastSegment()).getPropCnr();
					if (!cnr.isDisposed()) {
						props.add(cnr);
					}
				}
			}
		} else if (selection instanceof IStructuredSelection) {
			IStructuredSelection structured = (IStructuredSelection) selection;
			for (Object obj:structured) {
				if (obj instanceof DesignerProp) {
					PropCnr cnr = ((DesignerProp)obj).getPropCnr();
					if (!cnr.isDisposed()) {
						props.add(cnr);
					}
				}
			}
		}
		PropCnr[] array = props.isEmpty() ?
				PropCnr.EMPTY_CNRS : props.toArray(new PropCnr[props.size()]);
		// The array is returned even when a hidden editor ignores it.
		setEditedProperties(array);
		return array;
	}

	/**
	 * Ignored while the editor or any ancestor up to the shell is hidden. The assertion only fires
	 * with assertions enabled.
	 */
	public void setEditedProperties(PropCnr[] editedProperties) {
		assert editedProperties != null : "Properties array is null!"; //$NON-NLS-1$
		if (isEffectivelyVisible()) {
			applyEditedProperties(editedProperties, false);
		}
	}
	
	/**
	 * Like setEditedProperties, but without the visibility check; also disables the hidden-editor timer.
	 */
	public void setEditedPropertiesForPopupWindows(PropCnr[] editedProperties) {
		assert editedProperties != null : "Properties array is null!"; //$NON-NLS-1$
		// Turns polling off for every editor, because the field is static.
		needsTimerRefresh = -1;
		applyEditedProperties(editedProperties, false);
	}

	/**
	 * Edits the given container together with additional custom property entries.
	 */
	public void setEditedProperties(PropCnr props, ArrayList<PropertyEditorInfo> infos) {
		detachListeners();
		// Clearing the array makes the current set look empty, so the identical-container shortcut
		// in applyEditedProperties cannot skip the rebuild that adds the extra infos.
		editedProperties = null;
		extraEditorInfos = infos;
		applyEditedProperties(new PropCnr[] {props}, false);
	}
	
	/**
	 * Creates one toggle button for a group info and registers it in groupButtons, whose order
	 * matches groupInfos. Its selection state is mirrored into the group info.
	 */
	private FlatToolbarButton createGroupButton(PropertyEditorGroupInfo groupInfo) {
		IFlatToolbarButtonIntegration integration = groupInfo.getIntegration();
		FlatToolbarButton button = new FlatToolbarButton(groupToolbar, groupInfo.getImage(), new IFlatToolbarButton() {
			
			@Override
			public void onSelected(FlatToolbarButton b) {
				boolean selection = !b.getSelection();
				b.setSelection(selection);
				groupInfo.setSelection(selection);
				applyFilter(true);
			}
			
			@Override
			public IFlatToolbarButtonIntegration getIntegration(FlatToolbarButton b) {
				// The integration receives the current edited containers and the controller each
				// time it is queried.
				if (integration != null) {
					integration.setEditedProperties(getEditedProperties(), controller);
				}
				return integration;
			}
		});
		// Double-click makes this group the only selected section. The base section and every
		// other group are turned off.
		button.setDoubleClickListener(() -> {
			setBaseGroup(false);
			int ix = 0;
			for (FlatToolbarButton b:groupButtons) {
				if (b != button) {
					b.setSelection(false);
					groupInfos.get(ix).setSelection(false);
				}
				ix++;
			}
			groupInfo.setSelection(true);
			button.setSelection(true);
			applyFilter(true);
		});
		// Buttons with an integration get no plain tooltip.
		if (integration == null) {
			button.setToolTipText(groupInfo.getTooltipText());
		}
		button.setSelection(groupInfo.getSelection());
		groupButtons.add(button);
		return button;
	}

	/**
	 * Reacts to events on the edited containers. A rebuild is queued only when the event concerns
	 * one of them and the recomputed editor infos differ from those shown.
	 */
	private final EventListener propListener = e -> {
		if (editedProperties == null) {
			return;
		}
		boolean visibleProperty = false;
		switch (e.getEventID()) {
			// For IDs 2 and 3 the event counts if its target's parent is one of the edited
			// containers.
			case 2:
			case 3:
				PropCnr container = e.getEventTarget().getParent();
				for (PropCnr cnr:editedProperties) {
					if (cnr == container) {
						visibleProperty = true;
						break;
					}
				}
				break;
		}
		// Otherwise any container implementing IDynamicPropertyEditorList may still claim the
		// event.
		if (visibleProperty == false) {
			for (PropCnr cnr:editedProperties) {
				if (cnr instanceof IDynamicPropertyEditorList) {
					if (((IDynamicPropertyEditorList)cnr).hasEditedPropertyListChanged(e)) {
						visibleProperty = true;
						break;
					}
				}
			}
		}
		// The check runs only when visibleProperty is true, which needs a non-empty edited array,
		// so combinedEditorInfos never sees an empty one. The lists are compared element by
		// element with equals.
		if (visibleProperty && !combinedEditorInfos(editedProperties).equals(currentEditorInfos)) {
			this.refreshTask.trigger();
		}
	};

	/**
	 * Copy of the containers the listener was added to, so removal reaches exactly those even
	 * after editedProperties is replaced.
	 */
	private PropCnr[] listenedProperties;

	private void attachListeners() {
		if (editedProperties != null) {
			detachListeners();
			listenedProperties = editedProperties.clone();
			for (PropCnr cnr:listenedProperties) {
				cnr.addPropListener(propListener);
			}
		}
	}

	private void detachListeners() {
		if (listenedProperties != null) {
			for (PropCnr cnr:listenedProperties) {
				cnr.removePropListener(propListener);
			}
			listenedProperties = null;
		}
	}

	/**
	 * Deferred rebuild triggered by propListener. It applies the empty set first, because
	 * reapplying identical containers would otherwise take the "nothing changed" shortcut.
	 */
	private InvokeSWTLater refreshTask = new InvokeSWTLater(100, () -> {
		PropCnr[] props = editedProperties;
		if (isDisposed() || props == null) {
			return;
		}
		setEditedProperties(PropCnr.EMPTY_CNRS);
		for (PropCnr cnr:props) {
			// If any container was disposed meanwhile, the editor stays empty.
			if (cnr.isDisposed()) {
				return;
			}
		}
		setEditedProperties(props);
	});

	/**
	 * Recomputes the infos the same way the rebuild does, without creating widgets. Requires at
	 * least one container.
	 */
	private ArrayList<CreateItem> combinedEditorInfos(PropCnr[] properties) {
		PropCnr first = properties[0];
		int count = properties.length;
		if (count != 1) {
			ArrayList[] rawLists = new ArrayList[count];
			for (int i = count; --i >= 0;) {
				PropCnrEditorProperties setup = this.setup.getEditProperties(properties[i]);
				rawLists[i] = setup.getPropertyEditorInfos(properties[i]);
			}
			return PropertyEditorInfo.getCombinedPropertyEditorInfos(properties, rawLists);
		} else {
			PropCnrEditorProperties setup = this.setup.getEditProperties(first);
			ArrayList<CreateItem> infos = PropertyEditorInfo.getCombinedPropertyEditorInfos(first,
					setup.getPropertyEditorInfos(first));
			if (extraEditorInfos != null) {
				infos.addAll(PropertyEditorInfo.getCombinedPropertyEditorInfos(first, extraEditorInfos));
			}
			return infos;
		}
	}

	/**
	 * Order-insensitive identity comparison of two equal-length arrays. Each match is struck out
	 * of a copy, so duplicates must pair up: [A,B] vs [B,A] is true and [A,A] vs [A,B] is false.
	 * Two nulls are equal.
	 */
	private static boolean sameContainers(PropCnr[] currentProperties, PropCnr[] allProperties) {
		if (currentProperties == null && allProperties == null) {
			return true;
		} else if (currentProperties == null || allProperties == null || currentProperties.length != allProperties.length) {
			return false;
		}
		int total = currentProperties.length;
		PropCnr[] unchecked = allProperties.clone();
		for (int i = total; --i >= 0;) {
			PropCnr current = currentProperties[i];
			for (int j = total; --j >= 0; ) {
				if (current == unchecked[j]) {
					unchecked[j] = null;
					break;
				}
				// Reached only after the match test at j == 0 failed, so no slot matched this
				// element.
				if (j == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Parents of the last applied containers. An unchanged selection whose parents changed still
	 * rebuilds.
	 */
	private PropCnr[] lastContainers;
	
	/**
	 * Rebuilds all rows for the given containers. A null argument means "show empty" and returns
	 * early if already empty. test forces a rebuild but leaves the group toolbar alone. The old
	 * content is disposed only after the new one is complete, and refreshLayout installs it and
	 * turns redraw back on.
	 */
	private void applyEditedProperties(PropCnr[] properties, boolean test) {
		emptyMessageShown = false;
		int count = 0;
		if (properties == null) {
			properties = lastContainers = PropCnr.EMPTY_CNRS;
			if (editedProperties != null && editedProperties.length == 0) {
				return;
			}
		} else {		
			count = properties.length;
			PropCnr[] currentProperties = getEditedProperties();
			// Empty to empty: the polling timer is stopped and nothing is rebuilt.
			if (count == 0 && currentProperties.length == 0) {
				bumpTimerGeneration();
				return;
			}
			PropCnr[] containers = new PropCnr[count];
			for (int i = count; --i >= 0;) {
				containers[i] = properties[i].getParent();
			}
			// Skips the rebuild when the same containers, in any order, are edited under the same
			// parents.
			if (!test && currentProperties.length == count && sameContainers(properties, currentProperties)
					&& sameContainers(containers, lastContainers)) {
				return;
			}
			lastContainers = containers;
		}
		
		detachListeners();

		editedProperties = properties;

		// Paired with the setRedraw(true) inside the closing refreshLayout.
		setRedraw(false);

		attachListeners();

		// Cleared before disposal so the chain and the nodes list restart together.
		firstNode = null;

		disposeNodes();

		if (filter != null) {
			filter.clear();
		}
		filterText = null;
		if (noMatchLabel != null) {
			noMatchLabel.dispose();
			noMatchLabel = null;
		}
	
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;

		Composite rowsComposite = new Composite(scrollArea, SWT.NONE);
		rowsComposite.setBackground(appUI.propEditorBackground);
		rowsComposite.setLayout(gridLayout);

		// Group buttons need a toolbar, and every container's setup must allow them: the flags are
		// combined with AND below.
		boolean useGroupButtons = groupToolbar != null;
		// No containers: shows the "(No selection)" message and stops the polling timer.
		if (count == 0) {
			bumpTimerGeneration();
			GridData noSelectionLayout = new GridData();
			noSelectionLayout.verticalIndent = 5;
			noSelectionLayout.horizontalIndent = 5;
			CLabel label = new IZ_CLabel(rowsComposite, SWT.NONE);
			label.setBackground(appUI.propEditorBackground);
			label.setLayoutData(noSelectionLayout);
			label.setText("(No selection)");
			label.setImage(appUI.getImage("select_all_disabled.gif")); //$NON-NLS-1$
			useGroupButtons = false;
			emptyMessageShown = true;
		} else {
			scheduleRefresh();
			ArrayList<CreateItem> infos;
			PropCnr first = properties[0];
			if (count != 1) {
				ArrayList[] rawLists = new ArrayList[count];
				for (int i = count; --i >= 0;) {
					PropCnrEditorProperties setup = this.setup.getEditProperties(properties[i]);
					useGroupButtons &= setup.useGroupButtons();
					rawLists[i] = setup.getPropertyEditorInfos(properties[i]);
				}
				currentEditorInfos = infos = PropertyEditorInfo.getCombinedPropertyEditorInfos(properties, rawLists);
				if (infos.isEmpty()) {
					GridData noSelectionLayout = new GridData();
					noSelectionLayout.verticalIndent = 5;
					noSelectionLayout.horizontalIndent = 5;
					CLabel label = new IZ_CLabel(rowsComposite, SWT.NONE);
					label.setBackground(appUI.propEditorBackground);
					label.setLayoutData(noSelectionLayout);
					label.setText("(No common editable properties found)");
					label.setImage(appUI.imageInfo);
					emptyMessageShown = true;
					infos = null;
				}
			} else {
				PropCnrEditorProperties setup = this.setup.getEditProperties(first);
				useGroupButtons &= setup.useGroupButtons();
				currentEditorInfos = infos = PropertyEditorInfo.getCombinedPropertyEditorInfos(first,
						setup.getPropertyEditorInfos(first));
				// Extra infos go after the container's own entries.
				if (extraEditorInfos != null) {
					infos.addAll(PropertyEditorInfo.getCombinedPropertyEditorInfos(first, extraEditorInfos));
				}
				if (infos.isEmpty()) {
					String emptyMessage = setup.getEmptySettingsMessage(first);
					if (emptyMessage != null) {
						emptyMessageShown = true;
						GridData noSelectionLayout = new GridData();
						noSelectionLayout.verticalIndent = 5;
						noSelectionLayout.horizontalIndent = 5;
						CLabel label = new IZ_CLabel(rowsComposite, SWT.NONE);
						label.setBackground(appUI.propEditorBackground);
						label.setLayoutData(noSelectionLayout);
						label.setText(emptyMessage);
						label.setImage(setup.getEmptySettingsImage(first));
					}
					infos = null;
				}
			}
			if (infos != null) {
				ArrayList<PropertyEditorInfo> infoList = new ArrayList<>();
				for (CreateItem item:infos) {
					infoList.add(item.info);
				}
				// A group header row is created each time an item's group text differs from the
				// previous item's, starting from the empty string.
				String lastGroup = ""; //$NON-NLS-1$
				Node groupNode = null;
				Node lastNode = null;
				firstNode = null;
				for (CreateItem item:infos) {
					PropertyEditorInfo info = item.info;
					Composite rowComp = new Composite(rowsComposite, SWT.NONE);
					rowComp.setBackground(appUI.propEditorBackground);
					rowComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
					String group = info.group;
					if (!group.equals(lastGroup)) {
						lastGroup = group;
						Node subGroupNode = new Node();
						subGroupNode.groupKey = infoKey(info);
						subGroupNode.rowComposite = rowComp;
						subGroupNode.isGroup = true;
						subGroupNode.previous = lastNode;
						// Links the previous header to this one, forming the chain of headers
						// through groupHeader.
						if (groupNode != null) {
							groupNode.groupHeader = subGroupNode;
						}
						if (lastNode != null) {
							lastNode.next = subGroupNode;
						}
						if (firstNode == null) {
							firstNode = subGroupNode;
						}
						groupNode = subGroupNode;
						lastNode = subGroupNode;
						rowComp.setLayout(new PropRowLayout(this, true));

						TreeIconCanvas label = subGroupNode.rowLabelWidget = new TreeIconCanvas(subGroupNode, rowComp);
						label.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								Control c = (Control)e.widget;
								// Toggles only when the button is released inside the icon, so
								// dragging off it cancels.
								if (c.getBounds().contains(e.x, e.y)) {
									label.node.toggleExpanded();
								}
							}
						});
						
						IZ_Label propLabel = new IZ_Label(rowComp, SWT.NONE);
						propLabel.setBackground(appUI.propEditorBackground);
						// Doubling the ampersands keeps them from being read as mnemonic markers.
						propLabel.setText(info.groupTextPrompt.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
						propLabel.setFont(appUI.getBoldFont());
						propLabel.setToolTipText(info.groupToolTipText);
						subGroupNode.defineButton = new DefinedButton(null, this, rowComp, false);
						if (info.groupFormatter != null) {
							CLabel groupLabelComponent = new IZ_CLabel(rowComp, SWT.NONE);
							groupLabelComponent.setBackground(appUI.propEditorBackground);
							subGroupNode.groupFormatterLabel = new GroupLabelUpdater(item.containers, infoList, info,
									groupLabelComponent);
						}

						subGroupNode.separator = new LineWidget(rowsComposite, true, 2, -1);
						subGroupNode.separator.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

						// The header consumed the current row composite, so the property gets a
						// fresh one.
						rowComp = new Composite(rowsComposite, SWT.NONE);
						rowComp.setBackground(appUI.propEditorBackground);
						rowComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
					}
					IEditedPropertyEntryMultiPropSupport mpeSupport = info.editProperty instanceof IEditedPropertyEntryMultiPropSupport
							? (IEditedPropertyEntryMultiPropSupport) info.editProperty
							: null;
					PropRowLayout layout = new PropRowLayout(this, false);
					rowComp.setLayout(layout);
					Node infoNode = new Node();
					infoNode.createItem = item;
					infoNode.rowComposite = rowComp;
					infoNode.info = info;
					infoNode.previous = lastNode;
					infoNode.groupHeader = groupNode;
					if (lastNode != null) {
						lastNode.next = infoNode;
					}
					lastNode = infoNode;

					infoNode.rowLabelWidget = new TreeIconCanvas(infoNode, rowComp);
					MultiPropLabel multiPropLabel = null;
					if (mpeSupport != null) {
						multiPropLabel = new MultiPropLabel(this, rowComp, info.textPrompt);
						infoNode.propLabel = multiPropLabel.getNameLabel();
					} else {
						infoNode.propLabel = new PropLabel(rowComp, info.textPrompt);
					}
					if (fixedTooltips) {
						IzToolTip ttip = new IzToolTip(infoNode.propLabel, false);
						ttip.setHideTimeout(false);
						ttip.setText(info.toolTipText, SWT.NONE);
					} else {
						infoNode.propLabel.setToolTipText(info.toolTipText);
					}

					infoNode.defineButton = new DefinedButton(null, this, rowComp, info.isSpecial());
					infoNode.defineButton.registerPropLabel(controller, infoNode.propLabel, infoNode);
					Composite editComp = new Composite(rowComp, SWT.NONE);
					editComp.setBackground(appUI.propEditorBackground);
					infoNode.propLabel.setEdit(editComp);
												
					// Lets addFocusInfo attach controls created by createControls to this node. It
					// is cleared right after.
					currentNode = infoNode;
					infoNode.multiPropEditor = info.createControls(this, editComp, layout,
								multiPropLabel, infoNode.defineButton, infoNode, item.containers);
					
					infoNode.separator = new LineWidget(rowsComposite, true, 2, -1);
					infoNode.separator.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
					currentNode = null;
				}
			}
		}
		if (firstNode != null) {
			// Follows the header chain so each group's formatter label computes its first text.
			for (Node node = firstNode; node != null; node = node.groupHeader) {
				if (node.groupFormatterLabel != null) {
					node.groupFormatterLabel.scheduleRefresh();
				}
			}
		}
		if (contentComposite != null) {
			contentComposite.dispose();
		}
		contentComposite = rowsComposite;
		if (firstNode != null) {
			// Re-collapses remembered groups along the header chain. Each collapse also rewrites
			// the preference.
			loadCollapsedGroups();
			for (Node node = firstNode; node != null; node = node.groupHeader) {
				if (collapsedGroupKeys.contains(node.groupKey)) {
					node.collapse();
				}
			}
		}
		groupButtonsEnabled = useGroupButtons;
		if (!test && groupToolbar != null) {
			rebuildGroupToolbar();
		}
		// Refreshes the header and toolbar error decorations for the new rows.
		verifySeverity();
		refreshLayout(false);
	}

	/**
	 * Non-null only while a row's controls are being created.
	 */
	private Node currentNode;

	/**
	 * Valid only from inside a row's control creation, while currentNode is set. The control also
	 * joins the controller's multi-selection provider.
	 */
	public void addFocusInfo(Control c) {
		currentNode.addFocusControl(c);
		controller.getMultiSelectionProvider().addControl(c);
	}

	private KStringInfoProviderAdapter kStringInfoProvider;
	private Node firstNode;

	/**
	 * Finds the row for the given property and focuses one of its controls later on the UI thread.
	 * With a null name, the row's atom property in a container must be the given property. With a
	 * name, the container itself must equal the property and the atom name must match. A hidden
	 * row is revealed by turning on its toolbar section, expanding its group and clearing the
	 * filter. If it is still hidden, false is returned.
	 */
	public boolean setFocus(GProp<?> property, int ctrl, String name) {
		Node found = null;
		for (Node node = firstNode; node != null && found == null; node = node.next) {
			if (node.createItem == null || node.info == null || node.info.atom == null) {
				continue;
			}
			for (PropCnr cnr:node.createItem.containers) {
				if (name == null && cnr.getProp(node.info.atom) == property
						|| name != null && cnr == property && node.info.atom.getAtomName().equals(name)) {
					if (!node.isRowVisible()) {
						if (node.toolbarState != null && !node.toolbarState.button.getSelection()) {
							suppressGroupToggle = true;
							if (node.toolbarState.groupInfo == null) {
								setBaseGroup(true);
							} else {
								node.toolbarState.groupInfo.setSelection(true);
								node.toolbarState.button.setSelection(true);
							}
							suppressGroupToggle = false;
							applyFilter(true);
						}
						if (!node.isGroup) {
							node.groupHeader.expand();
						}
						if (!node.isRowVisible()) {
							if (filterText != null) {
								filter.clear();
								onFilter(null);
							}
							if (!node.isRowVisible()) {
								return false;
							}
						}
					}
					found = node;
					break;
				}
			}
		}
		if (found == null) {
			return false;
		}
		// Only a positive index expands a multi-property editor, so index 0 or -1 leaves it
		// collapsed.
		if (found.multiPropEditor != null && ctrl > 0) {
			found.multiPropEditor.setExpanded(true, true);
		}

		Control control = null;
		// A negative index picks the first registered control. An index beyond the registered
		// controls gives false.
		if (ctrl < 0) {
			if (!found.focusControls.isEmpty()) {
				control = found.focusControls.get(0);
			}
		} else if (ctrl < found.focusControls.size()) {
			control = found.focusControls.get(ctrl);
		}
		if (control != null) {
			Control ct = control;
			// Focus is set asynchronously after the relayout, and skipped if the control is
			// disposed by then.
			control.getDisplay().asyncExec(() -> {
				if (!ct.isDisposed()) {
					ct.setFocus();
				}
			});
			return true;
		}
		return false;
	}
	
	public boolean setFocus(String propertyName) {
		return focusByNameOrAtom(propertyName, null, -1);
	}
	
	public boolean setFocus(String propertyName, int subCtrlIdx) {
		return focusByNameOrAtom(propertyName, null, subCtrlIdx);
	}
	
	public boolean setFocus(Atom atom) {
		return focusByNameOrAtom(null, atom, -1);
	}

	public boolean setFocus(Atom atom, int subCtrlIdx) {
		return focusByNameOrAtom(null, atom, subCtrlIdx);
	}
	
	/**
	 * Same reveal-and-focus steps as setFocus(GProp, int, String). A row matches if its atom
	 * equals the given atom or its property name equals the given name, and the first match in
	 * chain order wins.
	 */
	private boolean focusByNameOrAtom(String propertyName, Atom atom, int subCtrlIdx) {
		Node found = null;
		Node node = firstNode;
		while (node != null) {
			if (node.createItem == null || node.info == null
				|| (atom == null || !atom.equals(node.info.atom)) && (propertyName == null || !propertyName.equals(node.info.propertyName))) {
				node = node.next;
				continue;
			}
			if (!node.isRowVisible()) {
				if (node.toolbarState != null && !node.toolbarState.button.getSelection()) {
					suppressGroupToggle = true;
					if (node.toolbarState.groupInfo == null) {
						setBaseGroup(true);
					} else {
						node.toolbarState.groupInfo.setSelection(true);
						node.toolbarState.button.setSelection(true);
					}
					suppressGroupToggle = false;
					applyFilter(true);
				}
				if (!node.isGroup) {
					node.groupHeader.expand();
				}
				if (!node.isRowVisible()) {
					if (filterText != null) {
						filter.clear();
						onFilter(null);
					}
					if (!node.isRowVisible()) {
						return false;
					}
				}
			}
			found = node;
			break;
		}
		if (found == null) {
			return false;
		}
		if (found.multiPropEditor != null && subCtrlIdx > 0) {
			found.multiPropEditor.setExpanded(true, true);
		}

		Control control = null;
		if (subCtrlIdx < 0) {
			if (!found.focusControls.isEmpty()) {
				control = found.focusControls.get(0);
			}
		} else {
			if (subCtrlIdx < found.focusControls.size()) {
				control = found.focusControls.get(subCtrlIdx);
			}
		}
		if (control != null) {
			Control ct = control;
			control.getDisplay().asyncExec(() -> {
				if (!ct.isDisposed()) {
					ct.setFocus();
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onFilter(String filterText) {
		this.filterText = filterText;
		applyFilter(true);
	}

	/**
	 * Decides visibility for every node. A row is shown when its toolbar section is selected (or
	 * it has none) and it matches the filter. Groups are then always shown, properties only when
	 * their group is expanded. When nothing is shown and no empty message is present, a "(No
	 * property matches filter)" label is added.
	 */
	private void applyFilter(boolean redraw) {
		BusyIndicator.showWhile(getDisplay(), () -> {
			if (redraw) {
				setRedraw(false);
			}
			boolean shown = false;
			for (Node node = firstNode; node != null; node = node.next) {
				boolean display = true;
				boolean isShown = false;
				if (node.toolbarState != null) {
					display = node.toolbarState.button.getSelection();
				}
				if (display) {
					display = node.matchesFilter();
				}
				if (!display) {
					node.setRowVisible(false);
				} else if (node.isGroup) {
					node.setRowVisible(true);
					isShown = true;
				} else if (node.rowComposite != null && node.groupHeader.expanded) {
					node.setRowVisible(true);
					isShown = true;
				}
				shown |= isShown;
			}
			if (shown) {
				if (noMatchLabel != null) {
					noMatchLabel.dispose();
					noMatchLabel = null;				
				}
			} else if (!emptyMessageShown && noMatchLabel == null) {
				GridData noMatchLayout = new GridData();
				noMatchLayout.verticalIndent = 5;
				noMatchLayout.horizontalIndent = 5;
				noMatchLabel = new CLabel(contentComposite, SWT.NONE);
				noMatchLabel.setBackground(appUI.propEditorBackground);
				noMatchLabel.setLayoutData(noMatchLayout);
				noMatchLabel.setText("(No property matches filter)");
				noMatchLabel.setImage(appUI.imageWarningDecoration);
				contentComposite.layout();
			} else if (noMatchLabel != null && noMatchLabel.getImage() != appUI.imageWarningDecoration) {
				noMatchLabel.setImage(appUI.imageWarningDecoration);
			}
			if (redraw) {
				refreshLayout(false);
			}
		});
	}
	
	/**
	 * The header shows the highest error level across all rows (-1 with none) and stops scanning
	 * at 2. Header and sections are re-decorated only when their level changes.
	 */
	public void verifySeverity() {
		int severity = -1;
		for (Node node = firstNode; node != null; node = node.next) {
			if (node.rowLabelWidget != null) {
				int level = node.rowLabelWidget.getErrorLevel();
				if (level > severity) {
					severity = level;
					if (level == 2) {
						break;
					}
				}
			}
		}
		if (severity != this.severity) {
			this.severity = severity;
			Image image = appUI.getDecoratedImage(titleImage, severity);
			headerLabel.setImage(image);
		}
		for (GroupToolbarState state:groupSections) {
			state.updateSeverity();
		}
	}

	/**
	 * Keeps a group header's formatter text and tooltip current. It listens on every edited
	 * container and refreshes when a watched property changes. Listeners are removed when the
	 * label is disposed.
	 */
	private static class GroupLabelUpdater implements Runnable, DisposeListener {
		private final StringBuilder textBuffer = new StringBuilder();
		private final PropCnr[] containers;
		private final GroupPropListener[] listeners;
		private final ArrayList<PropertyEditorInfo> infos;
		private final HashSet<Atom> atoms = new HashSet<>();
		private final PropertyEditorInfo info;
		private final CLabel label;
		private boolean refreshPending;
		private final IzToolTip tooltip;
		/**
		 * Single out-flag shared by all instances. It is reset before each formatter call, and run
		 * only executes on the display thread.
		 */
		private static final boolean[] html = new boolean[1];

		private GroupLabelUpdater(PropCnr[] containers, ArrayList<PropertyEditorInfo> infos, PropertyEditorInfo info,
				CLabel label) {
			this.containers = containers;
			this.infos = infos;
			this.label = label;
			this.info = info;
			label.addDisposeListener(this);

			tooltip = new IzToolTip(label, false);
			tooltip.setHideTimeout(false);

			int count = containers.length;
			listeners = new GroupPropListener[count];
			while (--count >= 0) {
				listeners[count] = new GroupPropListener(containers[count]);
			}
			// Watches the atoms of every property in the editor, not only the ones in this group.
			for (PropertyEditorInfo editorInfo : infos) {
				atoms.add(Atom.get(editorInfo.propertyName));
			}
		}

		/**
		 * Runs at once on the display thread. From other threads at most one asyncExec is queued
		 * until it runs.
		 */
		private void scheduleRefresh() {
			Display display = Display.getDefault();
			if (display.getThread() == Thread.currentThread()) {
				run();
			} else {
				synchronized (this) {
					if (!refreshPending) {
						refreshPending = true;
						display.asyncExec(this);
					}
				}
			}
		}

		@Override
		public void run() {
			synchronized (this) {
				refreshPending = false;
			}
			if (!label.isDisposed()) {
				textBuffer.setLength(0);
				html[0] = false;
				label.setText(info.groupFormatter.getGroupText(containers, infos, info, textBuffer, html));
				tooltip.setText(textBuffer.toString(), html[0] ? 2 : 0);
			}
		}

		@Override
		public void widgetDisposed(DisposeEvent e) {
			for (GroupPropListener listener:listeners) {
				listener.detachListener();
			}
		}

		private class GroupPropListener implements EventListener {
			private final PropCnr container;

			GroupPropListener(PropCnr container) {
				this.container = container;
				container.addPropListener(this);
			}

			@Override
			public void onEvent(GEvent e) {
				switch (e.getEventID()) {
					// IDs 0 and 1 are matched by the source property's parent and atom, and IDs 2
					// and 3 through the PropCnrEvent's container and property.
					case 0:
					case 1:
						GProp<?> prop = e.getSource();
						if (prop.getParent() == container && atoms.contains(prop.getPropAtom())) {
							scheduleRefresh();
						}
						break;
					case 2:
					case 3:
						if (((PropCnrEvent)e).getContainer() == container && atoms.contains(((PropCnrEvent)e).getProperty().getPropAtom())) {
							scheduleRefresh();
						}
				}
			}

			private void detachListener() {
				container.removePropListener(this);
			}
		};
	}

	/**
	 * Returns the BaseEditor behind the focused control below this editor, or null when none has
	 * focus.
	 */
	public BaseEditor<?, ?> getFocusedBaseEditor() {
		Control c = findFocusedControl(this);
		return c == null ? null : BaseEditor.getBaseEditor(c);
	}

	/**
	 * Checks all direct children before descending, so the shallowest focused control is found
	 * first. The parent itself is never checked.
	 */
	private static Control findFocusedControl(Composite parent) {
		Control[] children = parent.getChildren();
		for (Control c:children) {
			if (c.isFocusControl()) {
				return c;
			}
		}
		for (Control c:children) {
			if (c instanceof Composite) {
				Control focusControl = findFocusedControl((Composite)c);
				if (focusControl != null) {
					return focusControl;
				}
			}
		}
		return null;
	}

	public KStringInfoProviderAdapter getKStringInfoProviderAdapter() {
		// Created once, on first request, for the module's root container. An Activator instance
		// is needed at that point.
		if (kStringInfoProvider == null) {
			kStringInfoProvider = Activator.getInstance().createKStringInfoProvider(controller.getModuleModel().getRootContainer(), true);
		}
		return kStringInfoProvider;
	}

}
