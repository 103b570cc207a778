package com.galvedor.swt;

import com.galvedor.ILog;

import java.io.File;
import java.net.URI;
import java.util.function.Consumer;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * Coordinate the lifecycle of an embedded {@link Browser} page that must be populated with markup first and then signals being ready via a {@link BrowserFunction}.
 *
 * When a page is loaded into a {@link Browser} that only exchanges data with Java through an injected {@link BrowserFunction} ("bridge"), two milestones have to be observed: (1) the page's bridge function exists, and (2) markup has fully been parsed. Either of these firing alone is not enough.
 *
 * <pre>{@code BrowserBoot boot = BrowserBoot.create(parent, color, b -> {
 * // bridge is up, hand Java objects over
 * }, b -> {
 * // markup is parsed
 * }).readyFunction("..").onReady(b -> { // bridge up, parsed
 * // start adding listeners
 * }).load(..);}</pre>
 *
 * In case the page is fully functional before loading, this class is not necessary:
 *
 * <pre>{@code component.setURL(..);
 * component.addProgressListener((widget, event) -> { ... });})}</pre>
 */

public class BrowserBoot
{
	/**
	 * Either the Browser itself or the fallback composite; browser is null in the fallback case,
	 * and every public load method then does nothing.
	 */
	private final Composite component;
	private final Browser browser;

	private Consumer<Browser> bridgeHandler;
	private Consumer<Browser> readyHandler;

	private String readyFunctionName;
	private BrowserFunction readyBridge;
	private ProgressListener progressListener;

	/**
	 * The ready callback fires once per load, when both bridgeReady and loaded are true and
	 * notified is still false.
	 */
	private boolean bridgeReady;
	private boolean loaded;
	private boolean notified;

	/** The document last passed to load/loadText, for retry(s). */
	private String target;
	private boolean isText;
	private int attempts;
	/**
	 * Raised by every startLoad so that watchdog timers armed for an earlier load see a mismatch
	 * and stop.
	 */
	private int loadGeneration;

	private static final int MAX_ATTEMPTS = 10;
	private static final int TIMEOUT_MS = 6000;

	private BrowserBoot(Composite component, Consumer<Browser> bridgeHandler, Consumer<Browser> readyHandler)
	{
		this.component = component;
		this.browser = component instanceof Browser ? (Browser) component : null;
		this.bridgeHandler = bridgeHandler;
		this.readyHandler = readyHandler;
	}

	/**
	 * Start the gate for a Composite that may, or may not, be backed by a {@link Browser}.
	 *
	 * The gate is open as soon as the markup has been parsed and the optional bridge-{@link BrowserFunction} has been invoked.
	 *
	 * When the underlying SWT widget is a {@link Composite} rather than a {@link Browser} (e.g. if a web-component failed and the error-label is present rather than the web-component), the gate is no-op.
	 *
	 * For use with no gate {@link SWTHelper#createBrowserOrCompositeForFailure(Composite, Color)} can be used independently.
	 *
	 * @param fallbackComposite - the parent for the browser or the fallback-composite, if creating the {@link Browser} failed
	 * @param fallbackColor - the color for the fallback-composite that replaces the {@link Browser} if creating it failed
	 * @param onBridge - called once the page's bridge-function has signaled. Whether Java objects are handed to the bridge, is up to the bridge.
	 * @param onReady - called once the bridge has signaled and the markup has been parsed
	 */
	public static BrowserBoot create(Composite fallbackComposite, Color fallbackColor, Consumer<Browser> onBridge, Consumer<Browser> onReady)
	{
		Composite component = SWTHelper.createBrowserOrCompositeForFailure(fallbackComposite, fallbackColor);
		return new BrowserBoot(component, onBridge, onReady);
	}

	/**
	 * Start the gate for an already-created browser Composite.
	 *
	 * Useful if the page is known to be a {@link Browser} and was allocated earlier.
	 *
	 * The gate is open as soon as the markup has been parsed and the optional bridge-{@link BrowserFunction} has been invoked.
	 */
	public static BrowserBoot attach(Browser browser, Consumer<Browser> onBridge, Consumer<Browser> onReady)
	{
		return new BrowserBoot(browser, onBridge, onReady);
	}

	/** Whether the underlying widget is an actual {@link Browser}, not the replacement {@link Composite}. */
	public boolean isBrowser()
	{
		return browser != null;
	}

	/** The underlying {@link Browser}, or {@code null} if the widget is the replacement {@link Composite}. */
	public Browser getBrowser()
	{
		return browser;
	}

	/** The underlying {@link Browser} or the replacement Composite. */
	public Composite getComponent()
	{
		return component;
	}

	/** Register the page's bridge-function that signals completion, if there is one. */
	public BrowserBoot readyFunction(String name)
	{
		if (browser == null) // it's no browser, but fallback-composite
			return this;

		if (browser.isDisposed())
			throw new IllegalStateException("readyFunction called on a disposed browser");

		// Only one bridge function per instance; a second registration would leave the first
		// BrowserFunction active.
		if (readyBridge != null)
			throw new IllegalStateException("readyFunction already registered: " + readyFunctionName);

		readyFunctionName = name;
		readyBridge = new BrowserFunction(browser, name)
		{
			@Override
			public Object function(Object[] args)
			{
				onBridgeSignal();
				return null;
			}
		};
		return this;
	}

