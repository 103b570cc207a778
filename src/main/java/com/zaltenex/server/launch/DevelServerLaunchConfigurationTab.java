/*
 * Eclipse launch configuration tab that chooses a module project, an .iiziServer configuration
 * file and one of that file's environments for a development server whose main type is
 * JettyRunConfiguration. setDefaults seeds a new configuration, including a classpath that holds
 * the server container. createControl builds the widgets and their validators, and initializeFrom
 * copies stored attributes into them and opens the file in an embedded ServerConfigComposite.
 * Widget edits flow through onConfigFileChanged and the environment validator into the fields
 * moduleProject, serverConfigPath and serverEnvironment, which performApply writes back. The
 * static isConfigurationValid checks only stored attributes, so validity does not depend on widget
 * state.
 */
package com.zaltenex.server.launch;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.server.NewServerConfigWizard;
import com.zaltenex.server.ServerConfigComposite;
import com.zaltenex.server.ServerConfigFile;
import com.zaltenex.server.config.EditorServerConfigEnvProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.validator.ControlValidator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.server.JettyRunConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Launch configuration tab to select the module project, the iiziServer configuration file and the
 * server environment used by the development server.
 */
public class DevelServerLaunchConfigurationTab extends AbstractLaunchConfigurationTab implements IValidationMessage
{
  /** The default server home directory */
  private static File serverHomeDirectory;
  /** The file to the server configuration */
  private static File serverConfigFile;

  /**
   * Created in createControl before any validator is added. It is given this tab as its
   * IValidationMessage, whose setMessage and onValidate are overridden below.
   */
  private ValidatorManager validatorManager;

  /**
   * These three fields are what performApply stores. They are refreshed by onConfigFileChanged, by
   * the environment validator, by openServerConfig and by initializeFrom, and are not read from
   * the widgets at apply time.
   */
  private String moduleProject;
  private String serverConfigPath;
  /**
   * Lists the file history. Its text may be any typed path, and that text is canonicalized only
   * when it names an existing file.
   */
  private Combo configFileCombo;
  /**
   * Enabled only when the combo names an existing .iiziServer file that is not already the one
   * loaded in the composite.
   */
  private Button openButton;
  private Combo environmentCombo;
  /**
   * Set to the file's default environment by openServerConfig, to the stored value by
   * initializeFrom, and to the combo text by each validation while the server area is visible.
   */
  private String serverEnvironment;
  private Label environmentLabel;

  private Combo moduleProjectCombo;
  /**
   * Embedded server configuration editor. Its anonymous subclass hooks updateStates to refresh
   * environments, revalidate and propagate dirtiness to this tab.
   */
  private ServerConfigComposite serverConfigComposite;
  /**
   * Its visibility doubles as the flag that the file named in the combo is the one loaded in the
   * composite. The GridData exclude flag is toggled together with it.
   */
  private Composite serverConfigArea;
  private Composite errorArea;
  /**
   * The last list put into the environment combo. It is null until the first refresh, so the first
   * refresh always fills the combo.
   */
  private ArrayList<String> environmentNames;
  
  /**
   * Get the default zaltenex server home directory.
   * 
   * @return directory
   * @throws IOException
   */
  public static File getDefaultServerDirectory() throws IOException
  {
    // Resolved lazily once and kept in a static field, so all tab instances share the same
    // directory.
    if (serverHomeDirectory == null)
    {
      File dir = Activator.getStateLocationFile(".iiziServer");
      if (dir != null)
        serverHomeDirectory = dir;
    }
    // mkdir creates only the last path level, so the state location's parent must already exist.
    if (!serverHomeDirectory.exists() && !serverHomeDirectory.mkdir())
      throw new IOException("Failed creating default iiziServer home directory " + serverHomeDirectory.getPath());
    if (!serverHomeDirectory.isDirectory())
      throw new IOException("The default iiziServer home directory " + serverHomeDirectory.getPath() + " is not a directory");
    return serverHomeDirectory;
  }

