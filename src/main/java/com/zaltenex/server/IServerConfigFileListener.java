package com.zaltenex.server;

/**
 * Event listener for a {@link ServerConfigFile} instance.
 */
public interface IServerConfigFileListener {
  /**
   * Notification that some file data has been updated
   * @param instance The updated file instance
   */
  public void onServerConfigFileUpdated(ServerConfigFile instance);
}
