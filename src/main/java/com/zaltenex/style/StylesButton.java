/*
 * Adds a styles tooltip and context menu to a flat toolbar button of a property editor.
 * setEditedProperties stores the controller and resolves the styles of a single edited object;
 * initialize reads that result, so it depends on that call coming first. With one style, the
 * tooltip shows its designer and the menu offers Add state style; with several, the tooltip shows
 * a count. Edit styles opens StylesDialog on the whole array, and for a PanelEditor controller a
 * check item switches whether styles appear in its viewer. When no styles resolve, the button only
 * gets an explanatory tooltip.
 */
package com.zaltenex.style;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.editor.dialog.StylesDialog;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.FlatToolbarButton;
import com.zaltenex.swt.IFlatToolbarButtonIntegration;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Styles property editor button
 */
@SuppressWarnings("nls")
public class StylesButton implements IFlatToolbarButtonIntegration {

	// Current controller
	private IPropertyEditorController controller;

	// Currently edited style
	private EditorStyles[] styles;

	// Tooltip that holds styles preview
	private IzToolTip toolTip;

	/**
	 * initialize builds the tooltip and menu from the array set here.
	 */
	@Override
	public void setEditedProperties(PropCnr[] props, IPropertyEditorController controller) {
		this.controller = controller;
		// Styles are set only for exactly one edited object. A single object that is neither
		// styles nor UIComp clears the array.
		if (props.length == 1) {
			// A UIComp may carry several EditorStyles or none, so styles can hold many entries or
			// be empty.
			PropCnr propCnr = props[0];
			if (propCnr instanceof EditorStyles)
				styles = new EditorStyles[] { (EditorStyles) propCnr };
			else if (propCnr instanceof UIComp)
				styles = propCnr.getProps(EditorStyles.class);
			else
				styles = null;
		} else
			styles = null;
	}

	@Override
	public void initialize(FlatToolbarButton button) {
		// An empty array, from a UIComp without styles, is handled like null.
		if (styles != null && styles.length > 0) {

			// Removes the plain tooltip so only the IzToolTip appears.
			button.setToolTipText(null);
			toolTip = new IzToolTip(button);
			toolTip.setHideTimeout(false);
			toolTip.setUseSystem(false);
			if (styles.length == 1)
				toolTip.setProperty(styles[0].getDesigner(), (prop, parent)
						-> {
					// Spans two columns; the indent sets the hint apart from the designer content
					// above it.
					GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
					gridData.verticalIndent = 10;

					Label l = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
					l.setLayoutData(gridData);

					// Simple description
					l = new Label(parent, SWT.NONE);
					l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					l.setText("(Right-click for context menu)");
				});
			else
				toolTip.setText(styles.length + " styles selected" + "\n(Right-click for context menu)", SWT.NONE);

			// Create a context menu
			ApplicationUI instance = ApplicationUI.getInstance();
			IzMenu menu = new IzMenu(button);
			menu.setMenu(button, true);

			if (styles.length == 1) {
				// Create Add State Style item
				new IzMenuItem(menu, "Add state style", instance.getNewImage(instance.imageStateStyles),
						event ->
						{
							// If this is PanelEditor turn on includeStyles
							StructuredViewer treeViewer = null;
							// Turning on includeStyles first lets the viewer show the new style,
							// so it can be selected below.
							if (controller instanceof PanelEditor) {
								PanelEditor editor = (PanelEditor) controller;
								editor.setIncludeStyles(true);
								treeViewer = editor.getTreeViewer();
							} else {
								// just in case it is something else
								Object viewer = controller.getUndoRedo().getTargetViewer();
								if (viewer instanceof StructuredViewer)
									treeViewer = (StructuredViewer) viewer;
							}

							Shell shell = button.getShell();
							EditorStyles parent = styles[0];
							// When the selected style is a state style inside another
							// EditorStyles, the new one is added to that outer container, beside
							// the selected one rather than under it.
							PropCnr grandParent = parent.getParent();
							if (grandParent instanceof EditorStyles)
								parent = (EditorStyles) grandParent;
							EditorStyles newStyles = new EditorStyles(parent.createUniqueAtom(""));
							ComplexOperation complexOp = new ComplexOperation("Add State Style", null, controller.getUndoRedo());

							// The addition goes through the operation bound to the controller's
							// undo/redo rather than straight onto the container.
							complexOp.addProp(parent, newStyles);

							// Select new editor style manually
							if (treeViewer != null) {
								// Refreshing first gives the viewer an item for the new designer
								// to select; this happens before executeOperation is called.
								treeViewer.refresh();
								PropHelper.setSelection(treeViewer, newStyles.getDesigner());
							}

							PropHelper.executeOperation(shell, complexOp);

						}).setToolTipText("Choosing this action will turn on the Include Styles option for the viewer");
				menu.addSeparator();
			}

			// Offered for one or several styles; the dialog receives the whole array.
			new IzMenuItem(menu, "Edit styles...", instance.imageEditPen, e -> new StylesDialog(button.getShell(), styles, controller).open()).setToolTipText(
					"Displays a dialog box to edit all styles, including state styles");

			// Additional actions for panel editor
			if (controller instanceof PanelEditor) {
				menu.addSeparator();
				final IzMenuItem includeStyles = new IzMenuItem(menu, SWT.CHECK, "Include Styles in viewer");
				PanelEditor editor = (PanelEditor) controller;
				includeStyles.addListener(SWT.Selection, e -> editor.setIncludeStyles(includeStyles.getSelection()));
				// Syncs the check mark with the editor each time the menu opens, since the option
				// can change elsewhere, for instance through Add state style.
				menu.addMenuListener(() -> includeStyles.setSelection(editor.areStylesIncluded()));
			}
		} else {
			// Shown when no object or several objects are edited, or when the single object has no
			// styles.
			button.setToolTipText("Styles button only provides additional functionality\n" + "when a single component, container or style is selected");
		}
	}

}
