/*
 * Edits a project's Module App in place, with OK to save and Cancel to roll back. createContents
 * adapts the selected element to a resource, looks up that project's ModuleModel, clones the
 * ModuleApp as a snapshot and flags the settings as being edited. It then builds a property editor
 * and two links that open the language and selector dialogs. The editors change the live ModuleApp
 * directly: performOk saves only when it differs from the snapshot, and performCancel swaps the
 * snapshot back into its container. Verify events from the ModuleApp rebuild an error panel, and a
 * dispose listener undoes the registration and the editing flag.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.StandaloneEditorController;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.swt.IzToolTip;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.AppLanguages;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.ModuleProjectSettings;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.selector.LanguageMatch;
import com.galvedor.text.HTMLUtilities;
import com.galvedor.util.WindowsLikeFilenameFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Property page for Module Apps.
 */
public class ModuleAppPropertyPage extends PropertyPage implements EventListener {

	public static final String ID = ModuleAppPropertyPage.class.getName();

	private ModuleModel model;
	private ModuleProjectSettings settings;
	private ModuleApp moduleApp;
	/**
	 * Clone taken before any edit. Equality with moduleApp decides whether OK saves and whether
	 * Cancel restores; once Cancel inserts it into the container it gains a parent, which keeps
	 * the dispose listener from disposing it.
	 */
	private ModuleApp backupModuleApp;
	private PropertyEditor propertyEditor;
	private Link languageLink;
	private IzToolTip languageToolTip;
	private Link selectorLink;
	private IzToolTip selectorToolTip;
	private PropCnr mainPropCnr;
	private ScrolledComposite scrolledComposite;
	private Composite contentsComposite;
	private Composite errorComposite;
	/**
	 * Error list last rendered, starting as null. ArrayList.equals(null) is false, so the first
	 * updateErrors call always builds the panel.
	 */
	private ArrayList<PropErrorItemOrigin> errorItems;

	@Override
	protected Control createContents(Composite parent) {
		// The page's parent is kept so updateLayoutSize can compute the scroll minimum from it and
		// setVisible can lay it out again.
		contentsComposite = parent;
		// Find the parent Scrolled Composite
		Composite composite = parent;
		// Walks up the ancestors until a Shell and keeps the first ScrolledComposite found;
		// without one, updateLayoutSize does nothing.
		while (composite != null && !(composite instanceof Shell)) {
			if (composite instanceof ScrolledComposite) {
				scrolledComposite = (ScrolledComposite) composite;
				scrolledComposite.setExpandVertical(true);
				break;
			}
			composite = composite.getParent();
		}

		final Composite contents = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		contents.setLayout(layout);
		setTitle("IIZI Module App");
		// Only OK and Cancel remain, so changes go through performOk and performCancel alone.
		noDefaultAndApplyButton();
		IAdaptable element = getElement();
		// If the element does not adapt to a resource, or its project has no model, model stays
		// null and only the explanatory label is shown.
		IResource resource = Platform.getAdapterManager().getAdapter(element, IResource.class);
		if (resource != null) {
			model = ProjectManager.getInstance().getModuleModel(resource.getProject());
		}

		if (model != null) {
			settings = model.getSettings();
			moduleApp = settings.getModuleApp();
			mainPropCnr = settings.getMainPropCnr();
			moduleApp.getConfiguredLanguages().getData(); // Create data
			backupModuleApp = moduleApp.clone();
			// Paired with setEditing(false) in the dispose listener below, so the flag lasts
			// exactly as long as the page's contents.
			settings.setEditing(true);
			contents.addDisposeListener(event -> {
				moduleApp.removePropListener(ModuleAppPropertyPage.this);
				// A snapshot with no parent was never put back by performCancel and would
				// otherwise be left undisposed.
				if (backupModuleApp != null && backupModuleApp.getParent() == null) {
					backupModuleApp.dispose();
				}
				settings.setEditing(false);
			});
			moduleApp.addPropListener(this);
			createControls(contents);
		} else {
			final Label label = new Label(contents, SWT.NONE);
			label.setText("The Module App is not properly loaded and registered.");
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		}
		return contents;
	}

