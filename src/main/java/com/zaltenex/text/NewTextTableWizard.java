/*
 * Wizard that creates a new text table module file. The first page picks the name and location,
 * and the settings page edits editTable. performFinish writes editTable out as a new file and
 * keeps the resulting table for getTextTable.
 */
package com.zaltenex.text;

import com.zaltenex.Activator;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

@SuppressWarnings("javadoc")
public class NewTextTableWizard extends NewWizard {

	public static final String WIZARD_ID = NewTextTableWizard.class.getName();

	private EditorTextTable lastTable;
	private final boolean openEditor;
	private final EditorTextTable editTable;
	private EditorTextTable createdTable;
	private NewTextTableSettingsPage tablePage;

	/**
	 * Wizard for creating a new text table.
	 */
	public NewTextTableWizard() {
		this(true);
	}

	public NewTextTableWizard(boolean openEditor) {
		super("New Text Table", "new_text_table.png"); //$NON-NLS-1$ //$NON-NLS-2$
		this.openEditor = openEditor;
		// editTable is the one table that the settings page edits and performFinish saves; it is a
		// copy of lastTable when that field is set, otherwise a new table.
		editTable = (lastTable != null) ? lastTable.clone() : new EditorTextTable(Atom.DATA_CONTAINER);
	}

	@Override
	public void addPages() {
		NewWizardPage initialPage = new NewWizardPage(this, WIZARD_ID + ".page1", "New Text Table", //$NON-NLS-1$
				"Enter text table name and select location.", model.getTextTableModuleFolder(), model.getTextTableModuleFolder().getContainer(), false); //$NON-NLS-1$
		addPage(initialPage);
		tablePage = new NewTextTableSettingsPage(model, editTable, initialPage);
		addPage(tablePage);
	}

	/**
	 * Fails without creating anything if the settings page rejects its input or createNewFile
	 * returns null. A copy of the edited table is kept in lastTable before the file is created.
	 * The created table is read back from the new file's data rather than taken from editTable.
	 */
	@Override
	public boolean performFinish() {
		if (!this.tablePage.applyPage())
			return false;

		this.lastTable = editTable.clone();

		DesignerProp prop = createNewFile(editTable, null, openEditor);
		if (prop == null)
			return false;

		createdTable = (EditorTextTable)Activator.fileToData((GProp) prop.getPropCnr());
		return true;
	}

	/**
	 * Returns the newly created text table (may be <code>null</code>).
	 */
	public EditorTextTable getTextTable() {
		return createdTable;
	}
}
