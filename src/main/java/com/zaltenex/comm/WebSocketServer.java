package com.zaltenex.comm;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.panel.PanelEditor;
import com.zaltenex.panel.ViewTransactionCommListener;
import com.zaltenex.project.ProjectRootPropCnr;
import com.zaltenex.webserver.InternalWebServer;
import com.zaltenex.webserver.Preference;
import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.comm.ITransactionProcessor;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.WebSocketServerComm;
import com.galvedor.comm.session.SessionTransMgr;
import com.galvedor.jetty.IWSFileProviderServer;
import com.galvedor.jetty.IntegratedWebServer;
import com.galvedor.nio.IWebSocketComm;
import com.galvedor.nio.WebSocketAcceptor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.server.app.SystemApp;
import com.galvedor.server.oauth.OAuthEngine;
import com.galvedor.virtual.VirtualThreads;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Web socket server running on the internal web server, serving external browser panel editors and views.
 */
public class WebSocketServer {
  /**
   * Created lazily by getWorker and set back to null by its own thread once process() returns, so
   * the next call builds a fresh worker.
   */
  private static Worker worker;
  private static WebSocketServer instance;
  /**
   * Holds the result of startWebServer; zero means the web server did not start, and then no
   * editor can be registered.
   */
  private static int webServerStatus;
  private static UIPanelBase deviceCastPanel;
  /**
   * Keyed by the hex hash code of each processor; the same text follows "editor=" or "view=" in a
   * browser request URI.
   */
  private final static HashMap<String, PanelEditorTransactionProcessor> panelEditors = new HashMap<>();

  private static File javaDocRoot;
  private final static IWSFileProviderServer javaDocFileProvider = context -> {
    // The prefix "/-JavaDoc-/" is 11 characters long, so substring(11) keeps the path relative to
    // the JavaDoc root.
    if (javaDocRoot != null && context.startsWith("/-JavaDoc-/"))
      return resolveJavaDocFile(context.substring(11));
    return null;
  };

  /**
   * Normalizing both paths before the startsWith check rejects any request that climbs out of the
   * root with "..", as in "../x".
   */
  private static File resolveJavaDocFile(String relativePath) {
    try {
      Path base = javaDocRoot.toPath().toAbsolutePath().normalize();
      Path file = new File(javaDocRoot, relativePath).toPath().toAbsolutePath().normalize();
      return file.startsWith(base) ? file.toFile() : null;
    } catch (InvalidPathException e) {
      return null;
    }
  }

  private WebSocketServerComm webSocketComm;
  private final InternalWebServer internalWebServer;

  private static final String[] handledContextPaths = {
      "/iizi/zalteNex.ws",
      "/iizi/zalteNexDV.ws"};
  /**
   * Passing null for protocolIn only asks whether the URI would be accepted; a non-null value
   * creates and attaches the session.
   */
  private final WebSocketAcceptor webSocketAcceptor = new WebSocketAcceptor() {

    @Override
    public String[] getHandledContextPaths() {
      return handledContextPaths;
    }

    @Override
    public Object isRequestURIAccepted(IWebSocketComm wsComm, String requestURI, Map<String, List<String>> protocolIn) {
      SessionTransMgr transactionManager = null;

      int p1 = requestURI.indexOf('?');
      if (p1 < 0)
        return null;

      // Reconnecting?
      String context = requestURI.substring(0, p1);
      String requestParams = requestURI.substring(p1 + 1);
      // A reconnect request has the form "reconnect=<id>&serial=<n>"; "reconnect=" is 10
      // characters and "&serial=" is 8.
      if (requestParams.startsWith("reconnect=")
          && (context.equals("/iizi/zalteNex.ws") || context.equals("/iizi/zalteNexDV.ws"))) {
        int p2 = requestParams.indexOf("&serial=");
        // A missing "&serial=" gives p2 = -1 and a non-numeric serial fails parseInt; either
        // exception ends up refusing the request with null.
        try {
          String reconnectId = requestParams.substring(10, p2);
          int serialNumber = Integer.parseInt(requestParams.substring(p2 + 8));
          // Only serial numbers from 1 to 65535 are taken; any other value refuses the
          // reconnection.
          if (serialNumber > 0 && serialNumber <= 65535) {
            if (protocolIn == null)
              return SessionTransMgr.isReconnectionInstance(reconnectId, wsComm.getRemoteAddr()) ? Boolean.TRUE : null;
            transactionManager = SessionTransMgr.createReconnectionInstance(wsComm.getSocketAddress(), reconnectId,
                serialNumber);
          }
        } catch (Exception e) {
        }
      } else {
        ITransactionProcessor transactionProcessor = resolveProcessor(wsComm, requestURI);
        if (transactionProcessor != null) {
          if (protocolIn == null)
            return Boolean.TRUE;
          transactionManager = new SessionTransMgr(transactionProcessor);
        }
      }

      // Create session...
      if (transactionManager != null) {
        Preference pref = Preference.getInstance();
        // The caching and trace settings are read from the preferences each time a session is
        // created.
        TransactionComm webSocket = new TransactionComm(
            transactionManager, pref.cacheCount, pref.cacheMin, pref.cacheMax, pref.doVerboseTrace);
        transactionManager.assignTransactionComm(webSocket);

        return webSocket.setWebSocket(wsComm, null);
      }
      return null;
    }
  };

