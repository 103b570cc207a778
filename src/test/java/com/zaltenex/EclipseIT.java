/*
 * Builds an Eclipse installation with the start script, packs the compiled test classes and the
 * JUnit jars from this JVM's class path into a fragment jar hosted by com.zaltenex, and adds that
 * fragment to a copy of config.ini. It then launches the workbench in a separate JVM. The
 * fragment's startup hook runs the listed classes and writes one line per test to the file named
 * by the zaltenex.tests.result property. The test fails unless every line of that file starts with
 * "PASS ". runWorkbench polls the process so that a shutdown hanging after the results are written
 * does not fail the run.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Lays out the Eclipse IDE the README's start command lays out, adds the test classes as a fragment of
 * the com.zaltenex bundle, starts the workbench and runs every *InEclipse test class inside it
 * (see testsupport.TestStartup).
 */
class EclipseIT
{
	@Test
	void testsInsideTheWorkbenchPass() throws Exception
	{
		Path base = Path.of("").toAbsolutePath();
		Path target = base.resolve("target");
		// The layout runs first because the plugins directory and config.ini it produces are read
		// below; a non-zero exit or more than 600 s fails the test.
		run(new ProcessBuilder("bash", "start.sh", "--layout-only").inheritIO(), 600, "layout");
		Path testArea = target.resolve("eclipse-test");
		// Clears the previous run's configuration, workspace, console log and result file, so an
		// old result.txt cannot be taken for this run's.
		deleteTree(testArea);
		Files.createDirectories(testArea.resolve("configuration"));

		Path classes = target.resolve("test-classes");
		List<String> testClasses = new ArrayList<>();
		try (Stream<Path> files = Files.walk(classes)) {
			// Keeps only top-level classes ending in InEclipse, skipping nested ones whose names
			// hold "$"; the zaltenex.tests property is a regex alternative that narrows the set.
			// For example "com/zaltenex/StartInEclipse.class" becomes
			// "com.zaltenex.StartInEclipse".
			files.map(p -> classes.relativize(p).toString())
					.filter(n -> n.endsWith("InEclipse.class") && !n.contains("$"))
					.filter(n -> n.matches(".*(" + System.getProperty("zaltenex.tests", "") + ").*"))
					.forEach(n -> testClasses.add(n.replace(".class", "").replace(File.separatorChar, '.')));
		}
		assertTrue(!testClasses.isEmpty(), "no *InEclipse test classes");
		// The licence and splash tests run last: they leave the licence state and the active shell as
		// a refused start and a splash window do.
		testClasses.sort(java.util.Comparator.comparing(n -> n.startsWith("com.zaltenex.setup.") || n.equals("com.zaltenex.RootPreferencePageInEclipse")));
		// The jar is written into the installation's plugins directory, and the reference:file:
		// entry below names it by file name only.
		String fragment = "com.zaltenex.tests_1.0.0.jar";
		writeFragment(target.resolve("eclipse/plugins/" + fragment), classes, testClasses);

		String config = Files.readString(target.resolve("eclipse/configuration/config.ini"));
		// Puts the fragment first in osgi.bundles; the replacement yields a comma, a backslash and
		// a newline, so in properties syntax the existing entries continue the same value.
		config = config.replaceFirst("osgi.bundles=", "osgi.bundles=reference:file:" + fragment + ",\\\\\n ");
		// Writes the edited copy into the test area's own configuration, leaving the laid-out
		// config.ini unchanged; -clean below makes the framework read it afresh.
		Files.writeString(testArea.resolve("configuration/config.ini"), config);

		Path result = testArea.resolve("result.txt");
		String launcher;
		try (Stream<Path> plugins = Files.list(target.resolve("eclipse/plugins"))) {
			// Picks the Equinox launcher jar by name prefix; orElseThrow fails the test when the
			// layout has none.
			launcher = plugins.map(Path::toString).filter(n -> n.contains("org.eclipse.equinox.launcher_")).findFirst().orElseThrow();
		}
		// Runs with this JVM's own java binary; -configuration and -data point into the test area,
		// and all output goes to console.log, which the assertion messages quote.
		ProcessBuilder eclipse = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Xmx2g", "-Dzaltenex.tests.result=" + result, "-jar", launcher,
				"-configuration", testArea.resolve("configuration").toString(), "-data", testArea.resolve("workspace").toString(),
				"-application", "org.eclipse.ui.ide.workbench", "-consoleLog", "-clean", "-nosplash")
				.redirectErrorStream(true).redirectOutput(testArea.resolve("console.log").toFile());
		runWorkbench(eclipse, result, 900);

