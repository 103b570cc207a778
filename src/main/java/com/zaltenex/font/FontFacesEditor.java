/*
 * Shows and edits a tree of font faces, with a filtered structure tree and a property editor on
 * the left and an embedded browser preview on the right. The browser loads a page from the
 * internal web server, and nothing is sent to it until that page calls back onJSInitialized and
 * browserReady becomes true. Property edits go through schedulePreviewUpdate, which merges bursts
 * into one deferred refresh. Selection, filter and sample-text changes call refreshPreview
 * directly. refreshPreview builds @font-face CSS and HTML for the selected entries, or for every
 * family that matches the filter, and pushes each of them only when it has changed. The chosen
 * sample text is stored as the TYPE atom on each font-files entry and read back to check the
 * dropdown's radio items; initEditor must run before the composite is built, because the tree is
 * fed from fontFaces.
 */
package com.zaltenex.font;

import com.zaltenex.Activator;
import com.zaltenex.editor.CollapseAllAction;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.ExpandAllAction;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.font.prop.EditorFontFaces;
import com.zaltenex.font.prop.EditorFontFile;
import com.zaltenex.font.prop.EditorFontFiles;
import com.zaltenex.font.prop.FontDesignerProp;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.prop.editor.ReferencePropEditor;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.font.FontFormat;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTBorderLayout;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.HTMLUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PartInitException;

/**
 *	Editor to show and edit font faces.
 */
public class FontFacesEditor extends PropEditorPart
{
	/** The editor-ID. */
	public static final String ID= FontFacesEditor.class.getName();

	/** Default font sizes to show in the preview. */
	private static final int[] FONT_SIZES= { 10, 12, 14, 16, 18, 24, 30, 40 };

	/** Font sizes to show in the preview if nothing is selected. */
	private static final int[] PREVIEW_SIZES= { 24 };

	/** SashForm to divide the property-editor left and the face preview right */
	private SashForm mainSash;

	/** Page to edit the selected Face properties. */
	private PropertyEditor propertyEditor;

	/** The Font Faces tree instance */
	private EditorFontFaces fontFaces;

	/**
	 * Filter text box in the structure header; refreshPreview also uses its text to narrow the
	 * families shown when nothing is selected.
	 */
	private IzFilter filter;
	private FilteredCommonViewer viewer;

	/** Viewer displays the selected font Faces. */
	private Browser browser;
	/**
	 * True from the moment refreshTask is posted until it starts, so a burst of property events
	 * queues only one asyncExec.
	 */
	private boolean updatePending;
	/**
	 * Set only on the UI thread after the page's onJSInitialized callback; until then
	 * refreshPreview and schedulePreviewUpdate return without touching the browser.
	 */
	private boolean browserReady;

	// Actions to import and add font faces and font files
	private PartAction importAction, addFileAction, addFaceAction;

	// Menu items defining the sample text types text
	private IzMenuItem[] textItems;
	/**
	 * The last radio item of the dropdown, enabled only when a considered font file is in TrueType
	 * or OpenType format.
	 */
	private IzMenuItem glyphsItem;

	// Sizes to view in the preview pane
	private int[] fontSizes= FONT_SIZES;
	/**
	 * Used when nothing is selected, so the list of all families shows one 24px sample each
	 * instead of the eight sizes in fontSizes.
	 */
	private int[] previewSizes= PREVIEW_SIZES;

	/** Set of loaded files (for which the glyphs are evaluated). */
	private HashSet<File> loadedFiles;

	/**
	 * CSS and HTML last pushed to the browser, both in raw form before quote escaping; they start
	 * as null, so the first refresh always sends both, even when empty.
	 */
	private String lastFaceCss, lastPreviewHtml;

