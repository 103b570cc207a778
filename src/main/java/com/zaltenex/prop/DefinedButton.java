package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * This is the defined/undefined button widget for a row of the property grid, also used to drag
 * the divider.
 */
public class DefinedButton extends Composite {

	/** The edit label */
	private final IZ_Label label;

	/** The icon size */
	private final int iconSize;

	/** True if extended */
	private boolean extended;

	/** True if defined */
	private volatile boolean defined;

	/** Error index for undefined property */
	private int errorLevel = -1;

	/** The property definition listener */
	private IPropertyDefined listener;

	/** Associated property label */
	private PropLabel propLabel;

	/** True if dragging the divider */
	private boolean dragging;

	/** True if icons are hidden */
	private final boolean iconsHidden;

	/** Drag start */
	private int dragStartX;

	/** Multi-property label, non-null for button only associated with prop info where multiple labels have been defined */
	private MultiPropLabel multiPropLabel;

	/** Main multi-prop, non-null for expandable node */
	private MultiPropLabel mainMultiPropLabel;

	/** The associated node */
	private PropertyEditor.Node node;

	/**
	 * Constructor for undefined property button, on the left
	 * @param multiPropLabel Multi-prop label, non-null for button only associated with prop info where multiple labels have been defined
	 * @param editor property editor
	 * @param parent the parent
	 * @param iconsHidden true if no icons are to be shown
	 */
	public DefinedButton(MultiPropLabel multiPropLabel, final PropertyEditor editor, Composite parent, boolean iconsHidden) {
		super(parent, SWT.NONE);
		this.multiPropLabel = multiPropLabel;
		this.iconsHidden = iconsHidden;

		// Get UI singleton instance
		final ApplicationUI ui = ApplicationUI.getInstance();
		// The icon square uses the property row height, so the button is one row high and two
		// pixels wider, matching computeSize.
		iconSize = ui.cyProperty();
		
		setLayout(null);
		setBackground(ui.paleLine);
		label = new IZ_Label(this, SWT.NONE);
		// Centered with one extra pixel of width until a listener is set, then shifted one pixel
		// right and narrowed to iconSize.
		label.setBounds(0, 0, iconSize + 1, iconSize);
		label.setBackground(ui.propEditorBackground);
		label.setAlignment(SWT.CENTER);

		// Down listener for dragging the divider
		addListener(SWT.MouseDown, event -> {
			        dragStartX = event.x;
			        // Only the primary button starts a drag; the start x stays fixed, so each move
			        // measures the offset from the press point, not from the previous move.
			        dragging = event.button == 1;
		        });

		// Stop listener
		addListener(SWT.MouseUp, event -> dragging = false);

		// Move listener
		addListener(SWT.MouseMove, event -> {
			        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
			        if (dragging) {
					// Divider width never goes below 50 pixels. With divider 200, press at x 5 and
					// move to x 15, the new width is 210.
					int newWidth = Math.max(50, editor.verticalDivider + event.x - dragStartX);
					if (editor.verticalDivider != newWidth) {
						editor.verticalDivider = newWidth;
						// The grandparent is laid out again so every row picks up the new divider.
						Composite grandParent = getParent().getParent();
						grandParent.layout(true, true);
						grandParent.update();
					}
				}
			});

		// Exit listener
		addListener(SWT.MouseExit, event -> {
			        setCursor(null);
		        });
	}


	/**
	 * Gets the node to which this is associated
	 * @return Node, null if not registered.
	 */
	public PropertyEditor.Node getNode() {
		return node;
	}


	/**
	 * Sets the label background
	 */
	public void setLabelBackground(Color colour) {
		label.setBackground(colour);
	}

	/**
	 * Sets the listener
	 * @param listener listener for clicking the left button
	 */
	public void setListener(IPropertyDefined listener) {
		if (listener != null) {

			// Check once only
			if (this.listener != null) {
				// The click and hover listeners are added here, so a second call would register
				// duplicate handlers.
				throw new InternalError("Cannot set listener more than once");
			}
			this.listener = listener;

			// Left justify for when there is an edit widget
			label.setBounds(1, 0, iconSize, iconSize);

			// Click toggles defined state
			label.addListener(SWT.MouseUp, event -> {
						// MouseUp fires even after the pointer leaves the label, so the toggle
						// happens only when released over it.
						if (label.getBounds().contains(event.x, event.y)) {
							if (defined) {
								// Removing a definition by click always clears any error level;
								// the listener then receives the new state.
								setUndefined(0);
							} else {
								setDefinedOK();
							}
							this.listener.onDefine(defined);
						}
					});

			// Update icon
			label.addListener(SWT.MouseEnter, event -> updateIcon(true));
			label.addListener(SWT.MouseExit, event -> updateIcon(false));
		}
	}

	/**
	 * Register property label for property defined.  This must be called before any attempt to turn on any label feature
	 * @param controller the property editor controller
	 * @param propLabel Associated property label
	 * @param node the node to which this is associated */
	public void registerPropLabel(IPropertyEditorController controller, PropLabel propLabel, PropertyEditor.Node node) {
		this.propLabel = propLabel;
		this.node = node;
		// Needs node, so extended cannot be computed before registration.
		extended = hasExtendedProp();
		refreshColor();
	}

	/**
	 * Sets main multiple property label
	 * @param mainMultiPropLabel Associated label
	 */
	void setMultiPropLabel(MultiPropLabel mainMultiPropLabel) {
		this.mainMultiPropLabel = mainMultiPropLabel;
	}

