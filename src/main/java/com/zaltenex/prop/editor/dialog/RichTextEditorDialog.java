/*
 * Hosts an HTML rich-text editor page, served by the internal web server, inside an SWT browser
 * and trades content with it through one JavaScript callback, izCallback0. open builds the shell
 * and runs a modal event loop until the shell is disposed, then returns editedString; OK replaces
 * it with the page's reply and Cancel sets it to null. The page passes a numeric code: 0 fetches
 * the starting HTML and enables OK, 1 delivers edited HTML, 2 logs, 3 reads a dialogValues slot,
 * and 4 to 6 open native sub-dialogs whose results are written to dialogValues and announced back
 * by evaluating a JS callback. The dialog also acts as the IKStringInfoProvider passed to KString
 * when rendering editor HTML.
 */
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.editor.ImageReferencePropEditor;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.font.FontFiles;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.IKStringInfoProvider;
import com.galvedor.text.KString;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("unused")
public class RichTextEditorDialog extends Dialog implements IKStringInfoProvider {
	
	/**
	 * Scratch slots shared with the page: handleDialogRequest fills them and code 3 lets the
	 * script read one back by index; an index outside 0..4 throws inside the callback, which is
	 * logged and answered with null.
	 */
	private final String[] dialogValues = new String[5];
	private final ModuleModel moduleModel;

	private Shell shell;
	private Browser browser;
	private Button okButton;
	/**
	 * Cleared before izGetText is evaluated and set by the code 1 callback, which runs while that
	 * evaluate call is still in progress.
	 */
	private volatile boolean replyReceived;
	private boolean usesTagProcessing;

	private KString editedString;
	private String replyHtml;
	
	
	public static boolean isEnabled() {
		return false;
	}
	
	/**
	 * Creates a new rich text editor dialog.
	 */
	public RichTextEditorDialog(Shell parentShell, ModuleModel moduleModel, KString kStringEdited, Boolean tagProcessing) {
		super(parentShell, SWT.NONE);
		setText("Rich text editor");
		this.moduleModel = moduleModel;
		editedString = kStringEdited;
		// Precedence is the explicit argument, then the edited string's own setting, then true
		// when both are null.
		usesTagProcessing = tagProcessing != null ? tagProcessing : (kStringEdited != null ? kStringEdited.usesTagProcessing() : true);
	}

	/**
	 * Opens the dialog and returns the edited string text if the user pressed the OK button else null.
	 */
	public KString open() {
		buildShell();

		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();

		// A window closed through its title bar leaves editedString untouched, so the string
		// passed in is returned as it was.
		return editedString;
	}

	public File getWebServerRoot() {
		return InternalWebServer.getInstance().getRootDirectory();
	}

	public String getHTTPServer() {
		int port = InternalWebServer.getInstance().getWebServerPort();
		// A port of zero or less means no server URL, so image insertion in code 6 is skipped.
		return port > 0 ? "http://localhost:" + port : null;
	}

	@Override
	public double getDPR() {
		return 1;
	}
	
	@Override
	public String getTargetLanguageCode() {
		return null;
	}

	@Override
	public String getResourcePrefix() {
		return("/$");
	}

	public boolean installFont(String fontFile) {
		return false;
	}

	@Override
	public boolean installFonts(List<FontFiles> fontFilesList) {
		return false;
	}
	
	public IImageTarget getImageTarget(String itemReference) {
		// Resolves the reference against the module's root container; props that are not image
		// targets give null.
		Object itemProp = moduleModel.getRootContainer().getPropFromReference(itemReference);
		if (itemProp instanceof IImageTarget) {
			return (IImageTarget)itemProp;
		}
		return null;
	}
	
	public boolean doAddReference() {
		return true;
	}
	
	public boolean shouldResolve() {
		return false;
	}
	
	@Override
	public GProp<?> getResolveReferenceProperty() {
		return moduleModel.getRootContainer();
	}

