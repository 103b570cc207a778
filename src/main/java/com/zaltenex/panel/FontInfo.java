/*
 * Describes a font by six CSS-style text attributes together with pixel metrics that are measured
 * lazily, and interns instances in a shared cache keyed by toString. from() resolves a component's
 * font by filling unset attributes from its ancestors, stopping at the enclosing panel. Metrics
 * and string widths come from a hidden SWT Browser that loads a page from the internal web server
 * and reports values back through a JavaScript callback. initialize registers the resolver on
 * UIComp, creates that browser and reloads the fonts saved earlier; shutdown writes the cache back
 * to workspace properties and disposes the browser.
 */
package com.zaltenex.panel;

import com.zaltenex.Startup;
import com.zaltenex.WorkspaceProperties;
import com.zaltenex.panel.prop.IEUIPanel;
import com.zaltenex.style.prop.EditorStyles;
import com.zaltenex.webserver.InternalWebServer;
import com.galvedor.IFontInfo;
import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringArrayProp;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIContainer;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.KString;

import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FontInfo implements IFontInfo {
	
	/**
	 * These defaults set only family and size; the other four attributes stay null.
	 */
	public static final FontInfo DEFAULT_DESKTOP = new FontInfo("\"Helvetica Neue\",Helvetica,Arial,sans-serif", "14px");
	public static final FontInfo DEFAULT_MOBILE = new FontInfo("\"-apple-system\",HelveticaNeue,Helvetica,Arial", "14px");
	public static final FontInfo DEFAULT_WINDOWS_MOBILE = new FontInfo("\"Segoe WP\",\"Segoe UI\",\"-apple-system\",HelveticaNeue,Helvetica-Neue,Helvetica,\"BBAlpha Sans\",Arial,sans-serif", "14px");
	
	
	/**
	 * Keys are toString, which covers only the six text attributes, so two fonts that differ only
	 * in metrics share one entry.
	 */
	private static HashMap<String, FontInfo> cache;
	
	/**
	 * The map is created lazily under the class lock. Callers then lock the map itself while
	 * reading or writing it.
	 */
	private static synchronized HashMap<String, FontInfo> getCache() {
		HashMap<String, FontInfo> cache = FontInfo.cache;
		return cache == null ? (FontInfo.cache = new HashMap<>()) : cache;
	}
	
	/**
	 * Returns the instance first stored for an equal key and drops later duplicates, so metrics
	 * measured on the interned instance are shared by every caller.
	 */
	private static FontInfo intern(FontInfo fontInfo) {
		String key = fontInfo.toString();
		HashMap<String, FontInfo> cache = getCache();
		synchronized (cache) {
			FontInfo intern = cache.get(key);
			if(intern != null)
				return intern;
			cache.put(key, fontInfo);
			return fontInfo;
		}
	}
	
	private String family;
	private String size;
	private String weight;
	private String style;
	private String lineHeight;
	private String letterSpacing;
	
	/** cache of hash code */
	private int hashCache;
	
	/**
	 * A height of 0 means the metrics have not been measured; ensureMetrics relies on this.
	 */
	private double height;
	private double maxWidth;
	private double averageWidth;
	private double em;
	private double ex;
	private double pt;
	private double inputCharWidth;
	private double lineHeightPx;
	
	
	public static void initialize() {
		UIComp.assignFontInfoResolver(new Resolver() {
			@Override
			public IFontInfo from(UIComp comp) {
				return FontInfo.from(comp, true);
			}
		});
		
		metricsBrowser = new FontMetricsBrowser();
		
		// Restores the fonts saved by shutdown, metrics included, straight into the cache. An
		// entry that fails to parse is logged and skipped, and the remaining entries still load.
		StringArrayProp array = WorkspaceProperties.getPropertyContainer(FontInfo.class).getProp(Atom.SYSTEM, StringArrayProp.class);
		if(array != null) {
			HashMap<String, FontInfo> cache2 = getCache();
			synchronized (cache2) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				List<String> strings = (List<String>)(List)array.getArrayList();
				for(String str : strings) {
					try {
						FontInfo fi = new FontInfo(str);
						cache2.put(fi.toString(), fi);
					} catch(Throwable e) {
						ILog.WARNING(FontInfo.class, "Failed setting font info", e);
					}
				}
			}
		}
	}
	
	
	public static void shutdown() {
		PropCnr pc = WorkspaceProperties.getPropertyContainer(FontInfo.class);
		// Replaces everything stored for this class with a single string array holding every
		// cached font in serialized form.
		try {
			pc.removeAllProps();
			if(cache != null) {
				synchronized (cache) {
					StringArrayProp array = new StringArrayProp(Atom.SYSTEM);
					for(FontInfo c : cache.values()) {
						array.addString(c.serialize());
					}
					pc.addProp((IGProp)array);
				}
			}
		} catch (PropException e) {
			ILog.SEVERE(FontInfo.class, "Internal program error", e);		
		}
		
		// The static field is cleared before disposal, so later metric and width requests see no
		// browser and return zeros.
		FontMetricsBrowser metricsBrowser = FontInfo.metricsBrowser;
		FontInfo.metricsBrowser = null;
		if(metricsBrowser != null)
			metricsBrowser.disposeShell();
	}
	
	/** Get the interned FontInfo of a UI component, with missing values inherited from its parents. */
	public static FontInfo from(UIComp comp) {
		return from(comp, true);
	}
	
	/**
	 * A component without styles takes the mobile or desktop default if it is a panel, its
	 * parent's font otherwise, or the desktop default if it has no parent. A component with styles
	 * starts from the styles' FontInfo and fills it in place from ancestors while any attribute is
	 * null. Example: a component that sets only size 12px gets the rest from its parent's resolved
	 * font and keeps 12px. The climb stops at the first panel or at the root.
	 */
	public static FontInfo from(UIComp comp, boolean reqIntern) {
		EditorStyles styles = (EditorStyles)comp.getStyles();
		if(styles == null) {
			if(comp instanceof IEUIPanel)
				return intern(comp.isMobile() ? DEFAULT_MOBILE : DEFAULT_DESKTOP);
			UIContainer parent = comp.getUIParent();
			if(parent != null)
				return from(parent);
			return intern(DEFAULT_DESKTOP);
		}
		FontInfo info = styles.getFontInfo();
		while(! info.isComplete()) {
			comp = comp.getUIParent();
			if(comp == null) {
				break;
			}
			info.fillMissing(from(comp, false));
			if(comp instanceof IEUIPanel) {
				break;
			}
		}
		return intern(info);
	}
	
	/** Deserialize */
	private FontInfo(String str) {
		// Expects fourteen tab-separated tokens in serialize order. A missing token throws
		// NoSuchElementException and a bad number throws NumberFormatException; initialize catches
		// both.
		StringTokenizer tok = new StringTokenizer(str, "\t");
		family = nextString(tok);
		size = nextString(tok);
		weight = nextString(tok);
		style = nextString(tok);
		lineHeight = nextString(tok);
		letterSpacing = nextString(tok);
		height = nextDouble(tok);
		maxWidth = nextDouble(tok);
		averageWidth = nextDouble(tok);
		em = nextDouble(tok);
		ex = nextDouble(tok);
		pt = nextDouble(tok);
		inputCharWidth = nextDouble(tok);
		lineHeightPx = nextDouble(tok);
	}
	
	private String nextString(StringTokenizer tok) {
		String str = tok.nextToken();
		// Reverses the "null" text that string concatenation produces for null attributes in
		// serialize.
		return str.equals("null") ? null : str;
	}
	private double nextDouble(StringTokenizer tok) {
		return Double.parseDouble(tok.nextToken());
	}
	
	/** Serialize */
	private String serialize() {
		return family+'\t'+size+'\t'+weight+'\t'+style+'\t'+lineHeight+'\t'+letterSpacing
				+'\t'+height+'\t'+maxWidth+'\t'+averageWidth
				+'\t'+em+'\t'+ex+'\t'+pt+'\t'+inputCharWidth+'\t'+lineHeightPx;
	}
	
	/**
	 * Metrics stay 0 here, so they are measured on the first metric getter.
	 */
	public FontInfo(String family, String size) {
		this.family = family;
		this.size = size;
	}
	
	public FontInfo(String family, String size, String weight, String style, String lineHeight, String letterSpacing) {
		this.family = family;
		this.size = size;
		this.weight = weight;
		this.style = style;
		this.lineHeight = lineHeight;
		this.letterSpacing = letterSpacing;
	}
	
	/**
	 * Only null attributes are replaced; values already set always win over the parent's.
	 */
	private void fillMissing(FontInfo info) {
		if(family == null)
			family = info.family;
		if(size == null)
			size = info.size;
		if(weight == null)
			weight = info.weight;
		if(style == null)
			style = info.style;
		if(lineHeight == null)
			lineHeight = info.lineHeight;
		if(letterSpacing == null)
			letterSpacing = info.letterSpacing;
	}
	
	public String getFamily() { return family; }
	public String getSize() { return size; }
	public String getWeight() { return weight; }
	public String getStyle() { return style; }
	public String getLineHeight() { return lineHeight; }
	public String getLetterSpacing() { return letterSpacing; }

	private boolean isComplete() {
		return (family != null && size != null && weight != null && style != null &&
				lineHeight != null && letterSpacing != null);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(!(obj instanceof FontInfo))
			return false;
		FontInfo info = (FontInfo) obj;
		return 	(family != null ? family.equals(info.family) : info.family == null) &&
				(size != null ? size.equals(info.size) : info.size == null) &&
				(weight != null ? weight.equals(info.weight) : info.weight == null) &&
				(style != null ? style.equals(info.style): info.style == null) &&
				(lineHeight != null ? lineHeight.equals(info.lineHeight) : info.lineHeight == null) &&
				(letterSpacing != null ? letterSpacing.equals(info.letterSpacing) : info.letterSpacing == null);
	}

	@Override
	public int hashCode() {
		if(hashCache == 0)
			hashCache = (family+'\t'+size+'\t'+weight+style+'\t'+lineHeight+'\t'+letterSpacing).hashCode();
		return hashCache;
	}

	@Override
	public String toString() {
		return 	"FontInfo[family="+family+",size="+size+",weight="+weight+
				",style="+style+",lineHeight="+lineHeight+",letterSpacing="+letterSpacing+']';
	}

	/**
	 * Each metric getter triggers measurement first and returns 0 when the browser is missing or
	 * not ready.
	 */
	public double getHeight() { ensureMetrics(); return height; }
	public double getMaxWidth() { ensureMetrics(); return maxWidth; }
	public double getAverageWidth() { ensureMetrics(); return averageWidth; }
	public double getEM() { ensureMetrics(); return em; }
	public double getEX() { ensureMetrics(); return ex; }
	public double getPT() { ensureMetrics(); return pt; }
	public double getInputCharWidth() { ensureMetrics(); return inputCharWidth; }
	public double getLineHeightPX() { ensureMetrics(); return lineHeightPx; }
	public int getStringWidth(KString text) {
		FontMetricsBrowser fmb = metricsBrowser;
		// Returns 0 when no measuring browser exists, for example before initialize or after
		// shutdown.
		return fmb != null ? fmb.requestStringWidth(this, text) : 0;
	}
	
	private void ensureMetrics() {
		// Measures only while height is still 0, so a font with loaded or measured metrics causes
		// no further browser calls.
		if(height == 0) {
			FontMetricsBrowser fmb = metricsBrowser;
			if(fmb != null)
				fmb.requestMetrics(this);
		}
	}

	
	
	
	/**
	 * Null before initialize and after shutdown; every metric request checks for this.
	 */
	private static FontMetricsBrowser metricsBrowser;
	
	
	/**
	 * Runs on startup through Startup.callOnStart. It builds an invisible shell holding a browser
	 * and answers requests by evaluating JavaScript on the UI thread.
	 */
	private static class FontMetricsBrowser implements Runnable {
		private final Display display;
		private Shell shell;
		private Browser browser;
		private boolean ready;
		private FontInfo pendingInfo;
		/**
		 * Written by the one-argument callback and read back by requestStringWidth right after
		 * evaluate returns.
		 */
		int lastWidth;
		
		private FontMetricsBrowser() {
			display = Display.getDefault();
			Startup.callOnStart(this);
		}
		
		@Override
		public void run() {
			shell = new Shell(display, SWT.NONE);
			// The shell is placed off screen with zero size and then hidden, so it never appears
			// to the user.
			shell.setBounds(-1000, -100, 0, 0);
			shell.open();
			shell.setVisible(false);
			shell.setText("zalteNex FontInfo from JavaScript");
			
			Control c = SWTHelper.createBrowserOrCompositeForFailure(shell, null);
			// If no Browser could be created, browser stays null and ready is never set, so every
			// request returns at once.
			if(c instanceof Browser) {
				browser = (Browser) c;
				
				new BrowserFunction(browser, "callback") {
					@Override
					public Object function(Object[] arguments) {
						// The argument count selects the reply: no arguments marks the page ready,
						// one is a string width, and eight are the metrics written into
						// pendingInfo.
						switch(arguments.length) {
						case 0:
							ready = true;
							break;
						case 1:
							lastWidth = ((Double) arguments[0]).intValue();
							break;
						case 8:
							pendingInfo.height = (Double) arguments[0];
							pendingInfo.maxWidth = (Double) arguments[1];
							pendingInfo.averageWidth = (Double) arguments[2];
							pendingInfo.em = (Double) arguments[3];
							pendingInfo.ex = (Double) arguments[4];
							pendingInfo.pt = (Double) arguments[5];
							pendingInfo.inputCharWidth = (Double) arguments[6];
							pendingInfo.lineHeightPx = (Double) arguments[7];
							break;
						default:
							ILog.SEVERE(this.getClass(), "Failed callback reply, invalid argument count = "+arguments.length);
						}
						return null;
					}
				};
				
				// The URL is loaded after the callback is registered, so the page can call it as
				// soon as it loads.
				display.asyncExec(() -> {
					if(!browser.isDisposed()) {
						InternalWebServer www = InternalWebServer.getInstance();
						browser.setUrl(www.getHTTPFileUrl("fontInfo/fontInfo.html"));
					}
				});
			}
		}
		
		private void requestMetrics(FontInfo info) {
			// Does nothing until the page has called back ready. Off the UI thread, the method
			// reruns itself through syncExec.
			if(ready) {
				if(display.getThread() != Thread.currentThread()) {
					display.syncExec(() -> { requestMetrics(info); });
				} else {
					if(browser != null) {
						// Only the family is quoted, with its single quotes escaped; the other
						// attributes are appended as they are, and null attributes appear as null.
						StringBuilder sb = new StringBuilder("getFontMetrics(");
						sb.append('\'').append(info.family.replace("'", "\\'")).append("',")
								.append(info.size).append(',').append(info.weight).append(',')
								.append(info.style).append(',').append(info.lineHeight).append(',')
								.append(info.letterSpacing).append(");");
						// pendingInfo is set only while evaluate runs, so metrics reach info only
						// if the page calls back before evaluate returns.
						pendingInfo = info;
						browser.evaluate(sb.toString());
						pendingInfo = null;
					}
				}
			}
		}
		
		private int requestStringWidth(FontInfo info, KString text) {
			if(!ready)
				return 0;
			if(display.getThread() != Thread.currentThread()) {
				int[] rci = new int[1];
				// syncExec cannot return a value, so the width is carried out through a
				// one-element array.
				display.syncExec(() -> rci[0] = requestStringWidth(info, text));
				return rci[0];
			} else {
				StringBuilder sb = new StringBuilder("getStringWidth(");
				sb.append('\'').append(info.family.replace("'", "\\'")).append("',")
						.append(info.size).append(',').append(info.weight).append(',')
						.append(info.style).append(',').append(info.lineHeight).append(',')
						.append(info.letterSpacing).append(",'")
						.append(text.toString().replace("'", "\\'")).append("');");
				browser.evaluate(sb.toString());
				return lastWidth;
			}
		}
		
		private void disposeShell() {
			// ready is cleared first so that new requests return at once; the shell is disposed on
			// the UI thread.
			ready = false;
			if(shell != null && !display.isDisposed()) {
				display.syncExec(() -> {
					if(shell != null && !shell.isDisposed())
						shell.dispose();
				});
			}
		}
	}
}
