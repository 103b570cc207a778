/*
 * Creates one file per editor type from an empty container of that type if the file is absent,
 * loads it through EditorProjects.data, and walks its container tree with the matching setup. Each
 * missing prompt, missing editor or thrown error is collected as a fault string. All faults are
 * asserted together at the end, so a single run reports every gap. A second test saves a styles
 * container whose description holds characters outside ASCII and characters special in XML, then
 * compares what loads back.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;
import com.zaltenex.font.prop.EditorFontFaces;
import com.zaltenex.image.prop.EditorImageDefinition;
import com.zaltenex.panel.prop.EUIContextMenu;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.testsupport.EditorProjects;

/**
 * The property sheet of the editors: for every property container of an editor's file that its setup
 * bundle maps to a …0 editor-properties class, the sheet gives each listed property a prompt and an
 * editor; a tree saved through Activator.savePropertiesFile loads back the same.
 */
class PropertySheetInEclipse
{
	@Test
	void everyListedPropertyHasAPromptAndAnEditor() throws Exception
	{
		ModuleModel model = EditorProjects.model();
		// Each row holds a module folder, a base file name, the empty container used as the file's
		// content, and the setup whose bundle maps container classes; panel and context menu share
		// the panel setup, and styles and font faces both use the style folder.
		Object[][] files = {
				{ model.getPanelModuleFolder(), "SheetPanel", new EUIPanel(Atom.DATA_CONTAINER), Activator.setupPanel },
				{ model.getPanelModuleFolder(), "SheetMenu", new EUIContextMenu(Atom.DATA_CONTAINER), Activator.setupPanel },
				{ model.getStyleModuleFolder(), "SheetStyle", new EditorStyles(Atom.DATA_CONTAINER), Activator.setupStyle },
				{ model.getSelectorModuleFolder(), "SheetSelector", new EditorSelector(Atom.DATA_CONTAINER), Activator.setupSelector },
				{ model.getVirtualSpaceModuleFolder(), "SheetVS", new EditorVirtualSpace(Atom.DATA_CONTAINER), Activator.setupVS },
				{ model.getTextTableModuleFolder(), "SheetTexts", new EditorTextTable(Atom.DATA_CONTAINER), Activator.setupTextTable },
				{ model.getImageDefinitionModuleFolder(), "SheetImage", new EditorImageDefinition(Atom.DATA_CONTAINER), Activator.setupImage },
				{ model.getStyleModuleFolder(), "SheetFonts", new EditorFontFaces(Atom.DATA_CONTAINER), Activator.setupFont } };
		List<String> faults = new ArrayList<>();
		int checked = 0;
		for (Object[] f : files) {
			ModuleFolder folder = (ModuleFolder)f[0];
			IFile file = folder.getDirectory().getFile(f[1] + folder.extension);
			// An existing file is reused as it is; only an absent one is written from the row's
			// empty container.
			if (!file.exists()) {
				file.create(new ByteArrayInputStream(Activator.createInputData((PropCnr)f[2])), true, null);
			}
			checked += check((PropertyEditorSetup)f[3], EditorProjects.data(file), faults);
		}
		assertEquals(List.of(), faults);
		// Requiring more than 50 checked properties makes the test fail if no setup matches any
		// class, which would otherwise report no faults.
		assertTrue(checked > 50, checked + " properties checked");
	}

	/** Checks the container and, down the tree, every container the setup names an editor-properties class for. */
	private static int check(PropertyEditorSetup setup, PropCnr cnr, List<String> faults)
	{
		int checked = 0;
		String name = cnr.getClass().getName();
		// Only containers whose class name is a non-empty key in the setup are checked; the walk
		// still descends into all the others.
		if (setup.hasNonEmptyString(name)) {
			try {
				for (PropertyEditorInfo info : setup.getEditProperties(cnr).getPropertyEditorInfos(cnr)) {
					checked++;
					if (info.textPrompt == null || info.textPrompt.isEmpty()) {
						faults.add(name + "." + info.propertyName + " has no prompt");
					}
					if (info.editProperty == null) {
						faults.add(name + "." + info.propertyName + " has no editor");
					}
				}
			} catch (Throwable t) {
				// Any Throwable, including errors thrown while building the editor infos, becomes
				// a fault naming its cause, and the walk goes on.
				faults.add(name + ": " + t + (t.getCause() != null ? " / " + t.getCause() : ""));
			}
		}
		// Recurses into every child container and adds its count, so nested containers are checked
		// at any depth.
		for (GProp<?> child : cnr.getProps()) {
			if (child instanceof PropCnr c) {
				checked += check(setup, c, faults);
			}
		}
		return checked;
	}

	@Test
	void savedPropertiesFileLoadsBackTheSameTree() throws Exception
	{
		EditorProjects.model();
		EditorStyles styles = new EditorStyles(Atom.DATA_CONTAINER);
		// The description mixes letters outside ASCII with the characters less-than, ampersand and
		// greater-than, so that both encoding and escaping are exercised by the save and the load.
		styles.setString("description", "Round trip \u00e5\u00e4\u00f6 <&>");
		IFile file = EditorProjects.project().getFile("roundtrip.xml");
		Activator.savePropertiesFile(styles, file, null);
		PropCnr loaded = Activator.loadPropertiesFile(file);
		// The whole tree is compared first and then the description string, so a failure shows
		// whether the structure or the text differs.
		assertEquals(styles, loaded);
		assertEquals("Round trip \u00e5\u00e4\u00f6 <&>", loaded.getString("description"));
	}
}