	private void buildShell() {
		ApplicationUI ui = ApplicationUI.getInstance();
		int gap = ui.s10();

		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
		shell.setImage(ui.imageRichText);
		shell.setText(getText());

		ui.center(shell, this.getClass(), 750, 650);

		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginTop = 0;
		shell.setLayout(gridLayout);

		browser = SWTHelper.createBrowser(shell, ui.widgetBackground);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Registration and the URL load are both queued with asyncExec, so the callback exists
		// before loading starts; the isDisposed checks cover a shell closed before either task
		// runs.
		browser.getDisplay().asyncExec(() -> {
			if (!browser.isDisposed()) {
				new BrowserFunction(browser, "izCallback0") {
					@Override
					public Object function(Object[] arguments) {
						String funcId = "n/a";
						try {
							// JavaScript numbers arrive as Double, so the code is cast and
							// truncated to int.
							int f = ((Double)arguments[0]).intValue();
							switch (f) {
							case 0:
								// The page asking for its content shows that it has loaded, so OK
								// becomes usable only from this point.
								okButton.setEnabled(true);
								return (editedString != null) ? editedString.getRawHTMLStringForEditor(RichTextEditorDialog.this) : "";
							case 1:
								// Stores the reply for the OK handler, which reads it right after
								// its evaluate call returns.
								replyHtml = (String)arguments[1];
								replyReceived = true;
								return null;
							case 2:
								ILog.FINEST(RichTextEditorDialog.class,"JS LOG --- " + (String)arguments[1]);
								return null;
							case 3:
								return dialogValues[((Double)arguments[1]).intValue()];
							default:
								// Codes 4 to 6 open sub-dialogs; any other code is logged as
								// invalid by handleDialogRequest.
								handleDialogRequest(f, arguments);
								return(null);
							}
						} catch (Exception e) {
							ILog.SEVERE(RichTextEditorDialog.class,"Error parsing JS callback '" + funcId + "': " + e);
						}
						return(null);
					}
				};
			}
		});
		browser.getDisplay().asyncExec(() -> {
			if (!browser.isDisposed()) {
				browser.setUrl(InternalWebServer.getInstance().getHTTPFileUrl("editor/editor.html"));
			}
		});

		LineWidget lineWidget = new LineWidget(shell, true, SWT.NONE, 1);
		lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Button bar panel.
		Composite buttonBar = new Composite(shell, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout gl = new GridLayout(2, true);
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginRight = gap / 2;
		gl.marginBottom = gap;
		gl.marginTop = gap;
		buttonBar.setLayout(gl);

		// OK button.
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.widthHint = ui.cx(80);
		okButton = new Button(buttonBar, SWT.PUSH);
		okButton.setEnabled(false);
		okButton.setLayoutData(gridData);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Reset first so that a reply left over from an earlier press is never taken
					// as the answer to this one.
					replyReceived = false;
					browser.evaluate("izGetText();");
					// If the page did not call back during evaluate, the dialog stays open and
					// nothing is changed.
					if (replyReceived) {
						editedString = KString.createKStringForEditor(replyHtml, usesTagProcessing);
						// The reply is parsed, rendered back to raw HTML without a provider and
						// parsed again, so the stored string is what the parser makes of its own
						// output.
						replyHtml = editedString.getRawHTMLStringForEditor();
						editedString = KString.createKStringForEditor(replyHtml, usesTagProcessing);
						shell.dispose();
					}
				} catch (Exception ex) {
					ILog.SEVERE(RichTextEditorDialog.class, "Error parsing JS reply", ex);
				}
			}
		});
		shell.setDefaultButton(okButton);

		// Cancel button.
		Button cancelButton = new Button(buttonBar, SWT.PUSH);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editedString = null;
				shell.dispose();
			}
		});
	}

	private void handleDialogRequest(int f, Object[] arguments) {
		// Names the current step for the log line; it is updated just before each JS evaluate so a
		// failure there reports that call.
		String funcStr = "Display dialog " + f;
		try {
			switch (f) {
			case 4://Insert Text Dialog
			{
				// With the flag false both slots are empty strings, so the insert-text dialog
				// opens blank.
				boolean hasThrobberData = ((Boolean)arguments[1]).booleanValue();
				int reply;
				dialogValues[0] = "";
				dialogValues[1] = "";
				if (hasThrobberData) {
					dialogValues[0] = (String)arguments[2];
					dialogValues[1] = (String)arguments[3];
				}
				reply = new InsertTextDialog(shell, dialogValues).open();
				funcStr = "Executing JS izInsTextCB(" + reply + ");";
				// The sub-dialog's integer result is passed straight to the page as the callback
				// argument.
				browser.evaluate("izInsTextCB(" + reply + ");");
			}
			break;
			case 5://Hyperlink Dialog
			{
				dialogValues[0] = (String)arguments[1]; //Current Link
				dialogValues[1] = (String)arguments[2]; //Current LinkType
				dialogValues[2] = (String)arguments[3]; //Current Tooltip
				int reply = new HyperlinkDialog(shell, moduleModel, dialogValues).open();
				funcStr = "Executing JS izLinkCB(" + reply + ");";
				browser.evaluate("izLinkCB(" + reply + ");");
			}
			break;
			case 6://Select Image Definition Dialog
			{
				String currentSelection = (String)arguments[1];
				// Returns the chosen reference key, or null when the user cancels, in which case
				// the page gets no callback.
				String propRefKey = new SelectPropDialog(shell, "Select Single Image Definition", ApplicationUI.getInstance().imageSingleImage,
						moduleModel, null, new ImageDefinitionFilter(true), ImageReferencePropEditor.CLASSES, currentSelection,
						6).open();
				if (propRefKey != null) {
					IImageTarget imgTarget = getImageTarget(propRefKey);
					if (imgTarget != null) {
						ClientImageData cid = imgTarget.getClientImageData();
						if (cid != null) {
							String httpServer = getHTTPServer();
							String defaultResource = cid.getDefaultResource();
							if (httpServer != null && defaultResource != null) {
								dialogValues[0] = getHTTPServer() + "/$" + cid.getDefaultResource();
								dialogValues[1] = propRefKey;
								dialogValues[2] = Integer.toString(cid.imageWidth);
								dialogValues[3] = Integer.toString(cid.imageHeight);
								dialogValues[4] = cid.alt;
								funcStr = "Execute JS izLinkCB(1);";
								// Slots 0 to 4 now hold URL, reference key, width, height and alt
								// text for the page to fetch with code 3.
								browser.evaluate("izLinkCB(1);");
							}
						}
					}
				}
			}
			break;
			default:
				throw(new Exception("Invalid JS function: " + f));
			}
		} catch (Exception e) {
			ILog.SEVERE(this.getClass(), funcStr + ": " + e);
		}
	}
	
}