  /**
   * Get the default file name of the default zaltenex server configuration
   * 
   * @return file name
   * @throws IOException
   */
  private static String getDefaultServerConfigPath() throws IOException
  {
    // The path is cached, but existence is checked on every call, so a deleted default file is
    // recreated by the wizard.
    if (serverConfigFile == null)
    {
      serverConfigFile = new File(getDefaultServerDirectory(), "config.iiziServer");
    }
    if (!serverConfigFile.exists())
    {
      // Create default server configuration
      NewServerConfigWizard.createDefault(serverConfigFile);
    }
    return serverConfigFile.getPath();
  }

  /**
   * Constructor.
   */
  DevelServerLaunchConfigurationTab()
  {
  }

  /**
   * Pending edits in the embedded editor are saved when the tab goes away.
   */
  @Override
  public void dispose()
  {
    saveServerConfig();
  }

  /**
   * Retrieve the currently selected Java element.
   * 
   * @return Java element
   */
  private IJavaElement getSelectedJavaElement()
  {
    // Lookup order: the first selected element if it is a Java element, then a selected resource
    // mapped through JavaCore.create, then the resource's project, and finally the active editor's
    // input adapted to a Java element.
    IWorkbenchPage activePage = JDIDebugUIPlugin.getActivePage();
    if (activePage != null)
    {
      if (activePage.getSelection() instanceof IStructuredSelection)
      {
        IStructuredSelection structuredSelection = (IStructuredSelection) activePage.getSelection();
        if (!structuredSelection.isEmpty())
        {
          Object selected = structuredSelection.getFirstElement();
          if (selected instanceof IJavaElement)
          {
            return (IJavaElement) selected;
          }
          if (selected instanceof IResource)
          {
            Object element = JavaCore.create((IResource) selected);
            if (element == null)
            {
              // JavaCore.create returns null for resources with no Java element, such as a plain
              // text file, so the enclosing project is tried instead.
              element = JavaCore.create(((IResource) selected).getProject());
            }
            if (element != null)
            {
              return (IJavaElement) element;
            }
          }
        }
      }
      // get Java elements to which the active editor input refers to
      IEditorPart part = activePage.getActiveEditor();
      // Reached when the selection is not structured, is empty, or cannot be mapped to a Java
      // element.
      if (part != null)
      {
        return part.getEditorInput().getAdapter(IJavaElement.class);
      }
    }
    return null;
  }

