package com.zaltenex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import com.galvedor.app.CancelException;
import com.zaltenex.Activator;
import com.zaltenex.app.prop.AppDistributionProps;
import com.zaltenex.project.NewModuleProjectWizardStartup;
import com.zaltenex.testsupport.ModuleProjectFixture;
import com.zaltenex.setup.UserActions;
import com.zaltenex.testsupport.EditorProjects;
import com.zaltenex.testsupport.OpenedDialogs;

/** A new application distribution for the selected module, edited on its property page, and its launcher's rules. */
class ApplicationDistributionInEclipse
{

	@Test
	void wizardCreatesDistributionAndOpensItsPage() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		IFile file = project.getFile(".iiziApp");
		boolean finished = ModuleProjectFixture.ui(() -> {
			NewApplicationDistributionWizard wizard = new NewApplicationDistributionWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			// The dialog is created so the wizard's pages have controls before performFinish is
			// called without any user.
			WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
			dialog.create();
			try {
				return wizard.performFinish();
			} finally {
				// Closed in finally, so a failing finish leaves no dialog behind.
				dialog.close();
			}
		});
		assertTrue(finished);
		assertTrue(file.exists());
		assertInstanceOf(AppDistributionProps.class, Activator.loadPropertiesFile(file));
		assertInstanceOf(ApplicationDistributorPropertyPage.class,
				OpenedDialogs.closePropertyPage(ApplicationDistributorPropertyPage.class, 20_000));
	}

	/** The launcher runs only a ".iiziApp" file of a registered module project. */
	@Test
	void launcherRunsOnlyDistributionFileOfModule() throws Exception
	{
		IProject project = ModuleProjectFixture.project("TestcModule");
		// The file name must be exactly ".iiziApp".
		CancelException wrongName = assertThrows(CancelException.class,
				() -> ApplicationDistributorLauncher.launchBuild(null, project.getFile("other.iiziApp")));
		assertTrue(wrongName.getMessage().contains("not \".iiziApp\""), wrongName.getMessage());
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("TestcPlain");
		// Created only once and then reused; a plain project, not a module project.
		if (!plain.exists()) {
			plain.create(null);
			plain.open(null);
		}
		CancelException notModule = assertThrows(CancelException.class,
				() -> ApplicationDistributorLauncher.launchBuild(null, plain.getFile(".iiziApp")));
		assertTrue(notModule.getMessage().contains("Module project"), notModule.getMessage());
	}

	/** A module project of this area's own with a new distribution file, made by the new wizard. */
	private static IProject distributedProject() throws Exception
	{
		return distributed(ModuleProjectFixture.project("SetupApps"));
	}

	/** The module project, given a new distribution file by the new wizard if it has none. */
	/** Runs the code with the list that the distribution build jobs scheduled meanwhile are added to. */
	private static void withDistributorJobs(ThrowingConsumer<List<Job>> code) throws Throwable
	{
		// Copy-on-write, because scheduled() runs on the scheduling thread while the test reads
		// the list.
		List<Job> jobs = new CopyOnWriteArrayList<>();
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event)
			{
				if (event.getJob() instanceof ApplicationDistributorJob) {
					jobs.add(event.getJob());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		try {
			code.accept(jobs);
		} finally {
			// Removed in finally, so a failing test leaves no listener to collect later jobs.
			Job.getJobManager().removeJobChangeListener(listener);
		}
	}

	private static IProject distributed(IProject project) throws Exception
	{
		// Only a project without a distribution file gets one, so repeated calls reuse the first.
		if (!project.getFile(".iiziApp").exists()) {
			assertTrue(ModuleProjectFixture.ui(() -> {
				NewApplicationDistributionWizard wizard = new NewApplicationDistributionWizard();
				wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
				WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
				dialog.create();
				try {
					return wizard.performFinish();
				} finally {
					dialog.close();
				}
			}));
			OpenedDialogs.closePropertyPage(ApplicationDistributorPropertyPage.class, 20_000);
		}
		return project;
	}

	/**
	 * File > Export > Application Distribution with the module selected: Finish launches the build of
	 * the module's distribution; a new distribution has no modules chosen yet, so instead of building it
	 * the user is asked whether to open its configuration (answered No), and no build job runs.
	 */
	@Test
	void exportWizardOffersTheConfigurationOfAnIncompleteDistribution() throws Throwable
	{
		IProject project = distributedProject();
		withDistributorJobs(jobs -> {
			boolean finished = ModuleProjectFixture.ui(() -> {
				ExportApplicationDistributionWizard wizard = new ExportApplicationDistributionWizard();
				wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
				WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard);
				dialog.create();
				try {
					// The selected module alone must complete the page.
					assertTrue(wizard.canFinish(), "the selected module does not complete the page");
					return wizard.performFinish();
				} finally {
					dialog.close();
				}
			});
			assertTrue(finished);
			// Answers No within 20 s and returns the question's text.
			String question = UserActions.answer("Application Distribution", "No", 20_000);
			assertTrue(question.contains("contains errors and can therefore not run"), question);
			// Only jobs scheduled while the listener was attached count.
			assertTrue(jobs.isEmpty(), "a build ran for a distribution with errors");
		});
	}

	/**
	 * Export of a quick-start module's distribution (its destination Jar and "Include modules" set as
	 * its property page writes them) builds the Jar: the module's panels, VirtualSpace, images and
	 * assets, whose references between them resolve, and the files of the included module; a second
	 * export gives a Jar of the same size, holding neither the first Jar nor the modules' class output.
	 * With "Include app source" off (its default) the Jar holds no Java source of the modules' source
	 * folders; a third export with it ticked holds them besides the same other entries.
	 */
	@Test
	void exportWritesTheJarOfAQuickStartModuleAndTheIncludedOne() throws Throwable
	{
		EditorProjects.licensed();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("DistQuickStart");
		// Removed together with its contents, so every run starts from a new quick-start project.
		if (project.exists()) {
			project.delete(true, true, null);
		}
		EditorProjects.withWizard(NewModuleProjectWizardStartup::new, wizard -> {
			// The first field of page 1 is the project name, the second field of page 2 the
			// language.
			EditorProjects.texts((Composite) wizard.getPages()[0].getControl()).get(0).setText(project.getName());
			((WizardDialog) wizard.getContainer()).showPage(wizard.getPages()[1]);
			EditorProjects.texts((Composite) wizard.getPages()[1].getControl()).get(1).setText("en");
			assertTrue(wizard.performFinish());
		});
		EditorProjects.closeEditors();
		// Waits up to 60 s until the module's model has loaded.
		assertTrue(ModuleProjectFixture.waitFor(() -> ModuleProjectFixture.model(project) != null
				&& ModuleProjectFixture.model(project).hasCompletedLoading(), 60_000));
		IProject other = ModuleProjectFixture.project("DistIncluded");
		IFile asset = other.getFile("iiziModule/assets/included.txt");
		// The included module's files are created only when missing, so reruns reuse them.
		if (!asset.exists()) {
			asset.create(new ByteArrayInputStream("included".getBytes()), true, null);
		}
		IFile source = other.getFile("src/Included.java");
		if (!source.exists()) {
			source.create(new ByteArrayInputStream("public class Included {}".getBytes()), true, null);
		}
		// A .java file under assets is an asset and must be packed even without app source.
		IFile asset2 = other.getFile("iiziModule/assets/Sample.java");
		if (!asset2.exists()) {
			asset2.create(new ByteArrayInputStream("an asset, not source".getBytes()), true, null);
		}
		// No exists check: the project was removed and made anew above.
		project.getFile("src/ShopLogic.java").create(new ByteArrayInputStream("public class ShopLogic {}".getBytes()), true, null);
		other.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// a rebuild the module's own jobs schedule for the new project may run meanwhile
		assertTrue(EditorProjects.eventually(() -> other.getFile("bin/Included.class").exists()), "the included module's class is not built");
		IFile file = distributed(project).getFile(".iiziApp");
		File jar = project.getFile("dist/app.jar").getLocation().toFile();
		// The dist folder must exist before the build writes the Jar into it.
		jar.getParentFile().mkdirs();
		AppDistributionProps props = (AppDistributionProps) Activator.loadPropertiesFile(file);
		props.setString("destJar", "dist/app.jar");
		props.setString("modules", other.getName());
		Activator.savePropertiesFile(props, file, null);

		// Runs 0 and 1 use the same settings; run 2 ticks "Include app source".
		long[] sizes = new long[3];
		List<Set<String>> entries = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// An effectively final copy for the lambdas.
			int run = i;
			if (run == 2) {
				props.setBool("includeAppSource", true);
				Activator.savePropertiesFile(props, file, null);
			}
			withDistributorJobs(jobs -> {
				EditorProjects.withWizard(ExportApplicationDistributionWizard::new, wizard -> {
					EditorProjects.texts((Composite) wizard.getPages()[0].getControl()).get(0).setText(project.getName());
					assertTrue(wizard.performFinish());
				});
				// Waits up to 20 s for the build to be scheduled, then up to 2 minutes for it to
				// end.
				assertTrue(ModuleProjectFixture.waitFor(() -> !jobs.isEmpty(), 20_000), "no build job ran");
				assertTrue(jobs.get(0).join(120_000, null), "the build did not end");
				assertTrue(jobs.get(0).getResult().isOK(), jobs.get(0).getResult().toString());
				sizes[run] = jar.length();
				try (JarFile built = new JarFile(jar)) {
					entries.add(built.stream().map(JarEntry::getName).collect(Collectors.toCollection(TreeSet::new)));
				}
			});
		}
		// The Jar lies inside the project, so a second export that packed the first Jar would be
		// larger.
		assertEquals(sizes[0], sizes[1], "the second export's Jar differs in size");
		// With source off, the only .java entry is the included module's asset.
		assertEquals(Set.of(other.getName() + "/iiziModule/assets/Sample.java"),
				entries.get(0).stream().filter(n -> n.endsWith(".java")).collect(Collectors.toSet()), "Java source packed with \"Include app source\" off");
		Set<String> withSource = new TreeSet<>(entries.get(0));
		// Run 2 must hold exactly run 0's entries plus the two source files.
		withSource.addAll(List.of(project.getName() + "/src/ShopLogic.java", other.getName() + "/src/Included.java"));
		assertEquals(withSource, entries.get(2), "the export with \"Include app source\" ticked");
		// Reads the Jar of the last run, the one with source.
		try (JarFile built = new JarFile(jar)) {
			for (String entry : List.of("iiziModule/panel/phone.iiziPanel/MainPhone.iiziPanel", "iiziModule/vs/DistQuickStart.iiziVS",
					"iiziModule/image/fontawesome-webfont.iiziImage", "iiziModule/assets/fontawesome-webfont/fontawesome-webfont.woff")) {
				assertNotNull(built.getEntry(project.getName() + "/" + entry), entry);
			}
			assertNotNull(built.getEntry(other.getName() + "/iiziModule/assets/included.txt"));
			// Neither a packed Jar nor a class output may be in it.
			assertEquals(List.of(), built.stream().map(JarEntry::getName).filter(n -> n.endsWith(".jar") || n.endsWith(".class")).toList());
		}
	}

	/** The export page completes only for the name of a registered module project. */
	@Test
	void exportPageAcceptsOnlyAModuleProjectName() throws Exception
	{
		IProject project = distributedProject();
		EditorProjects.withWizard(ExportApplicationDistributionWizard::new, wizard -> {
			// A new wizard with nothing selected must not be complete.
			assertFalse(wizard.canFinish(), "nothing selected, yet the page is complete");
			Text name = EditorProjects.texts((org.eclipse.swt.widgets.Composite) wizard.getPages()[0].getControl()).get(0);
			name.setText("NoSuchModule");
			assertFalse(wizard.canFinish());
			name.setText(project.getName());
			assertTrue(wizard.canFinish());
		});
	}

	/**
	 * The launcher (double-click of a distribution file outside the workspace) loads it and tells that
	 * it cannot run there; a file that is no distribution fails to load with an error.
	 */
	@Test
	void launcherOutsideTheWorkspaceInformsOrRefuses() throws Exception
	{
		IProject project = distributedProject();
		File dir = Files.createTempDirectory("dist").toFile();
		File copy = new File(dir, "copy.iiziApp");
		Files.copy(project.getFile(".iiziApp").getLocation().toFile().toPath(), copy.toPath());
		// Opened later on the UI thread, because its message box blocks until answered below.
		Display.getDefault().asyncExec(() -> new ApplicationDistributorLauncher().open(new Path(copy.getAbsolutePath())));
		String info = UserActions.answer("Application Distribution", "OK", 20_000);
		assertTrue(info.contains("not inside an open IIZI Module project and the file name is not \".iiziApp\""), info);

		// Named ".iiziApp" but holding no distribution, so loading it must fail with an error.
		File other = new File(dir, ".iiziApp");
		Files.writeString(other.toPath(), "not a distribution");
		Display.getDefault().asyncExec(() -> new ApplicationDistributorLauncher().open(new Path(other.getAbsolutePath())));
		String error = UserActions.answer("Open Application distribution", "OK", 20_000);
		assertTrue(error.contains("Failed to load the Application distribution file."), error);
	}
}
