/*
 * Shows a modal dialog that renames a designer prop: either the workspace file behind it or, when
 * it has no resource, a named entry inside its parent container. buildLayout creates the widgets
 * and fills in the current name, which fires modifyText. modifyText runs getNameError and enables
 * OK only for a valid, changed name. The OK listener renames through PropHelper with the supplied
 * undo context and then disposes the shell, which ends the event loop in open. originalName is set
 * once in buildLayout and used both for the initial text and to skip the uniqueness check.
 */
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropRenameable;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.swt.LineWidget;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameDialog extends Dialog implements ModifyListener {

	private final DesignerProp prop;
	private final IUndoContext undoContext;
	private final String descriptionType;
	private Shell shell;
	private Button okButton;
	private Text nameText;
	private CLabel errorLabel;
	/**
	 * Name without the folder extension for file-backed props, or the container's prop name
	 * otherwise; getNameError skips the "in use" checks when the typed text equals it.
	 */
	private String originalName;

	/**
	 * Dialog for renaming a prop.
	 *
	 * @param parent the parent Shell
	 */
	public RenameDialog(Shell parent, DesignerProp prop, IUndoContext undoContext) {
		super(parent, SWT.NONE);
		this.descriptionType = prop.getCNDescriptionType();
		setText("Rename " + descriptionType);
		this.prop = prop;
		this.undoContext = undoContext;
	}

	/**
	 * Blocks the caller by running the SWT event loop until the shell is disposed by OK, Cancel or
	 * closing the window.
	 */
	public void open() {
		buildLayout();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void buildLayout() {
		final ApplicationUI ui = ApplicationUI.getInstance();
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(ui.getImage("rename.gif"));

		final IResource res = prop.getIResource();
		if (res == null) {
			originalName = prop.getPropCnr().getPropName();
		} else {
			originalName = res.getName();
			final String extension = prop.getFolder().extension;
			if (originalName.endsWith(extension)) {
				originalName = originalName.substring(0, originalName.length() - extension.length());
			}
		}

		GridLayout layout = new GridLayout(1, true);
		layout.marginTop = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 10;
		shell.setLayout(layout);

		Composite comp_top = new Composite(shell, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		comp_top.setLayout(layout);
		comp_top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		boolean done = false;
		// Prefers the prop's own tooltip composite as a header spanning both columns, with its
		// GridLayout margins zeroed so it lines up with the rows below; if no composite is made,
		// done stays false and the plain header is built instead.
		if (prop.hasCNToolTip(null)) {
			Composite comp = prop.createCNToolTip(null, null, comp_top);
			if (comp != null) {
				comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
				done = true;
				Layout compLayout = comp.getLayout();
				if (compLayout instanceof GridLayout layout2) {
					layout2.marginWidth = 0;
					layout2.marginHeight = 0;
				}
			}
		}
		if (!done) {
			final CLabel label = new CLabel(comp_top, SWT.NONE);
			label.setImage(prop.getCNImage(0));
			label.setText(prop.getCNDescriptionType() + ":");
			label.setFont(ui.getBoldFont());
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			new Label(comp_top, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

			final Label refLabel = new Label(comp_top, SWT.NONE);
			refLabel.setText("Reference:");
			refLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

			final Label labelName = new Label(comp_top, SWT.NONE);
			// "&" is doubled so the SWT label shows it literally instead of taking it as a
			// mnemonic marker.
			labelName.setText(prop.getPropCnr().getReferencePropName().replace("&", "&&"));
			labelName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		}

		{
			GridData gdata = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gdata.verticalIndent = 20;
			final Label labelName = new Label(comp_top, SWT.NONE);
			labelName.setLayoutData(gdata);
			labelName.setText("New name:");

			gdata = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gdata.verticalIndent = 20;
			gdata.widthHint = 300;

			nameText = new Text(comp_top, SWT.BORDER);
			nameText.setLayoutData(gdata);
			nameText.setTextLimit(400);
			// Every edit, including the setText at the end of buildLayout, calls modifyText, which
			// revalidates the name and updates the error label and OK button.
			nameText.addModifyListener(this);

			gdata = new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1);
			gdata.verticalIndent = 10;
			errorLabel = new CLabel(comp_top, SWT.NONE);
			errorLabel.setLayoutData(gdata);
			errorLabel.setImage(ui.imageError);
			// Stays hidden until modifyText finds an error.
			errorLabel.setVisible(false);
		}
		final GridData gdata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdata.verticalIndent = 10;
		new LineWidget(shell, true, 0, 1).setLayoutData(gdata);

		Composite bottBar = new Composite(shell, SWT.NONE);
		bottBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		layout = new GridLayout(2, true);
		layout.marginTop = 10;
		layout.marginBottom = 10;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		layout.marginRight = 5;
		bottBar.setLayout(layout);

		okButton = new Button(bottBar, SWT.PUSH);
		// Starts disabled; the initial setText below fires modifyText, which sets the real state.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		final GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd.widthHint = ui.cx(80);
		okButton.setLayoutData(gd);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (Event e) -> {
			final IResource res2 = prop.getIResource();
			// A prop without a resource can only be renamed when its container implements
			// IPropRenameable and allows it; otherwise the attempt is logged and the dialog closes
			// without a change.
			if (res2 == null) {
				final PropCnr propCnr = prop.getPropCnr();
				if (!(propCnr instanceof IPropRenameable ren) || !ren.canRenameProperty()) {
					ILog.SEVERE(RenameDialog.class, "Property resource==null and not IPropRenameable with canRenameProperty()==true",
							propCnr);
					shell.dispose();
					return;
				}
				try {
					PropUndoRedoAdapter undoRedoAdapter = new PropUndoRedoAdapter(shell, undoContext);
					PropHelper.doRename((GProp) propCnr, Atom.get(nameText.getText()), undoRedoAdapter);
				} catch (Exception e1) {
					// On failure the error is shown and the return keeps the dialog open, so
					// another name can be tried.
					Activator.openError(shell, "Rename Error", "Failed renaming element.", e1);
					return;
				}
			} else {
				// The folder extension is added back, because the typed text, like originalName,
				// carries the name without it.
				final String newName = nameText.getText() + prop.getFolder().extension;
				PropHelper.doRename(shell, res2, newName, undoContext);
			}
			shell.dispose();
		});

		final Button cancelButton = new Button(bottBar, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addListener(SWT.Selection, e -> shell.dispose());

		// A prop flagged with a naming error starts from originalName rather than its container
		// name; the whole text is then selected so typing replaces it.
		final String name = prop.hasNamingError() ? originalName : prop.getPropCnr().getPropName();
		nameText.setText(name);
		nameText.setFocus();
		nameText.setSelection(0, name.length());
		shell.pack();
		Activator.centerDialog(shell);
	}

	@Override
	public void modifyText(ModifyEvent arg0) {
		final String error = getNameError();
		errorLabel.setText(error);
		errorLabel.setVisible(error != null);
		// OK is enabled only for a valid name that differs from the current prop name, so
		// confirming the unchanged name is not possible.
		okButton.setEnabled(error == null && !nameText.getText().equals(prop.getPropCnr().getPropName()));
	}

	/**
	 * Returns the message of the first failed check, or null when the name may be used. Checks run
	 * in order: empty, Atom.validateName, leading "$", then uniqueness; charAt(0) is reached only
	 * for a non-empty name.
	 */
	private String getNameError() {
		final String name = nameText.getText();
		if (name.isEmpty()) {
			return "Specify a new name";
		}

		String error = Atom.validateName(name);
		if (error != null) {
			return "Name " + error;
		}
		if (name.charAt(0) == '$') {
			return "Name cannot start with \"$\"";
		}
		// Keeping originalName never reports "in use", since the only clash would be with the prop
		// itself.
		if (!name.equals(originalName)) {
			final IResource res = prop.getIResource();
			if (res == null) {
				final PropCnr parent = prop.getPropCnr().getParent();
				if (parent != null && parent.containsProp(name)) {
					return "Name is in use";
				}
			} else {
				IContainer parent = res.getParent();
				// Only a folder parent is checked on disk; for any other container kind no clash
				// is reported.
				if (parent instanceof IFolder folder) {
					try {
						final IFile file = folder.getFile(name + prop.getFolder().extension);
						if (!file.getLocation().toFile().exists()) {
							return null; // OK!
						} else if (!EFS.getLocalFileSystem().isCaseSensitive() && name.equalsIgnoreCase(originalName)) {
							return null; // On a case-insensitive file system only the case of the name changes
						} else {
							return "Name is in use";
						}
					} catch (Exception exc) {
						return null; // A failing file check is not reported as a name error
					}
				}
			}
		}
		return null;
	}

}
