package com.zaltenex.server;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.server.config.EditorServerProps;
import com.zaltenex.server.config.EditorServerSettings;
import com.zaltenex.swt.InvokeSWTLater;
import com.galvedor.GenericListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.text.IKStringInfoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * iiziServer XML configuration file property
 */
public class ServerConfigFile extends GenericListener<IServerConfigFileListener> {
  /**
   * Shared instances keyed by canonical file and guarded by synchronizing on this map; each
   * instance lives while its refCount is above zero.
   */
  private static final HashMap<File, ServerConfigFile> openFiles = new HashMap<>();
  
  private final    File configFile;  
  private final EditorServerSettings settings;
  private final EditorServerProps props;
  private int refCount = 1;
  private EditorServerSettings savedSettings;
  private boolean modified;
  /**
   * Notifications are batched through InvokeSWTLater with a 300 delay, so a burst of triggers
   * gives fewer listener calls.
   */
  private InvokeSWTLater notifier = new InvokeSWTLater(300, () -> notifyListeners()); 

  /**
   * Open a server configuration file.
   * The file reference is reference counted so multiple persistent views can point to the same configuration file without outdating itself. 
   * @param fileName The file name to open
   * @return File property instance
   * @throws IOException If failing reading file
   * @throws PropException If format is not valid or not a server configuration file
   */
  public static ServerConfigFile open(String fileName) throws IOException, PropException {
    File file = new File(fileName);
    // Checked before canonicalizing so a missing file gives a clear FileNotFoundException.
    if (!file.isFile()) {
      throw new FileNotFoundException("Server Configuration file '" + file.getAbsolutePath() + "' is not found");
    }
    File canonicalFile = file.getCanonicalFile();
    synchronized (openFiles) {
      ServerConfigFile scf = openFiles.get(canonicalFile);
      if (scf != null) {
        // Every successful open, including a reused one, must be paired with a release call.
        scf.refCount++;
        saveHistory(canonicalFile);
        return scf;
      }
      // Loading happens while the lock is held, so two concurrent opens of one file end up with a
      // single instance.
      EditorServerSettings atom = loadFile(canonicalFile);
      scf = new ServerConfigFile(canonicalFile, atom);
      openFiles.put(canonicalFile, scf);
      return scf;
    }
  }
  
  /**
   * Load server settings property from file
   * @param file   The file to read XML data from
   * @return Property instance
   * @throws IOException If failing to read file or validating file content
   * @throws PropException If format is not valid
   */
  public static EditorServerSettings loadFile(File file) throws IOException, PropException {
    PropCnr loadProp = Activator.loadPropertiesFile(file);
    if (loadProp instanceof EditorServerSettings == false) {
      // The cast assumes the loaded container is a GProp.
      throw new PropException((GProp)loadProp, "Property is not a Server Configuration property");
    }
    EditorServerSettings atom = (EditorServerSettings)loadProp;
    // Canonicalized again because loadFile is also public and may be called without open.
    file = file.getCanonicalFile();
    atom.assignConfigFile(file);
    atom.setFileName(file.getPath());
    saveHistory(file);
    return atom;
  }
  
  /**
   * Return history of opened server configuration files
   * @return List of existing files
   */
  public static List<File> getHistory() {
    ArrayList<File> propList = new ArrayList<>();
    IPreferenceStore store  = Activator.getInstance().getPreferenceStore();
    String    historySaved  = store.getString("com.zaltenex.serverConfig.history");
    // Entries are tab separated; files that no longer exist or fail to canonicalize are dropped
    // silently.
    if (historySaved != null) {
      for (String fileName : historySaved.split("\t")) {
        try {
          File file = new File(fileName).getCanonicalFile();
          if (file.isFile()) {
            propList.add(file);
          }
        } catch (IOException ex) {
        }
      }
    }
    return propList;
  }
  