	/** Sample texts: pairs of menu name and preview HTML. */
	public static final String[] TEXTS = {"Standard",
			"<div style='white-space:nowrap'>The Quick Brown Fox &ndash; ABCDEFGHIJK abcdefghijk 10 000<br>AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvXxYyZz<br>0123456789 :.;, &mdash; &quot;\u00a7\u00bd' !@#\u00a3$\u00a4%&amp; &lt;|&gt; {=} [+] (-) /*?</div>",
			"Latin",
			"Lorem ipsum dolor sit amet, ei sea solum nusquam inimicus. Te usu quis fugit laboramus. Latine reprimique in pri, qui vocent signiferumque in, ius in cetero vocibus abhorreant. Ut sed vidisse veritus, nominavi philosophia conclusionemque sed ea. Nulla tritani vel te, cu modo impedit ponderum est. Ei veritus corrumpit eum, an vel nusquam qualisque, porro consectetuer signiferumque vis ne.",
			"Cyrillic (\u041a\u0438\u0440\u0438\u0301\u043b\u043b\u0438\u0446\u0430)",
			"\u0412\u044f\u0448 \u0435\u0434 \u0436\u044d\u043c\u043f\u044d\u0440 \u0438\u0440\u0435\u0443\u0440\u044b \u043a\u043e\u043d\u0447\u044e\u043b\u0430\u0442\u0443, \u0432\u0435\u043a\u0436 \u0435\u0434 \u0445\u0430\u0440\u044e\u043c \u0444\u0430\u043a\u044d\u0442\u044d \u043f\u0440\u0451\u043d\u043a\u0438\u043f\u044b\u0437. \u0410\u0436\u0436\u044e\u043c \u0435\u043c\u043f\u044d\u0442\u044e\u0441\u044a \u043a\u0443 \u0448\u044d\u0430, \u0430\u043d \u0430\u0433\u0430\u043c \u043d\u043e\u0432\u0443\u043c \u0434\u0451\u043a\u0430\u043d\u0442 \u0432\u0435\u043a\u0436. \u0417\u044e\u0447\u043a\u0451\u043f\u0438\u0442 \u0434\u044d\u043b\u044c\u044c\u044f\u043a\u0430\u0442\u0435\u0437\u0448\u0438\u043c\u044f \u0436\u044f\u0442 \u044d\u044e, \u0445\u0451\u0437 \u044d\u043a\u0437 \u0431\u0440\u0443\u0442\u044d \u043f\u0430\u0443\u043b\u043e \u043f\u0430\u0440\u0442\u0439\u044d\u043d\u0434\u043e. \u0412\u044d\u043b \u0430\u043d\u0451\u043c\u0430\u043b \u0430\u044d\u0442\u044b\u0440\u043d\u043e \u0432\u044d\u0440\u0442\u044b\u0440\u044d\u043c \u044d\u0430, \u0435\u044e\u0436 \u0444\u0430\u043a\u044d\u0440 \u043c\u044e\u043d\u044b\u0440\u044d \u043d\u044d.",
			"Greek (\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac)",
			"\u03a4\u03c9\u03bb\u03bb\u03b9\u03c4 \u03b5\u03bb\u03b9\u03b3\u03b5\u03bd\u03b4\u03b9 \u03bc\u03bd\u03b5\u03c3\u03b1\u03c1\u03c3\u03c7\u03c5\u03bc \u03bd\u03b5\u03c2 \u03c5\u03b8. \u03a0\u03c1\u03b9 \u03ba\u03c5\u03bf\u03b4\u03c3\u03b9 \u03b5\u03c6\u03c6\u03b9\u03c3\u03b9\u03b1\u03bd\u03b8\u03c5\u03c1 \u03b1\u03b4, \u03b9\u03c8\u03c5\u03bc \u03c5\u03c4\u03b1\u03bc\u03c5\u03c1 \u03c0\u03b5\u03c1\u03c3\u03b9\u03c0\u03b9\u03b8 \u03b5\u03c5\u03bc \u03b5\u03be. \u0394\u03b5\u03b8\u03c1\u03b1\u03be\u03b9\u03b8 \u03c1\u03b5\u03c6\u03b5\u03c1\u03c1\u03b5\u03bd\u03c4\u03c5\u03c1 \u03bc\u03b5\u03b1 \u03b8\u03b5. \u039d\u03bf\u03c3\u03b8\u03c1\u03c5\u03b4 \u03b1\u03c3\u03c5\u03c3\u03b1\u03b8\u03b1 \u03b1\u03b4 \u03ba\u03c5\u03b9, \u03b5\u03c3\u03b8 \u03c3\u03c9\u03bd\u03c3\u03c5\u03bb \u03c0\u03b5\u03b8\u03b5\u03bd\u03b8\u03b9\u03c5\u03bc \u03b1\u03b4\u03c6\u03b5\u03c1\u03c3\u03b1\u03c1\u03b9\u03c5\u03bc \u03bd\u03bf. \u03a0\u03c1\u03b9 \u03b1\u03bb\u03b9\u03b9 \u03b4\u03b9\u03c3\u03b8\u03b1\u03c2 \u03b5\u03bb\u03b5\u03b9\u03c6\u03b5\u03bd\u03b4 \u03b9\u03b4, \u03b4\u03c5\u03bf \u03ba\u03c5\u03bf\u03b4\u03c3\u03b9 \u03b5\u03c5\u03c1\u03b9\u03c0\u03b9\u03b4\u03b9\u03c2 \u03b5\u03c4. \u03a3\u03bf\u03bb\u03b5\u03c4 \u03b5\u03c6\u03b5\u03c1\u03c4\u03b9 \u03c3\u03c5 \u03c3\u03b5\u03b1. \u039d\u03b9\u03c3\u03bb \u03c0\u03c1\u03bf\u03b4\u03b5\u03c3\u03b5\u03b8 \u03c0\u03bf\u03c3\u03b9\u03b4\u03bf\u03bd\u03b9\u03c5\u03bc \u03b5\u03b1 \u03ba\u03c5\u03bf, \u03bc\u03b5\u03bb \u03b9\u03c5\u03c3\u03b8\u03bf \u03c3\u03c5\u03c3\u03b9\u03c0\u03b9\u03b1\u03bd\u03c4\u03c5\u03c1 \u03b9\u03bd.",
			"Hindi (\u0939\u093f\u0902\u0926\u0940)",
			"\u0914\u0930\u094d\u096a\u096b\u0966 \u092a\u094d\u0930\u0947\u0930\u0928\u093e \u092a\u094d\u0930\u0924\u093f\u092c\u0927 \u0935\u093f\u092d\u093e\u0917 \u0906\u092a\u0915\u094b \u0935\u093e\u0938\u094d\u0924\u0935 \u0935\u0948\u0936\u094d\u0935\u093f\u0915 \u0935\u093f\u092d\u093e\u0917 \u0968\u096a\u092d\u093f \u092c\u0928\u093e\u0928\u0947 \u0926\u094d\u0935\u093e\u0930\u093e \u0938\u094d\u0925\u093e\u092a\u093f\u0924 \u0915\u094d\u0937\u092e\u0924\u093e\u0964 \u0926\u0947\u0924\u0947 \u0939\u094b\u0938\u0915\u0947 \u0935\u0930\u094d\u0924\u092e\u093e\u0928 \u0935\u093f\u092d\u093e\u091c\u0928\u0915\u094d\u0937\u092e\u0924\u093e \u0909\u0926\u0947\u0936 \u0925\u093e\u0924\u0915 \u0927\u094d\u0935\u0928\u093f \u0939\u0948\u0964\u0905\u092d\u0940 \u0915\u093e\u0930\u094d\u092f\u0938\u093f\u0927\u093e\u0928\u094d\u0924\u094b \u0909\u092a\u0932\u092c\u094d\u0927 \u092a\u0930\u093f\u0935\u0939\u0928 \u0935\u0930\u094d\u0924\u092e\u093e\u0928 \u0915\u0930\u0924\u0940 \u0926\u094c\u0930\u093e\u0928 \u0905\u0928\u0941\u0935\u093e\u0926\u0915 \u091c\u093e\u0928\u0915\u093e\u0930\u0940 \u0928\u093f\u0930\u094d\u092e\u093e\u0924\u093e \u0968\u096a\u092d\u093f \u0935\u093f\u0935\u0930\u0928 \u092f\u0927\u092a\u093f \u0935\u093e\u0938\u094d\u0924\u0935\u093f\u0915 \u0938\u093e\u0930\u094d\u0935\u091c\u0928\u093f\u0915 \u0939\u094b\u0938\u0915\u0947 \u092c\u093e\u091c\u093e\u0930 \u0924\u0915\u0930\u0940\u092c\u0928 \u092e\u0930\u094d\u092f\u093e\u0926\u093f\u0924 \u0935\u093f\u0936\u094d\u0935\u0935\u094d\u092f\u093e\u092a\u093f \u0916\u0923\u094d\u0921 \u0915\u094d\u0937\u092e\u0924\u093e \u0906\u0902\u0924\u0930\u0915\u093e\u0930\u094d\u092f\u0915\u094d\u0937\u092e\u0924\u093e \u0915\u0932\u0907\u0938 \u092a\u0939\u094b\u091a\u0964 \u0922\u093e\u0902\u091a\u093e \u092a\u0939\u094b\u091a\u093e\u0928\u093e \u0909\u092a\u092f\u094b\u0917\u0915\u0930\u094d\u0924\u093e \u0932\u0947\u0928\u0947 \u0935\u093f\u0915\u0938\u093f\u0924 \u092a\u094d\u0930\u0947\u0930\u0928\u093e \u0905\u0935\u093f\u0930\u094b\u0927\u0924\u093e \u0932\u093f\u092f\u0947 \u092a\u0941\u0930\u094d\u0935",
			"Chinese (\u7b80\u4f53)",
			"\u533b\u56fd\u5f85\u79c0\u7530\u5f53\u5f7c\u6b21\u8cea\u6301\u6c38\u8a95\u3002\u6a19\u8ac7\u7d4c\u7d19\u7b2c\u653f\u8b72\u8005\u541b\u5897\u5ff5\u5e38\u3002\u6a2a\u8abf\u5931\u7b11\u5bbf\u9152\u5c06\u65e5\u7d66\u88ab\u88c2\u7403\u5efa\u3002\u610f\u4e0a\u540c\u8005\u5408\u69cb\u7684\u767a\u4e2d\u767a\u6b62\u5225\u8ac7\u5ea7\u53ca\u7528\u5199\u5897\u7814\u8ca9\u3002\u672b\u4f01\u9ac4\u9001\u969b\u65ad\u7b2c\u65c5\u63d0\u56f0\u6f14\u6240\u5370\u9020\u3002\u90ce\u6c60\u6848\u6848\u65b0\u5099\u653e\u89a7\u5439\u65b9\u7530\u5b50\u8f09\u9023\u7dcf\u6559\u3002\u5ef7\u6c11\u7121\u6307\u578b\u899a\u9769\u982d\u8c61\u6e1b\u7981\u5168\u4fdd\u843d\u5341\u52d5\u7121\u9580\u862d\u7981\u3002\u96e3\u5929\u5e83\u5831\u6e7f\u5bb9\u52a9\u6e96\u65bd\u5eb7\u7a3f\u5927\u5225\u8457\u821e\u4eba\u5f01\u5f8c\u5fc5\u7530\u3002\u7d4c\u6bba\u5546\u5316\u5c31\u4ef2\u8a00\u60c5\u529b\u73fe\u8eab\u89b3\u9580\u7d30\u9589\u7af6\u8b1d\u3002",
			"Japanese (\u65e5\u672c\u8a9e)",
			"\u4eac\u3079\u3048\u5b58\u9ebb\u30e0\u8005\u8328\u3063\u3042\u3058\u30a4\u902e\u5ea6\u308b\u3084\u59ff\u6700\u30bd\u30b3\u30c4\u30bb\u7a8354\u571f\u30b7\u8a31\u56f0\u3079\u3058\u3055\u72d9\u751f\u30eb\u30ed\u30ef\u96ea\u5468\u90e8\u671f\u3074\u304c\u3084\u3075\u6bce\u57a3\u731b\u8aed\u5a01\u307c\u3002\u6642\u30db\u30b9\u30df\u30cd\u6226\u60aa\u30eb\u30e9\u30af\u8efd\u7d00\u73fe\u30b7\u5199\u5024\u55b6\u3048\u3042\u30e9\u305e\u596e2\u91ce\u30a4\u30cd\u30ed\u30e6\u5b8c1\u51fa\u30ea\u3070\u5834\u963b\u3087\u3052\u3078\u6295\u88ab5\u6771\u627f\u73fe\u30d2\u30a4\u30b3\u30a8\u5165\u6c42\u30af\u308c\u304a\u3002\u511f\u30fc\u907a\u5bcc\u30b5\u30cf\u677e\u7d1b\u30f1\u30b5\u751f\u6700\u30ca\u30b3\u30ab\u8a00\u5c06\u30b7\u30af\u6d88\u9001\u30b5\u540c1\u4e5d\u3063\u9759\u5e74\u3092\u30eb\u305e\u6b69\u8ee2\u30d8\u672b\u82b3\u5ea6\u8077\u3070\u70b9\u5831\u30ec\u305d\u306b\u4e8b\u68ee\u306d\u6674\u505c\u308b\u3093\u738b\u4e00\u3042\u80fd\u5bc4\u3067\u3053\u305e\u529b\u4ee3\u3050\u308b\u3051\u5225\u5185\u516d\u554f\u305e\u3087\u3002",
			"Arabic (\u0627\u0644\u0639\u0631\u0628\u064a\u0629)",
			"<div style='text-align:right' dir='rtl'>\u0625\u0630 \u0627\u0644\u0627 \u063a\u0631\u0651\u0629\u060c \u0648\u0639\u064f\u0631\u0641\u062a, \u0627\u0646\u0647 \u0642\u062f\u0645\u0627 \u0628\u0627\u0644\u0631\u0651\u062f \u0639\u0644. \u0627\u0646 \u064a\u0639\u0628\u0623 \u0627\u0644\u0634\u0631\u0642\u064a\u0629 \u0627\u0644\u062f\u0651\u0641\u0627\u0639 \u0641\u0635\u0644. \u0639\u0646 \u064a\u062a\u0645 \u062d\u0642\u0648\u0644 \u0627\u0644\u0622\u062e\u0631 \u062a\u062d\u0631\u0651\u0643\u062a. \u062b\u0645 \u0645\u0639\u0627\u0645\u0644\u0629 \u0627\u0644\u0645\u0634\u062a\u0651\u062a\u0648\u0646 \u0639\u062f\u0645, \u0646\u0641\u0633 \u0647\u0627\u0631\u0628\u0631 \u0627\u0639\u0644\u0627\u0646 \u0627\u0644\u0634\u0647\u064a\u0631\u0629 \u062a\u0645.</div>",
			"Hebrew (\u05e2\u05d1\u05e8\u05d9\u05ea)",
			"<div style='text-align:right' dir='rtl'>\u05dc\u05d5\u05d7 \u05d4\u05e0\u05d3\u05e1\u05ea \u05dc\u05d5\u05d9\u05e7\u05d9\u05e4\u05d3\u05d9\u05d4 \u05d0\u05ea, \u05d6\u05d0\u05ea \u05d4\u05d9\u05d5\u05dd \u05ea\u05d9\u05e7\u05d5\u05e0\u05d9\u05dd \u05d8\u05db\u05e0\u05d5\u05dc\u05d5\u05d2\u05d9\u05d4 \u05d1\u05d4, \u05d1\u05d4 \u05d4\u05d9\u05d0 \u05d1\u05e7\u05dc\u05d5\u05ea \u05d5\u05d9\u05e7\u05d9\u05de\u05d3\u05d9\u05d4 \u05de\u05d9\u05ea\u05d5\u05dc\u05d5\u05d2\u05d9\u05d4. \u05d1\u05d4 \u05e2\u05d6\u05d4 \u05d4\u05e8\u05d5\u05d7 \u05d5\u05e7\u05e9\u05e7\u05e9 \u05de\u05d3\u05d9\u05e0\u05d5\u05ea. \u05d3\u05ea \u05d1\u05e8\u05d9\u05ea \u05d5\u05e7\u05e9\u05e7\u05e9 \u05e9\u05d9\u05e0\u05d5\u05d9\u05d9\u05dd \u05db\u05dc\u05dc, \u05e0\u05e4\u05dc\u05d5 \u05d5\u05e7\u05e9\u05e7\u05e9 \u05d1\u05e7\u05e8 \u05d3\u05ea. \u05e9\u05ea\u05d9 \u05d0\u05dd \u05de\u05d9\u05d6\u05de\u05d9 \u05e9\u05d0\u05dc\u05d5\u05ea \u05dc\u05d0\u05d7\u05e8\u05d5\u05e0\u05d4, \u05d0\u05dd \u05d0\u05e0\u05d0 \u05de\u05e9\u05e4\u05d8\u05d9\u05ea \u05d5\u05d0\u05dc\u05e7\u05d8\u05e8\u05d5\u05e0\u05d9\u05e7\u05d4, \u05e7\u05dc\u05d0\u05e1\u05d9\u05d9\u05dd \u05dc\u05de\u05ea\u05d7\u05d9\u05dc\u05d9\u05dd \u05db\u05ea\u05d1 \u05d3\u05ea.</div>"};

