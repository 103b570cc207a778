/*
 * Shows a modal stroke editor seeded from a given GStroke and returns a new GStroke built from the
 * user's choices, or null when the dialog is dismissed without OK. open builds the widgets through
 * createContents and then spins the SWT event loop until the shell is disposed. Every edit to the
 * width or miter-limit field, and every join change, reruns validateInput. That method parses both
 * fields into the width and miterLimit fields and enables OK only when both are valid. The OK
 * handler reads those two fields, maps the three combo indexes back to GStroke enum constants and
 * disposes the shell.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.color.ColorChooser;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.UpDownArrowSpinner;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GStroke;
import com.galvedor.swt.widget.IZ_Text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class StrokeDialog extends Dialog
{
	/**
	 * Order matters: the style combo is selected by GStroke.Style ordinal and read back through
	 * GStroke.Style.values(), so this array must list names in that enum's order.
	 */
	public static final String [] STYLES = {"none", "solid", "short-dash", "short-dot", "short-dash-dot", "short-dash-dot-dot", "dot", "dash", "long-dash", "dash-dot", "long-dash-dot", "long-dash-dot-dot"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$

	private Shell shell;
	private ColorChooser colorChooser;
	private GStroke stroke;
	/**
	 * Stays null unless the OK handler runs, so open returns null on Cancel or when the window is
	 * closed.
	 */
	private GStroke result;
	private Label miterLimitLabel;
	private IZ_Text miterLimitText;
	private IZ_Text widthText;
	private Combo joinCombo;
	private Button okButton;
	/**
	 * Hold the values last parsed by validateInput; the OK handler reads these rather than
	 * reparsing the text fields.
	 */
	private float miterLimit;
	private float width;

	public StrokeDialog(Shell parent, GStroke _stroke)
	{
		super (parent, SWT.NONE);
		stroke = _stroke;
		setText("Stroke chooser");

		// Seed value only; the validateInput call at the end of createContents overwrites it
		// before the user can press OK.
		miterLimit = _stroke.miterLimit;
	}
	
	/**
	 * Blocks the caller by running the event loop until OK, Cancel or the close box disposes the
	 * shell, then returns the collected stroke or null.
	 */
	public GStroke open()
	{
		createContents ();
		shell.open ();
		shell.layout ();
		Display display = getParent ().getDisplay ();
		while (!shell.isDisposed ())
		{
			if (!display.readAndDispatch ())
				display.sleep ();
		}
		return result;
	}
	
	private void createContents ()
	{
		ApplicationUI appUI = ApplicationUI.getInstance();

		shell = new Shell (getParent (), SWT.BORDER | SWT.PRIMARY_MODAL | SWT.CLOSE | SWT.RESIZE | SWT.TITLE);
		shell.setText (getText ());
		appUI.center(shell, 650, 350);
		
		GridLayout layout = new GridLayout(1, true);
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		shell.setLayout(layout);
		
		Composite container = new Composite(shell, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 10;
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		gl.horizontalSpacing = 10;
		container.setLayout(gl);

		colorChooser = ColorChooser.createChooser(stroke.color.getColor(), true);
		colorChooser.wrap(container, new GridData(SWT.FILL, SWT.FILL, true, true), 310);

		Label label = new Label(container, SWT.NONE);
		label.setText("Width:"); //$NON-NLS-1$
		
		GridData fieldGridData = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		// The 150-unit hint is computed once and reused for every field below, so all the inputs
		// share one width.
		int fieldWidth = fieldGridData.widthHint = appUI.cx(150);
		
		widthText = new IZ_Text(container, SWT.SINGLE | SWT.BORDER);
		widthText.setText(Float.toString (stroke.width));
		widthText.addModifyListener(event -> {validateInput();});
		// At most 12 characters can be typed into the width field.
		widthText.setTextLimit(12);
		widthText.setLayoutData(fieldGridData);
		UpDownArrowSpinner.enable(widthText, false);
		
		label = new Label(container, SWT.NONE);
		label.setText("Cap:"); //$NON-NLS-1$
		
		fieldGridData = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		fieldGridData.widthHint = fieldWidth;
		
		Combo combo = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN);
		combo.setLayoutData(fieldGridData);
		combo.add("butt"); //$NON-NLS-1$
		combo.add("round"); //$NON-NLS-1$
		combo.add("square"); //$NON-NLS-1$
		// Items are added in the same order as GStroke.Cap, because the ordinal selects the item
		// here and the OK handler maps the index back through Cap.values().
		combo.select(stroke.cap.ordinal());
		
		label = new Label(container, SWT.NONE);
		label.setText("Join:"); //$NON-NLS-1$
		
		fieldGridData = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		fieldGridData.widthHint = fieldWidth;
		
		joinCombo = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN);
		joinCombo.setLayoutData(fieldGridData);
		joinCombo.add("miter"); //$NON-NLS-1$
		joinCombo.add("round"); //$NON-NLS-1$
		joinCombo.add("bevel"); //$NON-NLS-1$
		// Index 0 must stay "miter": both updateMiterLimitState and validateInput treat index 0 as
		// the miter join.
		joinCombo.select(stroke.join.ordinal());
		// Toggles enablement and revalidates; the miter limit is only required for a miter join.
		joinCombo.addListener(SWT.Selection, event -> {updateMiterLimitState(); validateInput();});
		
		miterLimitLabel = new Label(container, SWT.NONE);
		miterLimitLabel.setText("Miter limit:"); //$NON-NLS-1$
		
		fieldGridData = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		fieldGridData.widthHint = fieldWidth;
		
		miterLimitText = new IZ_Text(container, SWT.SINGLE | SWT.BORDER);
		miterLimitText.setLayoutData(fieldGridData);
		// For a non-miter join the field starts empty and is not required unless miter is chosen.
		miterLimitText.setText(stroke.join == GStroke.Join.MITER ? Float.toString (stroke.miterLimit) : ""); //$NON-NLS-1$
		miterLimitText.addModifyListener(event -> {validateInput();});
		UpDownArrowSpinner.enable(miterLimitText, false);
		
		label = new Label(container, SWT.NONE);
		label.setText("Style:"); //$NON-NLS-1$
		
		fieldGridData = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		fieldGridData.widthHint = fieldWidth;
		
		Combo styleCombo = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN);
		styleCombo.setLayoutData(fieldGridData);
		for (String styles: STYLES)
			styleCombo.add(styles);
		
		styleCombo.select(stroke.style.ordinal());
		
		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		GridData ld = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		buttonComposite.setLayoutData(ld);

		GridLayout gridLayout = new GridLayout(2, true);
		gridLayout.marginTop = 10;
		gridLayout.marginBottom = 10;
		gridLayout.marginHeight = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginRight = 5;
		buttonComposite.setLayout(gridLayout);

		okButton = new Button (buttonComposite, SWT.PUSH);
		shell.setDefaultButton(okButton);
		GridData layoutData = new GridData (SWT.FILL, SWT.CENTER, false, false);
		layoutData.widthHint = appUI.cx(80);
		okButton.setLayoutData(layoutData);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, event -> {
			GStroke.Cap cap = GStroke.Cap.values()[combo.getSelectionIndex()]; 
			GStroke.Join join = GStroke.Join.values()[joinCombo.getSelectionIndex()];
			GStroke.Style style = GStroke.Style.values()[styleCombo.getSelectionIndex()];
			GColor color = new GColor(colorChooser.getColor().getRGB(), true);
			// The values come from the last validateInput run, which keeps OK disabled unless both
			// fields parsed; when the join is not miter the original miter limit is kept.
			result = new GStroke(cap, join, miterLimit, width, style, color);
			shell.dispose();
		});

		Button cancelButton = new Button (buttonComposite, SWT.PUSH);
		cancelButton.setLayoutData(new GridData (SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, event -> {shell.dispose();});
		
		validateInput();
	}
	
	private void updateMiterLimitState()
	{
		// Index 0 is the miter join, the only join whose miter-limit row is enabled.
		boolean state = joinCombo.getSelectionIndex() == 0;
		miterLimitLabel.setEnabled(state);
		miterLimitText.setEnabled(state);
	}
	
	/**
	 * Reparses both fields on every change and updates their error backgrounds and the OK button.
	 * For example, width "2.5" with miter join and limit "4" passes. Width "0" fails the > 0 test,
	 * and "abc" throws and is ignored, so OK is disabled in both cases. With round join, a limit
	 * of "0.5" or "" is accepted, and miterLimit is reset to the stroke's original value.
	 */
	private void validateInput()
	{
		ApplicationUI appUI = ApplicationUI.getInstance();

		boolean widthOk = false;
		boolean miterLimitOk = false;
		
		String value = widthText.getText();
		
		try
		{
			// If parsing throws, the field keeps its previous value but widthOk stays false, so OK
			// cannot use it.
			width = Float.parseFloat(value);
			widthOk = width > 0;
		}
		catch (Exception e) {/*ignore*/}
		
		widthText.setBackground(widthOk ? null : appUI.errorBackground);
		
		value = miterLimitText.getText();
		
		try
		{
			// A limit below 1, such as 0.5, is rejected for a miter join.
			miterLimit = Float.parseFloat(value);
			miterLimitOk = miterLimit >= 1;
		}
		catch (Exception e) {/*ignore*/}
		
		if (joinCombo.getSelectionIndex() != 0)
		{
			// The miter limit is unused for other joins, so keep the original value.
			miterLimit = stroke.miterLimit;
			miterLimitOk = true;
		}
		
		miterLimitText.setBackground(miterLimitOk ? null : appUI.errorBackground);
		
		// OK is enabled only when both checks pass, which is why the OK handler can trust the
		// stored fields.
		okButton.setEnabled(widthOk && miterLimitOk);
	}
}