  /**
   * Counts as the first reference, since refCount starts at 1.
   */
  private ServerConfigFile(File configFile, EditorServerSettings settings) {
    super(IServerConfigFileListener.class);
    this.configFile = configFile;
    this.settings = settings;
    // A snapshot taken now is the baseline for isDirty until the next successful save.
    this.savedSettings = settings.clone();
    this.props = EditorServerProps.createServerProps(Activator.designerPropertyManager);
    // The settings replace the default SETTINGS property so verification runs on the loaded file's
    // data.
    props.removeProp2(Atom.SETTINGS);
    props.addProp2(settings);
    settings.assignConfigFile(configFile);
    settings.onServerSettingsChanged();
    IKStringInfoProvider kStringInfoProvider = Activator.getInstance().getKStringInfoProvider(props);
    PropHelper.doVerify(props, kStringInfoProvider);
    props.addPropListener(ev -> {
      if (ev.isVerifyEvent()) {
        PropHelper.queueVerify(props, kStringInfoProvider, () -> notifyListeners());
      }
      // Compare current settings with the last saved ones
      boolean modifiedNow = !savedSettings.equals(settings);
      if (modifiedNow != modified) {
        modified = modifiedNow;
        triggerNotify();
      }
    });
  }
  
  /**
   * Get the settings filename without path/extension
   * @return The filename
   */
  public String getNameNoExt() {
    // Example: "prod.iiziServer" gives "prod"; a name without a dot is returned unchanged.
    String name = configFile.getName();
    int i = name.lastIndexOf('.');
    return i < 0 ? name : name.substring(0, i);
  }
  
  /**
   * Get the filename including path
   * @return The filename
   */
  public String getPath() {
    return configFile.getPath();
  }
  
  /**
   * Check if document has been modified
   * @return TRUE if content has been modified
   */
  public boolean isDirty() {
    return modified;
  }
  
  /**
   * Requests a batched update; several calls close together end in fewer listener calls.
   */
  public void triggerNotify() {
    notifier.trigger();
  }
  
  private void notifyListeners() {
    forEach(ml -> ml.onServerConfigFileUpdated(this));
  }
  
  /**
   * Save current file
   * @param shell The main application shell
   * @param monitor The monitor for saving (can be set to CANCELED on failure)
   * @return TRUE on success. Show error dialog on false.
   */
  public boolean doSave(Shell shell, IProgressMonitor monitor) {
    try {
      // The data is written to a temporary file first, then moved over the configuration file.
      byte[] data = Activator.createInputData(settings);
      File tmpFile = new File(configFile.getPath() + ".tmp");
      try (FileOutputStream fout = new FileOutputStream(tmpFile)) {
        fout.write(data);
      }
      Files.move(tmpFile.toPath(), configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception ex) {
      // On failure the baseline and dirty flag stay unchanged.
      monitor.setCanceled(true);
      Activator.openError(shell, "Server Configuration", "Failed saving the Server configuration file '" + configFile.getPath() + "'.", ex);
      return false;
    }
    // A new snapshot is taken so later edits are compared against what was just written.
    savedSettings = settings.clone();
    modified = false;
    notifyListeners();
    return true;
  }
  
  /**
   * Get current Server Settings configuration property editor instance
   * @return Server Settings instance
   */
  public EditorServerSettings getSettings() {
    return settings;
  }

  /**
   * Release current Server Configuration file instance.
   * This will decrease the reference count and potentially discard the ServerConfigFile instance.
   * Always call release when done using this class. This method also frees up allocated SWT resources
   */
  public void release() {
    synchronized (openFiles) {
      // Only the last holder removes the shared entry and disposes props; any extra release drives
      // the count negative and leaves the entry in place.
      if (--refCount == 0) {
        ServerConfigFile removed = openFiles.remove(configFile);
        assert (removed == this) : "Wrong global ServerConfigFile instance";
        props.dispose();
      }
    }
  }

  /**
   * Add current file to history
   */
  public void updateHistory() {
    saveHistory(configFile);
  }

  private static void saveHistory(File canonicalFile) {
    // Moves the file to the end, so the newest entry comes last; files that no longer exist are
    // dropped.
    LinkedHashSet<File> newNames = new LinkedHashSet<>(getHistory());
    newNames.remove(canonicalFile);
    newNames.add(canonicalFile);
    StringBuilder arr = new StringBuilder();
    for (File file : newNames) {
      if (file.isFile()) {
        if (arr.length() > 0) arr.append('\t');
        arr.append(file.getPath());
      }
    }
    Activator.getInstance().getPreferenceStore().setValue("com.zaltenex.serverConfig.history", arr.toString());
  }
}
