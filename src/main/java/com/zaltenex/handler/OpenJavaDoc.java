package com.zaltenex.handler;

import com.zaltenex.java.classpath.IzClasspathContainer;
import com.zaltenex.javadoc.Finder;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Opens the Javadoc index under the path of Finder's root URL in a browser, doing nothing when
 * that URL does not map to a path. URL and browser failures are rethrown as an ExecutionException.
 */
public class OpenJavaDoc extends AbstractHandler
{
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException
    {
        try {
            final IPath path = IzClasspathContainer.pathFromURL(Finder.getRootURL());

            if ( path != null)
            {
               // When the path is an existing directory its URI ends in a slash, so /docs resolves
               // to file:/docs/index.html?overview-summary.html.
               final URL url = new URL(path.toFile().toURI().toURL(), "index.html?overview-summary.html");
               final IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();

               // Ids ending in "ext" use the external browser; all others share the one fixed
               // internal browser id.
               if (event.getCommand().getId().endsWith("ext") )
                   browserSupport.getExternalBrowser().openURL(url);
               else
                   browserSupport.createBrowser("com.zaltenex.javadoc").openURL(url);
            }

        } catch (PartInitException | MalformedURLException exc) {
            throw new ExecutionException("Failed opening browser", exc);
        }

        return null;
    }

}
