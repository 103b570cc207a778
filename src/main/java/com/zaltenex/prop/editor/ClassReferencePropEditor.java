/*
 * Edits a property that names a Java class, using a text field and a drop-down menu of actions to
 * pick, search for, create or open the class, and to add a required interface or annotation to it.
 * The constraints come from options or a subclass; initialize pushes them to the property, and
 * they also shape the prompt. resolveJavaType reads the first current property to cache its owner
 * and resolved type. The menu actions, double-click handling and the native tooltip all work from
 * those cached values, which updateActionStates, getNativeToolTip or setCurrentValue refresh
 * first.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.java.JavaClass;
import com.zaltenex.java.JavaHelper;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.java.refactor.RefactorHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.api.ui.UI;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public class ClassReferencePropEditor extends BaseEditor<EditorClassReference, String>
{
	/**
	 * Built in create from the constraints and returned as the tooltip text.
	 */
	private String prompt;
	protected String requiredInterface;
	private String requiredAnnotation;
	private IzMenu moreMenu;
	private PartAction searchAction;
	private PartAction selectAction;
	private PartAction createAction;
	private PartAction addInterfaceAction;
	private PartAction addAnnotationAction;
	private PartAction showInEditorAction;
	/**
	 * Reset to null on every resolveJavaType call, then set from the first current property's
	 * reference when one resolves.
	 */
	private IType javaType;
	private PropCnr ownerProp;
	private IzToolTip nativeToolTip;

	@Override
	public void initialize(final EditorClassReference p) throws PropException
	{
		// Hands the constraints, set in create or by a subclass, to the property.
		p.setRequiredInterface(requiredInterface);
		p.setRequiredClassAnnotation(requiredAnnotation);
	}

	@Override
	protected void create()
	{
		// First check any annotation and interface constraints
		if (requiredInterface == null && requiredAnnotation == null && options != null)
			for (String option : options)
				if (option.startsWith("interface="))
					requiredInterface = option.substring(10);
				else if (option.startsWith("annotation="))
					requiredAnnotation = option.substring(11);
		prompt = "Enter a class name";
		if (requiredInterface != null)
			prompt += " implementing the interface '" + requiredInterface + "'";
		if (requiredAnnotation != null)
			prompt += " annotated by '@" + requiredAnnotation + "'";
		createGridLayout(2, 0);
		createMoreButton("Shows drop-down menu");
		createText();

		// The actions must exist before the menu below adds them.
		setupControls();

		// onMore refreshes the enabled state of these actions with updateActionStates just before
		// showing the menu.
		moreMenu =
			new IzMenu(more).omitDisabled().setMenu(more, true)
				.add(selectAction)
				.add(searchAction)
				.addSeparator()
				.add(createAction)
				.add(addInterfaceAction)
				.add(addAnnotationAction)
				.addSeparator()
				.add(showInEditorAction);
	}

	private void setupControls()
	{
		ImageRegistry imgReg = ImageRegistry.getInstance();
		// Show selection drop-down
		selectAction = new PartAction(this, "&Select from possible project classes...", imgReg.get("show_tree.gif"))
			.with(() -> selectJava(false));
		// Search + select drop-down
		searchAction = new PartAction(this, "S&earch and select a class...", imgReg.get("class.gif"))
			.with(() -> selectJava(true));
		// Create Java source type
		createAction = new PartAction(this, "&Create new class...", imgReg.get("new_java_listener_method.gif"))
			.with(() -> createJava());
		// Add missing interface
		addInterfaceAction = new PartAction(this, "&Add missing interface", imgReg.get("java_interface.gif"))
			.with(() -> addInterface());
		// Add missing annotation
		addAnnotationAction = new PartAction(this, "&Add missing annotation", imgReg.get("java_annotation.gif"))
			.with(() -> addAnnotation());
		// Go to Java source
		showInEditorAction = new PartAction(this, "Sho&w class in Java source editor", imgReg.get("java.gif"))
			.with(() -> JavaHelper.gotoJava(shell, "Go to class declaration", javaType));
	}

	@Override
	protected void onDoubleClick(Event e)
	{
		// States are refreshed first so the check reflects the current value; when a class is
		// resolved, the double click opens it, and doit=false stops the event's default handling.
		updateActionStates();
		if (showInEditorAction.isEnabled())
		{
			e.doit = false;
			showInEditorAction.run();
		} // if
	} // onDoubleClick

	static boolean confirmUiCreation(Shell shell, String annotation)
	{
		// Only the UI annotation asks for confirmation; any other annotation, including null,
		// returns true at once. Cancel returns false and stores nothing. After OK with the toggle
		// ticked, the key "create." plus the class name is set, and later calls skip the dialog.
		if (UI.class.getName().equals(annotation))
		{
			IPreferenceStore prefStore = Activator.getInstance().getPreferenceStore();
			String key = "create." + UI.class.getName();
			if (!prefStore.getBoolean(key))
			{
				MessageDialogWithToggle dlg = MessageDialogWithToggle.openOkCancelConfirm(
					shell,
					"Create UI Class",
					"Did you know that UI code is volatile and is lost when a client session is disconnected, as opposed to VirtualSpace that remains?\n"
						+ "\n"
						+ "If this is your intention, please confirm this message. "
						+ "You may use the 'OnUIConnect' event on panels to restore UI states to your convenience."
					,
					"Do not show message again",
					false,
					null,
					null);
				if (dlg.getReturnCode() != Window.OK)
					return false;
				if (dlg.getToggleState())
					prefStore.setValue(key, true);
			}
		}
		return true;
	}

	/**
	 * Create the class
	 */
	protected void createJava()
	{
		if (confirmUiCreation(shell, requiredAnnotation))
		{
			// Creates the new class in the module's Java project, implementing requiredInterface
			// when one is given.
			IType t =
				JavaHelper.createJavaClassSourceType(editor.getController().getModuleModel().getJavaProject(), requiredInterface,
					true);
			if (t != null)
			{
				PropCnr[] cnrs = this.propController.getParents();
				if (requiredAnnotation != null)
					try
					{
						// The annotation's "ref" attribute gets the reference property name of the
						// first parent container. A failure shows an error, but the class name is
						// still entered below.
						RefactorHelper.addAnnotation(
							t,
							requiredAnnotation,
							"ref",
							cnrs[0].getReferencePropName(),
							false);
					}
					catch (CoreException e)
					{
						Activator.openError(shell, "Add annotation error", e.getStatus());
					}
				text.setText(t.getFullyQualifiedName());
			}
			// Focus returns to the text even when no class was created.
			text.setFocus();
		}
	} // createJava

	/**
	 * Select class item
	 * @param searchAll true to search all classes, false to select from the project classes
	 */
	protected void selectJava(boolean searchAll)
	{
		String cls;
		if (searchAll)
		{
			// The current type is resolved first so the search dialog receives it; project
			// selection instead starts from the typed text.
			resolveJavaType();
			cls =
				JavaHelper.listJavaClassSource(
					shell,
					null,
					"Select existing class",
					"Enter a search pattern to display matching items.",
					requiredInterface,
					null,
					javaType);
		}
		else
			cls = JavaHelper.selectClassName(shell, controller.getModuleModel(), requiredInterface, null, text.getText());
		if (cls != null)
		{
			text.setText(cls);
			text.setFocus();
		} // if
	} // selectJava

	protected void addInterface()
	{
		try
		{
			// Works on the javaType cached by the updateActionStates call that onMore makes before
			// showing the menu.
			RefactorHelper.addInterface(javaType, requiredInterface);
		}
		catch (CoreException e)
		{
			Activator.openError(shell, "Add interface error", e.getStatus());
		}
	} // addInterface

	protected void addAnnotation()
	{
		// ownerProp is the owner cached by the last resolveJavaType call.
		String fqn = ownerProp.getReferencePropName();
		try
		{
			RefactorHelper.addAnnotation(javaType, requiredAnnotation, "ref", fqn, false);
		}
		catch (CoreException e)
		{
			Activator.openError(shell, "Add annotation error", e.getStatus());
		}
	} // addAnnotation

	/**
	 * Go to the class declaration
	 */
	protected void gotoJava()
	{
		JavaHelper.gotoJava(shell, "Go to class declaration", javaType);
	} // gotoJava

	private void resolveJavaType()
	{
		javaType = null; // Reset
		// Only the first current property is used; when there is none, javaType stays null and
		// ownerProp keeps its previous value.
		GProp[] props = propController.getCurrentProperties();
		if (props.length > 0)
			if (props[0] != null)
			{
				EditorClassReference cr = (EditorClassReference)props[0];
				// Cache parent
				ownerProp = cr.getParent();
				// Get/find handle
				JavaClass jc = cr.getReference();
				if (jc != null)
					javaType = jc.getType();
			}
	} // resolveJavaType

	private void updateActionStates()
	{
		resolveJavaType();
		// If the owner requires a back reference for this atom, the action is enabled when
		// checkAnnotation returns a non-null result for the "ref" value. Otherwise it is enabled
		// when the annotation is absent. Without a resolved type or a required annotation it stays
		// disabled.
		boolean b = false;
		// However, if a backward reference is required for the owning property, check it
		if (javaType != null && requiredAnnotation != null)
			if (ownerProp instanceof IClassReferenceOwner
				&& ((IClassReferenceOwner)ownerProp).isClassReferenceAnnotationBackReferenceRequired(info.atom.getAtomName()))
				b =
					JavaHelper.checkAnnotation(javaType, requiredAnnotation, "ref", ownerProp
						.getReferencePropName()) != null;
			else
				b = !JavaHelper.hasAnnotation(javaType, requiredAnnotation);
		addAnnotationAction.setEnabled(b);
		// Enabled only for a resolved type with a required interface for which validateClass
		// returns non-null.
		addInterfaceAction.setEnabled(javaType != null &&
			requiredInterface != null &&
			JavaHelper.validateClass(javaType, requiredInterface) != null);
		showInEditorAction.setEnabled(javaType != null);
	} // updateActionStates

	@Override
	public void onMore()
	{
		updateActionStates();
		SWTHelper.showPopupMenu(moreMenu, more);
	} // onMore

	@Override
	protected String getToolTipText()
	{
		return prompt;
	} // getToolTipText

	@Override
	public IzToolTip getNativeToolTip()
	{
		resolveJavaType();
		// The class tooltip is created once and reused while a type is resolved and the severity
		// is 0; otherwise it is disposed and null is returned.
		if (javaType != null && getSeverity() == 0)
		{
			if (nativeToolTip == null)
				nativeToolTip = new IzToolTip(text);
			nativeToolTip.setJavaMember(javaType);
			return nativeToolTip;
		} // if
		if (nativeToolTip != null)
		{
			nativeToolTip.dispose();
			nativeToolTip = null;
		}
		return null;
	} // getNativeToolTip

	@Override
	public String getDefaultValue()
	{
		return "";
	}

	@Override
	protected String getValue(String newValue)
	{
		// No checking happens here; the text is returned as entered.
		return newValue;
	}

	@Override
	public String formatValue(final String newValue)
	{
		return newValue;
	}

	@Override
	public void setCurrentValue(String t)
	{
		super.setCurrentValue(t);
		// Resolves again so the cached type follows the newly set value.
		resolveJavaType();
	} // setCurrentValue

} // ClassReferencePropEditor
