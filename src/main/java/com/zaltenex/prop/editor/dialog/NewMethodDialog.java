/*
 * Shows a modal prompt for a method name and blocks in open until the user confirms or dismisses
 * it, returning the typed name on OK and null otherwise. Every edit of the name field runs
 * modifyText, which calls validateName and turns the result into the message label and the OK
 * button state. validateName checks the text against the owning project's Java source and
 * compliance levels, then looks for a clashing method in the target type. The suggested name
 * passed to the constructor is placed in the field while the widgets are built and is then
 * cleared, so the same field can carry the result.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.swt.LineWidget;
import com.galvedor.api.AnnotationType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewMethodDialog extends Dialog implements ModifyListener
{
	private final ApplicationUI applicationUi = ApplicationUI.getInstance();
	/**
	 * Read once in the constructor with inheritance from the workspace defaults (the true
	 * argument), so names are checked at the language level of the project that owns the type.
	 */
	private final String sourceLevel;
	private final String complianceLevel;
	/**
	 * When non-null, only a same-named method whose simple signature equals this signature counts
	 * as a clash; when null, any same-named method does.
	 */
	private final AnnotationType annotationType;
	private final IType type;
	private Shell shell;
	private Button okButton;
	private Text nameText;
	private CLabel messageLabel;
	/**
	 * Serves first as the suggested name and then as the result: createContents consumes the
	 * suggestion and resets it to null, and only the OK handler sets it again.
	 */
	private String methodName;

	/**Create the dialog */
	public NewMethodDialog(Shell parent, JavaClass javaClass, String methodName, AnnotationType annotationType)
	{
		super(parent, SWT.NONE);
		type = javaClass.getType();
		this.methodName = methodName;
		this.annotationType = annotationType;

		IJavaProject javaProject = javaClass.getType().getJavaProject();
		sourceLevel = javaProject.getOption(JavaCore.COMPILER_SOURCE, true);
		complianceLevel = javaProject.getOption(JavaCore.COMPILER_COMPLIANCE, true);

		setText("Create new method");
	}

	/**Open the dialog
	 * @return the entered method name, or null if cancelled */
	public String open()
	{
		// createContents must run first because it creates the shell; the loop then pumps events
		// until a button handler or the window close disposes the shell, which is what makes this
		// call block.
		createContents();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		return methodName;
	}

	/**Create contents of the dialog */
	private void createContents()
	{
		// PRIMARY_MODAL blocks input to the parent shell while this dialog is open.
		shell = new Shell(getParent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(applicationUi.getImage("new_java_listener_method.gif"));

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 10;
		shell.setLayout(gridLayout);

		Composite composite = new Composite(shell, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.horizontalSpacing = 10;
		gl_composite.verticalSpacing = 5;
		gl_composite.marginWidth = 10;
		gl_composite.marginHeight = 10;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblEnterTheNew = new Label(composite, SWT.NONE);
		lblEnterTheNew.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		lblEnterTheNew.setText("Enter the new method name.");

		GridData gd_lblActionName = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_lblActionName.verticalIndent = 10;
		Label lblMethodName = new Label(composite, SWT.NONE);
		lblMethodName.setLayoutData(gd_lblActionName);
		lblMethodName.setText("Method name:");

		GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_nameText.verticalIndent = 10;
		gd_nameText.widthHint = applicationUi.cx(350);
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(gd_nameText);
		// Registered before the suggested name is filled in, so that setText below already runs
		// validation and sets the first OK and message state.
		nameText.addModifyListener(this);

		GridData gd_abstractShell = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_abstractShell.verticalIndent = 10;
		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(gd_abstractShell);

		// Three columns in the order the children are created: the message label, which grows to
		// take spare width, then OK, then Cancel.
		GridLayout gl_buttonComposite = new GridLayout(3, false);
		gl_buttonComposite.marginTop = 10;
		gl_buttonComposite.marginBottom = 10;
		gl_buttonComposite.marginHeight = 0;
		gl_buttonComposite.verticalSpacing = 0;
		gl_buttonComposite.marginRight = 5;

		Composite buttonComposite = new Composite(shell, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		buttonComposite.setLayout(gl_buttonComposite);

		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, true);
		messageLabel = new CLabel(buttonComposite, SWT.NONE);
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setVisible(false);

		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false);
		// The chained assignment keeps the scaled width so Cancel can be given the same width as
		// OK.
		int defaultWidth = gd_button.widthHint = applicationUi.cx(80);

		okButton = new Button(buttonComposite, SWT.PUSH);
		// Starts disabled; only modifyText enables it, and an empty field never passes validation.
		okButton.setEnabled(false);
		okButton.setLayoutData(gd_button);
		okButton.setText("OK");
		okButton.addListener(SWT.Selection, (e) ->
		{
			// The text is read before dispose because the widget cannot be read once the shell is
			// gone.
			methodName = nameText.getText();
			shell.dispose();
		});
		shell.setDefaultButton(okButton);

		GridData gd_button2 = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_button2.widthHint = defaultWidth;
		Button button2 = new Button(buttonComposite, SWT.PUSH);
		button2.setLayoutData(gd_button2);
		button2.setText("Cancel");
		button2.addListener(SWT.Selection, (e) ->
		{
			shell.dispose();
		});

		// Filling the field fires modifyText, so a suggested name that is invalid or already taken
		// shows its message at once.
		if (methodName != null && !methodName.isEmpty())
		{
			nameText.setText(methodName);
		}
		// Cleared after prefilling so that Cancel or closing the window makes open return null.
		methodName = null;
		shell.pack();
		Activator.centerDialog(shell);
	}

	/**
	 * Runs on every edit; only ERROR severity disables OK, so a name that JavaConventions merely
	 * warns about shows the warning icon but can still be confirmed, while an empty or duplicate
	 * name cannot.
	 */
	@Override
	public void modifyText(ModifyEvent e)
	{
		IStatus status = validateName();
		if (status.isOK())
		{
			messageLabel.setVisible(false);
			okButton.setEnabled(true);
		}
		else
		{
			int severity = status.getSeverity();
			String message = status.getMessage();
			messageLabel.setVisible(true);
			messageLabel.setImage(severity == IStatus.WARNING ? applicationUi.imageWarning : applicationUi.imageError);
			messageLabel.setText(message);
			messageLabel.setToolTipText(message);
			okButton.setEnabled(severity < IStatus.ERROR);
		}
	}

	/**Validate the name */
	private IStatus validateName()
	{
		// This local hides the field of the same name; it is the live text, not the dialog result.
		String methodName = nameText.getText();
		if (methodName.isEmpty())
		{
			return Activator.createErrorStatus("Specify a method name");
		}

		IStatus status = JavaConventions.validateMethodName(methodName, sourceLevel, complianceLevel);
		// Only errors stop here; a warning falls through to the duplicate check and is returned at
		// the end if no clash is found.
		if (status.getSeverity() == IStatus.ERROR)
		{
			return status;
		}

		try
		{
			// Check if the method name already exist
			for (IMethod method : type.getMethods())
			{
				if (method.getElementName().equals(methodName))
				{
					if (annotationType != null)
					{
						// For example, with an annotation type set, an existing method of the same
						// name but other parameters is an overload and is allowed; only an equal
						// simple signature is rejected.
						if (JavaHelper.getSimpleSignature(method).equals(annotationType.signature))
						{
							return Activator.createErrorStatus("Method name already exists");
						}
					}
					else
					{
						return Activator.createErrorStatus("Method name already exists");
					}
				}
			}
		}
		catch (JavaModelException e)
		{
			// If the type's methods cannot be read, the duplicate check is skipped and the
			// convention result stands.
			return status;
		}
		return status;
	}
}