	/**
	 * Updates the label color for defined/undefined condition
	 */
	private void refreshColor() {
		if (propLabel != null) {
			int errorLevel = this.errorLevel;
			if (mainMultiPropLabel != null) {
				// An expandable node shows the higher of its own level and the combined level of
				// its multi-prop labels, and counts as defined if any of them is defined.
				errorLevel = Math.max(errorLevel, mainMultiPropLabel.getCombinedErrorLevel());
			}
			MultiPropLabel.setColor(propLabel, defined || mainMultiPropLabel != null && mainMultiPropLabel.isAnyDefined(), errorLevel, extended);
		}
		if (node != null) {
			if (node.rowLabelWidget != null) {
				node.rowLabelWidget.refreshErrorLevel();
			}
		}
	}

	/**
	 * Gets the associated property label
	 * @return property label, null if not set.
	 */
	public PropLabel getLabel() {
		return propLabel;
	}

	/**
	 * Determines if extended property
	 * @return true if extended
	 */
	private boolean hasExtendedProp() {
		for (PropCnr cnr : node.createItem.containers) {
			if (cnr.isPropExtended()) {
				return true;
			}
			// Without an atom only the container flag can apply, so only the first container is
			// examined.
			if (node.info.atom == null) {
				break;
			} else {
				GProp prop = cnr.getProp(node.info.atom);
				if (prop != null && prop.isPropExtended()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Refresh extended color
	 */
	public void refreshExtended() {
		boolean hasExtended = hasExtendedProp();
		if (hasExtended != extended) {
			extended = hasExtended;
			refreshColor();
		}
	}

	/**
	 * Gets the extended status
	 * @return true if extended
	 */
	public boolean isExtended() {
		return extended;
	}

	/**
	 * Set undefined value with an error level
	 * @param errorLevel optional error level, 0 for none, 1 for warning, 2 for error (error takes higher precedence)
	 */
	public void setUndefined(int errorLevel) {
		// Negative levels are clamped to 0; the initial -1 makes the first call always refresh.
		if (errorLevel < 0) {
			errorLevel = 0;
		}
		if (this.errorLevel != errorLevel || defined) {
			this.errorLevel = errorLevel;
			defined = false;
			refreshState();
		}
	}

	/**
	 * Sets defined with no error
	 */
	public void setDefinedOK() {
		setDefined(0);
	}

	/**
	 * Sets defined with error
	 */
	public void setDefinedError() {
		setDefined(2);
	}

	/**
	 * Set defined value with an error level
	 * @param errorLevel optional error level, 0 for none, 1 for warning, 2 for error (error takes higher precedence)
	 */
	public void setDefined(int errorLevel) {
		if (errorLevel < 0) {
			errorLevel = 0;
		}
		if (!defined || this.errorLevel != errorLevel) {
			defined = true;
			this.errorLevel = errorLevel;
			refreshState();
		}
	}

	/**
	 * Determines if defined
	 * @return true if defined
	 */
	public boolean isDefined() {
		return defined;
	}

	/**
	 * Gets the optional error level
	 * @return error level, 0 for none, 1 for warning, 2 for error (error takes higher precedence)
	 */
	public int getErrorLevel() {
		return errorLevel;
	}

	/**
	 * Refreshes the color state
	 */
	private void refreshState() {
		if (multiPropLabel != null) {
			multiPropLabel.refreshState();
		}
		refreshColor();
		// The hover state is taken from the real pointer position, since no mouse event triggered
		// this refresh.
		Point mouse = getDisplay().getCursorLocation();
		Point amended = label.toControl(mouse);
		updateIcon(label.getBounds().contains(amended));
	}

	/**
	 * Updates the icon with current property attributes
	 * @param hover true if hovering
	 */
	private void updateIcon(boolean hover) {
		if (iconsHidden) {
			return;
		}
		final ApplicationUI ui = ApplicationUI.getInstance();
		if (!defined) {
			if (errorLevel > 0) {
				// The undefined hover image is shared by all undefined states; only the non-hover
				// image shows missing versus plain undefined.
				label.setImage(hover ? ui.imageUndefinedHover : ui.imageMissing);
				label.setToolTipText(errorLevel == 2 ? "Property is missing error, click to define" : "Property is missing warning, click to define");
			} else {
				label.setImage(hover ? ui.imageUndefinedHover : ui.imageUndefined);
				label.setToolTipText("Property is undefined, click to define");
			}
		} else if (errorLevel == 2) {
			label.setImage(hover ? ui.imageDefinedErrorHover : ui.imageDefinedError);
			label.setToolTipText("Property is defined with an error, correct value or click to remove");
		} else if (errorLevel == 1) {
			label.setImage(hover ? ui.imageDefinedWarningHover : ui.imageDefinedWarning);
			label.setToolTipText("Property is defined with a warning, enter value or click to remove");
		} else {
			label.setImage(hover ? ui.imageDefinedHover : ui.imageDefined);
			label.setToolTipText("Property is defined, click to remove");
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.swt.widgets.Composite#computeSize(int,
	 *      int, boolean)
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Fixed size regardless of hints, so layouts cannot stretch or shrink the button.
		return new Point(iconSize + 2, iconSize);
	}

	/**
	 * Determines if has multi-prop label
	 * @return true if has a non-null main multi-prop label
	 */
	boolean hasMultiPropLabel() {
		if (mainMultiPropLabel != null) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if expanded, if has main multi-prop label
	 * @return true if has a non-null, expanded main multi-prop label
	 */
	public boolean isMainMultiPropExpanded() {
		if (mainMultiPropLabel != null && mainMultiPropLabel.isExpanded()) {
			return true;
		}
		return false;
	}

	/**
	 * Passes the expand state to the listener if it is an editor
	 * @param state true if expanded
	 */
	public void onExpand(boolean state) {
		// Only editors receive the expand state; other listeners and a null listener are skipped.
		if (listener instanceof BaseEditor) {
			((BaseEditor)listener).refreshToolTip(state);
		}
	}
}
