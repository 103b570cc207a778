/*
 * Edits a style container with a property editor on the left of a sash and a live browser preview
 * on the right. createEditorComposite builds both panes and, when a real Browser can be created,
 * registers the onJSInitialized callback and then loads the preview page from the internal web
 * server. That callback sets the page background and marks browserReady; from then on each
 * property change goes through schedulePreviewUpdate, which merges bursts of changes into one
 * queued updateRunnable. updatePreview serialises the styles into a single applyStyle JavaScript
 * call. Changes made before the browser is ready are dropped, not queued.
 */
package com.zaltenex.style;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.style.prop.CSSStyle;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.SWTBorderLayout;
import com.galvedor.swt.SWTHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * Editor used to edit styles
 */
@SuppressWarnings("nls")
public class StyleEditor extends PropEditorPart {

	/** Editor id */
	public static final String ID = StyleEditor.class.getName();

	// Style sheet editor components
	private SashForm sashForm;

	// Style property editor
	private PropertyEditor propertyEditor;

	// Edited property
	private EditorStyles editorStyles;

	// Preview components
	private Browser browser;
	/**
	 * True while an update is queued; cleared by updateRunnable, so many changes in a row cause
	 * one preview refresh.
	 */
	private boolean updatePending;
	/**
	 * Set only from the onJSInitialized callback; both scheduling and updatePreview do nothing
	 * until it is true.
	 */
	private boolean browserReady;

	/**
	 * Create editor for cascading style files
	 */
	public StyleEditor() {
		super(EditorStyles.class);
	}

	/**
	 * Initialize editor with passed styles
	 *
	 * @param cnr styles to edit
	 * @throws PartInitException if unable to initialize
	 */
	@Override
	protected void initEditor(PropCnr cnr) throws PartInitException {
		// A container of any other type throws ClassCastException here.
		editorStyles = (EditorStyles) cnr;
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected void createEditorComposite(Composite composite) {

		FillLayout fillLayout = new FillLayout();
		composite.setLayout(fillLayout);
		sashForm = new SashForm(composite, SWT.HORIZONTAL | SWT.SMOOTH);

		// Style property editor
		Composite editorComposite = new Composite(sashForm, SWT.NONE);
		SWTBorderLayout layout = new SWTBorderLayout();
		editorComposite.setLayout(layout);
		LineWidget lineWidget = new LineWidget(editorComposite, false, SWT.NONE, -1);
		lineWidget.setLayoutData(new SWTBorderLayout.Layout(3));

		// A failure to build the property editor becomes an InternalError, aborting creation of
		// the editor.
		try {
			propertyEditor = new PropertyEditor(this, editorComposite, Activator.setupStyle);
		} catch (Exception e) {
			e.printStackTrace();
			throw new InternalError("Cannot create properties", e);
		}
		propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));
		propertyEditor.setFixedTooltips();

		// Style browser preview
		Composite previewComposite = new Composite(sashForm, SWT.NONE);
		previewComposite.setLayout(new SWTBorderLayout());

		lineWidget = new LineWidget(previewComposite, false, SWT.NONE, -1);
		lineWidget.setLayoutData(new SWTBorderLayout.Layout(4));

		// Create preview browser
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		Composite browserComposite = new Composite(previewComposite, SWT.NONE);
		browserComposite.setLayoutData(new SWTBorderLayout.Layout(2));
		browserComposite.setLayout(gridLayout);

		// Gives a Browser when one can be created, otherwise a plain composite; only the Browser
		// case gets a preview, and browser stays null otherwise.
		Composite composite2 = SWTHelper.createBrowserOrCompositeForFailure(browserComposite, appUI.widgetBackground);
		composite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (composite2 instanceof Browser) {
			browser = (Browser) composite2;
			// Registered at once, while setUrl is only posted, so the function exists before the
			// page can call it.
			new BrowserFunction(browser, "onJSInitialized") {
				@Override
				public Object function(Object[] arguments) {
					// A second call after initialization is only logged and changes nothing.
					if (browserReady) {
						ILog.WARNING(getClass(), "onJSInitialized (isBrowserReady=true) called with " + arguments.length
								+ " arguments", arguments);
						return null;
					}
					// Posted to the display thread: evaluate is not answered inside the browser's
					// own callback.
					browser.getDisplay().asyncExec(() -> {
						// The editor may have closed before this posted code runs.
						if (browser.isDisposed())
							return;
						RGB bg = appUI.widgetBackground.getRGB();
						// Matches the page body to the widget background; for RGB 240,240,240 the
						// script is document.body.style.backgroundColor='rgb(240,240,240)';
						browser.evaluate("document.body.style.backgroundColor='rgb(" + bg.red + ',' + bg.green + ','
								+ bg.blue + ")';");
						// Set before scheduling, because schedulePreviewUpdate ignores calls while
						// browserReady is false.
						browserReady = true;
						schedulePreviewUpdate();
					});
					return null;
				}
			};

			// Posted to the display queue so loading starts after the editor composite is built.
			browser.getDisplay().asyncExec(() ->
			{
				if (browser.isDisposed())
					return;
				browser.setUrl(InternalWebServer.getInstance().getFileUrl("style/style.html"));
			});
		}

		// The property editor gets 2/7 and the preview 5/7 of the width.
		sashForm.setWeights(new int[] { 2, 5 });
		propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });
	}

	@Override
	protected void performPrint() {
	}

	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event) {
		schedulePreviewUpdate();
	}

	/**
	 * Schedule an asynchronous preview update once the browser is ready
	 */
	private void schedulePreviewUpdate() {

		if (browserReady) {
			// Only the first change since the last refresh queues the runnable; later ones find
			// updatePending true and are covered by that pending run.
			synchronized (updateRunnable) {
				if (!updatePending) {
					updatePending = true;
					Display.getDefault().asyncExec(updateRunnable);
				}
			}
		}
	}

	/**
	 * Runnable to perform update asyncly
	 */
	private final Runnable updateRunnable = () ->
	{
		// A runnable still queued when the editor closes does nothing.
		if (!isDisposed()) {
			synchronized (StyleEditor.this) {
				// Cleared before updating, so a change made during updatePreview schedules another
				// refresh.
				updatePending = false;
			}
			updatePreview();
		}
	};

	/**
	 * Setup preview browser for new content
	 */
	private void updatePreview() {
		// Warns only when a Browser exists; with the fallback composite, browser is null and the
		// return is silent.
		if (!browserReady) {
			if (browser != null)
				ILog.WARNING(getClass(), "Update of styles preview not possible because browser is not intialized properly");
			return;
		}

		if (editorStyles != null) {
			StringBuilder builder = new StringBuilder();
			// Builds one flat array of name and value pairs: a style with jsName color and value
			// red gives applyStyle(["color","red"]);
			builder.append("applyStyle([");
			boolean isFirst = true;
			for (CSSStyle style : editorStyles.getStyles(true)) {
				if (isFirst)
					isFirst = false;
				else
					builder.append(',');
				builder.append('"').append(style.jsName).append("\",");
				String value = style.value;
				// Backslash is escaped first so the backslashes added for quotes and line breaks
				// are not doubled; U+2028 and U+2029 can end a JavaScript string literal, so they
				// are escaped too; null or empty values become an empty string literal.
				if (value != null && !value.isEmpty())
					builder.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
							.replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")).append('"');
				else
					builder.append("''");
			}
			builder.append("]);");
			// Runs on the display thread, since updateRunnable is queued with asyncExec.
			browser.evaluate(builder.toString());
		}
	}

}