  /**
   * Get the singleton instance of the web socket server
   * @return The singleton instance
   * @throws Throwable If something went wrong
   */
  public synchronized static WebSocketServer getInstance() throws Throwable {
    if (instance == null)
      instance = new WebSocketServer();
    return instance;
  }

  /**
   * Get the common worker for the web socket server.
   * @param startAction The action to run in the worker thread when it starts, before processing, or <code>null</code>.
   * @return The shared worker
   * @throws IOException If the worker cannot be created
   */
  public synchronized static Worker getWorker(final Runnable startAction) throws IOException {
    // The worker is published before its thread starts, so later callers get the same instance
    // while it is still starting.
    if (worker == null) {
      Worker newWorker = worker = new Worker(null);
      VirtualThreads.getVirtualThreads().startThread(() -> {
        ILog.FINE(WebSocketServer.class, "Worker started");
        if (startAction != null)
          startAction.run();
        newWorker.process();
        worker = null;
        ILog.FINE(WebSocketServer.class, "Worker exiting");
      }, "WebSocketServer-Worker", 8);
    }

    return worker;
  }

  /**
   * Check if the web socket is started (started up ok).
   * @return <code>true</code> if started
   */
  public static boolean isStarted() {
    // Any non-zero status from startWebServer counts as started.
    if (webServerStatus != 0)
      return true;
    return false;
  }

  /**
   * Register the transaction processor so that a web browser editor can use it. The registration returns a connection
   * string entry that helps the browser editor find the correct processor.
   * @param panelEditorProcessor The external editor transaction processor
   * @return The panel editor connection string entry, or <code>null</code> if the web server isn't started, or if the editor
   *         couldn't be registered
   */
  public static String registerTransactionProcessor(PanelEditorTransactionProcessor panelEditorProcessor) {
    if (webServerStatus == 0)
      return null;

    // Two processors with the same hash code map to the same key; the second registration replaces
    // the first and returns null.
    String connectString = Integer.toHexString(panelEditorProcessor.hashCode());
    String retValue;
    synchronized (panelEditors) {
      retValue = panelEditors.put(connectString, panelEditorProcessor) == null ? "editor=" + connectString : null;
    }
    return retValue;
  }

  /**
   * Unregister a transaction processor
   * @param panelEditorProcessor the transaction processor to unregister
   */
  public static void unregisterTransactionProcessor(PanelEditorTransactionProcessor panelEditorProcessor) {
    String connectString = Integer.toHexString(panelEditorProcessor.hashCode());
    // The entry is removed only when the key still maps to this processor; otherwise only a
    // warning is logged.
    if (panelEditors.get(connectString) != panelEditorProcessor || panelEditors.remove(connectString) != panelEditorProcessor)
      ILog.WARNING(WebSocketServer.class, "Cannot find registered transaction processor");
  }

  /**
   * Get the list of panel editors that can deliver panels to an external browser.
   * @return An array of available panel editors.
   */
  public static PanelEditorTransactionProcessor[] getPanelEditors() {
    synchronized (panelEditors) {
      return panelEditors.values().toArray(new PanelEditorTransactionProcessor[panelEditors.size()]);
    }
  }

  // Singleton
  private WebSocketServer() throws Throwable {
    // The JavaDoc root stays null when no path can be derived, and the file provider then serves
    // nothing.
    if (javaDocRoot == null) {
      final IPath path = IzClasspathContainer.pathFromURL(Finder.getRootURL());
      javaDocRoot = path != null ? path.toFile() : null;
    }

    // Start the server
    ExternalBrowserPagesImpl externalBrowserPages = new ExternalBrowserPagesImpl(internalWebServer = InternalWebServer.getInstance());
    // The status is stored even when startup fails, so isStarted and registerTransactionProcessor
    // always reflect this last attempt.
    webServerStatus = internalWebServer.startWebServer(Activator.getUserPrivateDirectory(), externalBrowserPages, javaDocFileProvider,
        webSocketAcceptor);
    IntegratedWebServer webServer = internalWebServer.getServer();
    if (webServer != null) {
      externalBrowserPages.initialize(webServer);

      String externalServerURL = webServer.getExternalServerURL();
      // The OAuth engine is set up only when the server reports a non-empty external URL.
      if (externalServerURL != null && !externalServerURL.isEmpty()) {
        // Create the OAuth engine
        OAuthEngine.initializeNewInstance(externalServerURL);
        ILog.INFO(getClass(), "Web server external server URL = " + externalServerURL);
      }
    } else {
      ILog.SEVERE(getClass(), "Internal web server failed creation");
    }
  }