	/**
	 * Constructor called by Eclipse.
	 */
	public FontFacesEditor()
	{
		super(EditorFontFaces.class);
	}

	/**
	 * Keeps the edited container as the font faces tree, which the cast requires to be an
	 * EditorFontFaces, and starts an empty set of loaded files; createStructurePanel reads
	 * fontFaces, so this has to run before the editor composite is created.
	 */
	@Override
	protected void initEditor(PropCnr propCnr) throws PartInitException
	{
		fontFaces= (EditorFontFaces)propCnr;
		loadedFiles= new HashSet<File>();
	}

	/**
	 * Must run before the toolbar buttons are added and before createStructurePanel copies the
	 * actions into its context-menu array; otherwise both would hold nulls.
	 */
	private void createActions()
	{
		importAction= new PartAction(this, "Import font faces...", "Import font faces from CSS", ir.get("import_font_face.gif"))
				.with(()->importFontFaceCss());
		addFaceAction= new PartAction(this, "Add font f&ace...", "Add a font face definition", appUI.getNewImageDescriptor(appUI.imageFontFaces))
				.with(()->addFontFace());
		// The same method called with false is the enablement check in updateStatesEx; with true
		// it actually adds the file.
		addFileAction= new PartAction(this, "Add font f&ile...", "Add a font file", appUI.getNewImageDescriptor(appUI.imageFontFile))
				.with(()->addFontFile(true));
	}

