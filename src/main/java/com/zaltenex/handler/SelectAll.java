/*
 * Handles a select-all command for the property editor or for a focused multi-select tree or
 * table. setEnabled inspects the evaluation context and remembers the focused control when no
 * PropEditorPart is active. execute later acts on the active editor part or on that remembered
 * control. The constructor registers the newest instance for getInstance and starts disabled until
 * the first evaluation.
 */
package com.zaltenex.handler;

import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropEditorPart;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISources;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Handler for Select the whole objects.
 */
public class SelectAll extends AbstractHandler {
	public static final String ID = SelectAll.class.getName();

	private static SelectAll instance; // last created instance

	/**
	 * Guards against setEnabled being re-entered while an update is still running, for example
	 * from listeners notified by setBaseEnabled.
	 */
	private boolean updating;
	private Control focusedControl;

	public static SelectAll getInstance() {
		return instance != null ? instance : new SelectAll();
	}

	public static CommandContributionItem create(IServiceLocator serviceLocator, ImageRegistry registry) {
		CommandContributionItemParameter par = new CommandContributionItemParameter(serviceLocator, ID, ID, CommandContributionItem.STYLE_PUSH);

		return new CommandContributionItem(par);
	}

	public SelectAll() {
		instance = this;
		setBaseEnabled(false);
	}

	public void setEnabled(Object evaluationContext) {
		if (updating) return;
		updating = true;

		boolean enable = false;
		// Cleared on each evaluation so execute does not act on a control remembered from an
		// earlier focus.
		focusedControl = null;
		if (evaluationContext instanceof IEvaluationContext) {
			IEvaluationContext context = (IEvaluationContext)evaluationContext;
			if (context.getVariable(ISources.ACTIVE_EDITOR_NAME) instanceof PropEditorPart) {
				enable = true;
			} else {
				Object focusControl = context.getVariable(ISources.ACTIVE_FOCUS_CONTROL_NAME);
				// Only multi-selection widgets qualify; a Tree or Table without the SWT.MULTI
				// style leaves the command disabled.
				if ((focusControl instanceof Tree || focusControl instanceof Table)
					&& (((Control)focusControl).getStyle() & SWT.MULTI) != 0) {
					focusedControl = (Control)focusControl;
					enable = true;
				}
			}
		}

		setBaseEnabled(enable);
		updating = false;
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The active editor part takes precedence; otherwise the control captured by the last
		// setEnabled is used, and with neither nothing happens.
		PropEditorPart editorPart = PropEditorPart.getActivePart();
		if (editorPart != null) {
			editorPart.performSelectAll();
		} else if (focusedControl instanceof Tree) {
			((Tree)focusedControl).selectAll();
		} else if (focusedControl instanceof Table) {
			((Table)focusedControl).selectAll();
		}
		return null;
	}
}
