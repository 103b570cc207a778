/*
 * Opens a server configuration file launched from the system explorer in a ServerConfigView, also
 * recording it in the history.
 */
package com.zaltenex.server;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * Open Server Configuration from system explorer
 */
public class ServerConfigLauncher implements IEditorLauncher {

  @Override
  public void open(IPath file) {
    File f = file.makeAbsolute().toFile();
    ServerConfigView.openFile(f.getAbsolutePath(), true);
  }
}
