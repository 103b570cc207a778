package com.zaltenex.swt;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.GetJavaDoc;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.text.KStringInfoProviderAdapter;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.js.JSFiles;
import com.galvedor.prop.GProp;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;
import com.galvedor.util.XFile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * A tooltip showing plain text, HTML in a browser, property tooltips or Java documentation.
 */
public class IzToolTipImpl extends DefaultToolTip {
	private final static ApplicationUI appUi = ApplicationUI.getInstance();

	private final static int shiftX = appUi.cx(10);
	private final static int browserHeight = appUi.cx(100);
	private final static int mediumWidth = appUi.cx(600);
	private final static int javaDocWidth = appUi.cx(700);
	private final static int maxWidth = appUi.cx(800);
	private final static int layoutMaxWidth = appUi.cx(1200);
	private final static int layoutMaxHeight = maxWidth;

	public static final String KEY = "com.zaltenex.tooltip";

	private int minimumWidth = layoutMaxWidth;

	private final Control control;
	private final Display display;

	private DesignerProp designerProp;
	private GProp<?> gProp;
	private String text;

	private static String htmlTemplate;
	private static int templateMarkerIndex;
	private static boolean hasStyleTag;
	private static File previewFile;


	private boolean useFixedFont;
	private boolean isHtml;
	private IzToolTipPropEnhancer propEnhancer;

	/**
	 * Creates a new tooltip handler
	 *
	 * @param control     the control to which the tooltip is added
	 * @param hideTimeout if true, the tooltip is hidden after 7 seconds
	 */
	public IzToolTipImpl(Control control, boolean hideTimeout) {
		this(control, false, hideTimeout);
	}

	/**
	 * Creates a new tooltip handler
	 *
	 * @param control     the control to which the tooltip is added
	 * @param noRecreate  if true, the tooltip uses the NO_RECREATE style, otherwise RECREATE
	 * @param hideTimeout if true, the tooltip is hidden after 7 seconds
	 */
	public IzToolTipImpl(Control control, boolean noRecreate, boolean hideTimeout) {
		super(control, noRecreate ? ToolTip.NO_RECREATE : ToolTip.RECREATE, false);
		this.control = control;
		display = control.getDisplay();
		setShift(new Point(shiftX, 0));
		setHideTimeout(hideTimeout);
		setPopupDelay(700);
	}

	/**
	 * Set tooltip hide timeout.
	 *
	 * @param timeout the flag to add/remove the 7 second timeout to the tooltip popup.
	 */
	public void setHideTimeout(boolean timeout) {
		setHideDelay(timeout ? 7000 : 0);
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		if (parent.isDisposed()) {
			return null;
		}

		IzFillLayout layout = new IzFillLayout();
		layout.maxWidth = layoutMaxWidth;
		layout.maxHeight = layoutMaxHeight;

		parent.setLayout(layout);

		Composite previewComposite = createContentArea(event, parent);
		// Child widgets' own tooltip texts are cleared so that they do not pop up over this
		// tooltip.
		clearTooltipText(previewComposite);

		for (Control child : parent.getChildren()) {
			layout.setFillLayoutData(child);
		}

		return previewComposite;
	}

	/**
	 * An SWTError (for example, a browser that cannot be created) is logged and gives null instead
	 * of propagating.
	 */
	private Composite createContentArea(Event event, Composite parent) {
		try {
			if (designerProp != null) {
				Composite ret = designerProp.createCNToolTip(event, null, parent);

				if (propEnhancer != null && ret != null) {
					propEnhancer.enhanceBottom(designerProp, ret);
				}

				return ret;
			} else if (gProp != null) {
				return DesignerProp.createCNToolTip(gProp, event, null, parent);
			} else if (text == null) {
				setFont(useFixedFont ? ApplicationUI.getInstance().getFixedFont() : null);
				return super.createToolTipContentArea(event, parent);
			} else {
				return createBrowserComposite(parent, parent, text, minimumWidth, isHtml);
			}
		} catch (SWTError e) {
			ILog.SEVERE(getClass(), "Failed tooltip creation", e);
			return null;
		}
	}

