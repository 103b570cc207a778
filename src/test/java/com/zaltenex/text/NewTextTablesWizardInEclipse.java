/*
 * Exercises NewTextTablesWizard and the translation of its tables in a running workbench. Before
 * each test the module project's text table folder is kept in folder, and the translation engine
 * is reinitialized with no translator. withWizard fills the wizard's first page and hands the
 * wizard to the test's code on the UI thread; the Enter test instead opens a real WizardDialog and
 * posts key events. Two tests start a small HTTP server on localhost through translateThrough,
 * which points the GoogleTranslate translator at it. Each of those tests restores the empty
 * configuration with resetTranslator in a finally block.
 */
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

/** NewTextTablesWizard makes a base text table and a derived one per further language. */
class NewTextTablesWizardInEclipse
{
	/**
	 * The module project's text table folder, set before each test; the created .iiziText files
	 * are looked up in it.
	 */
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
		// Called after the store values are set, so the engine is rebuilt from this configuration
		// rather than from one left by an earlier test.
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
		// EditorProjects.withWizard takes a factory and a callback. Because the wizard is
		// initialized on the selected module project, its first page is the only page (the first
		// test checks this).
		EditorProjects.withWizard(() -> {
			NewTextTablesWizard wizard = new NewTextTablesWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(EditorProjects.project()));
			return wizard;
		}, wizard -> {
			// The page's Text fields in order: index 0 is the base name, index 1 the languages.
			List<Text> texts = EditorProjects.texts((Composite)wizard.getPages()[0].getControl());
			texts.get(1).setText(languages);
			texts.get(0).setText(baseName);
			// the events the typing left (the language list's selection) are handled before the user goes on
			for (int i = 0; i < 1000 && org.eclipse.swt.widgets.Display.getCurrent().readAndDispatch(); i++) {
				// handle them
			}
			// Runs after the pending events are dispatched (at most 1000, stopping when
			// readAndDispatch finds none), so the wizard's state reflects the typing.
			code.accept(wizard);
		});
	}

	@Test
	void createsTheBaseTableWithSamplesAndADerivedTablePerLanguage() throws Exception
	{
		// Set inside the UI callback and read after withWizard returns.
		AtomicBoolean finished = new AtomicBoolean();
		List<String> errors = new ArrayList<>();
		// Error dialogs with this title are answered with OK and their texts collected in errors,
		// which the assertion below requires to stay empty.
		com.zaltenex.testsupport.ModuleProjectFixture.answerDialogs("Error creating text tables", "OK", errors, 60);
		withWizard("Shop", "en, sv", wizard -> {
			assertEquals(1, wizard.getPageCount(), "the selected module needs no module page");
			assertTrue(wizard.canFinish());
			finished.set(wizard.performFinish());
		});
		assertEquals(List.of(), errors, "no error shown");
		assertTrue(finished.get());
		// Files are named base name, dash, language. The first language is the base table: here
		// Shop-en is the base and Shop-sv is derived.
		IFile base = folder.getFile("Shop-en.iiziText");
		IFile derived = folder.getFile("Shop-sv.iiziText");
		assertTrue(base.exists() && derived.exists(), "files: " + base + ", " + derived);
		EditorTextTable en = TextTables.table(base);
		EditorTextTable sv = TextTables.table(derived);
		assertEquals("en", en.getString(Atom.LANG));
		// The base table gets ten sample entries; their ids are numbered with two digits, so the
		// fifth is id05, not id5.
		assertEquals("Next", en.getText("id05").getRawString(), "the sample strings, ids padded to two digits");
		assertEquals(10, en.getProps(com.galvedor.prop.KStringProp.class).length);
		assertEquals("sv", sv.getString(Atom.LANG));
		TextTableReference derives = sv.getProp(Atom.DERIVES, TextTableReference.class);
		assertNotNull(derives, "the derived table refers to the base table");
		// The derives reference is the project name, then ":/text/", then the base file's name
		// without its .iiziText extension.
		assertEquals(EditorProjects.project().getName() + ":/text/Shop-en", sv.getDerivesReference(), "the base file's reference");
		assertEquals(0, sv.getProps(com.galvedor.prop.KStringProp.class).length, "a derived table starts empty");
	}

	/**
	 * Finish by Enter with the focus still in the languages field, several times: each time the
	 * editor shows the base table with the derived ones in parallel, and Close parallel text table
	 * in the base table's column closes none. A translation into a derived table that no editor has
	 * open then reaches its file.
	 */
	@Test
	void finishByEnterOpensTheTablesInParallelAndTranslationsReachClosedTables() throws Exception
	{
		// Accepts the licence, so the editor the wizard opens is not left in its postponed state.
		EditorProjects.licensed();
		List<String> errors = new ArrayList<>();
		com.zaltenex.testsupport.ModuleProjectFixture.answerDialogs("Error creating text tables", "OK", errors, 120);
		// Three rounds of the same flow. Each round must leave the active editor showing that base
		// name's three tables in parallel.
		for (String name : List.of("Menu", "Carte", "Karte")) {
			EditorProjects.ui(() -> {
				NewTextTablesWizard wizard = new NewTextTablesWizard();
				wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(EditorProjects.project()));
				// A real WizardDialog opened without blocking, so this code keeps the UI thread
				// and can type and post events itself.
				org.eclipse.jface.wizard.WizardDialog dialog = new org.eclipse.jface.wizard.WizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
				dialog.setBlockOnOpen(false);
				dialog.open();
				List<Text> texts = EditorProjects.texts((Composite)wizard.getPages()[0].getControl());
				texts.get(0).setText(name);
				// The focus is then put in the languages field; Enter pressed there must still
				// reach the default button.
				texts.get(1).setText("en, sv, de");
				texts.get(1).setFocus();
				org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
				// Dispatches at most 1000 pending events, stopping early once readAndDispatch
				// reports that none are left.
				for (int i = 0; i < 1000 && display.readAndDispatch(); i++) {
					// the events of the typing, as above
				}
				// the user waits until the wizard shows, active, with the caret in the field (after other tests the workbench window may keep the focus)
				for (long end = System.currentTimeMillis() + 20000; (display.getActiveShell() != dialog.getShell() || display.getFocusControl() != texts.get(1)) && System.currentTimeMillis() < end;) {
					// Each pass forces the dialog active, refocuses the field, sleeps, then
					// handles the focus events. The loop ends once the dialog is active with the
					// field focused, or after 20 s.
					dialog.getShell().forceActive();
					texts.get(1).setFocus();
					// The empty runnable only wakes display.sleep() after 250 ms if no other event
					// arrives first.
					display.timerExec(250, () -> {});
					display.sleep();
					for (int i = 0; i < 1000 && display.readAndDispatch(); i++) {
						// the focus events
					}
				}
				// If the 20 s ran out, this fails and the message names the shell that was active
				// instead.
				assertEquals(texts.get(1), display.getFocusControl(), "the languages field has the focus in the active wizard, active shell " + display.getActiveShell());
				// Enter, with the focus still in the field, presses the default button (Finish)
				org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
				key.type = org.eclipse.swt.SWT.KeyDown;
				// One event object is posted twice, first as KeyDown and then as KeyUp of CR.
				// Posted events go through the system queue, as real typing does.
				key.keyCode = key.character = org.eclipse.swt.SWT.CR;
				display.post(key);
				key.type = org.eclipse.swt.SWT.KeyUp;
				display.post(key);
				// Waits up to 60 s for the dialog to close; getShell() returns null once the
				// wizard has finished and the dialog is gone.
				for (long end = System.currentTimeMillis() + 60000; dialog.getShell() != null && System.currentTimeMillis() < end;) {
					// When no event is pending, sleeps until the next event or until the 100 ms
					// timer fires.
					if (!display.readAndDispatch()) {
						display.timerExec(100, () -> {});
						display.sleep();
					}
				}
				// Read before dialog.close() below, which would otherwise make a dialog that timed
				// out look finished.
				boolean finished = dialog.getShell() == null;
				dialog.close();
				assertTrue(finished, "Enter finished the wizard");
			});
			assertEquals(List.of(), errors, name + ": no error shown");
			EditorTextTable en = TextTables.table(folder.getFile(name + "-en.iiziText"));
			EditorTextTable sv = TextTables.table(folder.getFile(name + "-sv.iiziText"));
			Object editor = com.zaltenex.testsupport.ModuleProjectFixture.ui(() -> EditorProjects.page().getActiveEditor());
			// The editor's private textTables list must hold the base table first, then the
			// derived tables in the order the languages were typed.
			assertEquals(List.of(en, sv, TextTables.table(folder.getFile(name + "-de.iiziText"))),
					com.zaltenex.testsupport.ModuleProjectFixture.field(editor, "textTables", List.class), name + ": the tables in the editor");
			assertEquals(en, sv.getDerives());
		}
		// a click into a cell of the base table's column, then Close parallel text table: the base table stays open
		TextTableEditor editor = com.zaltenex.testsupport.ModuleProjectFixture.ui(() -> (TextTableEditor)EditorProjects.page().getActiveEditor());
		// Maps the editor's open tables to their language codes. The list is read anew on each
		// call.
		java.util.function.Supplier<List<String>> open = () -> ((List<?>)com.zaltenex.testsupport.ModuleProjectFixture.field0(editor, "textTables", List.class)).stream()
				.map(t -> ((EditorTextTable)t).getString(Atom.LANG)).toList();
		EditorProjects.ui(() -> {
			// Selects row 0, column 1 in the editor's TableCursor and fires a Selection event, as
			// a click into that cell would.
			org.eclipse.swt.custom.TableCursor cursor = com.zaltenex.testsupport.ModuleProjectFixture.field0(editor, "tableCursor", org.eclipse.swt.custom.TableCursor.class);
			cursor.setSelection(0, 1);
			cursor.setFocus();
			cursor.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		// Polled until the editor's activeColumn field reads 1, the column that was selected.
		assertTrue(EditorProjects.eventually(() -> com.zaltenex.testsupport.ModuleProjectFixture.ui(() -> com.zaltenex.testsupport.ModuleProjectFixture.field(editor, "activeColumn", Integer.class)) == 1), "the clicked column is active");
		// With the base table's column active, this action must leave all three tables open.
		TextTables.run(editor, "closeParallelAction");
		assertEquals(List.of("en", "sv", "de"), open.get(), "the tables after Close parallel text table in the base table's column");
		// Afterwards no editor has the Menu tables open, so the translation below has to reach the
		// sv file by itself.
		EditorProjects.closeEditors();

		// the translation service on this machine answers every text with "Fortsatt"
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 10, java.net.InetAddress.getByName("localhost"))) {
			// Every text gets the same reply, so finding that word in the file shows that a
			// translation was written.
			translateThrough(server, (language, text) -> "Fortsatt");
			EditorTextTable en = TextTables.table(folder.getFile("Menu-en.iiziText"));
			EditorProjects.ui(() -> {
				try {
					// Changing an entry of the base table on the UI thread is expected to start
					// its translation into the derived tables.
					en.getTextProp("id05").setPropValue(com.galvedor.text.KString.newPlainKString("Next page"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			IFile sv = folder.getFile("Menu-sv.iiziText");
			// Rereads the file on each poll; a read failure counts as "not yet".
			assertTrue(EditorProjects.eventually(() -> {
				try {
					return new String(sv.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Fortsatt");
				} catch (Exception e) {
					return false;
				}
			}), "the translation is in the file of the derived table no editor has open");
		} finally {
			// Restores the empty translator settings even when an assertion fails, so later tests
			// do not reach the closed server.
			resetTranslator();
		}
	}

	/**
	 * All entries of a base table translated into two derived tables that no editor has open, five
	 * times in a row: every reply, though several arrive at once, ends in both models and both files.
	 * An edit written to the file from outside the plug-in then still reaches the table open in its editor.
	 */
	@Test
	void translationsOfAllEntriesReachTheClosedTablesAndTheirFiles() throws Exception
	{
		EditorProjects.licensed();
		// Makes Promo-en as the base table, with sv and de derived from it.
		withWizard("Promo", "en, sv, de", wizard -> assertTrue(wizard.performFinish()));
		EditorProjects.closeEditors();
		EditorTextTable en = TextTables.table(folder.getFile("Promo-en.iiziText"));
		List<String> languages = List.of("sv", "de");
		for (String language : languages) {
			// Precondition: neither derived table has an active editor, so the plug-in itself must
			// save every translation to the files.
			assertFalse(((com.zaltenex.prop.FilePropCnr)TextTables.table(folder.getFile("Promo-" + language + ".iiziText")).getParent()).hasActiveEditors(), language + " is open");
		}
		// the translation service on this machine answers each text with its target language before it
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("localhost"))) {
			// Each reply is the target language, a space and the source text. For example, entry
			// id05 in run 2 sent for sv comes back as "sv id05 run 2".
			translateThrough(server, (language, text) -> language + " " + text);
			com.galvedor.prop.KStringProp[] entries = en.getProps(com.galvedor.prop.KStringProp.class);
			// At least the ten sample entries the wizard writes.
			assertTrue(entries.length >= 10, "entries: " + entries.length);
			// Five runs, each giving every entry a new text ending in " run N", so a reply from an
			// earlier run never matches the current expectation.
			for (int run = 1; run <= 5; run++) {
				String suffix = " run " + run;
				// All entries are changed in one UI task, so their translations are requested
				// close together.
				EditorProjects.ui(() -> {
					try {
						for (com.galvedor.prop.KStringProp entry : entries) {
							entry.setPropValue(com.galvedor.text.KString.newPlainKString(entry.getPropName() + suffix));
						}
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				for (String language : languages) {
					IFile file = folder.getFile("Promo-" + language + ".iiziText");
					EditorTextTable table = TextTables.table(file);
					// Lists each expected value missing from the model or from the saved file,
					// prefixed "model:" or "file:". If the file can't be read, its error text
					// stands in for the contents, so every value shows as missing from the file.
					java.util.function.Supplier<List<String>> missing = () -> {
						List<String> absent = new ArrayList<>();
						String saved;
						try {
							saved = new String(file.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
						} catch (Exception e) {
							saved = e.toString();
						}
						for (com.galvedor.prop.KStringProp entry : entries) {
							String expected = language + " " + entry.getPropName() + suffix;
							com.galvedor.prop.KStringProp translated = table.getTextProp(entry.getPropName());
							if (translated == null || !expected.equals(translated.getKString().getRawString())) {
								absent.add("model: " + expected);
							}
							if (!saved.contains(expected)) {
								absent.add("file: " + expected);
							}
						}
						return absent;
					};
					// Polls until nothing is missing. The failure message recomputes the list to
					// show what was still absent.
					assertTrue(EditorProjects.eventually(() -> missing.get().isEmpty()), "run " + run + ", " + language + " lacks " + missing.get());
				}
			}
			IFile sv = folder.getFile("Promo-sv.iiziText");
			EditorTextTable table = TextTables.table(sv);
			// Opens the sv table in its editor before writing to the file from outside.
			TextTables.open(sv);
			String saved = new String(sv.getContents().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			String id = entries[0].getPropName();
			assertTrue(saved.contains("sv " + id + " run 5"), saved);
			// Writes the file through the workspace API with force on and no local history,
			// replacing the run 5 text of the first entry. The table's model must pick up the
			// change.
			sv.setContents(new java.io.ByteArrayInputStream(saved.replace("sv " + id + " run 5", "Edited outside").getBytes(java.nio.charset.StandardCharsets.UTF_8)), true, false, null);
			assertTrue(EditorProjects.eventually(() -> "Edited outside".equals(table.getTextProp(id).getKString().getRawString())), "the outside edit in the open table");
		} finally {
			resetTranslator();
		}
	}

	@Test
	void languagesAndBaseNameAreChecked() throws Exception
	{
		// An existing empty Taken-en.iiziText makes the base name Taken already used.
		folder.getFile("Taken-en.iiziText").create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		List<String> refused = new ArrayList<>();
		// Each pair is a base name then a languages value: no languages, a repeated language, an
		// unaccepted code, a taken name, and a name starting with a digit. All must be refused.
		for (String[] input : new String[][] { { "Fresh", "" }, { "Fresh", "en, en" }, { "Fresh", "en, qqq-zz" }, { "Taken", "en" }, { "1bad name", "en" } }) {
			withWizard(input[0], input[1], wizard -> {
				if (!wizard.canFinish()) {
					refused.add(input[0] + "/" + input[1]);
				}
			});
		}
		assertEquals(List.of("Fresh/", "Fresh/en, en", "Fresh/en, qqq-zz", "Taken/en", "1bad name/en"), refused);
		AtomicBoolean accepted = new AtomicBoolean();
		// canFinish only checks the input, so no file is made; the last assertion confirms this.
		withWizard("Fresh", "en;sv de", wizard -> accepted.set(wizard.canFinish()));
		assertTrue(accepted.get(), "commas, semicolons and spaces separate languages");
		assertFalse(folder.getFile("Fresh-en.iiziText").exists());
	}

	/**
	 * Points the Google translator at a translation service on this machine, which answers each
	 * connection on its own thread, every text with answer(target language, text), until the server closes.
	 */
	private static void translateThrough(java.net.ServerSocket server, java.util.function.BinaryOperator<String> answer)
	{
		// The accept loop runs on a virtual thread until the server socket is closed. Each
		// connection gets its own virtual thread, so several replies can be served at once.
		Thread.ofVirtual().start(() -> {
			while (!server.isClosed()) {
				try {
					java.net.Socket s = server.accept();
					Thread.ofVirtual().start(() -> {
						try (s) {
							java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
							// The request line is used only to tell a languages request from a
							// translation request.
							String request = in.readLine();
							int length = 0;
							// Reads header lines up to the blank line and keeps the value of the
							// last Content-Length header; 15 is the length of "content-length:".
							for (String line; !(line = in.readLine()).isEmpty();) {
								length = line.toLowerCase().startsWith("content-length:") ? Integer.parseInt(line.substring(15).trim()) : length;
							}
							char[] body = new char[length];
							// Repeats read until length chars are in body, because one read may
							// return fewer.
							for (int n = 0; n < length; n += in.read(body, n, length - n)) {
								// read the body
							}
							// Takes the first string of the JSON q array and the target code from
							// the body; either one becomes "?" when it is not found.
							java.util.regex.Matcher q = java.util.regex.Pattern.compile("\"q\":\\[\"([^\"]*)\"").matcher(new String(body));
							java.util.regex.Matcher target = java.util.regex.Pattern.compile("\"target\":\"([a-z]+)\"").matcher(new String(body));
							// A request whose line contains /languages gets a fixed list of en, sv
							// and de. Any other request gets one translation, the answer for the
							// target and the text.
							byte[] json = (request.contains("/languages") ? "{\"data\":{\"languages\":[{\"language\":\"en\"},{\"language\":\"sv\"},{\"language\":\"de\"}]}}"
									: "{\"data\":{\"translations\":[{\"translatedText\":\"" + answer.apply(target.find() ? target.group(1) : "?", q.find() ? q.group(1) : "?") + "\"}]}}")
									.getBytes(java.nio.charset.StandardCharsets.UTF_8);
							// Content-Length is the byte length of the UTF-8 JSON, and Connection:
							// close ends the exchange after this one reply.
							s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + json.length + "\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
							s.getOutputStream().write(json);
						} catch (Exception e) {
							// closed
						}
					});
				} catch (Exception e) {
					// closed
				}
			}
		});
		// After the server starts, the engine is pointed at GoogleTranslate, with this server's
		// port and /v2 in the address, and reinitialized.
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		store.setValue(EditorTranslationEngine.TRANSLATORS_KEY, com.zaltenex.translate.google.GoogleTranslate.class.getName());
		store.setValue("com.zaltenex.translate.google.apiKey", "test-key");
		store.setValue("com.zaltenex.translate.google.address", "http://localhost:" + server.getLocalPort() + "/v2");
		EditorTranslationEngine.initialize();
	}

	/**
	 * Clears the translator list, the key and the address, then reinitializes, leaving the engine
	 * with no translator as the setup does.
	 */
	private static void resetTranslator()
	{
		IPreferenceStore store = Activator.getInstance().getPreferenceStore();
		store.setValue(EditorTranslationEngine.TRANSLATORS_KEY, "");
		store.setValue("com.zaltenex.translate.google.apiKey", "");
		store.setValue("com.zaltenex.translate.google.address", "");
		EditorTranslationEngine.initialize();
	}
}
