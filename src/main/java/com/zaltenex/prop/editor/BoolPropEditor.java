/*
 * Edits a boolean property with a check box followed by a text label. create reads the declared
 * default and any label options, then builds both widgets. The controller drives the display
 * through onUpdate, onError and onUndefined, each wrapped in beginOurEvent/endOurEvent, while user
 * clicks come back through widgetSelected and reach setCurrentValue. The state field mirrors the
 * check box and is what getValue reports. updateLabel picks the label text from that state or,
 * when the property is not defined, from the default.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.CheckboxLabelFix;
import com.galvedor.prop.BoolProp;
import com.galvedor.swt.widget.IZ_Label;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class BoolPropEditor extends BaseEditor<BoolProp, Boolean>
	implements SelectionListener
{
	/**
	 * Parsed in create with Boolean.parseBoolean, so any default text other than "true" (ignoring
	 * case), including null, gives false.
	 */
	protected boolean defaultValue;
	private int state; // Tri-state - 0=false, 1=true, 2=undefined
	/**
	 * These four labels can be replaced in create by options of the form key=text.
	 */
	private String defaultTrueLabel = "(default true)";
	private String defaultFalseLabel = "(default false)";
	private String trueLabel = "true";
	private String falseLabel = "false";
	protected Button button;
	private IZ_Label label;

	public BoolPropEditor()
	{
	} // ctor

	@Override
	protected void create()
	{
		// The initial state follows the declared default value
		defaultValue = Boolean.parseBoolean(info.defaultPropertyValue);
		state = defaultValue ? 1 : 0;
		// Implement any option controlled labels
		if (options != null)
			for (final String option : options)
			{
				// An option is used only when its '=' comes after at least one character; an
				// option without '=', one starting with '=', or one with an unknown key is
				// skipped. For example "true=On" makes the label read "On" when the value is true.
				final int i = option.indexOf('=');
				if (i > 0)
				{
					final String label = option.substring(i + 1);
					switch (option.substring(0, i))
					{
					case "default_true":
						defaultTrueLabel = label;
						break;
					case "default_false":
						defaultFalseLabel = label;
						break;
					case "true":
						trueLabel = label;
						break;
					case "false":
						falseLabel = label;
						break;
					}
				}
			}
		// Two columns: the check box, then the label that takes the rest of the row.
		final GridLayout gridLayout = createGridLayout(2, 0);
		gridLayout.marginLeft = 1;
		button = new Button(parent, SWT.CHECK);
		control = button;
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		button.addSelectionListener(this);
		button.addFocusListener(focusListener);

		label = new IZ_Label(parent, SWT.NONE);
		label.setBackground(appUI.propEditorBackground);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalIndent = 3;
		label.setLayoutData(data);
		CheckboxLabelFix.fix(button, label);
	} // create

	@Override
	protected String getToolTipText()
	{
		return null;
	} // getToolTipText

	@Override
	public Boolean getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	protected Boolean getValue(final String newValue) throws Exception
	{
		if (state == 2)
			throw new Exception("Undefined selection");
		// The passed text is not used; the result comes from state, so it follows the last click
		// or controller update.
		return state == 1 ? true : false;
	} // getValue

	@Override
	public String formatValue(final Boolean value)
	{
		return value.toString();
	} // formatValue

	@Override
	public void onUpdate(final Boolean newValue)
	{
		propController.beginOurEvent();
		state = newValue ? 1 : 0;
		// The gray that onError leaves on the box is cleared before the new selection is shown.
		button.setGrayed(false);
		button.setSelection(newValue);
		// if ok, set tooltips null
		if (propController.getSeverity() == 0)
		{
			button.setToolTipText(null);
			label.setToolTipText(null);
		}
		updateLabel();
		setColors();
		propController.endOurEvent();
	} // onUpdate

	@Override
	public void onError(final String input, final String message, final int severity, final boolean ignoreMultiPropValues,
		final boolean resetInput)
	{
		propController.beginOurEvent();
		final Boolean currentValue = getCurrentValue();
		// State is taken from the current value, or from the default when there is none, while the
		// box is shown checked and grayed with the message as its tooltip to mark the error.
		state = currentValue != null ? (currentValue ? 1 : 0) : (defaultValue ? 1 : 0);
		button.setSelection(true);
		button.setGrayed(true);
		button.setToolTipText(message);
		label.setToolTipText(message);
		updateLabel();
		setColors();
		propController.endOurEvent();
	} // onError

	@Override
	public void onUndefined()
	{
		propController.beginOurEvent();
		// Undefined shows the default value in both state and the box, and drops any error
		// tooltip.
		state = defaultValue ? 1 : 0;
		button.setGrayed(false);
		button.setSelection(getDefaultValue());
		button.setToolTipText(null);
		label.setToolTipText(null);
		updateLabel();
		setColors();
		propController.endOurEvent();
	} // onUndefined

	void updateLabel()
	{
		// Defined properties show trueLabel or falseLabel by state; undefined ones show
		// defaultTrueLabel or defaultFalseLabel by the default value.
		final String txt = definedButton.isDefined() ? (state == 1 ? trueLabel : falseLabel)
			: (defaultValue ? defaultTrueLabel : defaultFalseLabel);
		// SWT treats a single '&' in label text as a mnemonic marker, so each one is doubled to
		// display it literally.
		label.setText(txt.replace("&", "&&"));
	} // updateLabel

	@Override
	public void widgetSelected(final SelectionEvent e)
	{
		if (canProcessEvents())
		{
			// A click on a grayed box clears the gray before the selection is read and pushed with
			// setCurrentValue.
			if (button.getGrayed())
				button.setGrayed(false);
			state = button.getSelection() ? 1 : 0;
			setCurrentValue(state == 1);
			updateLabel();
			setColors();
			// if ok, set tooltips null
			if (propController.getSeverity() == 0)
			{
				button.setToolTipText(null);
				label.setToolTipText(null);
			}
		}
	} // widgetSelected

	@Override
	public void widgetDefaultSelected(final SelectionEvent e)
	{
	} // widgetDefaultSelected

	@Override
	protected void setColors(final Control... controls)
	{
		// The given controls are ignored; only the label receives the editor colors.
		super.setColors(label);
	} // setColors

} // BoolPropEditor