	/**
	 * Create the part's contents.
	 */
	@Override
	protected void createEditorComposite(Composite parent)
	{
		// A horizontal main sash: the left side stacks the toolbar, the structure tree and the
		// property editor, and the right side holds the browser preview.
		parent.setLayout(new FillLayout());

		// Create composite for table and the property editor
		mainSash= new SashForm(parent, SWT.HORIZONTAL|SWT.SMOOTH);

		// Composite for the tree viewer
		Composite comp= new Composite(mainSash, SWT.NONE);
		comp.setLayout(new SWTBorderLayout());

		// Add the bold horizontal line
		new LineWidget(comp, false, 0, -1)
				.setLayoutData(new SWTBorderLayout.Layout(3));

		// The actions are created here because the toolbar buttons just below, and the tree's
		// context menu, both use them.
		createActions();

		addToolbarSeparator();
		addToolbarPushButton(addFaceAction);
		addToolbarPushButton(addFileAction);

		addToolbarSeparator();
		addToolbarPushButton(importAction);

		addToolbarSeparator();
		createToolbarDropdown();

		// Sash for the tree and the property editor below it
		SashForm sash= new SashForm(comp, SWT.VERTICAL|SWT.SMOOTH);
		sash.setLayoutData(new SWTBorderLayout.Layout(2));

		GridLayout layout= new GridLayout();
		layout.verticalSpacing= 0;
		layout.marginWidth= 0;
		layout.marginHeight= 0;

		Composite comp2;

		// Create composite for tree
		comp2= new Composite(sash, SWT.NONE);
		comp2.setLayout(layout);
		// Top pane of the vertical sash: header line with label and filter, then the tree.
		createStructurePanel(comp2);

		// Add bold horizontal line
		new LineWidget(comp2, true, 0, -1).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Bottom pane of the vertical sash: the property editor for the selected node.
		comp2= new Composite(sash, SWT.NONE);
		comp2.setLayout(new SWTBorderLayout());

		// Add the bold horizontal line
		new LineWidget(comp2, true, 0, -1).setLayoutData(new SWTBorderLayout.Layout(0));

		try
		{
			// A failure here becomes an InternalError so the part fails to open; later code such
			// as selectionChangedEx uses propertyEditor without a null check.
			propertyEditor= new PropertyEditor(this, comp2, Activator.setupFont);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new InternalError("Cannot create properties", ex);
		}
		propertyEditor.setLayoutData(new SWTBorderLayout.Layout(2));

		// Tree and property editor share the height equally.
		sash.setWeights(new int[] {1, 1});

		Composite parent2= new Composite(mainSash, SWT.NONE);
		parent2.setLayout(new SWTBorderLayout());

		// Add the bold horizontal line
		new LineWidget(parent2, false, 0, -1).setLayoutData(new SWTBorderLayout.Layout(4));

		GridLayout parentLayout= new GridLayout();
		parentLayout.verticalSpacing= 0;
		parentLayout.marginWidth= 0;
		parentLayout.marginHeight= 0;
		comp2= new Composite(parent2, SWT.NONE);
		comp2.setLayoutData(new SWTBorderLayout.Layout(2));
		comp2.setLayout(parentLayout);

		// Create composite to display the selected Faces
		comp= SWTHelper.createBrowserOrCompositeForFailure(comp2, appUI.widgetBackground);
		// The helper returns either a Browser or a plain composite; when it is not a Browser,
		// browser stays null and every preview method returns early.
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if(comp instanceof Browser)
		{
			browser= (Browser)comp;
			// Registers a function the loaded page can call from JavaScript; it must exist before
			// setUrl below starts loading the page.
			new BrowserFunction(browser, "onJSInitialized")
			{
				@Override
				public Object function(Object[] arguments)
				{
					/*
					 *	Called when the JavaScript part of the browser is ready.
					 *	Calls to setFontFaceCSS() or document.body.innerHTML() will only work if this
					 *	callback has been received, so it's important to be careful regarding that.
					 */
					if(browserReady) {
						// A repeated callback is only logged and returns; readiness is not set
						// again or reset.
						ILog.WARNING(getClass(), "onJSInitialized (isBrowserReady=true) called with " +arguments.length+" arguments", arguments);
						return null;
					}

					if(!browser.isDisposed())
					{
						// The actual work is deferred to the UI queue, and the runnable checks
						// disposal again because the editor may close before it runs.
						browser.getDisplay().asyncExec(()->{
							if(!browser.isDisposed())
							{
								RGB rgb= appUI.widgetBackground.getRGB();
								// Matches the page background to the widget background, e.g. RGB
								// 240,240,240 becomes "rgb(240,240,240)".
								browser.evaluate("document.body.style.backgroundColor='rgb(" +rgb.red+ "," +rgb.green+ "," +rgb.blue+ ")';");
								// Readiness is set only after the background script, then an
								// update is scheduled so a selection made while the page was
								// loading is shown.
								browserReady= true;
								schedulePreviewUpdate();
							}
						});
					}
					return null;
				}
			};

			// Set the URL asynchronously
			browser.getDisplay().asyncExec(()->{
				// Loading is deferred too, and skipped if the browser was disposed in the
				// meantime.
				if(!browser.isDisposed()) {
					browser.setUrl(InternalWebServer.getInstance().getFileUrl("fontFaces/fontFaces.html"));
				}
			});
		}

		// The tree side gets 2/7 of the width and the preview 5/7.
		mainSash.setWeights(new int[] {2, 5});

		// Initialize after all controls have been created
		propertyEditor.setEditedProperties(new PropCnr[] { editedPropCnr });
	}

