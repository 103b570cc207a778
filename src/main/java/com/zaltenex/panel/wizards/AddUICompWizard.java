/*
 * Adds a new UI component to a panel container, either through a wizard dialog or silently when
 * the silent preference is set, and records the work in a complex operation. doAdd and
 * doWizardBeforeDrop both lead into addUIComp. It clears the shared prompt slot, resolves the
 * virtual space, runs the dialog or the creator's silent path, makes the id atom unique, then
 * builds its own operation or joins the caller's. The wizard instance lets the creator and each
 * virtual space creation take part through onWizard. On Finish it runs each page's performFinish
 * before the creator's.
 */
package com.zaltenex.panel.wizards;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.vs.wizards.VSComponentCreation;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIComps;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;

public class AddUICompWizard extends Wizard {
	/**
	 * Preference key read by isSilent: when true, addUIComp shows no dialog and the creator's
	 * performSilent alone decides whether the add goes ahead.
	 */
	public static final String SILENT_PREFERENCE = "panel.uiComp.create.silent";

	public static boolean isSilent() {
		return Activator.getInstance().getPreferenceStore().getBoolean(SILENT_PREFERENCE);
	}

	public static void setSilent(boolean silent) {
		Activator.getInstance().getPreferenceStore().setValue(SILENT_PREFERENCE, silent);
	}

	/**
	 * Passes no parent operation, so addUIComp builds its own operation, records the insert at
	 * componentIndex and executes the operation itself.
	 */
	public static boolean doAdd(final IAddUICompProvider<?> addUICompProvider,
								final UIComps uiComps,
								final int componentIndex,
								final PanelEditor panelEditor) {
		return addUIComp(addUICompProvider, uiComps, componentIndex, panelEditor, null);
	}

	/**
	 * Passes index -1 and the caller's operation, so addUIComp records no insert of its own, only
	 * adds any virtual space components, and neither opens the component nor executes the
	 * operation.
	 */
	public static boolean doWizardBeforeDrop(final UIComp component,
											 final UIComps uiComps,
											 final ComplexOperation complexOperation) {
		IAddUICompProvider<UIComp> addUICompProvider;
		PanelEditor panelEditor;
		try {
			@SuppressWarnings("unchecked")
			IAddUICompProvider<UIComp> provider = (IAddUICompProvider<UIComp>) component;
			addUICompProvider = provider;
			// A non-null editor stored earlier through setWizardPrompting is what marks the drop
			// as wanting the wizard.
			panelEditor = addUICompProvider.isPromptWizardRequested();
			if (panelEditor == null) {
				throw new Exception("Panel editor is null in isPromptWizardRequested");
			}
		} catch (Exception e) {
			ILog.SEVERE(AddUICompWizard.class, "Dropped component is not enabled for editing", new Object[]{component, e});
			// A failed cast or a missing editor is only logged, and the method returns true, the
			// same value as a successful add.
			return true;
		}

		return addUIComp(addUICompProvider, uiComps, -1, panelEditor, complexOperation);
	}

