/*
 * Edits a per-project table that pairs each module project name with an alias, together with a
 * checkbox that turns aliases on or off. checkSelectedElement must succeed before createContents
 * runs, because it loads the module model, its settings and the alias list that the table is built
 * from. Editing actions change only the table rows. saveSettings then refills the same alias list
 * from the rows and writes it, with the checkbox state, through the module model. Edit and Remove
 * are enabled only while aliases are on and a row is selected.
 */
package com.zaltenex.project;

import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.swt.SWTHelper;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class AliasPropertyPage extends StandardPropertyPage {
	private Table aliasTable;
	private ModuleModel moduleModel;
	/**
	 * Each entry is a two-element array {project, alias}; the list object comes from the settings
	 * and is refilled in place on save.
	 */
	private ArrayList<String[]> aliases;
	private ModuleProjectSettings settings;
	private Button newButton;
	private Button editButton;
	private Button removeButton;
	/**
	 * Mirrors the checkbox so that the listeners can ignore actions while aliases are off.
	 */
	private boolean aliasesEnabled;
	private Button useAliasesButton;

	@Override
	protected String checkSelectedElement(Object selection) {
		IAdaptable adaptable = getElement();
		IResource res = Platform.getAdapterManager().getAdapter(adaptable, IResource.class);
		if (res != null)
			moduleModel = ProjectManager.getInstance().getModuleModel(res.getProject());

		if (moduleModel != null) {
			settings = moduleModel.getSettings();
			aliases = settings.getAliases();
			return null;
		}
		return "Selected object is does not have IIZI Module Nature";
	}

	@Override
	protected void createContents(Composite sect, int width, int buttonSize) {
		GridLayout l = new GridLayout(2, false);
		l.marginHeight = 0;
		l.marginWidth = 0;
		l.horizontalSpacing = 5;
		l.verticalSpacing = 7;
		l.marginRight = 0;
		sect.setLayout(l);

		String text = "Aliases can be used in Java Source code as a part of Property Reference names. Reference names are normally written as \"project:/path/name\", where \"project\" can be set to \".\" for the current project. To indirectly refer to a project via an alias, the name is written as \"*alias:/path/name\".";
		Label lbl = new Label(sect, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = width;
		lbl.setLayoutData(gd);
		lbl.setText(text);

		text = "These aliases can be used e.g. to have 'development', 'test' and 'production' environments using without affecting the source code.";
		lbl = new Label(sect, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = width;
		lbl.setLayoutData(gd);
		lbl.setText(text);

		text = "Aliases are specified per project and are not shared between projects.";
		lbl = new Label(sect, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd.widthHint = width;
		lbl.setLayoutData(gd);
		lbl.setText(text);

		useAliasesButton = new Button(sect, SWT.CHECK);
		useAliasesButton.setText("&Use Aliases for Project");
		useAliasesButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		useAliasesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Example: with the box checked and no row selected, only New and the table are
				// enabled.
				aliasesEnabled = useAliasesButton.getSelection();
				boolean sel = aliasesEnabled && aliasTable.getSelectionCount() > 0;
				aliasTable.setEnabled(aliasesEnabled);
				newButton.setEnabled(aliasesEnabled);
				editButton.setEnabled(sel);
				removeButton.setEnabled(sel);
				setChanged();
			}
		});
		// This assignment also sets aliasesEnabled; SWT does not fire the selection listener for a
		// setSelection call, so the initial enabled states are applied further down.
		useAliasesButton.setSelection(aliasesEnabled = settings.useAliases());

		Composite tableArea = new Composite(sect, SWT.BORDER);
		// The table spans three rows so that the three buttons stack in the second column beside
		// it.
		tableArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		TableColumnLayout tcl = new TableColumnLayout();
		tableArea.setLayout(tcl);

		aliasTable = new Table(tableArea, SWT.FULL_SELECTION);
		TableColumn tc = new TableColumn(aliasTable, SWT.NONE);
		tc.setText("Project");
		tc.setAlignment(SWT.LEFT);
		tcl.setColumnData(tc, new ColumnWeightData(50));
		aliasTable.setSortColumn(tc);
		aliasTable.setSortDirection(SWT.DOWN);

		tc = new TableColumn(aliasTable, SWT.NONE);
		tc.setText("Alias");
		tc.setAlignment(SWT.LEFT);
		tcl.setColumnData(tc, new ColumnWeightData(50));
		SWTHelper.addTableSorter(aliasTable);
		aliasTable.setHeaderVisible(true);
		aliasTable.setLinesVisible(true);

		newButton = new Button(sect, SWT.NONE);
		newButton.setText("&New...");
		GridData gd1 = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd1.widthHint = buttonSize;
		newButton.setLayoutData(gd1);
		newButton.setLayoutData(gd1);
		newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showAliasDialog(true);
			}
		});

		editButton = new Button(sect, SWT.NONE);
		editButton.setText("&Edit...");
		GridData gd2 = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd2.widthHint = buttonSize;
		newButton.setLayoutData(gd2);
		editButton.setLayoutData(gd2);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showAliasDialog(false);
			}
		});

		removeButton = new Button(sect, SWT.NONE);
		removeButton.setText("&Remove");
		GridData gd3 = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd3.widthHint = buttonSize;
		newButton.setLayoutData(gd3);
		removeButton.setLayoutData(gd3);

		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checked again here because the action runs from the button.
				if (!aliasesEnabled)
					return;
				if (aliasTable.getSelectionCount() > 0) {
					// Removes every selected row, but only from the table; the stored list changes
					// only when saveSettings runs.
					aliasTable.remove(aliasTable.getSelectionIndices());
					setChanged();
				}
			}
		});

		aliasTable.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean sel = aliasesEnabled && aliasTable.getSelectionCount() > 0;
				editButton.setEnabled(sel);
				removeButton.setEnabled(sel);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A default selection, such as a double-click, edits the row only under the same
				// conditions that enable the Edit button.
				if (editButton.isEnabled())
					showAliasDialog(false);
			}
		});

		aliasTable.setEnabled(aliasesEnabled);
		newButton.setEnabled(aliasesEnabled);
		// No row is selected yet, so Edit and Remove start disabled.
		editButton.setEnabled(false);
		removeButton.setEnabled(false);

		// reorder projects to set common ones first
		String[] projects = ProjectManager.getInstance().getLoadedModuleProjects();
		int len = projects.length;
		// Stored aliases come first, in their stored order, and each matching loaded project is
		// set to null so that it is not added again. Example: stored {b,x} and loaded [a,b,c] give
		// the rows b/x, a/"", c/"". A stored alias whose project is not loaded is still shown.
		for (String[] tA : aliases) {
			String project = tA[0];
			addAliasItem(project, tA[1]);
			for (int i = len; --i >= 0; ) {
				// Entries already set to null simply fail equals; every duplicate of the name is
				// cleared.
				if (project.equals(projects[i]))
					projects[i] = null;
			}
		}
		for (String s : projects) {
			if (s != null)
				addAliasItem(s, "");
		}
	}

	private void addAliasItem(String project, String s) {
		// Column 0 holds the project name and column 1 holds the alias.
		TableItem ti = new TableItem(aliasTable, SWT.NONE);
		ti.setText(0, project);
		ti.setText(1, s);
	}

	private void showAliasDialog(boolean newAlias) {
		String project = "";
		String alias = "";
		TableItem ti = null;
		if (!newAlias) {
			int idx = aliasTable.getSelectionIndex();
			// Edit works on the first selected row and does nothing when no row is selected.
			if (idx < 0)
				return;
			ti = aliasTable.getItem(idx);
			project = ti.getText(0);
			alias = ti.getText(1);
		}
		ProjectNameDialog pnd = new ProjectNameDialog(newAlias ? "Add Alias" : "Edit Alias", getShell(), project, alias);
		String[] ret = pnd.open();
		// A null result means the dialog was cancelled; otherwise the returned array fills the
		// columns in order, so it is expected to be {project, alias}.
		if (ret == null)
			return;
		if (ti == null)
			ti = new TableItem(aliasTable, SWT.NONE);
		ti.setText(ret);
		setChanged();
	}

	@Override
	protected void performDefaults() {
		useAliasesButton.setSelection(false);
		// Rebuilds the table with every loaded module project and an empty alias, dropping the
		// current aliases; nothing is stored until saveSettings runs.
		aliasTable.removeAll();
		for (String s : ProjectManager.getInstance().getLoadedModuleProjects()) {
			addAliasItem(s, "");
		}
		setChanged();
	}

	@Override
	protected boolean saveSettings() {
		// The list is rebuilt from the rows in table order, and rows with an empty alias are saved
		// too.
		aliases.clear();
		for (TableItem i : aliasTable.getItems()) {
			aliases.add(new String[]{i.getText(0), i.getText(1)});
		}
		ModuleProjectSettings settings = moduleModel.getSettings();
		settings.setUseAliases(useAliasesButton.getSelection());
		settings.setAliases(aliases);
		// The model's saveSettings returns null on success; any other value makes this method
		// report failure.
		if (moduleModel.saveSettings(getShell()) == null)
			return true;
		return false;
	}


}
