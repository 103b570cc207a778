/*
 * Modal dialog in which the user edits a KString inside a RawTextEditorComposite. open builds the
 * shell, runs the event loop until the shell is disposed and returns the kString field.
 * createContents hands the starting string to the editor and then clears that field, so the result
 * stays null unless OK stores the editor's rebuilt string. Cancel and closing the window therefore
 * both return null. The dialog passes itself as the editor's state listener, and run keeps OK
 * enabled only while the editor reports valid text.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.text.KStringStyledText;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.vs.IVSParticipant;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RawTextEditorDialog extends Dialog implements Runnable {
	final ApplicationUI applicationUI = ApplicationUI.getInstance();
	private final ModuleModel module;
	private final IVSParticipant participant;
	private final EditorTextTable textTable;
	private final boolean plainMode;
	private KString kString;
	private Button okButton;
	private Boolean tagProcessing;
	protected Shell shell;
	protected RawTextEditorComposite editor;

	public RawTextEditorDialog(Shell shell, ModuleModel module, KString kString, Boolean tagProcessing, boolean plainMode, IVSParticipant participant, EditorTextTable textTable) {
		super(shell, SWT.NONE);
		// The title depends on whether RichTextEditorDialog reports itself enabled.
		setText(RichTextEditorDialog.isEnabled() ? "Raw text editor" : "Text editor");
		this.module = module;
		this.plainMode = plainMode;
		this.tagProcessing = tagProcessing;
		this.participant = participant;
		this.textTable = textTable;
		// Same default as the composite applies: an empty string of the last used type, or PLAIN
		// in plainMode, left null if construction throws.
		if (kString == null) {
			KString.Type type = plainMode ? KString.Type.PLAIN : KStringStyledText.getLastKStringType();
			try {
				kString = new KString(type, "", KStringStyledText.getLastKStringUseTags());
			} catch(KStringException ignore) {}
		}
		this.kString = kString;
	}

	/**
	 * Blocks the caller by pumping the parent display's events until the shell is disposed by OK,
	 * Cancel or the window's close button.
	 */
	public KString open() {
		createContents();
		shell.open();
		shell.layout();
		final Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return kString;
	}

	protected void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		shell.setImage(applicationUI.imageRawText);
		applicationUI.center(shell, getClass(), 750, 350);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);
		// The dialog itself is the state listener, so every editor updateStates ends in run below.
		editor = new RawTextEditorComposite(shell, 0, kString, tagProcessing, plainMode, module, participant, textTable, this);
		editor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		editor.setDialogMode();
		// Cleared after the editor has taken the value, so open returns a string only when OK
		// stores one.
		kString = null;
		new LineWidget(shell, true, 0, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite btnContainer = new Composite(shell, SWT.NONE);
		btnContainer.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		GridLayout btnContainerLayout = new GridLayout(2, true);
		btnContainerLayout.marginTop = 10;
		btnContainerLayout.marginBottom = 10;
		btnContainerLayout.marginHeight = 0;
		btnContainerLayout.verticalSpacing = 0;
		btnContainerLayout.marginRight = 5;
		btnContainer.setLayout(btnContainerLayout);
		okButton = new Button(btnContainer, SWT.PUSH);
		// OK starts disabled; the updateStates call at the end of this method sets its real state.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		GridData okBtnLayout = new GridData(SWT.FILL, SWT.CENTER, false, false);
		okBtnLayout.widthHint = applicationUI.cx(80);
		okButton.setLayoutData(okBtnLayout);
		okButton.setText("OK");
		// The value is read before disposing, since the editor's widgets are gone once the shell
		// is disposed.
		okButton.addListener(SWT.Selection, e -> {kString = editor.getKString(); shell.dispose();});
		Button cancelButton = new Button(btnContainer, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> shell.dispose());
		// Runs last because it ends in run, which needs okButton to exist; with valid initial text
		// this enables OK at once.
		editor.updateStates();
	}

	@Override
	public void run() {
		okButton.setEnabled(editor.isOK());
	}
}