  /**
   * Retrieve the name of the active module project from the active property editor.
   * 
   * @return the module project name or null if not found
   */
  private String getActiveModuleProjectName()
  {
    IWorkbenchPage activePage = JDIDebugUIPlugin.getActivePage();
    if (activePage != null)
    {
      IEditorPart editor = activePage.getActiveEditor();
      // Only a property editor can supply a module project; any other editor yields null.
      if (editor instanceof PropEditorPart)
      {
        return ((PropEditorPart)editor).getModuleModel().getProject().getName();
      }
    }
    return null;
  }
  
  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration)
  {
    // projectName is the selected Java project, while moduleProject is set only if ProjectManager
    // registers that project as a module.
    String projectName = "";
    String moduleProject = "";
    IJavaElement javaElement = getSelectedJavaElement();
    if (javaElement != null)
    {
      IProject project = javaElement.getJavaProject().getProject();
      projectName = project.getName();
      if (ProjectManager.getInstance().isRegistered(project))
      {
        moduleProject = projectName;
      }
    }
    // Falls back to the active property editor when either name is missing, but keeps an existing
    // Java project name. Example: unregistered project "a" selected with module "m" active gives
    // projectName "a" and moduleProject "m".
    if (moduleProject.isEmpty() || projectName.isEmpty())
    {
      String activeModule = getActiveModuleProjectName();
      if (activeModule != null)
      {
        moduleProject = activeModule;
        if (projectName.isEmpty())
          projectName = activeModule;
      }
    }
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectName);
    configuration.setAttribute("com.zaltenex.moduleProject", moduleProject);
    // On IOException the empty path is stored, which isConfigurationValid later rejects because it
    // does not end with ".iiziServer".
    String serverConfigFile = "";
    try
    {
      serverConfigFile = getDefaultServerConfigPath();
    }
    catch (IOException e)
    {
      ILog.SEVERE(getClass(), "Failed creating default iiziServer configuration file", e);
    }
    configuration.setAttribute("com.zaltenex.develserver.serverConfigFile", serverConfigFile);
    // isConfigurationValid requires the chosen file to define an environment of this name.
    configuration.setAttribute("com.zaltenex.develserver.serverEnv", "default");
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, JettyRunConfiguration.class.getCanonicalName());
    // isConfigurationValid rejects configurations that turn the default source path off.
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_SOURCE_PATH, true);
    try
    {
      boolean found = false;
      IPath path = IzClasspathContainer.Type.SERVER.getPath();
      // Must run while the default classpath attribute is still unset, so the classpath is
      // computed from the project name stored just above.
      IRuntimeClasspathEntry[] classpathEntry = JavaRuntime.computeUnresolvedRuntimeClasspath(configuration);
      for (IRuntimeClasspathEntry entry : classpathEntry)
      {
        // The server container is recognized by its container type and its path.
        if (entry.getType() == IRuntimeClasspathEntry.CONTAINER && path.equals(entry.getPath()))
        {
          found = true;
          break;
        }
      }
      // Appends the server container only once. The whole list is then stored as mementos and the
      // default classpath is turned off, also when the project already holds the container, so the
      // container survives and isConfigurationValid can find it. With one entry already present,
      // length 1 becomes a copy of length 2 whose slot 1 holds the container.
      if (!found)
      {
        int length = classpathEntry.length;
        classpathEntry = Arrays.copyOf(classpathEntry, length + 1);
        classpathEntry[length] = JavaRuntime.newRuntimeContainerClasspathEntry(path, IRuntimeClasspathEntry.STANDARD_CLASSES);
      }
      ArrayList<String> arrayList = new ArrayList<>(classpathEntry.length);
      for (IRuntimeClasspathEntry entry : classpathEntry)
      {
        arrayList.add(entry.getMemento());
      }
      // With the default classpath off, the launcher uses the explicit memento list stored next.
      configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
      configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, arrayList);
    }
    catch (CoreException e)
    {
      ILog.SEVERE(getClass(), "Failed updating launch configuration classpath", e);
    }
  }

  @Override
  public void createControl(Composite parent)
  {
    ApplicationUI thm = ApplicationUI.getInstance();

    // Master Layout
    int border = thm.s10();
    // Three columns: a label, a field spanning the free width, and a button or filler.
    GridLayout masterLayout = new GridLayout(3, false);
    masterLayout.verticalSpacing = border;
    masterLayout.horizontalSpacing = border;

    Composite area = new Composite(parent, SWT.NONE);
    area.setLayout(masterLayout);
    // Must exist before the newValidator calls below.
    validatorManager = new ValidatorManager(this, "Select Server Configuration file name and specify the server configuration");

    Label label = new Label(area, SWT.NONE);
    label.setText("Select Module project to load in the development server.");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));

    label = new Label(area, SWT.NONE);
    label.setText("&Module project:");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    ProjectManager projectManager = ProjectManager.getInstance();
    moduleProjectCombo = new Combo(area, SWT.BORDER | SWT.DROP_DOWN);
    moduleProjectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Validate the module project name.
    validatorManager.newValidator(moduleProjectCombo, "Module project", true).setValidatorCallback((validator, value) ->
    {
      // A module name is accepted only if ProjectManager returns a module model for it.
      String message = projectManager.getModuleModel(value) == null ? "IIZI Module project not found" : null;
      validator.setErrorMessage(message);
      return message == null;
    });
    // Offers the loaded module projects; DROP_DOWN still allows typing any name.
    for (String moduleProject : projectManager.getLoadedModuleProjects())
    {
      moduleProjectCombo.add(moduleProject);
    }
    // A module change also goes through onConfigFileChanged, which copies the combo text into
    // moduleProject.
    moduleProjectCombo.addListener(SWT.Modify, event -> onConfigFileChanged());

    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
    gridData.verticalIndent = border;
    new Label(area, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gridData);

    gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1);
    gridData.verticalIndent = border;
    Link link = new Link(area, SWT.NONE);
    link.setText("Select the IIZI Server Configuration to use. Click the links to <a href=\"new\">create</a> a new file or <a href=\"browse\">browse</a> for an existing file.");
    link.setLayoutData(gridData);
    link.addListener(SWT.Selection, event -> handleLinkClicked(event));

    label = new Label(area, SWT.NONE);
    label.setText("&File name:");
    label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    configFileCombo = new Combo(area, SWT.BORDER | SWT.DROP_DOWN);
    configFileCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    configFileCombo.setToolTipText("The Server Configuration file name with file extension \".iiziServer\"");
    validatorManager.newValidator(configFileCombo, "File name", true).setValidatorCallback((validator, value) ->
    {
      String message = null;
      // The extension is checked before existence, so "a.txt" reports the extension error even
      // when the file exists.
      if (!value.endsWith(".iiziServer"))
      {
        message = "File name must end with \".iiziServer\"";
      }
      else if (!new File(value).isFile())
      {
        message = "The Server Configuration file \"" + value + "\" is not found";
      }
      validator.setErrorMessage(message);
      return message == null;
    });
    populateFileHistory(null);
    // The listener is added after the history is filled, so the initial fill does not run
    // onConfigFileChanged.
    configFileCombo.addListener(SWT.Modify, event -> onConfigFileChanged());

    GridData buttonData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    buttonData.widthHint = thm.cx(90);
    openButton = new Button(area, SWT.PUSH);
    openButton.setLayoutData(buttonData);
    openButton.setText("&Open");
    // Opens whatever path is typed and shows an error dialog on failure.
    openButton.addListener(SWT.Selection, event -> openServerConfig(configFileCombo.getText(), true));

    environmentLabel = new Label(area, SWT.NONE);
    environmentLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    environmentLabel.setText("&Environment:");
    // The environment widgets stay hidden until a configuration file is loaded.
    environmentLabel.setVisible(false);

    environmentCombo = new Combo(area, SWT.BORDER | SWT.DROP_DOWN);
    environmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    environmentCombo.setToolTipText("Defines the environment to use in the Server");
    environmentCombo.setVisible(false);
    // Registered as not required; emptiness is handled inside the callback so it applies only
    // while the server area is shown.
    ControlValidator envValidator = validatorManager.newValidator(environmentCombo, "Server environment", false);
    envValidator.setValidatorCallback((validator, value) ->
    {
      String message = null;
      // While the area is hidden the message is cleared and the check passes.
      if (serverConfigArea.isVisible())
      {
        // Validation has a side effect here: each run copies the combo text into the field that
        // performApply stores.
        serverEnvironment = value;
        if (value.isEmpty())
        {
          validator.setRequiredMessage(message);
          return false;
        }
        ServerConfigFile configFile = serverConfigComposite.getServerConfigFile();
        // The name must exist in the file loaded in the composite; no loaded file also fails.
        if (configFile == null || configFile.getSettings().getServerConfigEnvironment(value) == null)
        {
          message = "The Server Environment does not exist";
        }
      }
      validator.setErrorMessage(message);
      return message == null;
    });

    // Fills the third column of the environment row.
    new Label(area, SWT.NONE); // Filler
    // Server configuration composite
    GridLayout compositeLayout = new GridLayout();
    compositeLayout.marginHeight = 0;
    compositeLayout.marginWidth = 0;
    compositeLayout.verticalSpacing = 10;
    GridData compositeData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
    // Excluded so the hidden area takes no layout space until setServerConfigVisible includes it.
    compositeData.exclude = true; // Hide it
    serverConfigArea = new Composite(area, SWT.NONE);
    serverConfigArea.setLayoutData(compositeData);
    serverConfigArea.setLayout(compositeLayout);
    serverConfigArea.setVisible(false);

    serverConfigComposite = new ServerConfigComposite(null, serverConfigArea, null, () -> onServerConfigChanged())
    {
      @Override
      public void updateStates()
      {
        // updateStates can arrive after the composite is disposed, and the tab's widgets must not
        // be touched then.
        if (DevelServerLaunchConfigurationTab.this.serverConfigComposite.isDisposed())
        {
          return;
        }
        super.updateStates();
        // Refresh environment names
        DevelServerLaunchConfigurationTab.this.refreshEnvironments();

        // Start validating
        DevelServerLaunchConfigurationTab.this.validatorManager.validate();

        // Check isDirty
        if (DevelServerLaunchConfigurationTab.this.serverConfigComposite.isDirty())
        {
          // Now mark my tab dirty
          DevelServerLaunchConfigurationTab.this.markDirty();
        }
      }
    };
    serverConfigComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Controls are built after the anonymous subclass is complete, so its updateStates override is
    // in place.
    serverConfigComposite.createControls();

    errorArea = new Composite(serverConfigArea, SWT.NONE);
    errorArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    // Errors of the server configuration are shown in this area below the editor.
    serverConfigComposite.addErrorComposite(errorArea);

    area.pack();
    setControl(area);
  }

  private void onServerConfigChanged()
  {
    markDirtyIfServerChanged();
  }

  /**
   * Handle user's click on one of the SWT Link texts.
   * 
   * @param event
   */
  private void handleLinkClicked(Event event)
  {
    // event.text carries the href of the clicked link; hrefs other than "new" and "browse" are
    // ignored.
    switch (event.text)
    {
    case "new":
      NewServerConfigWizard wizard = new NewServerConfigWizard();
      wizard.setServerConfigComposite(serverConfigComposite);
      WizardDialog wizardDialog = new WizardDialog(getShell(), wizard);
      wizardDialog.setTitle(wizard.getWindowTitle());
      wizardDialog.setTitleImage(ApplicationUI.getInstance().getImage("new_server_config.png"));
      if (wizardDialog.open() == Dialog.OK)
      {
        String fileName = wizard.getFileName();
        // Setting the text fires onConfigFileChanged. The history is rebuilt only after a
        // successful open, so it then lists the new file.
        configFileCombo.setText(fileName);
        if (openServerConfig(fileName, true))
        {
          populateFileHistory(fileName);
        }
      }
      break;
    case "browse":
      FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
      fileDialog.setFileName(configFileCombo.getText());
      fileDialog.setFilterExtensions(new String[] { "*.iiziServer" });
      String selectedFile = fileDialog.open();
      if (selectedFile != null)
      {
        configFileCombo.setText(selectedFile);
        // validate runs every validator, so an invalid module project also stops the chosen file
        // from being opened.
        if (validatorManager.validate() && openServerConfig(selectedFile, true))
        {
          populateFileHistory(selectedFile);
        }
      }
      break;
    }
  }

  /**
   * Set the history file entries, re-select an existing file or set another name
   * 
   * @param selectedPath the selected path
   */
  private void populateFileHistory(String selectedPath)
  {
    // removeAll also clears the combo text, which is why a selected path is put back afterwards.
    configFileCombo.removeAll();
    for (File file : ServerConfigFile.getHistory())
    {
      configFileCombo.add(file.getPath());
    }
    if (selectedPath != null)
    {
      configFileCombo.setText(selectedPath);
    }
  }

  /**
   * Method called when a Server configuration file listener is notified
   */
  private void onConfigFileChanged()
  {
    // Any edit of either combo marks the tab dirty, even if the result is invalid.
    markDirty();
    boolean opened = false;
    boolean fileOpen = false;
    String path = configFileCombo.getText();
    File file = new File(path);
    // Only existing files are compared. Canonicalizing makes "dir/../config.iiziServer" match the
    // loaded file's path.
    if (file.isFile())
    {
      try
      {
        path = file.getCanonicalFile().getPath();
        if (path.endsWith(".iiziServer"))
        {
          fileOpen = true;
          ServerConfigFile serverConfigFile = serverConfigComposite.getServerConfigFile();
          // opened is true only when this exact file is already loaded in the composite.
          opened = serverConfigFile != null && serverConfigFile.getPath().equals(path);
        }
      }
      catch (IOException e)
      {
        // Ignored, cannot be true
      }
    }
    // Typing another path hides the editor and environment until that file is opened.
    setServerConfigVisible(opened);
    openButton.setEnabled(fileOpen && !opened);
    // Holds the canonical path for an existing file and the raw text otherwise.
    serverConfigPath = path;
    moduleProject = moduleProjectCombo.getText();

    markDirtyIfServerChanged();
    validatorManager.validate();
    updateLaunchConfigurationDialog();
  }

  /**
   * Mark the launch configuration dirty if the server configuration is open and marked dirty.
   */
  private void markDirtyIfServerChanged()
  {
    // The null and dispose checks are needed because onValidate can call this before createControl
    // finishes or after disposal.
    if (serverConfigArea != null && serverConfigComposite != null && !serverConfigArea.isDisposed() && !serverConfigComposite.isDisposed() && serverConfigArea.isVisible()
        && serverConfigComposite.isDirty())
    {
      markDirty();
    }
  }

  /**
   * Open the server configuration and show it in the GUI.
   * 
   * @param fileName the server configuration file name to open
   * @param showMessage true if a message dialog must be shown on error
   * @return true if opened
   */
  private boolean openServerConfig(String fileName, boolean showMessage)
  {
    try
    {
      // The file is opened first, so a failure leaves the previous file loaded and unsaved edits
      // untouched.
      ServerConfigFile serverConfigFile = ServerConfigFile.open(fileName);
      saveServerConfig();
      serverConfigComposite.setServerConfigFile(serverConfigFile, null);
      // Must run before refreshEnvironments: onConfigFileChanged shows the area when the combo
      // matches the new file, and refreshEnvironments does nothing while the area is hidden.
      onConfigFileChanged();
      refreshEnvironments();
      // The file's default environment replaces whatever the launch configuration held.
      // initializeFrom puts the stored environment back after this.
      serverEnvironment = serverConfigFile.getSettings().getDefaultServerConfigurationEnvironmentName();
      environmentCombo.setText(serverEnvironment);
      validatorManager.validate();
      markDirty();
      return true;
    }
    catch (IOException | PropException e)
    {
      // initializeFrom passes false, so a missing stored file is reported only by the validators.
      if (showMessage)
      {
        Activator.openError(getShell(), "Server Configuration", "Failed to open the Server Configuration file '" + fileName + "'.", e);
      }
      return false;
    }
  }

  /**
   * Refresh the list of environment names for the combo box.
   */
  private void refreshEnvironments()
  {
    // While hidden, the environment combo is not rebuilt.
    if (!serverConfigArea.isVisible())
      return;
    // Do not mark dirty since it is not user's changes
    ArrayList<String> list = new ArrayList<>();
    EditorServerSettings serverConfig = serverConfigComposite.getSettings();
    if (serverConfig != null)
    {
      for (EditorServerConfigEnvProps props : serverConfig.getServerConfigEnvironments())
      {
        list.add(props.getPropName());
      }
    }

    // An unchanged list skips the rebuild; the first call always proceeds because equals(null) is
    // false.
    if (list.equals(environmentNames))
      return;
    environmentNames = list;
    // The typed text is kept across the rebuild, because removeAll clears it.
    String selected = environmentCombo.getText();
    environmentCombo.removeAll();
    for (String name : list)
    {
      environmentCombo.add(name);
    }
    environmentCombo.setText(selected);
  }

  /**
   * Set visibility of the server configuration files. This method also show/hide the environment
   * combo box.
   * 
   * @param visible true if to be visible
   */
  private void setServerConfigVisible(boolean visible)
  {
    // Acts only on a real change of visibility.
    if (serverConfigArea.isVisible() != visible)
    {
      Composite parent = serverConfigArea.getParent();
      ((GridData) serverConfigArea.getLayoutData()).exclude = !visible;
      serverConfigArea.setVisible(visible);
      environmentLabel.setVisible(visible);
      environmentCombo.setVisible(visible);
      // Lays out the parent and all descendants so the included or excluded area resizes at once.
      parent.layout(true, true);
      parent.update();
      // The environment validator's result depends on this visibility.
      validatorManager.validate();
    }
  }

  @Override
  public void initializeFrom(ILaunchConfiguration configuration)
  {
    try
    {
      // Set only when a value had to be derived instead of read, so a configuration that needs no
      // filling opens clean.
      boolean dirty = false;
      // Project
      moduleProject = configuration.getAttribute("com.zaltenex.moduleProject", "");
      // Mirrors the lookup in setDefaults but sets only the module name.
      if (moduleProject.isEmpty())
      {
        // First time launch configuration, analyze the selected project
        IJavaElement element = getSelectedJavaElement();
        if (element != null)
        {
          IProject project = element.getJavaProject().getProject();
          String projectName = project.getName();
          if (ProjectManager.getInstance().isRegistered(project))
          {
            moduleProject = projectName;
            dirty = true;
          }
        }
      }
      if (moduleProject.isEmpty())
      {
        // Looking for the active editor
        String activeModule = getActiveModuleProjectName();
        if (activeModule != null)
        {
          moduleProject = activeModule;
          dirty = true;
        }
      }
      moduleProjectCombo.setText(moduleProject);

      serverConfigPath = configuration.getAttribute("com.zaltenex.develserver.serverConfigFile", "");
      // Server configuration
      if (serverConfigPath.isEmpty())
      {
        try
        {
          serverConfigPath = getDefaultServerConfigPath();
          dirty = true;
        }
        catch (IOException e)
        {
          ILog.SEVERE(getClass(), "Failed creating default iiziServer configuration file", e);
        }
      }
      configFileCombo.setText(serverConfigPath);

      // Opened without an error dialog; on failure the validators report the bad path.
      openServerConfig(serverConfigPath, false);
      // Set after opening the file, so the stored environment replaces the file's default that
      // the open put in.
      serverEnvironment = configuration.getAttribute("com.zaltenex.develserver.serverEnv", "default");
      environmentCombo.setText(serverEnvironment);

      // Overrides the markDirty calls made while opening, though isDirty still reports true if the
      // embedded editor holds unsaved edits.
      setDirty(dirty);
      validatorManager.validate();
      updateLaunchConfigurationDialog();
    }
    catch (CoreException e)
    {
      ILog.SEVERE(getClass(), "Failed retrieving values from configuration '" + configuration.getName() + "'", e);
    }
  }

  @Override
  public void performApply(ILaunchConfigurationWorkingCopy configuration)
  {
    // Stores the module project as the Java project name, whereas setDefaults may store another
    // Java project there.
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, moduleProject);
    configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, JettyRunConfiguration.class.getCanonicalName());

    configuration.setAttribute("com.zaltenex.moduleProject", moduleProject);
    configuration.setAttribute("com.zaltenex.develserver.serverConfigFile", serverConfigPath);
    configuration.setAttribute("com.zaltenex.develserver.serverEnv", serverEnvironment);
  }

  private void saveServerConfig()
  {
    if (serverConfigComposite != null && !serverConfigComposite.isDisposed() && serverConfigComposite.isDirty())
    {
      // Saves only when the editor is dirty, and uses a null progress monitor.
      serverConfigComposite.doSave(new NullProgressMonitor());
    }
  }
  
  @Override
  public boolean isValid(ILaunchConfiguration configuration)
  {
    // Judges only the stored attributes, not the current widget contents.
    return isConfigurationValid(configuration);
  }

  @Override
  public String getName()
  {
    return "iiziServer";
  }

  @Override
  public Image getImage()
  {
    return ApplicationUI.getInstance().imageIizi;
  }

  @Override
  public void setMessage(String message, int messageType)
  {
    // Exactly one of error, warning or plain message is shown, and the other two are cleared.
    switch (messageType)
    {
    case IMessageProvider.WARNING:
      setErrorMessage(null);
      setWarningMessage(message);
      break;
    case IMessageProvider.ERROR:
      setWarningMessage(null);
      setErrorMessage(message);
      break;
    default:
      setErrorMessage(null);
      setWarningMessage(null);
      // This is the inherited one-argument setMessage, not a recursive call.
      setMessage(message);
      break;
    }
    updateLaunchConfigurationDialog();
  }

  @Override
  public void onValidate(boolean isValid)
  {
    // The validity flag is not used; validation only propagates server-editor dirtiness.
    markDirtyIfServerChanged();
  }
  
  /**
   * Set the tab dirty.
   */
  private void markDirty()
  {
    // Only the first change sets the flag and refreshes the dialog, which avoids repeated updates.
    if (!super.isDirty())
    {
      setDirty(true);
      updateLaunchConfigurationDialog();
    }
  }

  @Override
  protected boolean isDirty()
  {
    // Unsaved edits in the embedded server editor also count as tab changes, so Apply becomes
    // enabled.
    return super.isDirty() || serverConfigComposite != null && serverConfigComposite.isDirty();
  }

  /**
   * Validate the development server configuration
   * 
   * @param configuration
   * @return true if valid configuration
   */
  public static boolean isConfigurationValid(ILaunchConfiguration configuration)
  {
    // Cheap attribute checks come first, then the file is opened, then the classpath is scanned.
    try
    {
      // Default source path must be used
      if (!configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_SOURCE_PATH, true))
        return false;
      
      // Module project must be set
      String moduleName = configuration.getAttribute("com.zaltenex.moduleProject", "");
      if (!ProjectManager.getInstance().isRegistered(moduleName))
        return false;
      
      // Check runtime classpath set
      List<String> classpathList = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, new ArrayList<String>());
      
      // Check Server configuration file
      String configFile = configuration.getAttribute("com.zaltenex.develserver.serverConfigFile", "");
      if (!configFile.endsWith(".iiziServer"))
        return false;
      
      File file = new File(configFile);
      if (!file.isFile())
        return false;
      
      // Check server environment
      String env = configuration.getAttribute("com.zaltenex.develserver.serverEnv", "");
      if (env.isEmpty())
        return false;
      
      try
      {
        // Opened only to look up the environment, and released straight after.
        ServerConfigFile serverConfigFile = ServerConfigFile.open(configFile);
        boolean envExists = serverConfigFile.getSettings().getServerConfigEnvironment(env) != null;
        serverConfigFile.release();
        if (!envExists)
          return false;
      }
      catch (IOException | PropException e)
      {
        // An unreadable or malformed file makes the configuration invalid.
        return false;
      }
      
      // Server classpath must exist
      IPath path = IzClasspathContainer.Type.SERVER.getPath();
      // Each memento is parsed back into an entry; the first server container found makes the
      // configuration valid.
      for (String item : classpathList)
      {
        IRuntimeClasspathEntry entry = JavaRuntime.newRuntimeClasspathEntry(item);
        if (entry.getType() == IRuntimeClasspathEntry.CONTAINER && path.equals(entry.getPath()))
        {
          return true;
        }
      }
      return false;
    }
    catch (CoreException e)
    {
      // A CoreException, including one from a bad memento, is logged as a warning and treated as
      // invalid.
      ILog.WARNING(DevelServerLaunchConfigurationTab.class, "Launch configuration '" + configuration.getName() + "' error", e);
    }
    return false;
  }
}
