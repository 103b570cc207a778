package com.zaltenex.prop;

import com.zaltenex.editor.MultiSelectionProvider;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.project.ModuleModel;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.widgets.Shell;

/**
 * Standalone controller for property editing outside of the main Designer environment.
 * <p>
 * Implements {@link IPropertyEditorController} with simple defaults suitable for
 * embedding the property editor in a component.
 * <p>
 * Errors and attributes are handled via {@link PropHelper}.
 */
public class StandaloneEditorController implements IPropertyEditorController {

	private final Shell shell;
	private final IUndoContext undoContext;
	private final IPropUndoRedo undoRedo;
	private final MultiSelectionProvider selectionProvider;
	private final ModuleModel moduleModel;
	private final Runnable changeCallback;

	/**
	 * Creates a standalone controller (minimal).
	 * <p>
	 * Creates a default {@link UndoContext} and uses {@link PropUndoRedoAdapter}
	 * for undo/redo.
	 *
	 * @param shell the shell for dialogs
	 * @param moduleModel the module model for name references
	 */
	public StandaloneEditorController(Shell shell, ModuleModel moduleModel) {
		this(shell, moduleModel, null, null, null, null);
	}

	/**
	 * Creates a standalone controller with an external undo context.
	 * <p>
	 * If no undo context is given a default {@link UndoContext} is created; if no
	 * undo/redo is given a {@link PropUndoRedoAdapter} is used.
	 *
	 * @param shell the shell for dialogs
	 * @param moduleModel the module model for name references
	 * @param externalUndoContext external undo context (may be null)
	 * @param changeCallback callback invoked after any property value change (may be null)
	 * @param externalUndoRedo external undo/redo for the shared context (may be null)
	 * @param externalSelectionProvider shared multi-selection provider (may be null)
	 */
	public StandaloneEditorController(Shell shell, ModuleModel moduleModel,
			IUndoContext externalUndoContext, Runnable changeCallback,
			IPropUndoRedo externalUndoRedo, MultiSelectionProvider externalSelectionProvider) {
		// The same context is passed to the default undo/redo adapter, so operations and undo
		// history share one context.
		if (externalUndoContext == null)
			externalUndoContext = new UndoContext();
		this.shell = shell;
		this.moduleModel = moduleModel;
		this.undoContext = externalUndoContext;
		this.changeCallback = changeCallback;
		this.undoRedo = (externalUndoRedo != null)
				? externalUndoRedo
				: new PropUndoRedoAdapter(shell, externalUndoContext);
		this.selectionProvider = (externalSelectionProvider != null)
				? externalSelectionProvider
				: new MultiSelectionProvider();
	}

	@Override
	public Object getUndoContext() {
		return undoContext;
	}

	@Override
	public ModuleModel getModuleModel() {
		return moduleModel;
	}

	@Override
	public MultiSelectionProvider getMultiSelectionProvider() {
		return selectionProvider;
	}

	@Override
	public IPropUndoRedo getUndoRedo() {
		return undoRedo;
	}

	@Override
	public void setBlockViewerFocus(boolean block) {
		// No viewer to block in standalone mode
	}

	@Override
	public boolean isDisposed() {
		// The controller counts as disposed once its shell is, since it has no other widget.
		return shell.isDisposed();
	}

	@Override
	public void setPropertyError(GProp<?> property, String propAttr, IPropErrorItem error) {
		if (property.isDisposed())
			return;

		// Properties in a MultiPropCnr are edited directly without undo; other properties go
		// through PropHelper with undo support.
		if (property.getParent() instanceof MultiPropCnr) {
			// Property in a MultiPropCnr - manage errors directly
			if (error == null)
				property.removePropError(propAttr);
			else
				property.addPropError(error);
		}
		else {
			// Regular property with parent container - use PropHelper
			PropHelper.setError(property, propAttr, error, undoRedo);
		}
		runChangeCallback();
	}

	@Override
	public void removePropertyValue(GProp<?> property) {
		if (property.getParent() instanceof MultiPropCnr) {
			// Remove directly from container - undo not supported
			try {
				property.getParent().removeProp(property);
			} catch (PropException e) {
				ILog.SEVERE(this.getClass(), "removePropertyValue " + property + " failed", e);
			}
			runChangeCallback();
		}
		else {
			// Regular property with parent container - use PropHelper for undo support
			PropHelper.doDelete("Un-defined property", new GProp<?>[]{property}, undoRedo,
					() -> runChangeCallback());
		}
	}

	@Override
	public void setPropertyAttrFlag(GProp<?> property, int flagBit, boolean value) {
		PropHelper.setAttribute(property, flagBit, value, undoRedo);
		runChangeCallback();
	}

	@Override
	public void setPropertyValue(PropCnr container, GProp<?> editProp,
			Object value) {
		if (container instanceof MultiPropCnr) {
			// Try to add or set property
			try {
				// An existing atom gets its value replaced; otherwise the edit property itself is
				// added to the container.
				if (container.containsProp(editProp.getPropAtom()))
					((GProp)container.getProp(editProp.getPropAtom())).setPropValue(value);
				else
					container.addProp(editProp);
			} catch (PropException e) {
				ILog.SEVERE(this.getClass(), "setPropertyValue " + editProp + " in parent " + container + " failed", e);
			}
			runChangeCallback();
			return;
		}

		// Regular property - use ComplexOperation for undo support
		ComplexOperation operation;
		// A property already owned by this container is edited in place.
		if (editProp.getParent() == container) {
			// Edit existing property
			operation = new ComplexOperation("Edit property", null, undoRedo);
			operation.setPropValue(editProp, value);
		}
		else {
			// Define new property - check for existing one to replace
			final GProp<?> existingProp = container.getProp(editProp.getPropAtom());
			if (existingProp != null) {
				operation = new ComplexOperation("Edit property", null, undoRedo);
				operation.setPropValue(existingProp, value);
			}
			else {
				operation = new ComplexOperation("Define property", null, undoRedo);
				operation.addProp(container, editProp);
			}
		}

		// The change callback follows execution; it runs even if the operation did not apply a
		// change.
		PropHelper.executeOperation(shell, operation);
		runChangeCallback();
	}

	private void runChangeCallback() {
		if (changeCallback != null)
			changeCallback.run();
	}

}
