/*
 * Shows a wizard page that collects a project name, the target device types and a text-table
 * choice, then builds a Java workspace project seeded with selectors, panels, a virtual space,
 * module app settings and a font icon definition. The page checks the name through a
 * ValidatorManager and allows completion only when the name is valid and at least one device type
 * is checked. The wizard then calls createProject, which reads the flags and projectName set by
 * the UI, creates one panel per chosen device and collects it in panels, and only afterwards
 * builds the virtual space from that list, so panel creation must come first. openPanelEditors
 * then opens the phone, tablet and desktop files, waits for each editor, sets their devices and
 * activates the mobile ones.
 */
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CreateResourcesFromProperties;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.font.CSSFontDefinition;
import com.zaltenex.font.CSSFontIcon;
import com.zaltenex.image.prop.EditorFontIconDefinition;
import com.zaltenex.image.prop.EditorFontIconsDefinition;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.prop.EUILabel;
import com.zaltenex.panel.prop.EUIPanel;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.prop.EditorFolderSettingsProp;
import com.zaltenex.prop.FilePropCnr;
import com.zaltenex.selector.prop.EditorSelector;
import com.zaltenex.selector.prop.EditorSelectorReference;
import com.zaltenex.setup.UIFeedBack;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.ModuleApp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.ReferenceString;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.ThemesProp;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.prop.vs.VSReference;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.ide.undo.CreateFolderOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;

public class NewModuleProjectWizardStartupPage1 extends WizardPage implements IValidationMessage {

	/**
	 * Indexed like the editors array in openPanelEditors (0 phone, 1 tablet, 2 desktop); used only
	 * to build feedback text.
	 */
	private static final String[] deviceTypes = new String[] { "phone","tablet","desktop" };
	
	/**
	 * When non-null the page gets outer margins and a skip button that runs this after
	 * confirmation; the one-argument constructor passes null, so no skip button appears.
	 */
	private final Runnable skipCallback;
	
	/**
	 * The device flags start true, seed the check boxes in createControl and are updated by their
	 * listeners; createProject reads them to choose which selectors and panels to create.
	 */
	public boolean hasDesktop = true;
	
	public boolean hasTablet = true;
	
	public boolean hasPhone = true;
    
    /**
     * Follows the text-table check box; starts true like the device flags.
     */
    public boolean useTextTables = true;
    
    /**
     * Cleared at the start of each createProject, then receives the file of every created selector
     * and of each created panel.
     */
    private final ArrayList<IFile> createdFiles = new ArrayList<IFile>();
    
    /**
     * Each is set only when its device flag is on and stays null otherwise; openPanelEditors
     * passes all three to PropHelper.doOpen and uses a result only if it is a PanelEditor.
     */
    private IFile phoneFile;
    private IFile tabletFile;
    private IFile desktopFile;
    
    /**
     * Filled by createPanelFile, one entry per created panel; createVirtualSpace adds every entry
     * as a participant.
     */
    private List<EUIPanel> panels = new ArrayList<EUIPanel>();
    
    private Button phoneButton;
    private Button tabletButton;
    private Button desktopButton;
    
    /**
     * Written by the name validator on every check, before any test runs, so it can hold a
     * rejected name while the page is incomplete; createProject uses it as the project name and
     * inside references.
     */
    private String projectName;
    private Text projectNameText;

	private IProject project;
	
	private ValidatorManager validatorManager;
	
	/**
	 * Width hint for the wrapping info label, so long text wraps at this width instead of widening
	 * the page.
	 */
	private final int widthHint;
	
	public NewModuleProjectWizardStartupPage1(final int widthHint) {
		this(widthHint, null);
	}
	
	public NewModuleProjectWizardStartupPage1(final int widthHint, final Runnable skipCallback) {
		// The page name is the class name; the title and large image are fixed.
		super(NewModuleProjectWizardStartupPage1.class.getName(), "Create IIZI Module Project",
				ImageRegistry.getInstance().get("large/new_iizi_module.png"));
		this.skipCallback = skipCallback;
		this.widthHint = widthHint;
		setDescription("Enter project name and select options.");
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Focuses the name field each time the page is shown; the null test covers a call made
		// before createControl has built the field.
		if(b && projectNameText != null) projectNameText.setFocus();
	}
	