	/**
	 * Sets the tooltip text for basic type components.
	 *
	 * @param text the text of the tooltip
	 * @param mode the mode to apply: 2 for HTML, 1 for plain text in fixed font, otherwise plain text.
	 */
	public void ksetText(String text, int mode) {
		setText(text, mode, null);
	}

	/**
	 * Sets the tooltip text.
	 *
	 * @param text         the text of the tooltip
	 * @param mode         the mode to apply: 2 for HTML, 1 for plain text in fixed font, otherwise plain text.
	 * @param stringSource provides an optional style tag added to the HTML, or null
	 */
	public void setText(String text, int mode, KStringInfoProviderAdapter stringSource) {
		// Each setter resets the other content sources, because createContentArea takes the first
		// non-null one in the order designerProp, gProp, text.
		minimumWidth = maxWidth;
		designerProp = null;
		gProp = null;

		if (mode == 2) {
			boolean[] isHtmlHolder = new boolean[1];
			this.text = prepareHtml(text, isHtmlHolder, stringSource);
			isHtml = isHtmlHolder[0];
		} else {
			useFixedFont = mode == 1;
			this.text = null;

			// Fixed-font mode (1) is remembered here; HTML mode leaves useFixedFont as it was.
			text = text.replace("&", "&&"); // ampersands are escaped so they are not taken as mnemonics
			super.setText(text);
		}

		// The tooltip is hidden and shown again so new text appears at once, but only while the
		// cursor is over the control.
		this.hide();

		// Show at the cursor if it is inside the control
		final Point relative = control.toControl(display.getCursorLocation());
		final Point size = control.getSize();
		if (new Rectangle(0, 0, size.x, size.y).contains(relative)) {
			show(relative);
		}
	}

	private static String prepareHtml(String text, boolean[] isHtml, KStringInfoProviderAdapter stringSource) {
		// Static state: the flag set by the last prepareHtml call is what the next browser's
		// asyncExec reads, so it is shared by every tooltip.
		hasStyleTag = false;

		// Appending "[html]" makes the string at least six characters long, so substring(0, 6)
		// cannot throw on short input; text that does not start with "<html>" (any case) is
		// wrapped in the template.
		String prefixText = text + "[html]";
		if (!prefixText.substring(0, 6).equalsIgnoreCase("<html>")) {
			if (htmlTemplate == null) {
				try {
					htmlTemplate = Utilities.createString(XFile.loadFile(new File(JSFiles.getRoot(null), "previewHTML/previewHTML.html")));
					templateMarkerIndex = htmlTemplate.indexOf("%HERE%");
					if (templateMarkerIndex < 0) {
						throw new Exception("Missing %HERE% text in template document");
					}
				} catch (Throwable t) {
					ILog.SEVERE(IzToolTipImpl.class, "Failed loading HTML prefix text", t);
					htmlTemplate = "<html><body style='background-color:#FFF;height:100%;overflow:auto;margin:0px;font-family:\"Segoe UI\",Verdana,Helvetica,Sans-Serif;font-size:9pt;'>%HERE%</body>";
					templateMarkerIndex = htmlTemplate.indexOf("%HERE%");
				}
			}
			// The 6 skips the length of "%HERE%", so the template marker is replaced by the text.
			text = htmlTemplate.substring(0, templateMarkerIndex) + text + htmlTemplate.substring(templateMarkerIndex + 6);
			isHtml[0] = true;
		}

		if (stringSource != null) {

			// Add style tag to HTML
			String styleTag = stringSource.getStyleTagText();
			if (styleTag != null) {
				hasStyleTag = true;
				int i = text.indexOf("<head>");
				if (i >= 0) {
					// The 6 is the length of "<head>" (and of "<body>" below), so the style tag is
					// inserted just after the opening tag.
					text = text.substring(0, i + 6) + styleTag + text.substring(i + 6);
				} else {
					i = text.indexOf("<body>");
					if (i < 0) {
						ILog.SEVERE(IzToolTipImpl.class, "Tooltip HTML text does not contain HTML or HEAD tags", text);
					} else {
						text = text.substring(0, i + 6) + "<head>" + styleTag + "</head>" + text.substring(i + 6);
					}
				}
			}

		}

		return text;
	}