	/**
	 * Create the structure tree.
	 */
	private void createStructurePanel(Composite parent)
	{
		// Create the composite displaying structure, tool bar and filter combo
		GridData gd= new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Header height is the property row height plus 6 pixels; computeSize below forces the
		// same value.
		gd.heightHint= appUI.cyProperty() +6;

		GridLayout layout= new GridLayout(2, false);
		layout.marginWidth= 2;
		layout.marginHeight= 0;
		layout.horizontalSpacing= 5;

		// Forces the header height whatever its children prefer, so it matches the heightHint;
		// only the width comes from the default computation.
		Composite structTbComposite= new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point p= super.computeSize(wHint, hHint, changed);
				p.y= appUI.cyProperty() +6;
				return p;
			}
		};
		structTbComposite.setLayoutData(gd);
		structTbComposite.setLayout(layout);

		CLabel structLabel= new CLabel(structTbComposite, SWT.NONE);
		structLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		structLabel.setImage(appUI.getImage("image_structure.gif"));
		structLabel.setText("Structure");
		structLabel.setToolTipText("Right-click to show the Structure context menu");

		// Both the header composite and its label get the gradient so the label does not show a
		// plain background on top of it.
		appUI.applyHeaderGradient(structTbComposite);
		appUI.applyHeaderGradient(structLabel);

		IzMenu contextMenu= new IzMenu(structLabel);
		contextMenu.setMenu(structLabel, false);

		// Create the filter composite
		filter= new IzFilter(structTbComposite);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		LineWidget lineWdt= new LineWidget(parent, true, 0, -1);
		lineWdt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Captured by the context-menu contributor below, in the same order as the toolbar
		// buttons.
		final Object[] actions= { addFaceAction, addFileAction, null, importAction };

		// Create composite for the tree
		Composite treeComp= new Composite(parent, SWT.NONE);
		treeComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		viewer= createFilteredCommonViewer(treeComp, filter);
		// The preview is refreshed after filtering because, with nothing selected, refreshPreview
		// lists only families matching the filter text.
		filter.setListener((expression)->{
			viewer.getFilterInstance().onFilter(expression);
			refreshPreview();
		});

		// Makes the tree the part's default selection source.
		getMultiSelectionProvider().setDefaultProvider(viewer);
		ViewerToolTipSupport.enableFor(viewer);

		registerViewer(viewer, 0, new ContextMenuContributorAdapter() {
			@Override public void prependMenuItems(Viewer nav, IzMenu menu, DesignerProp designerProp) {
				menu.addItems(actions);
			}
		});

		// The tree's parent gets a TreeColumnLayout once the viewer exists inside it.
		treeComp.setLayout(new TreeColumnLayout());

		contextMenu.add(new ExpandAllAction(this, viewer));
		contextMenu.add(new CollapseAllAction(this, viewer));

		// The tree root is the designer of the whole font faces container; the line after next
		// keeps it visible whatever the filter text is.
		FontDesignerProp pdTree= fontFaces.getDesigner();
		viewer.setInput(new Object[] { pdTree });

		// Don't let the filter remove this
		viewer.getFilterInstance().addUnfiltered(pdTree);
	}

	@Override
	protected void performPrint()
	{
		// Printing is not supported
	}

	/**
	 * Any change to the edited properties schedules a preview update instead of rendering at once.
	 */
	@Override
	protected void onEditedPropertyChangedForVerify(GEvent event)
	{
		schedulePreviewUpdate();
	}

	/**
	 * Posts refreshTask once per burst. When the page is not ready yet the request is only logged
	 * and dropped; onJSInitialized calls this method again once ready, so the first preview still
	 * appears.
	 */
	private void schedulePreviewUpdate()
	{
		// Defer instead of a direct call
		if(updatePending
			|| browser == null
			|| browser.isDisposed())
		{
			return;
		}

		if(!browserReady)
		{
			ILog.WARNING(getClass(), "Update of Font Faces preview not possible because browser is not intialized properly");
			return;
		}

		// The flag is set before posting so further calls until the task runs return at the first
		// check.
		updatePending= true;
		browser.getDisplay().asyncExec(refreshTask);
	}

	/**
	 *	Runnable that refreshes the font faces HTML in the SWT web browser.
	 */
	private final Runnable refreshTask= ()->{
		// Cleared before rendering so a change fired during the refresh can schedule another pass.
		updatePending= false;
		refreshPreview();
	};

	/**
	 * Create the dropdown to select a sample text. 
	 */
	private void createToolbarDropdown()
	{
		ToolItem ti= new ToolItem(toolBar, SWT.DROP_DOWN);
		ti.setToolTipText("Choose text to display as preview");
		ti.setImage(appUI.imageShow);

		DropdownSelectionListener dropdownListener= new DropdownSelectionListener(ti, false);
		// Re-checks the radio items from the current selection each time the dropdown is
		// initialized.
		dropdownListener.addInitializer((li)->updateTextSelection(), -1);

		// TEXTS holds name/HTML pairs, so its 18 entries give 9 sample types, numbered 0 to 8 as
		// i/2.
		final int items= TEXTS.length;
		final int itemsDiv2= items /2;

		// One slot per sample type plus one for glyphs, 10 in all; the slot index equals the TYPE
		// value stored, which updateTextSelection compares against.
		textItems= new IzMenuItem[1 +itemsDiv2];
		for(int i= 0; i < items; i += 2)
		{
			final int type= i /2;
			textItems[type]= dropdownListener.add(TEXTS[i], SWT.RADIO,
				(ev)->setFontType(type));

			// Add separator
			if(i == 0)
			{
				// A separator follows the first item only.
				dropdownListener.addSeparator();
			}
		}

		// Add separator and available glyphs option
		dropdownListener.addSeparator();
		// The glyphs type number equals the count of sample texts, 9, which refreshPreview treats
		// as past the text range and renders as a glyph page.
		textItems[itemsDiv2]= glyphsItem= dropdownListener.add("Available glyphs", SWT.RADIO,
			(ev)->setFontType(itemsDiv2));
	}

	/**
	 * Writes the chosen type to the entries behind the selection: a selected entry, the enclosing
	 * entry of a selected file, or every entry of a selected faces container. When no entry was
	 * found through the first two routes, every entry in the tree gets the type.
	 */
	private void setFontType(int type)
	{
		boolean filesFound= false;
		for(GProp<?> prp: Activator.getSelectedGProps(viewer.getSelection()))
		{
			EditorFontFiles font= null;

			if(prp instanceof EditorFontFiles)
			{
				font= (EditorFontFiles)prp;
			}
			else
			if(prp instanceof EditorFontFile)
			{
				// A selected file sets the type on its enclosing entry, so two files of one entry
				// write the same value twice.
				font= prp.getParent(EditorFontFiles.class);
			}
			else
			if(prp instanceof EditorFontFaces)
			{
				for(EditorFontFiles fnts: ((EditorFontFaces)prp).getFontFiles())
				{
					fnts.setInt(Atom.TYPE, type);
				}
				continue;
			}

			if(font != null)
			{
				filesFound= true;
				font.setInt(Atom.TYPE, type);
			}
		}

		if(!filesFound)
		{
			for(EditorFontFiles font: fontFaces.getFontFiles())
			{
				font.setInt(Atom.TYPE, type);
			}
		}

		// refreshPreview reads the new TYPE values back from the entries.
		refreshPreview();
	}

	/**
	 * Updates the sample text menu items when the dropdown is initialized.
	 */
	private void updateTextSelection()
	{
		// The container's own TYPE is the default for entries that carry no TYPE of their own.
		int initialType= fontFaces.getInt(Atom.TYPE);

		boolean filesFound= false;
		boolean OT_TT= false;
		boolean aMixtureOfValues= false;
		// -1 means no entry seen yet: the first entry's type becomes the reference, and any later
		// differing type marks a mixture.
		int selectedValue= -1;

		for(GProp<?> prp: Activator.getSelectedGProps(viewer.getSelection()))
		{
			EditorFontFiles font= null;

			if(prp instanceof EditorFontFiles)
			{
				font= (EditorFontFiles)prp;
			}
			else
			if(prp instanceof EditorFontFile)
			{
				font= prp.getParent(EditorFontFiles.class);
			}
			else
			if(prp instanceof EditorFontFaces)
			{
				for(EditorFontFiles fnts: ((EditorFontFaces)prp).getFontFiles())
				{
					for(EditorFontFile fnt: fnts.getFontFiles())
					{
						FontFormat fmt= fnt.getFormat();
						// Turns true as soon as any considered file is TrueType or OpenType; it
						// decides whether the glyphs item is enabled.
						OT_TT |= (fmt == FontFormat.TrueType || fmt == FontFormat.OpenType);
					}
					filesFound= true;

					int type= fnts.getInt(Atom.TYPE, initialType);
					if(selectedValue < 0) {
						selectedValue= type;
					}
					else
					if(type != selectedValue)
					{
						aMixtureOfValues= true;
						// Leaves only the loop over this container's entries; the loop over the
						// selection goes on.
						break;
					}
				}
				continue;
			}

			if(font != null)
			{
				for(EditorFontFile fnt: font.getFontFiles())
				{
					FontFormat fmt= fnt.getFormat();
					OT_TT |= (fmt == FontFormat.TrueType || fmt == FontFormat.OpenType);
				}
				filesFound= true;

				int type= font.getInt(Atom.TYPE, initialType);
				if(selectedValue < 0) {
					selectedValue= type;
				}
				else
				if(type != selectedValue)
				{
					aMixtureOfValues= true;
				}
			}
		}

		// Nothing usable was selected, so the radio state reflects all entries in the tree.
		if(!filesFound)
		{
			for(EditorFontFiles font: fontFaces.getFontFiles())
			{
				// The format scan is skipped once a TrueType or OpenType file has been found.
				if(!OT_TT)
				{
					for(EditorFontFile fnt: font.getFontFiles())
					{
						FontFormat fmt= fnt.getFormat();
						OT_TT |= (fmt == FontFormat.TrueType || fmt == FontFormat.OpenType);
					}
				}

				filesFound= true;
				int type= font.getInt(Atom.TYPE, initialType);
				if(selectedValue < 0) {
					selectedValue= type;
				}
				else
				if(type != selectedValue)
				{
					aMixtureOfValues= true;
				}
			}
		}

		// Mark the corresponding menu item selected
		for(int i= textItems.length; --i >= 0;)
		{
			// Checks the item whose index equals the shared type, e.g. all entries at type 3 check
			// item 3; types 3 and 5 together, or no entries at all (selectedValue -1), leave every
			// item unchecked.
			textItems[i].setSelection(!aMixtureOfValues && selectedValue == i);
		}
		glyphsItem.setEnabled(OT_TT);
	}

	/**
	 * Update the state of the toolbar actions.
	 */
	@Override
	protected void updateStatesEx()
	{
		// The null check covers calls that come before createActions has run.
		if(addFileAction != null)
		{
			// The check mode of addFontFile succeeds only for exactly one selected entry or file.
			addFileAction.setEnabled(addFontFile(false));
		}
	}

	/**
	 * Called when the selection in the Faces tree changes.
	 */
	@Override
	protected void selectionChangedEx(SelectionChangedEvent event)
	{
		if(viewer != null)
		{
			// The property editor follows the tree selection, and the preview switches between the
			// selected families and the filtered list.
			propertyEditor.setViewerEditedProperties(viewer);
			refreshPreview();
		}
	}

	@Override
	public boolean doOpen(GProp<?>[] props)
	{
		// Focus the filtered viewer
		if(viewer != null)
		{
			// Returns false while the viewer has not been created yet.
			viewer.getControl().setFocus();
			PropHelper.selectPropsAndFocusTreeViewer(props, viewer);
			return true;
		}
		return false;
	}

	@Override
	public boolean doOpen(GProp<?> prop, int sub, String atomName)
	{
		if(fontFaces != null)
		{
			// setFocus returns a negative index when the property could not be found in the tree.
			int index= setFocus(fontFaces,
				viewer, filter, propertyEditor, prop, sub, atomName);

			if(index >= 0) {
				return true;
			}

			// Property was not found
			return false;
		}

		// Before initEditor has set fontFaces, this reports success without doing anything.
		return true;
	}

	/**
	 * Imports font faces from CSS using a wizard.
	 */
	private void importFontFaceCss()
	{
		// The wizard adds its result straight into fontFaces.
		ImportFontFaceCSSWizard wizard= new ImportFontFaceCSSWizard(fontFaces);
		WizardDialog dialog= new WizardDialog(getShell(), wizard);
		int result= dialog.open();

		// Show the font added
		if(result == Window.OK)
		{
			// Only on OK are the tree refreshed and the wizard's createdProperty selected; a
			// cancel leaves the view unchanged.
			viewer.refresh();
			PropHelper.setSelection(viewer, wizard.createdProperty.getDesigner());
		}
	}

	/**
	 * Adds a new font face definition.
	 */
	private void addFontFace()
	{
		// The new entry is named by createUniqueAtom with an empty base, so it cannot clash with
		// an existing child of the container.
		EditorFontFiles files= new EditorFontFiles(fontFaces.createUniqueAtom(""));

		// The addition goes through a ComplexOperation run by PropHelper.executeOperation rather
		// than being inserted directly.
		ComplexOperation compound= new ComplexOperation("Add font file", null, this);
		compound.addProp(fontFaces, files);

		viewer.refresh();
		PropHelper.setSelection(viewer, files.getDesigner());
		PropHelper.executeOperation(getShell(), compound);
		// Sub -1 with the NAME atom puts focus on the name row so a name can be typed at once.
		doOpen(files, -1, Atom.NAME.getAtomName());
	}

	/**
	 * Adds a font file to the selected font face, or only checks
	 * whether that is possible if addProperty is false.
	 */
	private boolean addFontFile(boolean addProperty)
	{
		// Resolves the target entry from exactly one selected node, either an entry or a file
		// inside one; any other selection returns false in both modes.
		GProp<?>[] props= Activator.getSelectedGProps(viewer.getSelection());

		if(props.length != 1) {
			return false;
		}

		GProp<?> prop= props[0];
		EditorFontFiles files= null;

		if(prop instanceof EditorFontFiles) {
			files= (EditorFontFiles)prop;
		}
		else
		if(prop instanceof EditorFontFile) {
			files= prop.getParent(EditorFontFiles.class);
		}

		if(files == null) {
			return false;
		}

		// Check mode stops here, before anything is changed.
		if(!addProperty) {
			return true;
		}

		EditorFontFile file= new EditorFontFile(files.createUniqueAtom(""));

		ComplexOperation compound= new ComplexOperation("Add font file", null, this);
		compound.addProp(files, file);

		viewer.refresh();
		PropHelper.setSelection(viewer, file.getDesigner());
		PropHelper.executeOperation(getShell(), compound);
		// Focuses the FILENAME row of the new file.
		doOpen(file, -1, Atom.FILENAME.getAtomName());

		// Activate the search dialog, once the property editor has focused the row (it does so
		// asynchronously)
		getShell().getDisplay().asyncExec(() -> {
			// Runs later because the property editor focuses the row asynchronously; if the
			// focused editor is a ReferencePropEditor, its list is opened so a file can be picked.
			if(propertyEditor.getFocusedBaseEditor() instanceof ReferencePropEditor libEd) {
				libEd.onList(true);
			}
		});
		return true;
	}

	/**
	 *	Refreshes the selected font faces in the HTML-viewer.
	 */
	private void refreshPreview()
	{
		// Nothing is rendered before the page has signalled readiness, or once either the browser
		// or the editor is disposed.
		if(!browserReady
			|| browser == null
			|| browser.isDisposed()
			|| isDisposed())
		{
			return;
		}

		// Font sizes to display
		int[] arr= null;

		// Now go through all selected Faces and display them
		ArrayList<EditorFontFiles> files= new ArrayList<EditorFontFiles>();

		// Find out for which Faces to display the preview
		for(GProp<?> prp: Activator.getSelectedGProps(viewer.getSelection()))
		{
			EditorFontFiles font= null;

			if(prp instanceof EditorFontFiles)
			{
				font= (EditorFontFiles)prp;
			}
			else
			if(prp instanceof EditorFontFile)
			{
				font= prp.getParent(EditorFontFiles.class);
			}

			if(font != null)
			{
				files.add(font);
			}
		}

		if(files.isEmpty())
		{
			// The filter text is lowercased and matched loosely against each family name; an empty
			// filter lists every entry.
			String fltr= filter.getText().toLowerCase();
			for(EditorFontFiles font: fontFaces.getFontFiles())
			{
				if(fltr.isEmpty() || Utilities.relaxedSearchIndexOf(font.getFontFamily(), fltr) >= 0)
				{
					files.add(font);
				}
			}
			// The all-families view uses the short size list, one 24px sample per family.
			arr= previewSizes;
		}

		if(arr == null)
		{
			// arr is still null only when the selection produced entries; those get the full list
			// of 8 sizes.
			arr= fontSizes;
		}

		// The container's TYPE is the default for entries without their own TYPE.
		final int type= fontFaces.getInt(Atom.TYPE);

		StringBuilder css= new StringBuilder();
		StringBuilder body= new StringBuilder();

		for(EditorFontFiles font: files)
		{
			// A rule separates families but is not placed before the first.
			if(body.length() > 0)
			{
				body.append("<hr style='margin-top:15px;margin-bottom:10px;'>");
			}

			// Quoted so the name works as a CSS font-family value; the same quoted string is
			// HTML-escaped for the heading.
			String family= "\"" +font.getFontFamily()+ "\"";
			String face= font.getLocalFontFaceCSS(null);
			// An entry with empty face CSS adds no @font-face rule but is still listed in the
			// body.
			if(!face.isEmpty())
			{
				css.append("@font-face{").append(face).append('}');
			}

			String text= null;

			int typ= font.getInt(Atom.TYPE, type);
			// Types 0 to 8 pick the sample HTML at TEXTS[type*2+1], e.g. type 0 gives TEXTS[1] and
			// type 4 gives TEXTS[9]; Math.max turns a negative type such as -1 into TEXTS[1].
			if(typ < (TEXTS.length /2))
			{
				text= TEXTS[Math.max(0, typ *2) +1];
			}
			else
			{	
				// It's possible to preview a glyphs page
				text= font.getAvailableGlyphs(loadedFiles);
				// When no glyph page can be built, the preview falls back to the first sample
				// text; the editor's loadedFiles set is passed along on every refresh.
				if(text == null)
				{
					text= TEXTS[1];
				}
			}

			String style= font.getFontStyle();
			String weight= font.getFontWeight();
			body.append("<h1>Font Face &ndash; ").append(HTMLUtilities.escapeTagValueString(family)).append("</h1>")
				.append("<p style='font-size:14px;font-weight:500'>Style: ").append(style).append(", weight: ").append(font.getDescriptiveFontWeight()).append("</p>");

			// One heading and one sample block per size, e.g. a selected entry gets 8 blocks from
			// 10px to 40px.
			for(int px: arr)
			{
				body.append("<h2>").append(px).append("px</h2><div class='text' style='font-family:").append(family).append(";font-style:").append(style)
					.append(";font-weight:").append(weight).append(";font-size:").append(px).append("px;")
					.append("'>").append(text).append("</div>");
			}
			body.append("</div>");
		}

		String html= body.toString();
		if(html.isEmpty())
		{
			// Placeholder for an empty result, such as a filter that matches no family.
			html= "<div style=\"margin-top:10px;\">(No font faces)</div>";
		}

		// Set the font faces CSS and the HTML-content to the web-browser
		String css2= css.toString();

		// Only update the browser when the content has changed
		if(!css2.equals(lastFaceCss)) {
			// The raw CSS is stored before escaping, so the next comparison is against the
			// unescaped text.
			lastFaceCss= css2;
			// The CSS goes into a double-quoted JavaScript string passed to the page's
			// setFontFaceCSS, so its double quotes, such as those around family names, are
			// escaped.
			css2= css2.replace("\"", "\\\"");
			browser.evaluate("setFontFaceCSS(\"" +css2+ "\");");
		}

		if(!html.equals(lastPreviewHtml)) {
			lastPreviewHtml= html;
			// The HTML goes into a single-quoted JavaScript string, so single quotes, such as the
			// attribute quotes in the preview markup, are escaped; the double quotes around family
			// names pass through unchanged.
			html= html.replace("'", "\\'");
			browser.evaluate("document.body.innerHTML='" +html+ "';");
		}
	}
}
