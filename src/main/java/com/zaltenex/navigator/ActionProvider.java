/*
 * Builds the right-click menu of a common navigator view, adding open, edit, rename, move and link
 * commands and a "New" submenu of wizard launchers to the standard menu. The constructor creates
 * every menu item once. init records the workbench part whose selection drives the menu.
 * fillContextMenu runs each time the menu opens and asks a SelectionEnabler which commands the
 * current selection allows. It then builds a flat menu when the selected project has no module,
 * extends the standard New submenu when the selection has no designer targets, and otherwise
 * replaces that submenu and adds the edit groups.
 */
package com.zaltenex.navigator;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.font.NewFontFacesWizard;
import com.zaltenex.handler.Copy;
import com.zaltenex.handler.Cut;
import com.zaltenex.handler.Delete;
import com.zaltenex.handler.Link;
import com.zaltenex.handler.Move;
import com.zaltenex.handler.Open;
import com.zaltenex.handler.Paste;
import com.zaltenex.handler.PasteAfter;
import com.zaltenex.handler.PasteBefore;
import com.zaltenex.handler.PasteLink;
import com.zaltenex.handler.Rename;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.image.NewImageDefinitionWizard;
import com.zaltenex.image.NewSVGDefinitionWizard;
import com.zaltenex.panel.NewContextMenuWizard;
import com.zaltenex.panel.NewPanelWizard;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.Folder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewFolderWizard;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.selector.NewSelectorWizard;
import com.zaltenex.style.NewStyleWizard;
import com.zaltenex.text.NewTextTableWizard;
import com.zaltenex.text.NewTextTablesWizard;
import com.zaltenex.vs.NewVirtualSpaceWizard;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.navigator.resources.actions.NewActionProvider;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.navigator.ICommonActionExtensionSite;
import org.eclipse.ui.navigator.ICommonViewerSite;
import org.eclipse.ui.navigator.ICommonViewerWorkbenchSite;

public class ActionProvider extends NewActionProvider {

	/**
	 * The items are built once per provider and re-added on every menu opening instead of being
	 * recreated.
	 */
	public ActionProvider() {
		ImageRegistry registry = ImageRegistry.getInstance();
		IWorkbench workbench = PlatformUI.getWorkbench();

		// Edit.
		cutItem = Cut.create(workbench, registry);
		copyItem = Copy.create(workbench, registry);
		pasteItem = Paste.create(workbench, registry);
		pasteBeforeItem = PasteBefore.create(workbench, registry);
		pasteAfterItem = PasteAfter.create(workbench, registry);
		pasteLinkItem = PasteLink.create(workbench, registry);
		deleteItem = Delete.create(workbench, registry);

		// Others.
		renameItem = Rename.create(workbench, registry);
		moveItem = Move.create(workbench, registry);
		linkItem = Link.create(workbench, registry);
		openItem = Open.create(workbench, registry);

		// New wizard items.

		final String COMMAND_ID = "org.eclipse.ui.newWizard";
		final String PARAMETER_ID = "newWizardId";

		// New folder.

		CommandContributionItemParameter param = new CommandContributionItemParameter(workbench, null,
				COMMAND_ID, CommandContributionItem.STYLE_PUSH);
		param.label = "Folder";
		param.mnemonic = "F";
		param.icon = registry.get("new_folder.png");
		param.parameters = createMap(PARAMETER_ID, NewFolderWizard.WIZARD_ID);
		// The folder item is kept out of newItems so the folder filter in fillContextMenu never
		// hides it.
		newFolderItem = new CommandContributionItem(param);

		// Image.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Image Definition";
		param.mnemonic = "I";
		param.icon = registry.get("new_image.gif");
		param.parameters = createMap(PARAMETER_ID, NewImageDefinitionWizard.WIZARD_ID);
		// Each entry is tagged with a project folder name, and fillContextMenu shows only the
		// entries whose tag equals the target's folder, or all entries when no folder is known.
		// Both image entries share Folder.IMAGE, so a target in that folder offers exactly these
		// two.
		newItems.add(new WizardEntry(Folder.IMAGE.folderName, new CommandContributionItem(param)));

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "SVG Definition";
		param.mnemonic = "S";
		param.icon = registry.get("new_svg.png");
		param.parameters = createMap(PARAMETER_ID, NewSVGDefinitionWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.IMAGE.folderName, new CommandContributionItem(param)));