	/**
	 * Set a designer property as content.
	 * <p>The property is used only if it has a CNToolTip.
	 *
	 * @param prop the prop to query after tooltip source
	 */
	public void setProperty(DesignerProp prop) {
		setProperty(prop, null);
	}

	/**
	 * Set a designer property as content.
	 * <p>The property is used only if it has a CNToolTip.
	 *
	 * @param prop           the property to query after tooltip source
	 * @param propEnhancer the enhancer to call when building the content area.
	 */
	public void setProperty(DesignerProp prop, IzToolTipPropEnhancer propEnhancer) {
		this.minimumWidth = layoutMaxWidth;
		this.designerProp = prop.hasCNToolTip(null) ? prop : null;
		this.gProp = null;
		this.text = null;
		this.propEnhancer = propEnhancer;
	}

	/**
	 * Set a General Property as content.
	 * <p>The property is used only if it has a CNToolTip.
	 *
	 * @param prop the prop to query after tooltip source
	 */
	public void setProperty(GProp<?> prop) {
		this.minimumWidth = layoutMaxWidth;
		this.designerProp = null;
		this.gProp = DesignerProp.hasCNToolTip(prop, null) ? prop : null;
		this.text = null;
	}

	/**
	 * Set java member as content.
	 * <p>The tooltip is querying the given java member for documentation. If it has, show the result, otherwise the tooltip shows the member name and description.
	 *
	 * @param member the java member to fetch documentation for
	 */
	public void setJavaMember(IMember member) {
		this.minimumWidth = maxWidth;
		this.designerProp = null;
		this.gProp = null;
		// If there is no documentation, the text stays null, so plain text with the escaped member
		// description is shown instead.
		this.text = GetJavaDoc.getJavaDoc(member, 700, true);

		if (this.text == null) {
			String elementName = member.getElementName();
			super.setText(elementName + ":\n" + member.toString().replace("&", "&&"));
		} else {
			minimumWidth = javaDocWidth;
			// The content is treated as full HTML only when "</html>" appears after index 0; in
			// that case the browser is sized after loading.
			isHtml = this.text.lastIndexOf("</html>") > 0;
		}
	}

	/**
	 * Create browser based composite showing the documentation of a java member.
	 *
	 * @param backing the backing composite
	 * @param parent  the parent into which the browser is added
	 * @param member  the java member to fetch documentation for
	 * @return the created Composite, or null if there is no documentation or creation fails.
	 */
	public static Composite createJavaDocComposite(Composite backing, Composite parent, IMember member) {
		String htmlContent = GetJavaDoc.getJavaDoc(member, 700, true);
		if (htmlContent == null) {
			return null;
		}

		try {
			Composite browserComposite = createBrowserComposite(backing, parent, htmlContent, javaDocWidth, htmlContent.lastIndexOf("</html>") > 0);
			clearTooltipText(browserComposite);
			return browserComposite;
		} catch (SWTError e) {
			ILog.SEVERE(IzToolTipImpl.class, "Failed tooltip creation", e);
			return null;
		}
	}

