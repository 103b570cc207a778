package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.IThemeListener;
import com.galvedor.swt.widget.IZ_Label;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * IzFilter works with {@link FilterController} aggregating it and allowing user actions on the filter.
 * <p>
 * Use this as a component for your {@link #setListener(IFilterListener)}!
 */
public class IzFilter extends Composite implements IThemeListener, IFilter {

	/**
	 * Text field used for editing.
	 */
	private final IZ_Text textField;

	/**
	 * Clear filter button shown when there is filter text.
	 */
	private IZ_Label clearButton;

	/**
	 * Filter business logic. It's triggered in our case by the user's action on the filter UI.
	 */
	private final FilterController controller;

	/**
	 * Preferred height of the text field, computed during creation unless the parent background is used.
	 */
	private int rowHeight;

	/**
	 * Construct filter component.
	 * 
	 * @param parent
	 *        the parent most often a tool bar.
	 * @see #setListener(IFilterListener)
	 */
	public IzFilter(final Composite parent) {
		this(parent, null, SWT.NONE, false);
	}

	/**
	 * Construct filter component.
	 * 
	 * @param parent
	 *        the parent most often a tool bar.
	 * @param listener
	 *        filter listener to notify of actions.
	 */
	public IzFilter(final Composite parent, final IFilterListener listener) {
		this(parent, listener, SWT.NONE, false);
	}

	/**
	 * @param parent
	 * @param listener
	 * @param style
	 * @param usingParentBackground
	 *        true for a bordered text field filling the component, without clear button.
	 */
	public IzFilter(final Composite parent, final IFilterListener listener, final int style, final boolean usingParentBackground) {
		super(parent, style);
		ApplicationUI themeManager = ApplicationUI.getInstance();

		// With the parent background the field draws its own border and fills the component, so no
		// frame spacing is needed.
		int inputStyle = usingParentBackground ? SWT.BORDER : SWT.NONE;
		textField = new IZ_Text(this, inputStyle | SWT.SINGLE);
		textField.setForeground(themeManager.entryFieldForeground);
		textField.setBackground(themeManager.entryFieldBackground);
		if (!usingParentBackground) {
			// rowHeight stays 0 in the parent background mode, and the layout below then falls
			// back to cyProperty.
			rowHeight = textField.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		}
		setForeground(themeManager.entryFieldForeground);
		if (usingParentBackground) {
			setLayout(new FillLayout());
			setBackground(themeManager.entryFieldBackground);
		} else {
			// With SWT.NONE the composite shows the border colour, and the two extra pixels in
			// maximumHeight leave a one-pixel frame around the field.
			this.setBackground(style == SWT.NONE ? themeManager.border : themeManager.entryFieldBackground);
			int minimumHeight = rowHeight != 0 ? rowHeight : themeManager.cyProperty();
			int buttonWidth = 16;
			int maximumHeight = style == SWT.NONE ? (minimumHeight + 2) : minimumHeight;
			this.setLayout(new Layout() {
				@Override
				protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean changed) {
					Point S = textField.computeSize(wHint, hHint);
					// The height is fixed whatever hint is passed, so the filter never grows
					// taller than the frame plus the field.
					S.y = maximumHeight;
					return S;
				}

				@Override
				protected void layout(final Composite composite, final boolean changed) {
					Rectangle r = composite.getClientArea();
					int w = r.width;
					int h = r.height;

					// This is 1 for SWT.NONE and 0 otherwise. With w=200 and spacing 1, the field
					// is 182 wide and the button starts at x=183.
					int spacing = (maximumHeight - minimumHeight) / 2;
					String text = textField.getText();
					if (text.isEmpty()) {
						textField.setBounds(spacing, spacing, w - 2 * spacing, h - 2 * spacing);
						clearButton.setVisible(false);
					} else {
						textField.setBounds(spacing, spacing, w - 2 * spacing - buttonWidth, h - 2 * spacing);
						clearButton.setBounds(w - spacing - buttonWidth, spacing, buttonWidth, h - 2 * spacing);
						// The image is reset when the button reappears, because it may still hold
						// the hover image from before it was hidden.
						if (!clearButton.isVisible()) {
							clearButton.setImage(themeManager.imageClear);
							clearButton.setVisible(true);
						}
					}
				}
			});
		}

		controller = new FilterController(textField, listener) {
			@Override
			void onTextChanged() {
				// Relayout on every text change shows or hides the clear button as the text
				// becomes non-empty or empty.
				IzFilter.this.layout();
			}
		};

		if (!usingParentBackground) {
			clearButton = new IZ_Label(this, SWT.NONE);
			clearButton.setToolTipText("Clear");
			clearButton.setBackground(themeManager.entryFieldBackground);
			clearButton.setImage(themeManager.imageClear);
			clearButton.addListener(SWT.MouseEnter, e -> clearButton.setImage(themeManager.imageClearHover));
			clearButton.addListener(SWT.MouseExit, e -> clearButton.setImage(themeManager.imageClear));
			clearButton.addListener(SWT.MouseUp, e -> {
				Point size = clearButton.getSize();
				// Only a release inside the button clears the filter, so pressing and dragging off
				// cancels it.
				if (e.x >= 0 && e.y >= 0 && e.x < size.x && e.y < size.y) {
					controller.resetFilter();
				}
			});
			// The theme listener is registered only when a clear button exists, since the button
			// image is all that onThemeChanged updates.
			ApplicationUI.addThemeListener(this, this);
		}
	}

	@Override
	public void setListener(final IFilterListener listener) {
		controller.setListener(listener);
	}

	/**
	 * Clear the filter value: set the value to "" but do not notify the listener.
	 */
	public void clear() {
		controller.clear();
	}

	/**
	 * Clear the filter value: set the value to "" and notify the listener.
	 */
	public void clearNotify() {
		controller.clearNotify();
	}

	/**
	 * Set the focus onto the filter (allows quick search acting on type!)
	 */
	public boolean setFocus() {
		return textField.setFocus();
	}

	@Override
	public boolean setText(final String filter) {
		// Setting the same text again is skipped and returns false, so the field does not fire a
		// modify event for an unchanged value.
		if (textField.getText().equals(filter)) {
			return false;
		}
		textField.setText(filter);
		return true;
	}

	@Override
	public String getText() {
		return textField.getText();
	}

	/**
	 * @return text field used, could be used for simulating key-strokes for quick-search.
	 */
	public Text getTextComponent() {
		return textField;
	}

	@Override
	public void onThemeChanged(ApplicationUI themeManager) {
		if (clearButton != null && themeManager.imageClear != clearButton.getImage()) {
			clearButton.setImage(themeManager.imageClear);
		}
	}
}