	/**
	 * Returns false when the dialog is not confirmed, performSilent refuses, the editor returns no
	 * virtual space, or the layout manager add throws; otherwise it returns true.
	 */
	private static boolean addUIComp(final IAddUICompProvider<?> addUICompProvider,
									 final UIComps uiComps,
									 final int componentIndex,
									 final PanelEditor panelEditor,
									 final ComplexOperation parentComplexOperation) {
		// The prompt slot is a single static array shared by every provider, so it is cleared
		// first, before any path can return early.
		addUICompProvider.removeWizardPrompting();
		EditorVirtualSpace editorVirtualSpace = null;
		List<VSComponentCreation<?>> vsComponentCreations = null;
		UIComp addedUIComp = (UIComp) addUICompProvider;
		final boolean silent = isSilent();
		@SuppressWarnings("unchecked")
		IUICompCreator<UIComp> iUICompCreator = (IUICompCreator<UIComp>) addUICompProvider.getCreator();
		// The panel's own virtual space wins; otherwise the editor is asked only when not silent.
		// A null reply aborts the add, while the NONE sentinel lets it go on without virtual space
		// components.
		if (iUICompCreator.isVirtualSpaceRequired()) {
			VirtualSpace vs = uiComps.getUIPanel().getVirtualSpace();
			if (vs != null) {
				editorVirtualSpace = (EditorVirtualSpace) vs;
			} else if (!silent) {
				editorVirtualSpace = panelEditor.getVirtualSpace();
				if (editorVirtualSpace == null) {
					return false;
				} else if (editorVirtualSpace == EditorVirtualSpace.NONE) {
					editorVirtualSpace = null;
				}
			}

			if (editorVirtualSpace != null) {
				//onWizard for virtual space components
				vsComponentCreations = iUICompCreator.getCreations(addedUIComp, editorVirtualSpace, panelEditor);
			}
		}

		Shell shell = panelEditor.getShell();
		UIPanelBase uiPanel = uiComps.getUIPanel();
		DesignerProp designerProp = ((IPropDesigner) addedUIComp).getDesigner();
		// For example, a description type of "Button" gives the title "New Button", which also
		// names a complex operation this method creates.
		String wizardTitle = "New " + designerProp.getCNDescriptionType();
		if (!silent) {
			AddUICompWizard addUICompWizard = new AddUICompWizard(panelEditor,
					wizardTitle,
					iUICompCreator,
					uiPanel,
					editorVirtualSpace,
					uiComps,
					addedUIComp,
					componentIndex,
					vsComponentCreations);
			WizardDialog wizardDialog = new WizardDialog(shell, addUICompWizard);
			wizardDialog.create();
			// The dialog must be created before its shell exists to take the icon built from the
			// designer's image at index 0.
			wizardDialog.getShell().setImage(ApplicationUI.getInstance().getNewImage(designerProp.getCNImage(0)));

			// 0 is the OK return code of the dialog
			if (wizardDialog.open() != 0) {
				// A cancelled dialog returns here, before the id rename and before any operation
				// is built or executed.
				return false;
			}
		} else {
			if (!iUICompCreator.performSilent()) {
				return false;
			}
		}

		//automatically rename the id atom if already exists
		Atom id = addedUIComp.getPropAtom();
		// Renames only on a clash, to an atom that uiComps derives from the existing atom name.
		if (uiComps.containsProp(id)) {
			addedUIComp.renameProp2(uiComps.createUniqueAtom(id.getAtomName()));
		}

		ComplexOperation complexOperation;
		// Only the call that created the operation opens the new component and executes the
		// operation; a caller-supplied operation is left for the caller.
		boolean finisher = parentComplexOperation == null;
		if (parentComplexOperation == null) {
			complexOperation = new ComplexOperation(wizardTitle, null, panelEditor);
			// The insert is recorded before the virtual space components, so executing the
			// operation adds the component first. The container's layout manager adds it, with
			// the layout data of that layout.
			try {
				uiComps.getUIContainer().getLayoutMgr().add(addedUIComp, componentIndex, complexOperation);
			} catch (PropException e) {
				ILog.SEVERE(AddUICompWizard.class, "Failed adding component", addedUIComp, e);
				return false;
			}
		} else {
			complexOperation = parentComplexOperation;
		}
		// Virtual space components go into the same operation, after the insert, so they are
		// executed together with the component.
		if (editorVirtualSpace != null && vsComponentCreations != null && !vsComponentCreations.isEmpty()) {
			//vs proxies operation
			editorVirtualSpace.createVSComponents(vsComponentCreations, complexOperation);
		}
		if (finisher) {
			PropHelper.doOpenAndFocus(true, (GProp) addedUIComp, -1);
			PropHelper.executeOperation(shell, complexOperation);
		}
		return true;
	}

	/**
	 * Fields kept so that wizard pages can reach the editor, the target container and the virtual
	 * space through the getters below.
	 */
	private final PanelEditor panelEditor;
	private final IUICompCreator<UIComp> creator;
	private final UIComps uiComps;
	private final EditorVirtualSpace editorVirtualSpace;

	/**
	 * The creator's onWizard runs before each virtual space creation's onWizard, so whatever they
	 * contribute to this wizard arrives in that order.
	 */
	private AddUICompWizard(final PanelEditor panelEditor,
							final String wizardTitle,
							final IUICompCreator<?> iUICompCreator,
							final UIPanelBase uiPanel,
							final EditorVirtualSpace editorVirtualSpace,
							final UIComps uiComps,
							final UIComp uiComp,
							final int index,
							final List<VSComponentCreation<?>> vsComponentCreations) {
		this.panelEditor = panelEditor;
		@SuppressWarnings("unchecked")
		IUICompCreator<UIComp> iUICompCreatorLocal = (IUICompCreator<UIComp>) iUICompCreator;
		this.creator = iUICompCreatorLocal;
		this.uiComps = uiComps;
		this.editorVirtualSpace = editorVirtualSpace;
		setWindowTitle(wizardTitle);

		ImageDescriptor imageDescriptor = ImageRegistry.getInstance().get("large/" + iUICompCreator.getImage());
		setDefaultPageImageDescriptor(imageDescriptor);

		//onWizard for UI component
		this.creator.onWizard(this, uiPanel, uiComp);
		if (vsComponentCreations != null) {
			for (VSComponentCreation<?> vsComponentCreation : vsComponentCreations) {
				vsComponentCreation.onWizard(this);
			}
		}

		Activator.checkEnabledOrStarting(getShell(), this);
	}

	public ModuleModel getModuleModel() {
		return panelEditor.getModuleModel();
	}

	public UIComps getUIComps() {
		return uiComps;
	}

	public EditorVirtualSpace getVirtualSpace() {
		return editorVirtualSpace;
	}

	public PanelEditor getPanelEditor() {
		return panelEditor;
	}

	/**
	 * The panel editor is handed out as the undo/redo target.
	 */
	public IPropUndoRedo getUndoRedo() {
		return panelEditor;
	}

	@Override
	public boolean canFinish() {
		// Keeps the JFace default, which allows Finish only when every page reports itself
		// complete.
		return super.canFinish();
	}

	@Override
	public boolean performFinish() {
		for (IWizardPage iWizardPage : getPages()) {
			if (iWizardPage instanceof IPagePerformFinish) {
				if (!((IPagePerformFinish) iWizardPage).performFinish()) {
					return false;
				}
			}
		}
		return creator.performFinish();
	}
}
