/*
 * A selector property for the editor that gives each instance its own designer and undo context.
 * Through the base Selector's factory hooks it supplies editor subtypes for expressions, class
 * references and selector references. When a referenced class changes, or once verification
 * passes, it asks each SelectorEditor listening on its file container to reparse the expression,
 * while the refactoring hooks rewrite the stored TEXT. Static factories build preset orientation
 * and device selectors from name, description and expression triples, skip names the module
 * already has, and can also create file resources for them.
 */
package com.zaltenex.selector.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.selector.SelectorEditor;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassReferenceOwnerUpdates;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Selector;
import com.galvedor.prop.SelectorExpression;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ViewerFilter;

public class EditorSelector extends Selector implements IPropDesigner, IPropUndoContext, IExtendsSelection, IClassReferenceOwnerUpdates {

	private SelectorDesignerProp designer;
	/**
	 * Each selector has its own undo context; clone creates a fresh one for the copy.
	 */
	private UndoContext undoContext = new UndoContext();
	/**
	 * Only other EditorSelectors can be chosen as the selector this one extends; the same array
	 * also feeds the selection dialog filter.
	 */
	private static final Class<?>[] extendsClasses = { EditorSelector.class };

	// @formatter:off
	private static final String[] phoneSelectors = new String[] { //
			"phone", "Mobile phones (portrait and landscape)", 
				"{ Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" }", //
			"phone+landscape", "Mobile phones (landscape)", 
					"{ Dev: \"orient-landscape\" } && ( { Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" } )", //
			"phone+portrait", "Mobile phones (portrait)", 
					"{ Dev: \"orient-portrait\" } && ( { Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" } )", //
	};
    
	/**
	 * Like the other tables, this is a flat array of triples: name, description, expression.
	 * createSelectors reads three entries per step, so the length must stay a multiple of three.
	 */
	private static final String[] tabletSelectors = new String[] { //
			"tablet", "Tablets (portrait and landscape)", //
					"! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", //
			"tablet+landscape", "Tablets (landscape)", //
					"{ Dev: \"orient-landscape\" } && ! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", //
			"tablet+portrait", "Tablets (portrait)", //
					"{ Dev: \"orient-portrait\" } && ! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", // 	
	};
    
	private static final String[] desktopSelectors = new String[] { //
			"desktop", "Desktop systems (browser based, any size)", //
					"{ Dev: \"dev-isDesktop\" }", //
			"desktop+landscape", "Desktop systems (browser based, landscape)", //
					"{ Dev: \"orient-landscape\" } && { Dev: \"dev-isDesktop\" }", //
			"desktop+portrait", "Desktop systems (browser based, portrait)", //
					"{ Dev: \"orient-portrait\" } && { Dev: \"dev-isDesktop\" }", // 	
	};
    
	/**
	 * The full set: the two orientation-only selectors, followed by the same triples as the phone,
	 * tablet and desktop tables above.
	 */
	private static final String[] defaultSelectors = new String[] { //
			"landscape", "Landscape orientation", //
					"{ Dev: \"orient-landscape\" }", //				
			"portrait", "Portrait orientation", //
					"{ Dev: \"orient-portrait\" }", //
			"phone", "Mobile phones (portrait and landscape)", //
					"{ Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" }", //
			"phone+landscape", "Mobile phones (landscape)", //
					"{ Dev: \"orient-landscape\" } && ( { Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" } )", //
			"phone+portrait", "Mobile phones (portrait)", //
					"{ Dev: \"orient-portrait\" } && ( { Dev: \"dev-isSmartphone\" } || { Dev: \"dev-isFeaturePhone\" } || { Dev: \"dev-isNotebook\" } )", //
			"tablet", "Tablets (portrait and landscape)", //
					"! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", //
			"tablet+landscape", "Tablets (landscape)", //
					"{ Dev: \"orient-landscape\" } && ! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", //
			"tablet+portrait", "Tablets (portrait)", //
					"{ Dev: \"orient-portrait\" } && ! { Dev: \"dev-isDesktop\" } && ( { Dev: \"dev-isTablet\" } || { Dev: \"dev-isPhablet\" } )", // 	
			"desktop", "Desktop systems (browser based, any size)", //
					"{ Dev: \"dev-isDesktop\" }", //
			"desktop+landscape", "Desktop systems (browser based, landscape)", //
					"{ Dev: \"orient-landscape\" } && { Dev: \"dev-isDesktop\" }", //
			"desktop+portrait", "Desktop systems (browser based, portrait)", //
					"{ Dev: \"orient-portrait\" } && { Dev: \"dev-isDesktop\" }", // 	
	};
    // @formatter:on

	public EditorSelector() {
		super();
		// Each constructor gives the selector its own designer bound to this instance.
		designer = new SelectorDesignerProp(this);
	}

	public EditorSelector(Atom key) {
		super(key);
		designer = new SelectorDesignerProp(this);
	}

	@Override
	public SelectorDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public EditorSelector clone() {
		// Replaces the designer and undo context the copy got from super.clone, so the copy edits
		// and undoes apart from the original. The new designer must be bound to the clone, not to
		// this.
		EditorSelector clone = (EditorSelector) super.clone();
		clone.designer = new SelectorDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	@Override
	protected EditorSelectorExpression createSelectorExpression(final String expression) {
		// These overrides make the base Selector build editor subclasses for expressions, class
		// references and selector references.
		return new EditorSelectorExpression(expression);
	}

	@Override
	protected EditorClassReference createClassReference(Atom key, String value) {
		return new EditorClassReference(key, value);
	}

	@Override
	protected EditorSelectorReference createSelectorReference(Atom key, String value) {
		return new EditorSelectorReference(key, value);
	}

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}

	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Selector";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}

	@Override
	public void onClassReferenceChanged(ClassReference reference) {
		// Acts only when the selector sits directly in a file container; otherwise nothing is
		// notified.
		PropCnr root = getParent();
		if (!(root instanceof FilePropCnr)) {
			return;
		}
		// Each SelectorEditor registered on the file container reparses the expression so it picks
		// up the changed class; other listener types are skipped.
		EventListener[] listeners = root.getListeners();
		for (EventListener listener : listeners) {
			if (!(listener instanceof SelectorEditor)) {
				continue;
			}
			SelectorEditor selectorEditor = (SelectorEditor) listener;
			selectorEditor.triggerReparseExpression();
		}
	}

	@Override
	public void onClassRefactored(ClassReference reference, String oldClass, String newClass) {
		// The parsed expression produces the rewritten text, which replaces TEXT;
		// onSelectorRefactored follows the same pattern for selector renames.
		SelectorExpression expression = getSelectorExpression(true);
		setString(Atom.TEXT, expression.getClassRefactoredExpression(oldClass, newClass));
	}

	void onSelectorRefactored(String oldSelector, String newSelector) {
		SelectorExpression expression = getSelectorExpression(true);
		setString(Atom.TEXT, expression.getSelectorRefactoredExpression(oldSelector, newSelector));
	}

	@Override
	public boolean verify(PropVerification verifier) {
		// A base failure is returned as-is without notifying editors. Otherwise the method returns
		// true, even when the selector is not inside a file container.
		if (!super.verify(verifier)) {
			return false;
		}
		PropCnr root = getParent();
		if (!(root instanceof FilePropCnr)) {
			return true;
		}
		EventListener[] listeners = root.getListeners();
		for (EventListener listener : listeners) {
			if (!(listener instanceof SelectorEditor)) {
				continue;
			}
			SelectorEditor selectorEditor = (SelectorEditor) listener;
			selectorEditor.triggerReparseExpression();
		}
		return true;
	}

	/**
	 * Each public factory passes its table together with a label used in the undo operation name
	 * and in the error message.
	 */
	public static List<EditorSelector> createDefaultSelectors(boolean createResources, ModuleModel moduleModel) throws CoreException {
		return createSelectors(defaultSelectors, "defaults", createResources, moduleModel);
	}

	public static List<EditorSelector> createDefaultSelectorsForPhone(boolean createResources, ModuleModel moduleModel) throws CoreException {
		return createSelectors(phoneSelectors, "phone", createResources, moduleModel);
	}

	public static List<EditorSelector> createDefaultSelectorsForTablet(boolean createResources, ModuleModel moduleModel) throws CoreException {
		return createSelectors(tabletSelectors, "tablet", createResources, moduleModel);
	}

	public static List<EditorSelector> createDefaultSelectorsForDesktop(boolean createResources, ModuleModel moduleModel) throws CoreException {
		return createSelectors(desktopSelectors, "desktop", createResources, moduleModel);
	}

	private static List<EditorSelector> createSelectors(String[] selectorDescriptions, String descr, boolean createResources, ModuleModel moduleModel) throws CoreException {
		List<EditorSelector> newSelectors = new ArrayList<EditorSelector>();
		// Collects the parent container name of each EditorSelector already in the module's
		// selector folder. The comparison below ignores case, so an existing "Phone" blocks
		// "phone".
		ModuleFolderPropCnr root = moduleModel.getSelectorModuleFolder().getContainer();
		Set<String> existingSelectors = new HashSet<String>();
		for (EditorSelector existingSelector : root.getAllProps(EditorSelector.class)) {
			existingSelectors.add(existingSelector.getParent().getPropName());
		}
		List<String> selectorNames = new ArrayList<String>();
		// walk through the passed "List" and add all new selectors to the "newSelectors" list
		for (int i = 0; i < selectorDescriptions.length;) {
			String name = selectorDescriptions[i++];
			String desc = selectorDescriptions[i++];
			String text = selectorDescriptions[i++];
			boolean exists = false;
			// first check against the names of the selectors in the container
			for (String es : existingSelectors) {
				if (es.equalsIgnoreCase(name)) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				// now, check all the saved selectors
				File file = new File(root.getIFolder().getLocation().toFile(), name);
				exists = file.exists();
			}
			if (exists) {
				continue;
			}
			// selectorNames stays index-aligned with newSelectors, so the two can be passed side
			// by side to createResources.
			selectorNames.add(name);
			EditorSelector newSelector = new EditorSelector(Atom.get(name));
			newSelector.setString(Atom.DESCR, desc);
			newSelector.setString(Atom.TEXT, text);
			newSelectors.add(newSelector);
		}
		// Without createResources the selectors are returned unsaved and unattached; an empty list
		// skips resource creation.
		if (createResources && !newSelectors.isEmpty()) {
			int s = newSelectors.size();
			// create resources from the selectors
			GProp[] props = new GProp[s];
			// each new selector must be encapsulated in a file obj
			for (int i = s; --i >= 0;) {
				PropCnr file = new FilePropCnr();
				props[i] = file;
				EditorSelector newSelector = newSelectors.get(i);
				newSelector.renameProp2(Atom.DATA_CONTAINER);
				file.addProp2(newSelector);
			}
			String operationName = "Create selectors for " + descr;
			String resError = CreateResourcesFromProperties.createResources(null, operationName, root.getDesigner(), props, selectorNames.toArray(new String[s]), false);
			// A non-null message from createResources becomes a CoreException; by then the
			// selectors have already been moved into file containers.
			if (resError != null) {
				String msg = "Failed creating selector resources for " + descr + ": " + resError;
				throw new CoreException(Activator.createErrorStatus(msg));
			}
		}

		// Holds only the selectors built by this call, not the ones skipped as existing.
		return newSelectors;
	}

}
