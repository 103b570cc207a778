package com.zaltenex.handler;

import com.zaltenex.Activator;
import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;
import com.zaltenex.server.launch.DevelServerLaunchConfigurationDelegate;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens a page served on localhost in a browser, choosing the port from the command id as
 * described below. The browser opens only when Finder's root URL maps to a path. URL or
 * browser-part failures are rethrown as an ExecutionException for the command framework.
 */
public class OpenBrowserIIZI extends AbstractHandler
{
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        try {
            int port = -1;
            final String cmdId = event.getCommand().getId();

            // Ids containing ".zalteNex." target the internal web server, default port 2800. Other
            // ids target the last launched development server, default port 8080. A port of zero
            // or less counts as unknown.
            if ( cmdId.contains(".zalteNex.") )
            {
                port = Activator.getInternalWebServerUnsecurePort();

                if (port <= 0)
                    port = 2800;
            }
            else
            {
                port = DevelServerLaunchConfigurationDelegate.getLastLaunchedServerConfigUnsecuredPort();

                if (port <= 0)
                    port = 8080;
            }

            // The resolved path itself is not used; a null result only keeps any browser from
            // opening.
            if ( IzClasspathContainer.pathFromURL(Finder.getRootURL()) != null)
            {
               final URL url = new URI("http://localhost:"+port).toURL();
               final IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();

               if (cmdId.endsWith("ext") )
                   browserSupport.getExternalBrowser().openURL(url);
               else
                   browserSupport.createBrowser(cmdId+"_"+port).openURL(url);
            }

        } catch (PartInitException | MalformedURLException | URISyntaxException exc) {
            throw new ExecutionException("Failed opening browser", exc);
        }

        return null;
    }

}