  public void dispose() {
    if (this.webSocketComm != null)
      this.webSocketComm.close();

    // Waits up to 5000 ms for the internal web server to stop before warning.
    if (internalWebServer == null || !internalWebServer.stopWebServer(5000))
      ILog.WARNING(WebSocketServer.class, "Failed to stop internal web server within 5 seconds, exiting anyway...");
  }

  private ITransactionProcessor resolveProcessor(final IWebSocketComm wsComm, final String requestURI) {
    ILog.FINE(WebSocketServer.class, "Connection URI: " + requestURI);

    String connectString;
    int p2 = requestURI.indexOf('=');
    // "panel=" requests make new view listeners; any other request is looked up among the
    // registered editors by its connect string.
    if (p2 > 0 && (requestURI.startsWith("/iizi/zalteNexDV.ws?panel=") || (requestURI.startsWith("/iizi/zalteNex.ws?panel=")))) {
      String panelResource = null;
      String language = null;
      String theme = null;
      Worker worker = null;
      // Only the device view ("zalteNexDV.ws") runs in the shared worker; the editor view gets none.
      boolean viewWebSocket = requestURI.startsWith("/iizi/zalteNexDV.ws?panel=");
      if (viewWebSocket) {
        try {
          // Run in the shared worker
          worker = getWorker(null);
        } catch (IOException ioEx) {
          ILog.SEVERE(getClass(), "Failed getting the worker", ioEx);
          return null;
        }
      }

      // Search for any other named parameters
      p2 = requestURI.indexOf('?');
      if (p2 > 0) {
        String[] parameters = requestURI.substring(p2 + 1).split("&");
        for (String parameter : parameters) {
          p2 = parameter.indexOf('=');
          if (p2 > 0) {
            // Values are URL-decoded as UTF-8, and names match case-insensitively; unknown names
            // are skipped.
            String value = URLDecoder.decode(parameter.substring(p2 + 1), StandardCharsets.UTF_8);
            switch (parameter.substring(0, p2).toLowerCase()) {
            case "panel":
              panelResource = value;
              break;
            case "lang":
              language = value;
              break;
            case "theme":
              theme = value;
              break;
            default:
            }
          }
        }
      }

      if (panelResource == null)
        return null;

      // Device casting?
      if (viewWebSocket && panelResource.equals("*")) {
        // Load system app
        if (deviceCastPanel == null) {
          deviceCastPanel = (UIPanelBase) SystemApp.getProperty("panel/DeviceCast", UIPanelBase.class);
          if (deviceCastPanel == null)
            ILog.SEVERE(getClass(), "Panel \"DeviceCast\" not found in System app");
        }
        return deviceCastPanel != null ? new ViewTransactionCommListener(null, deviceCastPanel, worker, language, theme, true) : null;
      }

      Object object = Activator.fileToData(ProjectRootPropCnr.getAnyPropFromReference(panelResource));
      UIPanelBase panel = object instanceof UIPanelBase ? (UIPanelBase) object : null;
      if (panel != null) {
        // The panel editor is optional; when no active PanelEditor shows this panel, the listener
        // gets null for it.
        object = PropEditorPart.getActiveEditor((GProp<?>) panel);
        PanelEditor panelEditor = object instanceof PanelEditor ? (PanelEditor) object : null;
        return viewWebSocket ? new ViewTransactionCommListener(panelEditor, panel, worker, language, theme)
            : new ViewTransactionCommListener(panelEditor, panel);
      }

      ILog.WARNING(WebSocketServer.class, "Panel \"" + panelResource + "\" not found for external browser view", requestURI);
      return null;

    } else {
      // Takes the text after the first '=' up to the next '&'; for "/iizi/zalteNex.ws?view=1a2b&x=1"
      // that is "1a2b".
      connectString = requestURI.substring(p2 + 1);
      int p3 = connectString.indexOf('&');
      if (p3 > 0)
        connectString = connectString.substring(0, p3);
      PanelEditorTransactionProcessor panelEditorProcessor;
      panelEditorProcessor = panelEditors.get(connectString);
      if (panelEditorProcessor != null) {
        // An editor connection is given only when the processor accepts external browser editors;
        // "view=" always gets the view-only listener.
        if (requestURI.startsWith("/iizi/zalteNex.ws?editor=")) {
          // Editor...
          if (panelEditorProcessor.canAcceptExternalBrowserEditor())
            return panelEditorProcessor;
        } else if (requestURI.startsWith("/iizi/zalteNex.ws?view=")) {
          // View Only Listener
          return panelEditorProcessor.getViewOnlyConnectionListener();
        }
      }
      return null;
    }
  }
}
