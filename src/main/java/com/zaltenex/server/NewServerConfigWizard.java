/*
 * Lets the user pick a server configuration file path on a single page, then on finish either
 * checks that an existing file loads as server settings or, after a confirmation, writes a new
 * file with default settings. The chosen file is then opened through ServerConfigFile. If a
 * composite was attached with setServerConfigComposite, the file goes to that composite; otherwise
 * it is shown later in a ServerConfigView. createDefault is static and writes the default content
 * on its own.
 */
package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.server.config.EditorServerConfigEnvProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.server.config.EditorWebServerPortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewServerConfigWizard extends Wizard implements INewWizard {
  private ServerConfigPage page;
  private ServerConfigComposite serverConfigComposite;
  /**
   * Canonical path of the chosen file. It is set early in performFinish, before any load or
   * create, so it stays null until finish runs and keeps its value even when the later steps fail.
   */
  private String filePath;

  public NewServerConfigWizard() {
    setWindowTitle("Server Configuration");
    setDefaultPageImageDescriptor(ImageRegistry.getInstance().get("large/server_config.png"));
    setNeedsProgressMonitor(false);
  }
  
  /**
   * Optional target for the opened file, and it must be set before finish. When it is null,
   * performFinish opens a view instead.
   */
  public void setServerConfigComposite(ServerConfigComposite serverConfigComposite) {
    this.serverConfigComposite = serverConfigComposite;
  }

  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
  }

  @Override
  public void addPages() {
    addPage(page = new ServerConfigPage());
    Activator.checkEnabledOrStarting(getShell(), this);
  }

  @Override
  public boolean performFinish() {
    // Names the current stage for the error message and is advanced before each step. A failure
    // while loading therefore reads "Failed to load the Server configuration file ...".
    String op = "to verify name of";
    File configFile = new File(page.fileNameText.getText());
    try {
      // Resolving the canonical path can throw IOException, which is reported under the initial
      // "to verify name of" stage.
      configFile = configFile.getCanonicalFile();
      filePath = configFile.getPath();
      if (configFile.isFile()) {
        op = "to load";
        PropCnr loadProp = Activator.loadPropertiesFile(configFile);
        // An existing file is only validated here; the loaded instance is discarded, and the file
        // is loaded again by ServerConfigFile.open below.
        if (loadProp instanceof EditorServerSettings == false) {
          throw new IOException("File is not a Server Settings property file");
        }
      } else {
        // Declining returns false, which keeps the wizard open so another name can be entered.
        if (!MessageDialog.openQuestion(getShell(), "New Server Configuration", "Do you wish to create a new Server configuration in file '" + filePath + "'?")) {
          return false;
        }
        op = "to create";
        createDefault(configFile);
      }
      if (serverConfigComposite != null) {
        // ServerConfigFile.open returns the shared instance for the canonical file and bumps its
        // reference count, so the composite holds one reference.
        var scf = ServerConfigFile.open(configFile.getPath());
        serverConfigComposite.setServerConfigFile(scf, null);
      } else {
        // Runs later on the UI thread, after performFinish has returned, and stores the file in
        // the history.
        Display.getDefault().asyncExec(() -> ServerConfigView.openFile(filePath, true));
      }
      return true;
    } catch (IOException | PropException ex) {
      Activator.openError(getShell(), "Server Configuration", "Failed " + String.valueOf(op) + " the Server configuration file '" + configFile.getAbsolutePath() + "'.", ex);
      // False keeps the wizard open after the error dialog so the user can retry.
      return false;
    }
  }
  
  /**
   * Get created file name (with path)
   * @return The file name
   */
  public String getFileName() {
    // Null until performFinish has run.
    return filePath;
  }

  /**
   * Create server settings file with default properties
   * @param file The file to write data to
   * @throws IOException If failing writing the file
   */
  public static void createDefault(File file) throws IOException {
    // Opening the stream creates or truncates the file before the XML is built. The defaults are
    // one port entry keyed "1" (port 8080, protocol 0) and one environment entry named by the
    // settings' default environment name.
    try (FileOutputStream fout = new FileOutputStream(file)) {
      EditorServerSettings atom    = new EditorServerSettings(Atom.SETTINGS);
      atom.assignConfigFile(file);
      // Create default port entry
      EditorWebServerPortConfig addPort = new EditorWebServerPortConfig(Atom.get("1"));
      addPort.setInt("port", 8080);
      addPort.setInt("protocol", 0);
      atom.addProp2(addPort);
      atom.addProp2(new EditorServerConfigEnvProps(Atom.get(atom.getDefaultServerConfigurationEnvironmentName())));
      try {
        fout.write(Activator.createInputData(atom));
      } catch (TransformerException ex) {
        // Wrapped so callers only need to handle IOException.
        throw new IOException("Failed transforming properties to XML in file " + file.getPath(), ex);
      }
    }
  }
}