	@Override
	public boolean performOk() {
		return saveChanges();
	}

	@Override
	public boolean performCancel() {
		// Restores only when the app is still live and was changed. The edited app is replaced by
		// the snapshot in its parent container, and settings then return the restored app. That
		// app gets a fresh snapshot, the listener and the editor's popup target, so a later Cancel
		// works the same way.
		if (moduleApp != null && !moduleApp.isDisposed() && !moduleApp.equals(backupModuleApp)) {
			PropCnr container = moduleApp.getParent();
			container.removeProp2((IGProp<?>) moduleApp);
			container.addProp2((IGProp<?>) backupModuleApp);
			moduleApp = settings.getModuleApp();
			mainPropCnr = settings.getMainPropCnr();
			moduleApp.getConfiguredLanguages().getData(); // Create data
			backupModuleApp = moduleApp.clone();
			moduleApp.addPropListener(this);
			propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] {moduleApp});
		}
		// Cancel never blocks the dialog from closing.
		return true;
	}

	private boolean saveChanges() {
		// Returns true, letting the dialog close, when there is nothing to save (no app, disposed
		// app, or unchanged app). Otherwise it saves, and it returns true only when saveSettings
		// returns null; any other result keeps the page open.
		return (moduleApp == null || moduleApp.isDisposed() || moduleApp.equals(backupModuleApp) || model.saveSettings(getShell()) == null) ? true : false;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The minimum size is recomputed before showing, because the error panel may have
			// changed size while the page was hidden.
			updateLayoutSize();
			if (contentsComposite != null && !contentsComposite.isDisposed()) {
				contentsComposite.layout(true, true);
				contentsComposite.setFocus();
			}
		}
		super.setVisible(visible);
	}

	private void createControls(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginRight = 10;
		layout.marginHeight = 10;
		final Composite editorComp = new Composite(parent, SWT.NONE);
		editorComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		editorComp.setLayout(layout);
		final StandaloneEditorController controller = new StandaloneEditorController(getShell(), model);
		try {
			// Any failure building the editor is printed and rethrown as InternalError, which
			// aborts page creation.
			propertyEditor = new PropertyEditor(controller, editorComp, Activator.setupModuleApp, false, false, null, SWT.BORDER, SWT.NONE);
			propertyEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			propertyEditor.setTitle(ApplicationUI.getInstance().getImage("module_app.gif"), "Module App properties");
			propertyEditor.setEditedPropertiesForPopupWindows(new PropCnr[] {moduleApp});
			// Clearing the field on dispose stops later calls from reaching a disposed editor.
			propertyEditor.addDisposeListener(event -> propertyEditor = null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new InternalError("Cannot create properties", ex);
		}
		selectorLink = new Link(parent, SWT.WRAP);
		selectorLink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		selectorLink.addListener(SWT.Selection, event -> editSelectors());
		final String text = "<a href=\"lang\">Configure the application-defined selectors</a> used to define what devices the\napplication is built for. This is typically a definition of e.g. Phone, Tablet and Desktop.\n"
			+ "(The tooltip above shows currently configured selectors).";
		selectorLink.setText(text);
		selectorToolTip = new IzToolTip(selectorLink);
		selectorToolTip.setUseSystem(false);
		selectorToolTip.setHideTimeout(false);
		selectorToolTip.setText(buildSelectorTooltipText(), 2);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		// Extra indent separates the language link from the selector text above it.
		gd.verticalIndent = 10;
		languageLink = new Link(parent, SWT.WRAP);
		languageLink.setLayoutData(gd);
		languageLink.addListener(SWT.Selection, event -> editLanguages());
		languageLink.setText("<a href=\"lang\">Configure the application-defined languages</a>\n" 
		 + "(the tooltip above shows currently configured languages).");
		languageToolTip = new IzToolTip(languageLink);
		languageToolTip.setUseSystem(false);
		languageToolTip.setHideTimeout(false);
		languageToolTip.setText(buildLanguageTooltipText(), 2);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		errorComposite = new Composite(parent, SWT.NONE);
		errorComposite.setLayout(layout);
		errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Errors are laid out before the size is computed, so the scroll minimum includes the
		// error panel.
		updateErrors();
		updateLayoutSize();
	}

	private void updateLayoutSize() {
		if (scrolledComposite != null) {
			scrolledComposite.setMinSize(contentsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			getShell().layout(true);
		}
	}

	private void updateErrors() {
		// updateErrors also runs from queued verify callbacks, which may arrive after disposal, so
		// it returns early once the panel is gone.
		if (errorComposite == null || errorComposite.isDisposed()) {
			return;
		}
		final ArrayList<PropErrorItemOrigin> errItems = new ArrayList<>();
		moduleApp.getErroredPropItems(errItems, true);
		boolean show = !errItems.isEmpty();
		errorComposite.setVisible(show);
		((GridData) errorComposite.getLayoutData()).exclude = !show;
		// The panel is rebuilt only when the error list changed: old children are disposed, new
		// ones are appended from the ModuleApp, and the grandparent and scroll size are laid out
		// again.
		if (!errItems.equals(errorItems)) {
			errorItems = errItems;
			Control[] clist = errorComposite.getChildren();
			for (int i = clist.length; --i >= 0;) {
				clist[i].dispose();
			}
			DesignerProp.appendTooltipPropErrors(errorComposite, moduleApp);
			errorComposite.getParent().getParent().layout(true, true);
			updateLayoutSize();
		}
	}

	@Override
	public void onEvent(final GEvent event) {
		if (event.isVerifyEvent()) {
			// Only verify events matter; the refresh is queued on the main container rather than
			// run immediately.
			PropHelper.queueVerify(mainPropCnr, () -> updateErrors());
		}
	}

	private void editLanguages() {
		LanguagesDialog dlg = new LanguagesDialog(getShell(), moduleApp.getConfiguredLanguages());
		// The tooltip is rebuilt only when the dialog reports acceptance.
		if (dlg.open()) {
			languageToolTip.setText(buildLanguageTooltipText(), 2);
		}
	}

	private String buildLanguageTooltipText() {
		final Map<String, String> languageNameMap = LanguageMatch.getMap();
		final AppLanguages appLanguages = moduleApp.getConfiguredLanguages();
		final String defLangCode = appLanguages.getDefaultLanguageCode();
		final AppLanguages.Data data = appLanguages.getData();
		final StringBuilder sb = new StringBuilder();
		// The placeholder appears only when there is no default code and the definition list is
		// empty; otherwise the default line and each non-empty section follow.
		if (defLangCode == null && appLanguages.getLanguageDefinitions().size() == 0) {
			sb.append("(No configured languages)");
		}
		else {
			if (defLangCode != null) {
				String text = languageNameMap.get(defLangCode);
				if (text == null) {
					text = "Unknown language";
				}
				sb.append("<b><u>Default language code: ").append(text).append(" (").append(defLangCode).append(")</u></b>");
			}
			else {
				sb.append("<b></i><u>No default language is defined!</u></i></b>");
			}
			sb.append("<br>&nbsp;");
			if (!data.languageCodeMap.isEmpty()) {
				sb.append("<p><u>Language code map:</u><ul>");
				// Each code maps to an integer. For example, if the name map gives "German" for
				// "de" and the value is 2, the line reads "German (de): 2"; a code missing from
				// the map shows "Unknown language".
				for (Entry<String, Integer> entry : data.languageCodeMap.entrySet()) {
					final String langCode = entry.getKey();
					String text = languageNameMap.get(langCode);
					if (text == null) {
						text = "Unknown language";
					}
					else {
						text = HTMLUtilities.escapeTagValueString(text);
					}
					sb.append("<li>").append(text).append(" (").append(langCode).append("): ").append(entry.getValue());
				}
				sb.append("</ul>");
			}
			if (!data.wildCardMap.isEmpty()) {
				sb.append("<p><u>Wildcard map:</u><ul>");
				for (Entry<String, Integer> entry : data.wildCardMap.entrySet()) {
					final String pattern = entry.getKey();
					// Under each pattern, every code in the name map that the pattern matches is
					// listed; for example, "en*" would list each code beginning with "en".
					sb.append("<li>").append(pattern).append(": ").append(entry.getValue()).append("<ul>");
					boolean found = false;
					for (Entry<String, String> lcEntry : languageNameMap.entrySet()) {
						if (WindowsLikeFilenameFilter.isMatching(lcEntry.getKey(), pattern, true, false)) {
							sb.append("<li>").append(lcEntry.getValue()).append(" (").append(HTMLUtilities.escapeTagValueString(lcEntry.getKey())).append(')');
							found = true;
						}
					}
					// A pattern that matches no known code still gets a visible line, so an empty
					// sublist is never shown.
					if (!found) {
						sb.append("<li>(wildcard does not match any language codes)");
					}
					sb.append("</ul>");
				}
				sb.append("</ul>");
			}
			if (!data.errors.isEmpty()) {
				sb.append("<p><u>Language definition errors:</u><ul>");
				for (String errorText : data.errors) {
					sb.append("<li>").append(HTMLUtilities.escapeTagValueString(errorText));
				}
				sb.append("</ul>");
			}
		}
		return sb.toString();
	}

	private void editSelectors() {
		Shell shell = getShell();
		IPreferenceStore preferenceStore = Activator.getInstance().getPreferenceStore();
		// Once this preference is true, the default-selector prompt is skipped and the selectors
		// dialog opens directly.
		final String pref = "create." + EditorSelector.class.getName();
		if (!preferenceStore.getBoolean(pref)) {
			try {
				// The call with false supplies the list of selectors shown in the prompt; the call
				// with true runs only after the user answers Yes.
				List<EditorSelector> miss = EditorSelector.createDefaultSelectors(false, model);
				if (!miss.isEmpty()) {
					MessageDialogWithToggle dlg;
					StringBuilder sb = new StringBuilder();
					for (EditorSelector selector : miss) {
						sb.append("\n - " + selector.getString(Atom.DESCR));
					}
					dlg = MessageDialogWithToggle.openYesNoCancelQuestion(shell,
						"Create Default Selectors",
						"Would you like to create the default selectors:\n" + sb + "\n\nThe above selectors are not present.",
						"Do not show message again",
						false,
						null,
						null);
					int returnCode = dlg.getReturnCode();
					// Cancel ends the action without opening the selectors dialog. Yes and No both
					// store the toggle, and No goes on to the dialog without creating anything.
					if (returnCode == IDialogConstants.CANCEL_ID) {
						return;
					}
					if (dlg.getToggleState()) {
						preferenceStore.setValue(pref, true);
					}
					if (returnCode == IDialogConstants.YES_ID) {
						EditorSelector.createDefaultSelectors(true, model);
					}
				}
			}
			catch (CoreException ex) {
				// After the error is shown, execution still falls through to the selectors dialog.
				Activator.openError(shell, "Create selector error", ex);
			}
		}
		{
			// Reached on every path except Cancel; the tooltip is refreshed only when the dialog
			// reports acceptance.
			SelectorsDialog dlg = new SelectorsDialog(shell, moduleApp, model);
			if (dlg.open()) {
				selectorToolTip.setText(buildSelectorTooltipText(), 2);
			}
		}
	}

	private String buildSelectorTooltipText() {
		// idx is never changed, so this method always returns the "(No configured selectors)"
		// text.
		int idx = 0;
		StringBuilder sb = new StringBuilder();
		if (idx == 0) {
			sb.append("(No configured selectors)");
		}
		return sb.toString();
	}

}