	@Override
	public void createControl(Composite parent) {
		final ApplicationUI ui = ApplicationUI.getInstance();
		// Two columns: labels on the left, inputs on the right; full-row widgets span both. Outer
		// margins are set only when the skip button is present.
		GridLayout gl = new GridLayout(2, false);
		if(skipCallback != null) gl.marginWidth = gl.marginHeight = ui.s10();
		gl.horizontalSpacing = ui.s15();
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(gl);
		this.setControl(c);
		
		// disable wizard completion until it validates
		setPageComplete(false);
		
        // info label
        GridData gd = new GridData(SWT.FILL,SWT.TOP, true, false, 2, 1);
        gd.widthHint = widthHint;
        Label l = new Label(c, SWT.WRAP);
		l.setLayoutData(gd);
		l.setText("Choose what to create in a ready-made project containing panels, text tables with automatic translation in order to get you started quickly.");
		
		// blank
		l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.FILL,SWT.TOP, true, false, 2, 1));
		
		// The manager gets this page as its IValidationMessage, so every validation run ends in
		// onValidate.
		this.validatorManager = new ValidatorManager(this);
		
        // project name
        l = new Label(c, SWT.NONE);
        l.setText("Project name: ");
		this.projectNameText = new Text(c, SWT.BORDER | SWT.SINGLE);
		this.projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Rejects a name that fails Atom.validateName, one that cannot form a path, or one that
		// already exists as a file or folder under the workspace root location, checked on disk
		// rather than among workspace projects. Example: typing "demo" when that folder exists
		// yields "Project 'demo' already exists".
		this.validatorManager.newValidator(this.projectNameText, "Project", true).setValidatorCallback((validator,value)->{
    		this.projectName = value;
    		final String errorMsg = Atom.validateName(value, false);
    		if(errorMsg != null) {
    			validator.setErrorMessage("Project name " + errorMsg);
    			return false;
    		}
			final File moduleProjectFolder = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
			File f = new File(moduleProjectFolder,this.projectName);
			try {
				// toPath throws InvalidPathException for a name the file system cannot represent;
				// catching it turns that into a validator message instead of an exception escaping
				// the callback.
				f = Utilities.getCanonicalFile(f).toPath().toFile();
			} catch (InvalidPathException e) {
				validator.setErrorMessage("Project '" + f.getName() + "' is not valid: " + e.getMessage());
				return false;
			}
			// Passes only when nothing of that name exists on disk.
			if(!f.exists()) return true;
			validator.setErrorMessage("Project '" + f.getName() + "' already exists");
			return false;
    	});
		
		// device types
        gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = 15;
        l = new Label(c, SWT.NONE);
        l.setLayoutData(gd);
        l.setText("Choose the device types that your app targets:");
		gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = ui.s20();
        this.phoneButton = new Button(c, SWT.CHECK);
        this.phoneButton.setLayoutData(gd);
        this.phoneButton.setText("Phone");
        this.phoneButton.setSelection(hasPhone);
        // Each device box copies its state into its flag and revalidates, so onValidate recomputes
        // completeness; unchecking all three leaves the page incomplete even with a valid name.
        this.phoneButton.addListener(SWT.Selection, (event)->{
        	this.hasPhone = this.phoneButton.getSelection();
        	revalidate();
        });
		gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = ui.s20();
        this.tabletButton = new Button(c, SWT.CHECK);
        this.tabletButton.setLayoutData(gd);
        this.tabletButton.setText("Tablet");
        this.tabletButton.setSelection(hasTablet);
        this.tabletButton.addListener(SWT.Selection, (event)->{
        	this.hasTablet = this.tabletButton.getSelection();
        	revalidate();
        });
		gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = ui.s20();
        this.desktopButton = new Button(c, SWT.CHECK);
        this.desktopButton.setLayoutData(gd);
        this.desktopButton.setText("Desktop");
        this.desktopButton.setSelection(hasDesktop);
        this.desktopButton.addListener(SWT.Selection, (event)->{
        	this.hasDesktop = this.desktopButton.getSelection();
        	revalidate();
        });
        
		// text tables
        gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.verticalIndent = ui.s15();
        l = new Label(c, SWT.NONE);
        l.setLayoutData(gd);
        l.setText("Does your app target multiple languages?");
		gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = ui.s20();
        Button b = new Button(c, SWT.CHECK);
        b.setLayoutData(gd);
        b.setText("Create text tables with automatic translation");
        b.setSelection(this.useTextTables);
        b.addListener(SWT.Selection, (event)->{
        	this.useTextTables = b.getSelection();
        	revalidate();
        });
        
        // skip project wizard page
        if(skipCallback != null) {
			gd = new GridData(SWT.FILL,SWT.CENTER, true, false, 2, 1);
			gd.verticalIndent = ui.s20();
            l = new Label(c, SWT.SEPARATOR | SWT.HORIZONTAL);
            l.setLayoutData(gd);

    		gd = new GridData(SWT.LEFT,SWT.CENTER, false, false, 2, 1);
    		gd.verticalIndent = ui.s20();
            Button skipButton = new Button(c, SWT.PUSH);
            skipButton.setLayoutData(gd);
            skipButton.setText("     Skip project creation     ");
            skipButton.addListener(SWT.Selection, (event)->{
            	// The callback runs only if the user confirms; cancelling leaves the page as it
            	// was.
            	if(MessageDialog.openConfirm(getShell(), "Confirm skip project creation",
            			"Please confirm that you do not wish to create a project.")) {
            		skipCallback.run();
            	}
            });
        }
	}
	
	/**
	 * Reruns all validators, which ends in onValidate.
	 */
	private void revalidate() {
		this.validatorManager.validate();
	}
	
	@Override
	public void onValidate(boolean isValid) {
        // Example: a valid name with all three device boxes cleared gives false. The container is
        // null until the page is added to a wizard, hence the check before updateButtons.
        setPageComplete(isValid && (this.hasDesktop || this.hasTablet || this.hasPhone));
        IWizardContainer wc = getContainer();
        if(wc != null) wc.updateButtons();
	}
	
    /**
     * Steps run in a fixed order: create and open the project, src and bin folders, Java nature,
     * classpath, module nature, selectors, panels, virtual space, app settings, fonts. Each of the
     * six monitor.worked calls reports one unit. CoreExceptions from early steps propagate as
     * thrown; failures in the last three steps are logged and wrapped with the step name. The
     * project is also kept in the field that configureModuleApp uses.
     */
    IProject createProject(final UIFeedBack<String> feedBack, final String textTableName, final Map<Atom, KString> textTable,
    		final IProgressMonitor monitor) throws CoreException {
    	this.createdFiles.clear();
    	
		final IWorkspace workspace = ResourcesPlugin.getWorkspace();
		final IWorkspaceRoot root = workspace.getRoot();

		this.project = root.getProject(this.projectName);
		// The project must be open before folders can be created in it.
		project.create(monitor);
		project.open(monitor);

		// create source folder
		IFolder srcFolder = project.getFolder("src");
		// force false and local true for both folders.
		srcFolder.create(false, true, monitor);

		// create output folder
		IFolder outputFolder = project.getFolder("bin");
		outputFolder.create(false, true, monitor);

		// add natures
		IProjectDescription description = project.getDescription();
		// setNatureIds replaces the nature list, leaving only the Java nature; the module nature
		// is added separately below.
		description.setNatureIds(new String[] { "org.eclipse.jdt.core.javanature" });
		project.setDescription(description,monitor);

		// set up Java class path
		final IJavaProject javaProject = JavaCore.create(project);
		// Output goes to bin; the raw classpath holds exactly two entries, the default JRE
		// container and the src folder.
		javaProject.setOutputLocation(outputFolder.getFullPath(), monitor);
		ArrayList<IClasspathEntry> classPathsEntries = new ArrayList<IClasspathEntry>();
		classPathsEntries.add(JavaRuntime.getDefaultJREContainerEntry());
		final IPackageFragmentRoot srcRoot = javaProject.getPackageFragmentRoot(srcFolder);
		classPathsEntries.add(JavaCore.newSourceEntry(srcRoot.getPath()));
		javaProject.setRawClasspath(classPathsEntries.toArray(new IClasspathEntry[classPathsEntries.size()]), monitor);

		// add IIZI Module nature
		ModuleNature.associateNature(project, new PluginDescriptor[0], monitor);
		monitor.worked(1);
    
    	// create selectors
		final ModuleModel moduleModel = ProjectManager.getInstance().getModuleModel(this.project);
		List<EditorSelector> selectorList = new ArrayList<EditorSelector>();
		if(hasPhone) selectorList.addAll(EditorSelector.createDefaultSelectorsForPhone(true,moduleModel));
		if(hasTablet) selectorList.addAll(EditorSelector.createDefaultSelectorsForTablet(true, moduleModel));
		if(hasDesktop) selectorList.addAll(EditorSelector.createDefaultSelectorsForDesktop(true, moduleModel));
		// Each created selector's parent is cast to FilePropCnr to record its file in
		// createdFiles.
		for(EditorSelector selector : selectorList) {
			FilePropCnr fpc = (FilePropCnr)selector.getParent();
			this.createdFiles.add(fpc.getIFile());
		}
    	monitor.worked(1);
    	
		final IFolder panelFolder = moduleModel.getPanelModuleFolder().getContainer().getIFolder();
		
		// Derives the template path from this class's package:
		// com.zaltenex.project.NewModuleProjectWizardStartupPage1 becomes "com/zaltenex/project",
		// so templates load from "com/zaltenex/project/startup/". Font resources load through the
		// class loader of JSFiles instead.
		final Class<?> clazz = getClass();
		String packageName = clazz.getName();
		packageName = packageName.substring(0,packageName.lastIndexOf('.')).replace('.', '/');
		final ClassLoader loader = clazz.getClassLoader();
		final ClassLoader jsLoader = JSFiles.class.getClassLoader();
		
		// Phone and tablet panels are marked mobile and get mobile themes; the desktop panel gets
		// desktop themes.
		if(this.hasPhone) this.phoneFile = createPanelFile(loader, packageName, panelFolder, "phone", "MainPhone", true, textTableName, textTable, monitor);
		if(this.hasTablet) this.tabletFile = createPanelFile(loader, packageName, panelFolder, "tablet", "MainTablet", true, textTableName, textTable, monitor);
		if(this.hasDesktop) this.desktopFile = createPanelFile(loader, packageName, panelFolder, "desktop", "MainDesktop", false, textTableName, textTable, monitor);
		monitor.worked(1);
		
		// Holds the step in progress so a failure message names it; an IOException while loading
		// the virtual space template yields "Failed creating VirtualSpace".
		String operation = "creating VirtualSpace";
		try {
			createVirtualSpace(moduleModel, loader, packageName, monitor);
			monitor.worked(1);
			operation = "create IIZI Module App settings";
			configureModuleApp(moduleModel, loader, packageName, monitor);
			monitor.worked(1);
			operation = "creating FontAwesome font";
			installFontAwesome(feedBack.getDialogShell(), moduleModel, jsLoader, monitor);
			monitor.worked(1);
		} catch(PropException | IOException | ExecutionException e) {
			final String errorMsg = "Failed " + operation;
			ILog.SEVERE(getClass(), errorMsg, e);
			throw new CoreException(Activator.createErrorStatus(errorMsg,e));
		}
    	
    	// return created project 
        return project;
    }
    
    /**
     * Installs FontAwesome Web Font to the module project.
     */
    private void installFontAwesome(final Shell shell, final ModuleModel moduleModel,
    		final ClassLoader loader,
    		final IProgressMonitor monitor) throws IOException, ExecutionException {
		// Copies the CSS and five font files to the temp directory, parses the CSS, builds an icon
		// definition with one child per icon, creates an assets folder for the font, copies the
		// required font files into it and writes the definition into the image definition folder.
		final String root = "js/root/common/font-awesome/";
		final String fontName = "fontawesome-webfont";
		final String fontBaseName = root + fontName;
		URL cssFontAwesomeResource = loader.getResource(root + "font-awesome.css");
		URL eotFontAwesomeFile = loader.getResource(fontBaseName + ".eot");
		URL svgFontAwesomeFile = loader.getResource(fontBaseName + ".svg");
	    URL ttfFontAwesomeFile = loader.getResource(fontBaseName + ".ttf");
	    URL woffFontAwesomeFile = loader.getResource(fontBaseName + ".woff");
	    URL woff2FontAwesomeFile = loader.getResource(fontBaseName + ".woff2");

	    // write font-awesome.css to temp
	    final File fontAwesomeCSS = File.createTempFile("font-awesome", ".css");
	    final File tempFolder = fontAwesomeCSS.getParentFile();
	    try(InputStream inputStream = cssFontAwesomeResource.openStream()) {
	       	Files.copy(inputStream,fontAwesomeCSS.toPath(),StandardCopyOption.REPLACE_EXISTING);
	    }

	    // write font-awesome files to temp
	    try(InputStream eotStream = eotFontAwesomeFile.openStream();
		    InputStream svgStream = svgFontAwesomeFile.openStream();
		    InputStream ttfStream = ttfFontAwesomeFile.openStream();
		    InputStream woffStream = woffFontAwesomeFile.openStream();
		    InputStream woff2Stream = woff2FontAwesomeFile.openStream()) {
	    	Files.copy(eotStream,new File(tempFolder,fontName+".eot").toPath(),StandardCopyOption.REPLACE_EXISTING);
	    	Files.copy(svgStream,new File(tempFolder,fontName+".svg").toPath(),StandardCopyOption.REPLACE_EXISTING);
	    	Files.copy(ttfStream,new File(tempFolder,fontName+".ttf").toPath(),StandardCopyOption.REPLACE_EXISTING);
	    	Files.copy(woffStream,new File(tempFolder,fontName+".woff").toPath(),StandardCopyOption.REPLACE_EXISTING);
	    	Files.copy(woff2Stream,new File(tempFolder,fontName+".woff2").toPath(),StandardCopyOption.REPLACE_EXISTING);
	    }

	    // read CSS
		CSSFontDefinition fd = CSSFontDefinition.parse(fontAwesomeCSS, null, true).get(0);

		// create assets folder unique to this font
		final IFolder assetsFolder = moduleModel.getAssetsModuleFolder().getDirectory().getFolder(fontName);
		EditorFontIconsDefinition iconDefinition = new EditorFontIconsDefinition(Atom.DATA_CONTAINER);

		// "$default" holds the font's icon CSS; font files are registered under a prefix built
		// from the project name, e.g. project "demo" gives "demo:/assets/fontawesome-webfont/".
		iconDefinition.setString("$default", fd.getIconCSS());
		fd.initializeFontFiles(iconDefinition.getFontFiles(), this.projectName + ":/assets/" + fontName + "/");
		
		// Each icon becomes a child whose atom is made a valid name and then unique, so two icon
		// names that map to the same valid name do not collide; the child's TEXT is the icon's CSS
		// content.
		for(Map.Entry<String, CSSFontIcon> entry : fd.icons.entrySet()) {
			final String iconName = entry.getKey();
			EditorFontIconDefinition efid = new EditorFontIconDefinition(
					iconDefinition.createUniqueAtom(Atom.createValidName(iconName,false)));
			efid.addProp2(new KStringProp(Atom.TEXT,entry.getValue().contents));
			iconDefinition.addProp2(efid);
		}
		
		// Created through an undoable operation using this page's shell, while the copy below uses
		// the shell passed in from the feedback object.
		new CreateFolderOperation(assetsFolder, null, "Create assets folder").execute(monitor,
				WorkspaceUndoUtil.getUIInfoAdapter(getShell()));

		// copy font files
		new CopyFilesAndFoldersOperation(shell).copyFilesInCurrentThread(fd.getRequireFontFileNames(), assetsFolder, monitor);

	    // create file
	    String fileName = fontName + Folder.IMAGE.fileExtension.extension;
        CreateResourcesFromProperties.createFile(null, "Create font icon file " + fontName,
        		moduleModel.getImageDefinitionModuleFolder().getDirectory(), iconDefinition, fileName, false);
	}
    
	/**
	 * Creates VirtualSpace with the created panels as participants.
	 */
	private void createVirtualSpace(final ModuleModel moduleModel, final ClassLoader loader,
			final String packageName, final IProgressMonitor monitor) throws PropException, IOException {

		// Loads the virtual space template, adds it to the virtual space folder container, then
		// attaches each panel's container and adds the panel as a participant, with all additions
		// grouped under one ComplexOperation.
		URL resource = loader.getResource(packageName + "/startup/VirtualSpace.iiziVS");
		EditorVirtualSpace evs = (EditorVirtualSpace)Activator.loadPropertiesFile(resource);
		
		// create VS file
        ModuleFolderPropCnr mfpcVS = moduleModel.getVirtualSpaceModuleFolder().getContainer();
        mfpcVS.addProp(evs);

		final IFolder vsFolder = mfpcVS.getIFolder();
		final ModuleFolderPropCnr mfpcPanels = moduleModel.getPanelModuleFolder().getContainer();

		// add panels
        ComplexOperation co = new ComplexOperation("Set VirtualSpace", null, null);
        for(EUIPanel panel : this.panels) {
        	// Each panel's folder container (holding its file container) is attached to the panel
        	// folder before the panel is added as a participant.
        	mfpcPanels.addProp(panel.getParent().getParent());
        	evs.getParticipantsHolder().add(panel,co);
        }
        
        // The base name equals the project name, matching the references written into each panel
        // and into the module app settings.
        final String fileName = this.projectName + FileExtension.VIRTUAL_SPACE.extension;
        CreateResourcesFromProperties.createFile(null, "Create VirtualSpace", vsFolder, evs, fileName, false, false);
	}
	
	/**
	 * Configures ModuleApp with newly created VirtualSpace.
	 */
	private void configureModuleApp(final ModuleModel moduleModel, final ClassLoader loader,
			final String packageName, final IProgressMonitor monitor) throws CoreException, PropException, IOException {
        // Loads the module app template, points its VIRTUALSPACE reference at "<virtual space
        // folder reference>/<project name>" and saves it as .iiziModuleProject at the project
        // root; the project field must already be set by createProject.
        String fileName = packageName + "/startup/ModuleApp.iiziModuleProject";
		URL resource = loader.getResource(fileName);
		PropCnr ppc = Activator.loadPropertiesFile(resource);
		
		ModuleApp moduleApp = (ModuleApp) ppc.getProp(Atom.MODULE_APP);
		VSReference vsr = (VSReference)moduleApp.getProp(Atom.VIRTUALSPACE);
		vsr.setPropValue(new ReferenceString(moduleModel.getVirtualSpaceModuleFolder().getContainer().getReferencePropName() + "/" + this.projectName));

		// save to file
		IFile projectFile = this.project.getFile(".iiziModuleProject");
		Activator.savePropertiesFile(ppc,projectFile,monitor);
	}
	
	private IFile createPanelFile(ClassLoader loader, final String packageName,
			final IFolder parentFolder,  final String folderName, final String panelName,
			boolean isMobile, final String textTableName, final Map<Atom, KString> textTable,
			final IProgressMonitor monitor) throws CoreException
			{
		// Creates a folder named folderName plus the panel extension, then writes its .iiziFolder
		// settings: a description, a private selector reference "<project>:/<selector
		// folder>/<folderName>" and mobile or desktop themes.
		final IFolder panelTypeFolder = parentFolder.getFolder(folderName + FileExtension.PANEL.extension);
		panelTypeFolder.create(true, true, monitor);
		
		final EditorFolderSettingsProp efsp = new EditorFolderSettingsProp(Atom.SETTINGS);
		efsp.setString(Atom.DESCR, "Folder with Selector for panels of type " + folderName);
		final EditorSelectorReference esr = new EditorSelectorReference(Atom.SELECTOR,
				parentFolder.getProject().getName() + ":/" + Folder.SELECTOR.folderName + "/" + folderName);
		esr.setPropPrivate(true);
		efsp.addProp2(esr);
		efsp.addProp2(new ThemesProp(Atom.THEMES,isMobile? GThemes.DEFAULT_MOBILE : GThemes.DEFAULT_DESKTOP));
		
		final String result = CreateResourcesFromProperties.createFile(
				null, "Create " + folderName + " folder settings", panelTypeFolder, efsp, ".iiziFolder", true);
		// createFile returns null on success and error text otherwise; that text becomes the
		// CoreException message.
		if(result != null) {
			throw new CoreException(Activator.createErrorStatus("Failed creating " + folderName + " folder settings file "
					+ ".iiziFolder" + ": " + result));
		}
		
		String fileName = null;
		final EUIPanel panelDefinition;
		
		Atom.get(panelName);
		fileName = panelName + FileExtension.PANEL.extension;
		// Looks up a template such as "com/zaltenex/project/startup/MainPhone" plus the panel
		// extension. A found template is wrapped in a FilePropCnr named after the panel inside a
		// PropCnr named after the folder, and gets a VIRTUALSPACE reference
		// "<project>:/vs/<project>".
		final URL panelFileURL = loader.getResource(packageName + "/startup/" + fileName);
		if(panelFileURL != null) {
			try {
				panelDefinition = (EUIPanel)Activator.loadPropertiesFile(panelFileURL);
				FilePropCnr fpc = new FilePropCnr(Atom.get(panelName), null);
				fpc.addProp2(panelDefinition);
				new PropCnr(Atom.get(folderName)).addProp2(fpc);
				panelDefinition.getProp(Atom.VIRTUALSPACE).setPropValue(new ReferenceString(this.projectName + ":/vs/" + this.projectName));
			} catch(IOException | PropException e) {
				throw new CoreException(Activator.createErrorStatus("Failed loading panel " + panelName,e));
			}
		} else {
			// Without a template an empty panel is created in an unnamed file container, and no
			// virtual space reference is set on it.
			FilePropCnr fpc = new FilePropCnr();
			panelDefinition = new EUIPanel(Atom.DATA_CONTAINER);
			fpc.addProp2(panelDefinition);
		}
		
		// Every new panel gets its editor properties with the themes its editor settles on (no mobile
		// theme on a desktop panel), so its editor does not add them on opening
		final EditorPropCnr editorProps = panelDefinition.getEditorPropCnr(true);
		editorProps.setString("desktopTheme", UIThemes.DEFAULT_DESKTOP_NAME.name);
		// A desktop panel gets an empty mobile theme.
		editorProps.setString("mobileTheme", isMobile ? UIThemes.DEFAULT_MOBILE_NAME.name : "");
		// Added whether or not a template was found, so every created panel becomes a virtual
		// space participant.
		this.panels.add(panelDefinition);
		
		// Runs only when both table arguments are non-null. Each label that has text moves that
		// text into the caller's textTable under the label's atom, and the label text becomes a
		// tag referencing "<table ref>/<label name>"; with project "demo", text folder F, table
		// "T" and label "title" the ref is "demo:/F/T/title". A label atom repeated across panels
		// overwrites the earlier map entry.
		if(textTable != null && textTableName != null) {
			final String textTableRef = parentFolder.getProject().getName() + ":/" + Folder.TEXT.folderName + "/" + textTableName;
			panelDefinition.setDefaultTextTable(textTableRef);
			// replace label texts with text table references
			for(EUILabel label : panelDefinition.getAllProps(EUILabel.class)) {
				KString ks = label.getKStringText();
				if(ks == null) continue;
				final Atom labelName = label.getPropAtom();
				textTable.put(labelName, ks);
				try {
					label.setText(new KString(KString.Type.HTML,"<IZ type=\"tt\" ref=\"" + textTableRef + "/" + labelName.getAtomName() + "\">",true));
				} catch (KStringException e) {
					throw new InternalError("Shouldn't be",e);
				}
			}
		}
		
		// Writes the panel file; a non-null result is an error message and aborts with a
		// CoreException.
		final String error3 = CreateResourcesFromProperties.createFile(
				null, "Create "+ folderName + " panel", panelTypeFolder, panelDefinition, fileName, false, false);
		if(error3 != null) throw new CoreException(Activator.createErrorStatus(
				"Failed creating panel "+ folderName + ": " + error3));
		
		IFile file = panelTypeFolder.getFile(fileName);
		this.createdFiles.add(file);
		return file;
	}

	/**
	 * Opens created panels in enumerated order.
	 */
	void openPanelEditors(UIFeedBack<?> feedBack) {
		// The editors array follows the order of deviceTypes. The one-element array lets the
		// lambdas update the step name that the catch block reports.
		PanelEditor[] editors = new PanelEditor[3];
		final String[] operation = new String[] {
			feedBack.updateFeedBack("Opening phone panel")
		};
		try {
			// open editors
			feedBack.getDisplay().syncExec(()->{
				IEditorPart editor;
				if((editor = PropHelper.doOpen(phoneFile)) instanceof PanelEditor) {
					PanelEditor pe = (PanelEditor)editor;
					editors[0] = pe;
					final Composite c = pe.getPartComposite();
					if(c != null) c.update();
				}
				operation[0] = feedBack.updateFeedBack("Opening tablet panel");
				if((editor = PropHelper.doOpen(tabletFile)) instanceof PanelEditor) {
					PanelEditor pe = (PanelEditor)editor;
					editors[1] = pe;
					final Composite c = pe.getPartComposite();
					if(c != null) c.update();
				}
				if((editor = PropHelper.doOpen(desktopFile)) instanceof PanelEditor) {
					PanelEditor pe = (PanelEditor)editor;
					editors[2] = pe;
					operation[0] = feedBack.updateFeedBack("Opening desktop panel");
					final Composite c = pe.getPartComposite();
					if(c != null) c.update();
				}
			});
			// wait for initialization of editors
			PanelEditor first = null;
			for(int i=0; i<3; i++) {
				PanelEditor pe = editors[i];
				if(pe == null) continue;
				operation[0] = feedBack.updateFeedBack("Preparing " + deviceTypes[i] + " panel designer");
				if(first == null) first = pe;
				pe.waitForClientSideEditor();
			}
			final PanelEditor firstEditor = first;
			// set devices
			try { Thread.sleep(1000); } catch(InterruptedException e) {}
			feedBack.getDisplay().syncExec(()->{
				PanelEditor pe = editors[0];
				if(pe != null) {
					operation[0] = feedBack.updateFeedBack("Set phone panel device to iPhone Portrait");
					pe.setDevice(GSimpleDevice.IPHONE5_PORTRAIT);
					try { Thread.sleep(500); } catch(InterruptedException e) {}
					pe.getPartComposite().update();
				}
				pe = editors[1];
				if(pe != null) {
					operation[0] = feedBack.updateFeedBack("Set tablet panel device to iPad Landscape");
					pe.setDevice(GSimpleDevice.IPAD_LANDSCAPE);
					try { Thread.sleep(500); } catch(InterruptedException e) {}
					pe.getPartComposite().update();
				}
				pe = editors[2];
				if(pe != null) pe.setDevice(GSimpleDevice.BROWSER);
				
				// activate and fit the mobile panels after devices are set
				if(firstEditor != null) {
					boolean activateFirst = true;
					final IWorkbenchPage page = firstEditor.getSite().getWorkbenchWindow().getActivePage();
					// Visits index 1 then 0 (tablet, then phone), so the phone ends up active when
					// both exist; the desktop is never fitted here.
					for(int i=2; --i>=0;) {
						PanelEditor pe2 = editors[i];
						if(pe2 == null) continue;
						operation[0] = feedBack.updateFeedBack("Activating mobile " + deviceTypes[i] + " panel");
						page.activate(pe2);
						try { Thread.sleep(500); } catch(InterruptedException e) {}
						operation[0] = feedBack.updateFeedBack("Fitting size of mobile " + deviceTypes[i] + " panel");
						pe2.setFitNow();
						if(firstEditor == pe2) activateFirst = false;
					}
					// Runs only when the first editor was not among the mobile ones; example: with
					// only desktop chosen the loop does nothing and the desktop editor is
					// activated.
					if(activateFirst) {
						operation[0] = feedBack.updateFeedBack("Activating first panel " + firstEditor.getTitle());
						page.activate(firstEditor);
						firstEditor.getPartComposite().update();
					}
				}
			});
		} catch(Throwable t) {
			final String errorMsg = "Failed " + operation[0];
			ILog.SEVERE(getClass(), errorMsg,t);
			Activator.openError(feedBack.getDialogShell(), "Open Panel Error", errorMsg + ": " + t.getMessage());
		}
	}
	
    /**
     * Returns project name.
     */
    public String getProjectName() {
    	// Returns the last value seen by the name validator; it is null until the first validation
    	// runs.
    	return this.projectName;
    }
}