	/** Replace the {@code onBridge}-callback given initially. */
	public BrowserBoot onBridge(Consumer<Browser> onBridge)
	{
		bridgeHandler = onBridge;
		return this;
	}

	/** Replace the {@code onReady}-callback given initially. */
	public BrowserBoot onReady(Consumer<Browser> onReady)
	{
		readyHandler = onReady;
		return this;
	}

	/** Load a URL, or an {@code "file:"}-resource; a {@code file:}-URI pointing to a missing file, will not be loaded. */
	public void load(String resource)
	{
		if (browser == null || browser.isDisposed())
			return;

		// A null result means the resource may be loaded: either not a file URI, or an existing
		// readable file.
		String missingFile = checkResource(resource);
		if (missingFile == null)
			startLoad(resource, false);
		else
			ILog.SEVERE(BrowserBoot.class, "browser resource not found: " + missingFile); //$NON-NLS-1$
	}

	/** Set the document markup for the browser. */
	public void loadText(String html)
	{
		if (browser == null || browser.isDisposed())
			return;
		startLoad(html, true);
	}

	private void startLoad(String document, boolean asText)
	{
		this.target = document;
		this.isText = asText;

		// Only one progress listener at a time, so the completed events of a reload do not reach
		// an older listener.
		if (progressListener != null)
			browser.removeProgressListener(progressListener);
		browser.addProgressListener(progressListener = new ProgressAdapter()
		{
			@Override
			public void completed(ProgressEvent event)
			{
				onPageCompleted();
			}
		});

		// All milestones are reset so that signals from the previous document cannot open the gate
		// for the new one.
		bridgeReady = false;
		loaded = false;
		notified = false;
		attempts = 0;

		int generation = ++loadGeneration;
		retryLoad(generation);
	}

	/** Initiate (or reinitiate) the load, and, if the bridge still has not signalled on {@code generation}, arm the watchdog. */
	private void retryLoad(int generation)
	{
		// A disposed browser, a newer load or an already signalled bridge ends the retry chain.
		if (browser == null || browser.isDisposed() || generation != loadGeneration || bridgeReady)
			return;
		attempts++;

		// Each attempt reloads the whole document, which makes the browser fire completed again
		// and set loaded.
		if (isText)
			browser.setText(target);
		else
			browser.setUrl(target);

		// With MAX_ATTEMPTS 10 and TIMEOUT_MS 6000, retrying stops after about a minute; from then
		// on only a late bridge signal can still open the gate.
		if (attempts >= MAX_ATTEMPTS)
		{
			// Give up, but keep the failure visible.
			ILog.WARNING(BrowserBoot.class, "browser did not signal " + readyFunctionName + " after " + MAX_ATTEMPTS + " load attempt(s): " + target); //$NON-NLS-1$
			return;
		}

		browser.getDisplay().timerExec(TIMEOUT_MS, () ->
		{
			// Disposed, superseded by a newer load(...), or already ready: nothing to do.
			if (browser == null || browser.isDisposed() || generation != loadGeneration || bridgeReady)
				return;
			ILog.WARNING(BrowserBoot.class, "browser " + readyFunctionName + " not seen in " + TIMEOUT_MS + "ms - retrying load (attempt " + (attempts + 1) + ")"); //$NON-NLS-1$//$NON-NLS-2$
			retryLoad(generation);
		});
	}

	private void onBridgeSignal()
	{
		if (browser == null || browser.isDisposed())
			return;
		// The bridge handler runs on every signal, but the ready handler runs at most once per
		// load because of notified.
		bridgeReady = true;
		if (bridgeHandler != null)
			bridgeHandler.accept(browser);
		fireReadyIfDone();
	}

	private void onPageCompleted()
	{
		if (browser == null || browser.isDisposed())
			return;
		loaded = true;
		fireReadyIfDone();
	}

	private void fireReadyIfDone()
	{
		if (notified)
			return;
		if (bridgeReady && loaded)
		{
			notified = true;
			if (readyHandler != null)
				readyHandler.accept(browser);
		}
	}

	private static String checkResource(String resource)
	{
		// If the page is a local file, make sure it exists - otherwise the browser silently navigates to an error/blank page. Other URLs are passed through untouched.
		if (resource != null && resource.regionMatches(true, 0, "file:", 0, 5)) //$NON-NLS-1$
		{
			String path = null;
			try
			{
				// A malformed URI or one without a path gives a null path, and such a resource is
				// loaded unchecked.
				path = new URI(resource).getPath();
			}
			catch (Throwable t)
			{
				// resource is no valid URL
			}
			if (path == null)
				return null; // no file path extractable from the URL, just pass it through
			File file = new File(path);
			if (file.isFile() && file.canRead())
				return null;
			// Returns the path for the error log; directories and unreadable files are also
			// treated as missing.
			return file.getPath();
		}
		return null;
	}

}
