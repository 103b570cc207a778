package com.zaltenex.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.TextTableReference;
import com.zaltenex.Activator;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.text.prop.EditorTextTable;
import com.zaltenex.translate.EditorTranslationEngine;

/** Job 16: NewTextTablesWizard makes a base text table and a derived one per further language. */
class NewTextTablesWizardInEclipse
{
	private IFolder folder;

	@BeforeEach
	void project() throws Exception
	{
		folder = EditorProjects.model().getTextTableModuleFolder().getDirectory();
		// no translation service: the tables are made without it (the engine is then not ready)
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		store.setValue("com.zaltenex.translators.translationStart", true);
		store.setValue("com.zaltenex.translators.demo", false);
		store.setValue(EditorTranslationEngine.TRANSLATORS_KEY, "");
		EditorTranslationEngine.initialize();
	}

	@AfterEach
	void close()
	{
		EditorProjects.closeEditors();
	}

	/** Opens the wizard on the selected module project, types base name and languages, and runs the code. */
	private static void withWizard(String baseName, String languages, Consumer<IWizard> code)
	{
		EditorProjects.withWizard(() -> {
			NewTextTablesWizard wizard = new NewTextTablesWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(EditorProjects.project()));
			return wizard;
		}, wizard -> {
			List<Text> texts = EditorProjects.texts((Composite)wizard.getPages()[0].getControl());
			texts.get(1).setText(languages);
			texts.get(0).setText(baseName);
			// the events the typing left (the language list's selection) are handled before the user goes on
			for (int i = 0; i < 1000 && org.eclipse.swt.widgets.Display.getCurrent().readAndDispatch(); i++) {
				// handle them
			}
			code.accept(wizard);
		});
	}

	@Test
	void createsTheBaseTableWithSamplesAndADerivedTablePerLanguage() throws Exception
	{
		AtomicBoolean finished = new AtomicBoolean();
		List<String> errors = new ArrayList<>();
		com.zaltenex.testsupport.ModuleProjectFixture.answerDialogs("Error creating text tables", "OK", errors, 60);
		withWizard("Shop", "en, sv", wizard -> {
			assertEquals(1, wizard.getPageCount(), "the selected module needs no module page");
			assertTrue(wizard.canFinish());
			finished.set(wizard.performFinish());
		});
		assertEquals(List.of(), errors, "no error shown");
		assertTrue(finished.get());
		IFile base = folder.getFile("Shop-en.iiziText");
		IFile derived = folder.getFile("Shop-sv.iiziText");
		assertTrue(base.exists() && derived.exists(), "files: " + base + ", " + derived);
		EditorTextTable en = TextTables.table(base);
		EditorTextTable sv = TextTables.table(derived);
		assertEquals("en", en.getString(Atom.LANG));
		assertEquals("Next", en.getText("id05").getRawString(), "the sample strings, ids padded to two digits");
		assertEquals(10, en.getProps(com.galvedor.prop.KStringProp.class).length);
		assertEquals("sv", sv.getString(Atom.LANG));
		TextTableReference derives = sv.getProp(Atom.DERIVES, TextTableReference.class);
		assertNotNull(derives, "the derived table refers to the base table");
		assertEquals(EditorProjects.project().getName() + ":/text/Shop-en", sv.getDerivesReference(), "the base file's reference");
		assertEquals(0, sv.getProps(com.galvedor.prop.KStringProp.class).length, "a derived table starts empty");
	}

	@Test
	void languagesAndBaseNameAreChecked() throws Exception
	{
		folder.getFile("Taken-en.iiziText").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		List<String> refused = new ArrayList<>();
		for (String[] input : new String[][] { { "Fresh", "" }, { "Fresh", "en, en" }, { "Fresh", "en, qqq-zz" }, { "Taken", "en" }, { "1bad name", "en" } }) {
			withWizard(input[0], input[1], wizard -> {
				if (!wizard.canFinish()) {
					refused.add(input[0] + "/" + input[1]);
				}
			});
		}
		assertEquals(List.of("Fresh/", "Fresh/en, en", "Fresh/en, qqq-zz", "Taken/en", "1bad name/en"), refused);
		AtomicBoolean accepted = new AtomicBoolean();
		withWizard("Fresh", "en;sv de", wizard -> accepted.set(wizard.canFinish()));
		assertTrue(accepted.get(), "commas, semicolons and spaces separate languages");
		assertFalse(folder.getFile("Fresh-en.iiziText").exists());
	}
}