		// Virtual space.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "VirtualSpace";
		param.mnemonic = "V";
		param.icon = registry.get("new_virtualspace.png");
		param.parameters = createMap(PARAMETER_ID, NewVirtualSpaceWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.VIRTUAL_SPACE.folderName, new CommandContributionItem(param)));

		// Panel / menu.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Panel";
		param.mnemonic = "P";
		param.icon = registry.get("new_panel.png");
		param.parameters = createMap(PARAMETER_ID, NewPanelWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.PANEL.folderName, new CommandContributionItem(param)));

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Context Menu";
		param.mnemonic = "C";
		param.icon = registry.get("new_ui_contextMenu.png");
		param.parameters = createMap(PARAMETER_ID, NewContextMenuWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.PANEL.folderName, new CommandContributionItem(param)));

		// Selector.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Selector";
		param.mnemonic = "o";
		param.icon = registry.get("new_selector.gif");
		param.parameters = createMap(PARAMETER_ID, NewSelectorWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.SELECTOR.folderName, new CommandContributionItem(param)));

		// Style.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Style";
		param.mnemonic = "S";
		param.icon = registry.get("new_style.png");
		param.parameters = createMap(PARAMETER_ID, NewStyleWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.STYLE.folderName, new CommandContributionItem(param)));

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Font Face Family";
		param.mnemonic = "F";
		param.icon = registry.get("new_fontFaces.gif");
		param.parameters = createMap(PARAMETER_ID, NewFontFacesWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.STYLE.folderName, new CommandContributionItem(param)));

		// Text.

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Text Table";
		param.mnemonic = "x";
		param.icon = registry.get("new_text_table.gif");
		param.parameters = createMap(PARAMETER_ID, NewTextTableWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.TEXT.folderName, new CommandContributionItem(param)));

		param = new CommandContributionItemParameter(workbench, null, COMMAND_ID,
				CommandContributionItem.STYLE_PUSH);
		param.label = "Text Tables with Translation";
		param.icon = registry.get("new_text_table.gif");
		param.parameters = createMap(PARAMETER_ID, NewTextTablesWizard.WIZARD_ID);
		newItems.add(new WizardEntry(Folder.TEXT.folderName, new CommandContributionItem(param)));
	}

	/**
	 * Returns a new one-entry map in the form that CommandContributionItemParameter.parameters
	 * takes.
	 */
	public static HashMap<String, String> createMap(String key, String value) {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}

	@Override
	public void init(ICommonActionExtensionSite config) {
		// The superclass is initialised first so its own New menu support is ready before this
		// provider records its site.
		super.init(config);

		// The flag is reset on every init, so a site that is not a workbench site leaves it false
		// and activePart unset.
		hasViewerSite = false;
		ICommonViewerSite viewSite = config.getViewSite();
		if (viewSite instanceof ICommonViewerWorkbenchSite) {
			final ICommonViewerWorkbenchSite site = (ICommonViewerWorkbenchSite) viewSite;
			hasViewerSite = true;
			activePart = site.getPart();
		}
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		// The superclass fills the menu first, so the standard New submenu exists before it is
		// extended or removed below.
		super.fillContextMenu(menu);
		// Without a workbench site there is no part to read a selection from, so the menu stays as
		// the superclass built it.
		if (!hasViewerSite)
			return;

		boolean partIsDesigner = false;
		ModuleModel module = null;
		DesignerProp prop = null;
		// The selection defaults to the empty selection, so SelectionEnabler and
		// getSelectedProject get a non-null value even when the part has no provider or its
		// selection is not structured.
		IStructuredSelection selection = StructuredSelection.EMPTY;
		SelectionEnabler se = null;

		// Récupère la sélection.
		if (activePart != null) {
			ISelectionProvider provider = activePart.getSite().getSelectionProvider();
			if (provider != null) {
				ISelection sel = provider.getSelection();
				if (sel instanceof IStructuredSelection)
					selection = (IStructuredSelection) sel;
			}

			se = new SelectionEnabler(activePart, selection);

			prop = se.target;
			// The part counts as a designer when the enabler found at least one target, and this
			// picks which of the two New-submenu paths runs.
			partIsDesigner = !se.targets.isEmpty();
			module = ProjectManager.getInstance().getModuleModel(Activator.getSelectedProject(selection));
		}

		// Pas de projet.
		if (module == null) {
			// With no module, everything the superclass added is discarded, so no New submenu
			// appears. update(true) applies the cleared state before items are re-added. When
			// activePart is null, se is also null, so the menu is left empty.
			menu.removeAll();
			menu.update(true);

			if (se != null) {
				boolean canOpen = se.canOpen, canCut = se.canCut, canCopy = se.canCopy, canPaste = se.canPaste, canPasteLink = se.canPasteLink;
				boolean canDelete = se.canDelete, canRename = se.canRename, canMove = se.canMove, canLink = se.canLink;

				// startedGroup records whether any group has been added, so separators go only
				// between groups. E.g. with only canCopy and canDelete true, the menu reads Copy,
				// separator, Delete.
				boolean startedGroup = canOpen;
				if (canOpen)
					menu.add(openItem);

				if (canCut || canCopy || canPaste || canPasteLink) {
					if (startedGroup)
						menu.add(new Separator());
					startedGroup = true;
				}

				if (canCut)
					menu.add(cutItem);
				if (canCopy)
					menu.add(copyItem);
				if (canPaste)
					menu.add(pasteItem);
				if (canPasteLink)
					menu.add(pasteLinkItem);

				// This path never offers Paste Before or Paste After; only the designer path adds
				// them.
				if (canDelete) {
					if (startedGroup)
						menu.add(new Separator());
					startedGroup = true;

					menu.add(deleteItem);
				}

				if (canRename || canMove || canLink) {
					if (startedGroup)
						menu.add(new Separator());

					if (canRename)
						menu.add(renameItem);
					if (canMove)
						menu.add(moveItem);
					if (canLink)
						menu.add(linkItem);
				}

				// The target's own items are appended last, with no separator before them.
				if (prop != null)
					prop.addContextMenuItems(menu);
			}

			return;
		}

		// Choisit automatiquement le dossier à partir de la cible.
		String folderName = prop != null && (prop.getFolder() != null) ? prop.getFolder().name : null;

		// Items pour la panneau "New".
		boolean hasNewItems = false;
		IContributionItem i = menu.findMenuUsingPath("common.new.menu");

		// Items contribués par les plugins si disponibles.

		CommandContributionItem[] pluginItems = PluginManager.getNewWizards(module, folderName);

		// On this path the standard submenu is extended and the method then returns, so the edit
		// groups at the end of the method are added only on the designer path.
		if (!partIsDesigner) {
			IMenuManager newMenu;
			// If the superclass added no New submenu, nothing is added at all.
			if ((newMenu = menu.findMenuUsingPath("common.new.menu")) == null)
				return;

			if (pluginItems != null) {
				// insertAfter puts each item directly after "additions", pushing earlier inserts
				// down. Iterating backwards therefore leaves the plugin items in array order, and
				// the separator inserted next sits above them.
				for (int j = pluginItems.length; --j >= 0;)
					newMenu.insertAfter("additions", pluginItems[j]);
				newMenu.insertAfter("additions", new Separator());
			}

			// Forward insertion after the same marker reverses the list. With no folder filter,
			// Text Tables with Translation ends up first and Image Definition last, just above the
			// plugin separator.
			for (WizardEntry e : newItems) {
				if (folderName != null && !folderName.equals(e.folderName))
					continue;
				newMenu.insertAfter("additions", e.contributionItem);
				hasNewItems = true;
			}

			if (hasNewItems)
				newMenu.insertAfter("additions", new Separator("com.zaltenex.newSep"));
			// The folder item is inserted last, so it ends up at the top of the submenu, directly
			// after "additions".
			newMenu.insertAfter("additions", newFolderItem);
			return;
		} else {
			// Remplace le sous-menu "new" directement.
			i = menu.remove("common.new.menu");
			// The removed standard submenu is disposed before a replacement with its own id is
			// inserted.
			if (i != null) {
				menu.remove(i);
				i.dispose();
			}

			// Insère le nouveau menu new.
			IMenuManager newMenu = new MenuManager("New", ImageRegistry.getInstance().get("iizi.png"),
					"com.zaltenex.new");
			// The replacement goes after the "group.new" marker, and add appends, so entries keep
			// newItems order, unlike the other path.
			menu.insertAfter("group.new", newMenu);

			// Éléments par défaut correspondant au dossier.
			for (WizardEntry e : newItems) {
				if (folderName != null && !folderName.equals(e.folderName))
					continue;

				newMenu.add(e.contributionItem);
				hasNewItems = true;
			}

			// Insère les wizards des plugins si l'un d'eux est actif.
			if (pluginItems != null && pluginItems.length > 0) {
				// A plugin separator is needed only when default entries are already above it;
				// clearing sep after first use limits it to one.
				boolean sep = hasNewItems;
				// The nested loops run their bodies at most once and act as blocks that break can
				// leave. Nothing is added unless some plugin item is a non-separator that is both
				// visible and enabled.
				for (i = null; i == null; i = null) {
					for (i = null, i = null; i == null; i = null) {
						for (CommandContributionItem cci : pluginItems)
							if (!cci.isSeparator() && cci.isVisible() && cci.isEnabled()) {
								i = cci;
								break;
							}

						if (i == null)
							break;

						// Once one plugin item qualifies, every non-separator plugin item is
						// added, including items that are not visible or enabled right now.
						for (CommandContributionItem cci : pluginItems) {
							if (!cci.isSeparator()) {
								if (sep) {
									sep = false;
									newMenu.add(new Separator("com.zaltenex.newSep2"));
								}

								newMenu.add(cci);
								hasNewItems = true;
							}
						}

						break;
					}

					break;
				}
			}

			// Ajoute le lien vers l'assistant de création de dossier.
			if (hasNewItems)
				newMenu.add(new Separator("com.zaltenex.newSep"));
			// The folder item is always added last, so the submenu on this path is never empty.
			newMenu.add(newFolderItem);

			// Aucune ressource sélectionnée ? Place l'ouverture dans le groupe open.
			if (se != null && se.canOpen && (selection == null || Activator.getSelectedResources(selection).length == 0))
				if (menu.find("group.open") != null)
					menu.insertAfter("group.open", openItem);
		}

		// The flags start false and are copied from the enabler, and every entry added below
		// depends only on them.
		boolean canCut = false, canCopy = false, canPaste = false, canPasteBefore = false, canPasteAfter = false;
		boolean canPasteLink = false, canDelete = false, canRename = false, canMove = false, canLink = false;
		if (se != null) {
			canCut = se.canCut;
			canCopy = se.canCopy;
			canPaste = se.canPaste;
			canPasteBefore = se.canPasteBefore;
			canPasteAfter = se.canPasteAfter;
			canPasteLink = se.canPasteLink;
			canDelete = se.canDelete;
			canRename = se.canRename;
			canMove = se.canMove;
			canLink = se.canLink;
		}

		// Gestion des commandes d'édition.

		if (canCut || canCopy) {
			// Each insertBefore lands directly before "group.edit", after the earlier inserts, so
			// the items appear in call order. Each group starts with its own separator with a
			// distinct id.
			menu.insertBefore("group.edit", new Separator("com.zaltenex.editSep.1"));
			if (canCut)
				menu.insertBefore("group.edit", cutItem);
			if (canCopy)
				menu.insertBefore("group.edit", copyItem);
		}

		if (canPaste || canPasteBefore || canPasteAfter || canPasteLink) {
			menu.insertBefore("group.edit", new Separator("com.zaltenex.editSep.2"));
			// Paste Before is inserted ahead of Paste and Paste After behind it, so the three
			// follow their position meaning.
			if (canPasteBefore)
				menu.insertBefore("group.edit", pasteBeforeItem);
			if (canPaste)
				menu.insertBefore("group.edit", pasteItem);
			if (canPasteAfter)
				menu.insertBefore("group.edit", pasteAfterItem);
			if (canPasteLink)
				menu.insertBefore("group.edit", pasteLinkItem);
		}

		if (canDelete) {
			// Supprimer.
			menu.insertBefore("group.edit", new Separator("com.zaltenex.editSep.3"));
			menu.insertBefore("group.edit", deleteItem);
		}

		// Ajout d'éléments.
		if (prop != null) {
			// A temporary MenuManager collects the target's items so they can be checked for
			// emptiness first. The items are then moved one by one into the main menu, and the
			// holder itself is never shown.
			IMenuManager m2 = new MenuManager("", ImageRegistry.getInstance().get("add.gif"), "com.zaltenex.add");
			prop.addContextMenuItems(m2);
			if (!m2.isEmpty()) {
				menu.insertBefore("group.edit", new Separator("com.zaltenex.editSep.4"));

				for (IContributionItem item : m2.getItems()) {
					menu.insertBefore("group.edit", item);
				}
			}
		}

		// Renommer.

		if (canRename || canMove || canLink) {
			menu.insertBefore("group.edit", new Separator("com.zaltenex.editSep.5"));
			if (canRename)
				menu.insertBefore("group.edit", renameItem);
			if (canMove)
				menu.insertBefore("group.edit", moveItem);
			if (canLink)
				menu.insertBefore("group.edit", linkItem);
		}
	}

	/**
	 * Pairs a new-wizard menu item with the folder name under which it is offered.
	 */
	private static class WizardEntry {
		private final String folderName;
		private final CommandContributionItem contributionItem;

		private WizardEntry(String folderName, CommandContributionItem contributionItem) {
			this.folderName = folderName;
			this.contributionItem = contributionItem;
		}
	}

	private final CommandContributionItem newFolderItem;
	private final CommandContributionItem cutItem;
	private final CommandContributionItem copyItem;
	private final CommandContributionItem pasteItem;
	private final CommandContributionItem pasteBeforeItem;
	private final CommandContributionItem pasteAfterItem;
	private final CommandContributionItem pasteLinkItem;
	private final CommandContributionItem deleteItem;
	private final CommandContributionItem renameItem;
	private final CommandContributionItem moveItem;
	private final CommandContributionItem linkItem;
	private final CommandContributionItem openItem;
	/**
	 * Filled only by the constructor, in declaration order, which decides the order of the entries
	 * in the New submenu.
	 */
	private ArrayList<WizardEntry> newItems = new ArrayList<>();
	/**
	 * Set by init and read on every menu opening to reach the selection provider.
	 */
	private IWorkbenchPart activePart;
	private boolean hasViewerSite;
}
