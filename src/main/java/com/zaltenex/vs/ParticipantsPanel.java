/*
 * Shows the participants of the edited virtual space in a three-column table, with a context menu
 * and a double-click that opens a participant's target. onEditedProperty replaces the table input
 * with the designer of the space's participants holder. openSelected and deleteSelected each take
 * a perform flag. With false they only report whether the action applies, which updateActions uses
 * to enable menu items. With true they carry it out.
 */
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.TooltipTableViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ContentProvider;
import com.zaltenex.navigator.LabelProvider;
import com.zaltenex.vs.prop.EditorVSParticipantsHolder;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSParticipantReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.IzMenu;

import java.util.ArrayList;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

@SuppressWarnings("javadoc")
class ParticipantsPanel extends Composite implements IVirtualSpacePanel, DisposeListener {
	private final VirtualSpaceEditor editor;

	/**
	 * Assigned in onEditedProperty; null until the first property is shown.
	 */
	private EditorVSParticipantsHolder participantsHolder;

	private TooltipTableViewer viewer;
	private Table table;

	private IzMenu contextMenu;
	private PartAction
		showInEditorAction,
		deleteAction;

	ParticipantsPanel(final VirtualSpaceEditor editor, ApplicationUI ui, Composite parent, CLabel titleLabel) {
		super(parent, SWT.NONE);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.editor = editor;

		// The TableColumnLayout sizes the three columns by weight, 40/20/40. The first two also
		// have minimum widths.
		TableColumnLayout tcl = new TableColumnLayout();
		setLayout(tcl);

		// Set title
		titleLabel.setImage(ui.imageVSParticipants);
		titleLabel.setText("Participants");

		// Create viewer
		viewer = new TooltipTableViewer(this, SWT.SINGLE | SWT.FULL_SELECTION);
		table = viewer.getTable();

		// Setup columns
		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setAlignment(SWT.LEFT);
		column.setImage(ui.imageVSReference);
		column.setText("Reference");

		tcl.setColumnData(column, new ColumnWeightData(40, ui.cx(120)));

		column = new TableColumn(table, SWT.NONE);
		column.setAlignment(SWT.LEFT);
		column.setImage(ui.imageVSType);
		column.setText("Type");

		tcl.setColumnData(column, new ColumnWeightData(20, ui.cx(80)));

		column = new TableColumn(table, SWT.LEFT);
		column.setImage(ui.imageDescription);
		column.setAlignment(SWT.LEFT);
		column.setText("Description");

		// The Description column has no minimum, so it shrinks first when space is short.
		tcl.setColumnData(column, new ColumnWeightData(40));

		// Show header
		table.setHeaderVisible(true);

		// Enable common tooltip support
		ViewerToolTipSupport.enableFor(viewer);

		viewer.setContentProvider(new ContentProvider(64));
		viewer.setLabelProvider(new LabelProvider());

		ImageRegistry imgReg = ImageRegistry.getInstance();
		// Both actions call the same helpers as the checks, with perform true, so enablement and
		// behaviour cannot drift apart.
		showInEditorAction = new PartAction(editor, "Sho&w in Editor", imgReg.get("show_in_editor.gif")).with(() -> {
			openSelected(true);
		});

		deleteAction = new PartAction(editor, "&Delete participant", imgReg.idDelete).with(() -> {
			deleteSelected(true);
		});

		// Create table menu
		contextMenu = new IzMenu(table);
		contextMenu.setMenu(table, false).omitDisabled().
				add(showInEditorAction).
				addSeparator().
				add(deleteAction);

		// Every selection change reruns the dry-run checks to reset the enabled state of both
		// actions.
		viewer.addSelectionChangedListener(event -> {
			updateActions();
		});

		// A double-click runs the same open path as the menu item.
		viewer.addDoubleClickListener(event -> {
			openSelected(true);
		});
	}

	/** Nothing to save */
	@Override
	public void saveSettings() {
	}

	@Override
	public void onEditedProperty(GProp<?> prop) {
		// The property is assumed to be a VirtualSpace whose holder is the editor subtype. Any
		// other type fails the cast.
		VirtualSpace vs = (VirtualSpace) prop;
		participantsHolder = (EditorVSParticipantsHolder) vs.getParticipantsHolder();

		viewer.setInput(participantsHolder.getDesigner());

		// Both actions are disabled because the new input drops the old selection.
		showInEditorAction.setEnabled(false);
		deleteAction.setEnabled(false);
	}

	@Override public void widgetDisposed(DisposeEvent event) {
		// Releases the context menu built in the constructor.
		contextMenu.dispose();
	}

	private void updateActions() {
		showInEditorAction.setEnabled(openSelected(false));
		deleteAction.setEnabled(deleteSelected(false));
	}

	private boolean openSelected(boolean perform) {
		// Grab selection within table
		ArrayList<GProp<?>> selected = Activator.getSelectedRawGProps(viewer.getSelection());
		// Only the first selected item counts, which fits the table's SWT.SINGLE style. Anything
		// other than a participant reference disables both actions.
		if (selected.isEmpty() || !(selected.get(0) instanceof VSParticipantReference)) {
			return false;
		}

		VSParticipantReference reference = (VSParticipantReference) selected.get(0);
		// The perform flag is passed through, so a dry run asks doOpen whether the target can be
		// opened.
		return PropHelper.doOpen(perform, new GProp<?>[] { (GProp<?>) reference.getTargetReference() });
	}

	private boolean deleteSelected(boolean perform) {
		// Grab selection within table
		ArrayList<GProp<?>> selected = Activator.getSelectedRawGProps(viewer.getSelection());
		if (selected.isEmpty() || !(selected.get(0) instanceof VSParticipantReference)) {
			return false;
		}

		VSParticipantReference reference = (VSParticipantReference) selected.get(0);
		if (perform) {
			// The target is captured before removal so it can still be verified once the reference
			// is gone.
			PropCnr targetReference = (PropCnr) reference.getTargetReference();
			editor.removePropertyValue((GProp<?>) reference);

			// Verify old target
			if (targetReference != null) {
				PropHelper.queueVerify(targetReference);
			}
		}
		// In check mode, any selected participant reference counts as deletable.
		return true;
	}
}
