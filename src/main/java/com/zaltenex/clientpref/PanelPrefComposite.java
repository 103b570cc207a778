/*
 * Builds the panel-preferences page as one two-column grid of collapsible sections, each followed
 * by the preference rows created after it. Every add helper creates a row's widgets directly in
 * this composite and records the row in prefs. The order of calls in the constructor therefore
 * fixes both the on-screen order and which section each row belongs to, and setDefaults and apply
 * walk prefs in that same order. Section expansion is remembered across instances in a static
 * array that is written on dispose and read back by the next constructor.
 */
package com.zaltenex.clientpref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class PanelPrefComposite extends Composite {
	/**
	 * Shared by all instances: holds one flag per section from the last disposed panel, or null
	 * before any panel has been disposed.
	 */
	private static boolean[] expandedStates;
	private final ValidatorManager validatorManager;
	private final PropCnr propCnr;
	private final ArrayList<IClientPref> prefs = new ArrayList<>();
	/**
	 * Vertical indent for the next section header: 0 for the first, 5 for each one after it.
	 */
	private int nextVerticalIndent;
	/**
	 * Counts addSection calls, so saved expansion states are reused only when the section count
	 * still matches.
	 */
	private int sectionCount;

	public PanelPrefComposite(Composite parent, PropCnr propCnr, IValidationMessage validationMessage) {
		super(parent, SWT.NONE);

		this.propCnr = propCnr;
		validatorManager = new ValidatorManager(validationMessage);

		// Two columns: a label or check box on the left and its editor on the right, while boolean
		// check boxes and section headers span both.
		GridLayout layout2 = new GridLayout(2, false);
		layout2.marginHeight = 0;
		layout2.marginWidth = 0;
		layout2.verticalSpacing = 5;
		layout2.horizontalSpacing = 10;
		setLayout(layout2);

		addSection("General");
		addBoolPref("isDragDropEnabled", "Enable drag-drop between Panel Editors");
		addBoolPref("autoHideScrollbars", "Auto-hide scrollbars");
		addColorPref("backgroundColor", "Background color", false);
		addIntPref("sizeOpacity", "Size opacity (%)", 0, 100);

		addSection("Component");
		addBoolPref("isControlHoverDisplayed", "Show hover");
		addKeyPref("controlHoverToggleKey", "Enable toggle key");
		addColorPref("controlHoverBackgroundColor", "Hover background", true);

		addSection("Container");
		addBoolPref("isContainerHoverMarkDisplayed", "Show hover");
		addKeyPref("containerHoverToggleKey", "Enable toggle key");
		addColorPref("containerHoverBackgroundColor", "Hover background", true);

		addSection("Pointer and Ruler");
		addIntPref("pointerCrossSize", "Cross size", 3, 50);
		addLinePref("pointerCrossLineStyle", "Cross line style");
		addColorPref("pointerCrossLineColor", "Cross line color", true);

		addSection("Cross hair");
		addBoolPref("isPointerCrossHairDisplayed", "Show cross hair");
		addKeyPref("togglePointerCrossKey", "Enable toggle key");
		addLinePref("pointerCrossHairLineStyle", "Line style");
		addColorPref("pointerCrossHairColor", "Line color", true);

		addSection("Marks");
		addBoolPref("isMarkHoverDisplayed", "Show mark hovers");
		addKeyPref("toggleMarkHoverKey", "Enable toggle mark hovers");
		addBoolPref("isRectangleMarkIntersectionSufficient", "Intersection sufficient for rectangle marking for components");
		addBoolPref("isRectangleMarkIntersectionSufficientC", "Intersection sufficient for rectangle marking for containers");
		addBoolPref("isPathMarkIntersectionSufficient", "Intersection sufficient for path (lasso) marking for components");
		addBoolPref("isPathMarkIntersectionSufficientC", "Intersection sufficient for path (lasso) marking for containers");
		addColorPref("markLineColor", "Line color", true);
		addColorPref("markHoverBorderColor", "Hover border", true);
		addColorPref("markHoverBackgroundColor", "Hover background", true);
		addColorPref("normalMarkDecorationBorderColor", "Normal decoration border", true);
		addColorPref("normalMarkDecorationBackgroundColor", "Normal decoration background", true);
		addColorPref("referenceMarkBorderColor", "Reference border", true);
		addColorPref("referenceMarkBackgroundColor", "Reference background", true);
		addColorPref("referenceMarkDecorationBorderColor", "Reference decoration border", true);
		addColorPref("referenceMarkDecorationBackgroundColor", "Reference decoration background", true);
		addColorPref("rectangleMarkLineStyle", "Rectangle line", true);
		addColorPref("rectangleMarkBackgroundColor", "Rectangle background", true);
		addColorPref("pathMarkLineColor", "Path (lasso) line", true);
		addColorPref("pathMarkBackgroundColor", "Path (lasso) background", true);
		addLinePref("rulePointerLineStyle", "Ruler line style");
		addColorPref("rulePointerLineColor", "Ruler line color", true);

		addSection("Move and grid");
		addIntPref("moveBeginDistance", "Distance before move operation begins", 0, 20);
		addBoolPref("isMoveLockedToContainer", "Move components inside same container");
		addIntPref("movedControlOpacity", "Moved component opacity (%)", 0, 100);
		addIntPref("gridMovedControlOpacity", "Grid-moved component opacity (%)", 0, 100);
		addIntPref("gridMoveControlPreviewSize", "Grid-move preview size (%)", 0, 100);

		addSection("Insert/append component in drop/grid zones");
		addLinePref("dropInsertLineStyle", "Drop insert line style");
		addLinePref("dropAppendLineStyle", "Drop append line style");
		addLinePref("gridInsertLineStyle", "Grid insert line style");
		addLinePref("gridAppendLineStyle", "Grid append line style");
		addColorPref("dropInsertLineColor", "Drop insert line color", true);
		addColorPref("dropAppendLineColor", "Drop append line color", true);
		addColorPref("gridInsertLineColor", "Grid insert line color", true);
		addColorPref("gridAppendLineColor", "Grid append line color", true);
		addColorPref("dropInsertBackgroundColor", "Drop insert line background", true);
		addColorPref("dropAppendBackgroundColor", "Drop append line background", true);
		addColorPref("gridInsertBackgroundColor", "Grid insert line background", true);
		addColorPref("gridAppendBackgroundColor", "Grid append line background", true);

		addSection("Absolute layout");
		addIntPref("cxDistribute", "Distribute horizontal spacing", 0, 100);
		addIntPref("cyDistribute", "Distribute vertical spacing", 0, 100);

		addSection("Absolute layout grid");
		addIntPref("gridMarginLeft", "Grid margin left", 0, 100);
		addIntPref("gridMarginTop", "Grid margin top", 0, 100);
		addIntPref("gridMarginRight", "Grid margin right", 0, 100);
		addIntPref("gridMarginBottom", "Grid margin bottom", 0, 100);
		addIntPref("gridWidth", "Grid width", 2, 100);
		addIntPref("gridHeight", "Grid height", 2, 100);

		addSection("Grid layout");
		addBoolPref("areGridLinesDisplayed", "Display grid lines");
		addBoolPref("areEmptyCellsDisplayed", "Display empty grid cells");
		addKeyPref("gridLineToggleKey", "Enable grid line toggle keys");
		addLinePref("gridLineStyle", "Grid line line style");
		addColorPref("gridLineColor", "Grid line color", true);
		addColorPref("gridCellBackgroundColor", "Grid cell background", true);
		addIntPref("extendGridWidth", "Extend grid width", 10, 200);
		addIntPref("extendGridHeight", "Extend grid height", 10, 200);

		addSection("Snap");
		addBoolPref("isSnapActivated", "Activate snap");
		addKeyPref("toggleSnapKey", "Enable snap toggle keys");
		addIntPref("snapDistanceX", "Snap distance X", 0, 20);
		addIntPref("snapDistanceY", "Snap distance Y", 0, 20);
		addIntPref("unsnapDistanceX", "Un-snap distance X", 1, 30);
		addIntPref("unsnapDistanceY", "Un-snap distance Y", 1, 30);
		addIntPref("unsnapDistance", "Un-snap distance (diagonal)", 2, 50);

		int si = 0;

		// Saved states are applied only if their length equals the number of sections built now.
		// Otherwise, such as on first use, the defaults below apply.
		if (expandedStates != null && expandedStates.length == sectionCount) {
			for (Control ch : getChildren()) {
				if (ch instanceof ExpandableComposite) {
					ExpandableComposite ec = (ExpandableComposite)ch;
					// Sections are matched to saved flags by their position among the children.
					boolean expanded = expandedStates[si++];
					ec.setExpanded(expanded);
					// doScroll is false, so only visibility and exclusion change, and no relayout
					// of the parent is triggered during construction.
					setSectionExpanded(ec, expanded, false);
				}
			}
		} else {
			for (Control ch : getChildren()) {
				if (ch instanceof ExpandableComposite) {
					ExpandableComposite ec = (ExpandableComposite)ch;
					// Only the first three sections, General, Component and Container, start
					// expanded.
					boolean expanded = si++ < 3;
					ec.setExpanded(expanded);
					setSectionExpanded(ec, expanded, false);
				}
			}
		}

		// Number of sections actually found among the children, captured for the dispose listener.
		final int sectionCount = si;
		// On dispose, records each section's current expansion in order, so the next panel opens
		// with the same sections expanded.
		addListener(SWT.Dispose, event -> {
			expandedStates = new boolean[sectionCount];
			int si1 = 0;
			for (Control ch1 : getChildren()) {
				if (ch1 instanceof ExpandableComposite) {
					ExpandableComposite ec1 = (ExpandableComposite)ch1;
					expandedStates[si1++] = ec1.isExpanded();
				}
			}
		});
	}


	private void addSection(final String heading) {
		// Headers fill and span both columns, so each one starts a new grid row.
		GridData layoutData = new GridData(GridData.FILL, SWT.LEFT, true, false, 2, 1);
		layoutData.verticalIndent = nextVerticalIndent;
		nextVerticalIndent = 5;

		sectionCount++;

		ExpandableComposite section = new ExpandableComposite(this, SWT.NONE);
		section.setLayoutData(layoutData);
		section.setFont(ApplicationUI.getInstance().getBoldFont());
		section.setText(heading);
		// Starts expanded; the constructor sets the real state once every section exists.
		section.setExpanded(true);
		section.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				boolean expanded = e.getState();
				// User toggles pass doScroll, so the page is laid out again and the scroller's
				// height follows the new content.
				setSectionExpanded(section, expanded, true);
			}
		});
	}

	/**
	 * Shows or hides every control after the given section, up to the next section header or the
	 * end of the children. Setting exclude as well as visibility makes GridLayout drop hidden rows
	 * rather than leave empty space. The section must be a child of this composite, because the
	 * first loop scans for it without a bound.
	 */
	private void setSectionExpanded(ExpandableComposite section, boolean expanded, boolean doScroll) {
		Control[] children = getChildren();
		int i = 0;
		int length = children.length;
		while (children[i++] != section);
		while (i < length) {
			Control child = children[i++];
			if (child instanceof ExpandableComposite) {
				break;
			}
			((GridData)child.getLayoutData()).exclude = !expanded;
			child.setVisible(expanded);
		}

		if (doScroll) {
			Composite comp = getParent();
			// Lays out the whole parent tree so the changed rows are measured before the scroller
			// height is read.
			comp.layout(true, true);

			// Update ScrolledComposite height
			while (comp != null && !(comp instanceof ScrolledComposite)) {
				comp = comp.getParent();
			}

			if (comp instanceof ScrolledComposite) {
				ScrolledComposite sc = (ScrolledComposite)comp;
				// Resets the scroller's minimum height to the content's freshly computed preferred
				// height, so the scrolling range grows or shrinks with the expanded sections.
				sc.setMinHeight(sc.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y);
			}
		}
	}

	/**
	 * Each add helper builds the row's widgets now, as the next children of this composite, and
	 * keeps the pref for setDefaults and apply.
	 */
	private void addIntPref(String key, String label, int minimum, int maximum) {
		IntPref pref = new IntPref(key, label, minimum, maximum);
		pref.createContents(this, propCnr, validatorManager);
		prefs.add(pref);
	}

	private void addColorPref(String key, String label, boolean useLong) {
		ColorPref pref = new ColorPref(key, label, useLong);
		pref.createContents(this, propCnr, validatorManager);
		prefs.add(pref);
	}

	private void addLinePref(String key, String label) {
		LinePref pref = new LinePref(key, label);
		pref.createContents(this, propCnr, validatorManager);
		prefs.add(pref);
	}

	private void addBoolPref(String key, String label) {
		BoolPref pref = new BoolPref(key, label);
		pref.createContents(this, propCnr, validatorManager);
		prefs.add(pref);
	}

	private void addKeyPref(String key, String label) {
		KeyPref pref = new KeyPref(key, label);
		pref.createContents(this, propCnr, validatorManager);
		prefs.add(pref);
	}

	/**
	 * Resets every row's widgets to the panel defaults without writing to any PropCnr; nothing is
	 * stored until apply runs.
	 */
	public void setDefaults() {
		for (IClientPref pref : prefs) {
			pref.setDefaults();
		}
	}

	/**
	 * Writes each row, in order, into the given PropCnr, which may differ from the one used to
	 * load the widgets. The first non-null message stops the loop, leaving later rows unwritten
	 * and earlier ones already set, and is shown in an error dialog. The method then returns
	 * false, and true otherwise.
	 */
	public boolean apply(PropCnr propCnr) {
		String errorCause = null;
		for (IClientPref pref : prefs) {
			errorCause = pref.apply(propCnr);
			if (errorCause != null) {
				break;
			}
		}


		if (errorCause != null) {
			MessageDialog.openError(getShell(), "Apply error", "Failed saving settings.\n\nCause: " + errorCause);
			return false;
		}

		return true;
	}
}