	/**
	 * Create browser based composite for HTML content.
	 *
	 * @param backing      the backing composite
	 * @param parent       the parent into which the browser is added
	 * @param htmlContent  the html text to content to display
	 * @param minimumWidth the width to use for the browser
	 * @param isHtmlProper if true, the browser is hidden and sized when the content has loaded
	 * @return the wrapper Composite.
	 *
	 */
	private static Composite createBrowserComposite(final Composite backing, Composite parent, final String htmlContent, int minimumWidth, boolean isHtmlProper) {

		ApplicationUI appUi = ApplicationUI.getInstance();
		Shell shell = parent.getShell();
		// A one-element array so that the progress listener can publish the measured size, which
		// the wrapper then reports from computeSize.
		final Point[] computedSize = new Point[]{new Point(0, 0)};
		Composite wrapper = new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return computedSize[0];
			}
		};

		GridLayout wrapperLayout = new GridLayout(1, false);
		wrapperLayout.marginHeight = 0;
		wrapperLayout.marginWidth = 0;
		wrapperLayout.verticalSpacing = 0;
		wrapperLayout.horizontalSpacing = 0;

		wrapper.setLayout(wrapperLayout);

		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		Composite composite = SWTHelper.createBrowserOrCompositeForFailure(wrapper, appUi.widgetBackground);
		composite.setLayoutData(data);

		if (composite instanceof Browser) {

			Browser browser = (Browser) composite;

			browser.setEnabled(false); // The browser is not interacted with
			Display display = shell.getDisplay();

			if (isHtmlProper) {

				// Full HTML starts hidden and excluded from layout at a provisional size; the
				// progress listener sizes it once loading completes.
				data.exclude = true;
				browser.setVisible(false);
				browser.setSize(Math.min(maxWidth, minimumWidth), browserHeight);

				browser.addProgressListener(new IzToolTipImplClosure2(browser, display, appUi, minimumWidth, data, computedSize, shell));

				// Count the browser tooltips of the shell
				Integer tooltipCount = (Integer) shell.getData(KEY);
				// Per-shell counter of browser tooltips stored under KEY, starting at 1.
				shell.setData(KEY, tooltipCount != null ? tooltipCount.intValue() + 1 : 1);

			} else {

				data.minimumWidth = minimumWidth;
				data.minimumHeight = browserHeight;

				computedSize[0] = new Point(Math.min(maxWidth, minimumWidth), browserHeight);
			}

			display.asyncExec(() -> {
				if (browser.isDisposed()) {
					return;
				}
				// With a style tag, the HTML is written to a temp file and loaded by URL. Only one
				// preview file is kept at a time, and the previous one is deleted first.
				if (hasStyleTag) {
					// Write the HTML to a temporary file and load it by URL
					String stage = "create preview HTML to file";
					try {
						if (previewFile != null) {
							previewFile.delete();
						}
						previewFile = File.createTempFile("iz-tooltip-css-", ".html");

						stage = "create preview HTML " + previewFile.getAbsolutePath();
						try (FileWriter outputFile = new FileWriter(previewFile);) {
							outputFile.write(htmlContent);
						}
						browser.addListener(SWT.Dispose, event -> {
							if (previewFile != null) {
								if (previewFile.delete()) {
									previewFile = null;
								}
							}
						});

						try {
							browser.setUrl(previewFile.getAbsoluteFile().toURI().toURL().toExternalForm());
						} catch (MalformedURLException e) {
							// The fallback builds a file URL by hand, with backslashes turned into
							// slashes.
							browser.setUrl("file:/" + previewFile.getAbsolutePath().replace('\\', '/'));
						}
					} catch (IOException e) {
						ILog.SEVERE(IzToolTipImpl.class, "Failed saving tooltip to disk: " + stage, e);
						// Fall back to setting the text directly.
						browser.setText(htmlContent);
						if (previewFile != null) {
							if (previewFile.delete()) {
								previewFile = null;
							}
						}
					}
				} else {
					browser.setText(htmlContent);
				}
			});
		}

		clearTooltipText(wrapper);

		return wrapper;
	}

	/**
	 * Creates html browser using the tooltip functionality.
	 *
	 * @param backing the backing composite
	 * @param parent the parent into which the browser is added
	 * @param htmlString the html source information
	 * @param stringSource provides the HTML string and an optional style tag
	 * @return the created Composite or null if creation fails.
	 */
	public static Composite createHTMLComposite(Composite backing, Composite parent, KString htmlString, KStringInfoProviderAdapter stringSource) {
		boolean[] isHtmlHolder = new boolean[1];
		String htmlText = htmlString.getHTMLString(stringSource);
		htmlText = prepareHtml(htmlText, isHtmlHolder,stringSource);

		try {
			return createBrowserComposite(backing, parent, htmlText, maxWidth, isHtmlHolder[0]);
		} catch (SWTError e) {
			ILog.SEVERE(IzToolTipImpl.class, "Failed tooltip creation", e);
			return null;
		}
	}

	private static void clearTooltipText(Control topComposite) {
		if (topComposite != null && !topComposite.isDisposed()) {
			topComposite.setToolTipText(null);
			if (topComposite instanceof Composite) {
				for (Control child : ((Composite) topComposite).getChildren()) {
					clearTooltipText(child);
				}
			}
		}
	}

}
