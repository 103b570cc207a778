package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.PanelAnimationDialog;
import com.galvedor.gyro.IUIPanelAnimation;
import com.galvedor.prop.IntProp;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Event;

/**
 * Edits an integer that packs a panel animation's type, direction and speed, shown as a read-only
 * label. The more button or a double-click opens a chooser dialog. currentValue holds the editor's
 * state, and validate, getValue and getCurrentInput ignore the text and return it. updateDisplay
 * records each value but rebuilds the label only when the value differs from appliedValue.
 */
public class PanelAnimationPropEditor extends BaseEditor<IntProp, Integer> {

    /**
     * appliedValue starts at -1 so the first updateDisplay(0) in create still builds the label.
     */
    private int currentValue = -1, appliedValue = -1;
    private IZ_Label label;
    private String description;
    
	public PanelAnimationPropEditor() {
		super();
	}
	
	@Override
	protected void create() {
		// Create editor
		createGridLayout(2, 0);
		createMoreButton("Shows the panel animation chooser dialog box");
		GridData labelDATA = new GridData(SWT.FILL, SWT.FILL, true, true);
		labelDATA.horizontalIndent = 2;
		control = label = new IZ_Label(parent, SWT.NONE);
		label.setLayoutData(labelDATA);
		label.setBackground(appUI.propEditorBackground);
		label.addListener(SWT.MouseDoubleClick, event -> onDoubleClick(event));
		updateDisplay(0);
		setColors();
	}

	/**
	 * Prevents an edit to occur in the textbox, 
	 * instead shows {@link #onMore()}.
	 */
	@Override
	protected void onDoubleClick(Event event) {
		event.doit = false;
		onMore();
	}

	@Override
	public void onMore() {
		Integer val = getCurrentValue();
		if (val != null)
			updateDisplay(val);
		// The dialog starts from currentValue. A negative result means no choice, and nothing is
		// changed.
		int newValue = new PanelAnimationDialog(shell, this.currentValue).open();
		if (newValue >= 0) {
			setInputValue(newValue);
			setCurrentValue(newValue);
		}
	}

	@Override
	protected String getToolTipText() {
		return description != null ? description : "Selects panel animation";
	}

	@Override
	public String getCurrentInput() {
		updateDisplay(currentValue);
		return Integer.toString(currentValue);
	}

	/**
	 * Also resets the display and currentValue to 0, so the returned default is always 0.
	 */
	@Override
	public Integer getDefaultValue() {
		updateDisplay(0);
		return currentValue;
	}
	
	@Override
	protected void setInputValue(Integer value) {
		if (value != null)
			updateDisplay(this.currentValue = value);
	}

	@Override
	protected Integer validate(String svalue, boolean force) {
		updateDisplay(currentValue);
		return currentValue;
	}

	@Override
	protected Integer getValue(String svalue) throws Exception {
		updateDisplay(currentValue);
		return currentValue;
	}

	@Override
	public String formatValue(Integer value) {
		return value.toString();
	}
	
	@Override
	public void onUndefined() {
		updateDisplay(0);
	}
	
	private void updateDisplay(int value) {
		this.currentValue = value;
		if (appliedValue != value) {
			appliedValue = value;
			
			// All three parts are decoded from the same packed value.
			IUIPanelAnimation.Type type = IUIPanelAnimation.Type.fromCompositeValue(value);
			IUIPanelAnimation.Direction dir = IUIPanelAnimation.Direction.fromCompositeValue(value);
			IUIPanelAnimation.Speed speed = IUIPanelAnimation.Speed.fromCompositeValue(value);

			String labelText;
			// Zero or negative is the default. Only COVER, REVEAL and SLIDE append direction and
			// speed in lower case, and other types show just their description.
			if (value <= 0) {
				labelText = "Default (none or opposite animation)";
			} else {
				labelText = type.description;
				switch (type) {
				case COVER:
				case REVEAL:
				case SLIDE:
					labelText += " " + dir.description.toLowerCase() + " " + speed.description.toLowerCase();
					break;
				default:
				}
			}
			label.setText(labelText.replace("&", "&&"));
			label.setToolTipText(labelText);
			// Kept so getToolTipText shows the current animation instead of the generic hint.
			description = labelText;
		}
	}
}