		String console = Files.readString(testArea.resolve("console.log"));
		assertTrue(Files.exists(result), "the workbench wrote no test result; its console:\n" + console);
		List<String> lines = Files.readAllLines(result);
		// Any line without the "PASS " prefix counts as a failure, so the comparison with an empty
		// list prints each failing line.
		List<String> failed = lines.stream().filter(l -> !l.startsWith("PASS ")).toList();
		System.out.println(String.join("\n", lines));
		// An existing but empty result file means the startup hook found no test to run.
		assertTrue(lines.size() > 0, "no test ran inside the workbench; its console:\n" + console);
		assertEquals(List.of(), failed, "tests failed inside the workbench (console: " + testArea.resolve("console.log") + ")");
	}

	/**
	 * Runs the workbench until it exits, or until a minute after it wrote the result (a native
	 * message box the plug-in opens after the tests, e.g. the licence refusal, can hold up its
	 * close: the results are in by then).
	 */
	private static void runWorkbench(ProcessBuilder pb, Path result, int seconds) throws Exception
	{
		Process p = pb.start();
		long end = System.currentTimeMillis() + seconds * 1000L;
		long resultSeen = 0;
		// Polls once per second so the result file's appearance is noticed while the process is
		// still running.
		while (!p.waitFor(1, TimeUnit.SECONDS)) {
			if (resultSeen == 0 && Files.exists(result)) {
				resultSeen = System.currentTimeMillis();
			}
			// && binds before ||, so the process is killed either 60 s after the result appeared
			// or at the overall deadline. For example, a result seen at 120 s with the process
			// still alive at 181 s gets it killed, and the test goes on to read the result.
			if (resultSeen != 0 && System.currentTimeMillis() - resultSeen > 60_000 || System.currentTimeMillis() > end) {
				// Children are killed before the process itself, so none is left running once it
				// is gone.
				p.descendants().forEach(ProcessHandle::destroyForcibly);
				p.destroyForcibly();
				assertTrue(resultSeen != 0, "workbench did not finish in " + seconds + " s");
				return;
			}
		}
		// Reached only when the process exits on its own; a non-zero exit fails the test even when
		// results were written.
		assertEquals(0, p.exitValue(), "workbench failed");
	}

	private static void run(ProcessBuilder pb, int seconds, String what) throws Exception
	{
		Process p = pb.start();
		// On timeout the whole process tree is killed and the test fails with the step's name.
		if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
			throw new AssertionError(what + " did not finish in " + seconds + " s");
		}
		assertEquals(0, p.exitValue(), what + " failed");
	}

	private static void writeFragment(Path jar, Path classes, List<String> testClasses) throws IOException
	{
		List<File> junit = new ArrayList<>();
		// Picks the JUnit, opentest4j and apiguardian jars by file-name prefix; they go into
		// lib-test/ of the fragment and onto its Bundle-ClassPath after ".", so the tests' JUnit
		// types load inside the workbench.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = new File(entry).getName();
			if (name.startsWith("junit-") || name.startsWith("opentest4j") || name.startsWith("apiguardian")) {
				junit.add(new File(entry));
			}
		}
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "com.zaltenex.tests;singleton:=true");
		a.putValue("Bundle-Version", "1.0.0");
		// Fragment-Host attaches the test classes to com.zaltenex, so they load with the host
		// bundle and can reach its package-private members.
		a.putValue("Fragment-Host", "com.zaltenex");
		StringBuilder cp = new StringBuilder(".");
		junit.forEach(j -> cp.append(",lib-test/").append(j.getName()));
		a.putValue("Bundle-ClassPath", cp.toString());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), mf)) {
			// The org.eclipse.ui.startup extension names TestStartup, which the workbench calls
			// once it has started.
			put(out, "fragment.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?eclipse version=\"3.4\"?>\n<fragment>\n"
					+ "  <extension point=\"org.eclipse.ui.startup\"><startup class=\"com.zaltenex.testsupport.TestStartup\"/></extension>\n"
					+ "</fragment>\n").getBytes(StandardCharsets.UTF_8));
			// Lists the chosen classes one per line, in the sorted order, so the licence and
			// splash tests stay last.
			put(out, "zaltenex-tests.txt", String.join("\n", testClasses).getBytes(StandardCharsets.UTF_8));
			for (File j : junit) {
				put(out, "lib-test/" + j.getName(), Files.readAllBytes(j.toPath()));
			}
			try (Stream<Path> files = Files.walk(classes)) {
				// Every regular file under test-classes is packed with a '/'-separated entry name,
				// including classes that are not listed.
				for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					put(out, classes.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
				}
			}
		}
	}

	private static void put(JarOutputStream out, String name, byte[] data) throws IOException
	{
		out.putNextEntry(new JarEntry(name));
		out.write(data);
		out.closeEntry();
	}

	private static void deleteTree(Path dir) throws IOException
	{
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse path order puts children before their parents, so each directory is
				// already empty when it is deleted; failed deletes are ignored.
				files.sorted((x, y) -> y.compareTo(x)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
